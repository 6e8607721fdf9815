/*
 * Checks NXToyCommonPreferenceController in two ways. The first test covers values written before
 * a restart being read back and each service id getting a preference file of its own. The second
 * covers the default login type list being derived from the server's and the game's membership
 * lists. Harness.restart rebuilds the app, so getInstance is called again after each restart to
 * get the controller bound to the current service.
 */
package com.callalin.core.preference;

import android.preference.PreferenceManager;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import kr.co.callalin.npaccount.NXPToyApplicationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class CommonPreferencesTest
{
	@Test
	public void valuesKeptAcrossRestartAndPerService()
	{
		Harness.start();
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		pref.setLocale( "ko_KR" );
		pref.setPushAgree( 1 );
		pref.setNotShowDateForBanner( 42, "20240101" );
		// The UUID is kept so that, after the service changes, the test can tell whether the same
		// file is still in use.
		String uuid = pref.getUUID();

		// After a restart the stored values stand; the device locale does not replace the stored one.
		MainActivity activity = Harness.restart();
		pref = NXToyCommonPreferenceController.getInstance();
		assertEquals( "ko_KR", pref.getLocale() );
		assertEquals( 1, pref.getPushAgree() );
		assertEquals( "20240101", pref.getNotShowDateForBanner( 42 ) );
		assertEquals( uuid, pref.getUUID() );

		// Another service (its key stored as the application config) gets a file of its own.
		NXPToyApplicationConfig config = new NXPToyApplicationConfig( NXPApplicationManager.getInstance() );
		// After the restart, the stored key makes "svc" the service id, so the controller opens
		// the file named after it.
		config.setServiceKey( "svc.client.game" );
		NXPToyApplicationPreferences.getInstance().setApplicationConfig( config );
		Harness.restart();
		pref = NXToyCommonPreferenceController.getInstance();
		// A fresh file holds no locale, so the device locale is returned, push agreement reads 0
		// and a new UUID is made.
		assertEquals( Locale.getDefault().toString(), pref.getLocale() );
		assertEquals( 0, pref.getPushAgree() );
		assertFalse( uuid.equals( pref.getUUID() ) );
		// The default preferences hold the name of each file created, one per service id: first
		// the manifest's 2001, then svc.
		assertEquals( new HashSet<>( Arrays.asList( "NPACommon.2001", "NPACommon.svc" ) ),
				PreferenceManager.getDefaultSharedPreferences( activity ).getStringSet( NXToyCommonPreferenceController.KEY_SET_NAME, null ) );
	}

	@Test
	public void defaultLoginTypesAndMaintenanceInfo()
	{
		Harness.start();
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		int nxCom = NXToyLoginType.LoginTypeNXCom.getValue();
		int arena = NXToyLoginType.LoginTypeNXArena.getValue();
		int guest = NXToyLoginType.LoginTypeGuest.getValue();

		// Nothing stored: an empty list, and no GB environment even with its switch on.
		assertEquals( Collections.emptyList(), pref.getDefaultLoginTypeList() );
		pref.setUseGbKrpc( true );
		pref.setUseGbArena( true );
		assertFalse( pref.isAvailableGbKrpcEnvironment() );

		// The server's list counts until the game's option list is set, which then wins.
		pref.setUseMemberships( "[" + nxCom + "," + arena + "]" );
		// The list is parsed from a JSON array of login type values and keeps the order given.
		assertEquals( Arrays.asList( nxCom, arena ), pref.getDefaultLoginTypeList() );
		// With both switches on and a list naming nxCom and arena, both GB environments report
		// available. Once the option list holds only guest, the Krpc one no longer does.
		assertTrue( pref.isAvailableGbKrpcEnvironment() );
		assertTrue( pref.isAvailableGbArenaEnvironment() );
		pref.setOptionUseMemberships( "[" + guest + "]" );
		assertEquals( Collections.singletonList( guest ), pref.getDefaultLoginTypeList() );
		assertFalse( pref.isAvailableGbKrpcEnvironment() );

		pref.setMaintenanceEnterToyResultInfo( new NXToyMaintenanceEnterToyResultInfo() );
		assertTrue( pref.getPreference().contains( "NXToyMaintenanceEnterToyResultInfo" ) );
		pref.removeMaintenanceEnterToyResultInfo();
		assertFalse( pref.getPreference().contains( "NXToyMaintenanceEnterToyResultInfo" ) );
		// After removal the getter still returns an object, not null.
		assertNotNull( pref.getMaintenanceEnterToyResultInfo() );
	}
}
