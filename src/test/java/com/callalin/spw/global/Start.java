/*
 * Starts MainActivity through Harness and prints the SDK state that start set up: the service and
 * client ids, the URL for each server type, the common preferences' uuid, locale and country, and
 * the current session. Nothing is asserted here.
 */
package com.callalin.spw.global;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README: mvn -B test -Dtest=Start): the server stand-in, then MainActivity under
 * Robolectric; prints what the SDK set up.
 */
@RunWith( RobolectricTestRunner.class )
public class Start
{
	@Test
	public void start()
	{
		MainActivity activity = Harness.start();
		NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance();
		NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();
		System.out.println( "MainActivity started: " + activity );
		System.out.println( "service id: " + config.getServiceId() + ", client id: " + config.getClientId() );
		for ( NXPApplicationConfigInterface.ServerType type : NXPApplicationConfigInterface.ServerType.values() )
		{
			// One line is printed per ServerType value, so every type the enum declares appears in
			// the output.
			System.out.println( "server " + type + ": " + config.getServerURL( type ).getUrl() );
		}
		System.out.println( "uuid: " + prefs.getUUID() + ", locale: " + prefs.getLocale() + ", country: " + prefs.getCountry() );
		System.out.println( "session: " + NXToySessionManager.getInstance().getSession() );
	}
}
