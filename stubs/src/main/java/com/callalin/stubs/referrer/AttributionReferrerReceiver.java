// Stand-in for an install-attribution SDK's referrer receiver: the kind of outside class a game names in the
// meta-data of NXPInstallReferrerReceiver so that it gets the Play Store's INSTALL_REFERRER broadcast too.
// It keeps each intent it got, in order, so that a run can read what the attribution SDK received.
package com.callalin.stubs.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AttributionReferrerReceiver extends BroadcastReceiver
{
	private static final List<Intent> received = new ArrayList<>();

	@Override
	public void onReceive( Context context, Intent intent )
	{
		synchronized ( received )
		{
			received.add( intent );
		}
	}

	/** Each intent received so far. */
	public static List<Intent> getReceived()
	{
		synchronized ( received )
		{
			return new ArrayList<>( received );
		}
	}
}
