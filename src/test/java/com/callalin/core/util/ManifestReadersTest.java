/*
 * Starts the app and reads its manifest meta-data through NXToyApplicationInfoUtil and
 * NXApplicationUtil, checking both the declared values and the defaults returned for entries the
 * manifest does not declare.
 */
package com.callalin.core.util;

import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith( RobolectricTestRunner.class )
public class ManifestReadersTest
{
	@Test
	public void readersReadTheDeclaredMetaData()
	{
		MainActivity activity = Harness.start();

		// The service key's three dot-separated parts equal the service, client and game IDs read
		// next.
		assertEquals( "2001.c3B3Z2xvYmFs.spw", NXToyApplicationInfoUtil.getServiceKey( activity ) );
		assertEquals( "2001", NXToyApplicationInfoUtil.getServiceID( activity ) );
		assertEquals( "c3B3Z2xvYmFs", NXToyApplicationInfoUtil.getClientID( activity ) );
		assertEquals( "spw", NXToyApplicationInfoUtil.getGameID( activity ) );
		// Undeclared entries give the readers' defaults.
		assertEquals( 1, NXToyApplicationInfoUtil.getPushVersion( activity ) );
		assertFalse( NXToyApplicationInfoUtil.canSnsConnectWithGuest( activity ) );

		assertEquals( "2001.c3B3Z2xvYmFs.spw", NXApplicationUtil.getAppMetaDataTypeString( activity, "com.callalin.platform.ServiceKey" ) );
		// An undeclared string entry comes back as null, and an undeclared boolean comes back as
		// false.
		assertNull( NXApplicationUtil.getAppMetaDataTypeString( activity, "com.callalin.platform.AnalyticsRegionHost" ) );
		assertFalse( NXApplicationUtil.getAppMetaDataTypeBoolean( activity, "NPAccountGuestLoginAlert" ) );
	}
}
