package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.toylog.ToyLog;

import java.lang.reflect.Method;

/**
 * Unity twin of NXPUnreal: sends messages to the game's Unity scene through
 * UnityPlayer.UnitySendMessage. The player class is looked up by name, so this code loads
 * without Unity.
 */
public class NXPUnity {
	private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

	/**
	 * A null return means Unity is absent.
	 */
	public static Class getUnityPlayerClass() {
		Class unityPlayerClass = null;

		try {
			unityPlayerClass = Class.forName(UNITY_PLAYER_CLASS);
		} catch (ClassNotFoundException e) {
			// Unity player is not available; return null.
		}

		return unityPlayerClass;
	}

	/**
	 * Calls method on the game object with the message. Without Unity nothing is sent.
	 */
	public static void unitySendMessage(String gameObject, String method, String message) {
		Class unityPlayerClass = getUnityPlayerClass();
		if (unityPlayerClass == null) {
			ToyLog.d("Unity player is not available. " + gameObject + "." + method + " is not sent.");
			return;
		}

		try {
			Method sendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			sendMessage.invoke(null, gameObject, method, message);
		} catch (ReflectiveOperationException e) {
			ToyLog.d("UnitySendMessage failed : " + e);
		}
	}
}
