/*
 * Checks NXToySessionManager's persistence in one ordered test. It starts with a fresh session,
 * then saves a signed-in session with SNS flags, user info and last login info that survive
 * Harness.restart. After that it covers backup and restore, and finally removal. getInstance is
 * called again after each restart because restart rebuilds the app.
 */
package com.callalin.core.session;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyUserInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class SessionStoreTest
{
	/**
	 * The token is derived from the npsn, so 77 gives "token77" and a loaded session can be
	 * matched to the one saved.
	 */
	private static NXToySession session( long npsn, NXToyLoginType type )
	{
		NXToySession session = new NXToySession();
		session.setNpsn( npsn );
		session.setNPToken( "token" + npsn );
		session.setType( type.getValue() );
		return session;
	}

	@Test
	public void sessionSavedLoadedBackedUpAndRemoved()
	{
		Harness.start();
		NXToySessionManager manager = NXToySessionManager.getInstance();
		// A first start has a blank session stamped with the manifest's service id.
		assertEquals( "2001", manager.getSession().getServiceId() );
		assertEquals( NXToyLoginType.LoginTypeNotLogined.getValue(), manager.getSession().getType() );

		int facebook = NXToyLoginType.LoginTypeFaceBook.getValue();
		manager.setSession( session( 77, NXToyLoginType.LoginTypeGuest ) );
		manager.setSnsEnable( facebook, true );
		NXToyUserInfo userInfo = new NXToyUserInfo();
		userInfo.name = "Ann";
		manager.setSnsUserinfo( userInfo );
		manager.saveLastNexonAuthenticationInfo(
				new NXPProviderAuthenticationInfo( NXToyLoginType.LoginTypeNXCom.getValue(), "ann", "pw" ) );

		// All of it is loaded again after a restart.
		Harness.restart();
		manager = NXToySessionManager.getInstance();
		assertEquals( 77, manager.getSession().getNpsn() );
		assertEquals( "token77", manager.getSession().getNptoken() );
		// The service id stays the manifest's, even though the saved session was built without
		// one.
		assertEquals( "2001", manager.getSession().getServiceId() );
		assertTrue( manager.getSnsEnable( facebook ) );
		// An SNS type that was never enabled reads false.
		assertFalse( manager.getSnsEnable( NXToyLoginType.LoginTypeTwitter.getValue() ) );
		assertEquals( "Ann", manager.getSnsUserinfo().name );
		NXPProviderAuthenticationInfo authInfo = manager.getLastNexonAuthenticationInfo();
		assertEquals( "ann", authInfo.getId() );
		assertArrayEquals( "pw".toCharArray(), authInfo.getPasswordChars() );
		manager.clearLastNexonAuthenticationInfo();
		assertNull( manager.getLastNexonAuthenticationInfo() );

		// A backup is restored over a later session; a second restore gives a blank one.
		manager.backupToLastSession();
		manager.setSession( session( 88, NXToyLoginType.LoginTypeNXCom ) );
		manager.restoreLastSession();
		assertEquals( 77, manager.getSession().getNpsn() );
		manager.restoreLastSession();
		assertEquals( 0, manager.getSession().getNpsn() );

		manager.snsAllDisable();
		assertFalse( manager.getSnsEnable( facebook ) );

		// Removing leaves a blank session of the same service, also after a restart.
		manager.setSession( session( 77, NXToyLoginType.LoginTypeGuest ) );
		manager.setSnsEnable( facebook, true );
		// Removal also clears the SNS flags and the user info, as read after the restart.
		manager.removeSession();
		Harness.restart();
		manager = NXToySessionManager.getInstance();
		assertEquals( 0, manager.getSession().getNpsn() );
		assertEquals( "2001", manager.getSession().getServiceId() );
		assertFalse( manager.getSnsEnable( facebook ) );
		// The user info object still exists after removal, but its name is null.
		assertNull( manager.getSnsUserinfo().name );
	}
}
