// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer).
// UnitySendMessage delivers a message to a game object of the Unity scene; there is no scene here,
// so it keeps each message it got, in order, so that a run can read what the game received.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	private static final List<String[]> messages = new ArrayList<>();

	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		synchronized ( messages )
		{
			messages.add( new String[] { gameObject, method, message } );
		}
	}

	/** Each message received so far, as { gameObject, method, message }. */
	public static List<String[]> getSentMessages()
	{
		synchronized ( messages )
		{
			return new ArrayList<>( messages );
		}
	}
}
