/*
 * Checks how NXPToyApplicationConfig splits a service key into ids, how
 * NXPToyApplicationPreferences stores it, and how a restarted app picks it up in
 * NXPApplicationConfigManager and the session. The single test runs in order, and each step relies
 * on the state the one before it left.
 */
package com.callalin.core.android;

import com.callalin.core.preference.NXPToyApplicationPreferences;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.testing.Harness;

import kr.co.callalin.npaccount.NXPToyApplicationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ApplicationConfigTest
{
	/**
	 * The expected values come first, as JUnit expects.
	 */
	private static void assertIds( NXPToyApplicationConfig config, String serviceId, String clientId, String gameId )
	{
		assertEquals( serviceId, config.getServiceId() );
		assertEquals( clientId, config.getClientId() );
		assertEquals( gameId, config.getGameId() );
	}

	@Test
	public void serviceKeyOverridesIdsAndConfigIsStoredAndRestored()
	{
		Harness.start();
		NXPToyApplicationConfig config = new NXPToyApplicationConfig( NXPApplicationManager.getInstance() );
		// Unset values come from the manifest.
		assertIds( config, "2001", "c3B3Z2xvYmFs", "spw" );

		// A key of three dot-separated parts is accepted: "svc.client.game" yields service "svc",
		// client "client" and game "game".
		assertTrue( config.setServiceKey( "svc.client.game" ) );
		assertEquals( "svc.client.game", config.getServiceKey() );
		assertIds( config, "svc", "client", "game" );

		// A bad key changes nothing.
		assertFalse( config.setServiceKey( "svc.client" ) );
		// "a..c" splits into three parts with an empty middle one, and it is rejected just like
		// the two-part key.
		assertFalse( config.setServiceKey( "a..c" ) );
		assertEquals( "svc.client.game", config.getServiceKey() );
		assertIds( config, "svc", "client", "game" );

		NXPToyApplicationPreferences.getInstance().setApplicationConfig( config );
		NXPToyApplicationConfig restored = (NXPToyApplicationConfig) NXPToyApplicationPreferences.getInstance().getApplicationConfig();
		assertIds( restored, "svc", "client", "game" );

		// The next start runs with the stored config.
		Harness.restart();
		NXPApplicationConfigManager manager = NXPApplicationConfigManager.getInstance( true );
		assertEquals( "svc", manager.getServiceId() );
		assertEquals( "client", manager.getClientId() );
		assertEquals( "svc", NXToySessionManager.getInstance().getSession().getServiceId() );

		// Every server URL goes to the one server setting when it is set, else to the default host.
		String server = System.getProperty( NXPApplicationConfigManager.SERVER_SETTING );
		for ( NXPApplicationConfigInterface.ServerType type : NXPApplicationConfigInterface.ServerType.values() )
		{
			// Each server type resolves to the same value, the one read from the SERVER_SETTING
			// system property.
			assertEquals( server, manager.getServerURL( type ).getUrl() );
		}
		// With the property cleared, the Page type falls back to its default host. The finally
		// block restores the property so that later tests in the same JVM still reach the test
		// server.
		System.clearProperty( NXPApplicationConfigManager.SERVER_SETTING );
		try
		{
			assertEquals( "https://page.example", manager.getServerURL( NXPApplicationConfigInterface.ServerType.Page ).getUrl() );
		}
		finally
		{
			System.setProperty( NXPApplicationConfigManager.SERVER_SETTING, server );
		}
	}
}
