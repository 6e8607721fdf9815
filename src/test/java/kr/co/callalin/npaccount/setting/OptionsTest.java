/*
 * Checks that NPOptionManager stores an NPOptions and reads it back. The boolean switches come
 * back as 1 or 0, except useNexonCI, which comes back as a boolean. The first pass sets every
 * switch, and the second shows what a partial update keeps.
 */
package kr.co.callalin.npaccount.setting;

import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import kr.co.callalin.npaccount.NPAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class OptionsTest
{
	@Test
	public void optionsAreStoredAndReadBack()
	{
		Harness.start();
		NPOptionManager manager = NPOptionManager.getInstance();
		// Type 99 is dropped on storage: only the guest and Google types are read back.
		NPOptions options = new NPOptions( Arrays.asList( NPAccount.LoginTypeGuest, NPAccount.LoginTypeGoogle, 99 ) );
		options.setGoogleSignInInsteadOfGcidLogin( true );
		options.setNgsmEnabled( false );
		options.setUseNexonCI( false );
		manager.setOptions( options );

		NPOptions read = manager.getOptions();
		assertEquals( Arrays.asList( NPAccount.LoginTypeGuest, NPAccount.LoginTypeGoogle ), read.getLoginTypeList() );
		assertEquals( 1, read.getGoogleSignInInsteadOfGcidLogin() );
		assertEquals( 0, read.getNgsmEnabled() );
		assertEquals( false, read.useNexonCI() );

		// Unset switches keep what is stored; a list of only the default type clears the list.
		NPOptions reset = new NPOptions( Collections.singletonList( NPAccount.LoginTypeDefault ) );
		reset.setNgsmEnabled( true );
		manager.setOptions( reset );
		read = manager.getOptions();
		assertTrue( read.getLoginTypeList().isEmpty() );
		// Still 1 from the first pass, because reset never set this switch.
		assertEquals( 1, read.getGoogleSignInInsteadOfGcidLogin() );
		assertEquals( 1, read.getNgsmEnabled() );
		// Still false, because reset left useNexonCI unset.
		assertEquals( false, read.useNexonCI() );
	}
}
