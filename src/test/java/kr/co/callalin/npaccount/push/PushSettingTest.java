/*
 * Opens the push setting dialog through NXPPush and drives its switch, checking the result the
 * listener gets, the stored push agreement and the device record kept by the push stub. Policy API
 * version 1 is expected to open NPPushSettingDialog and version 2 NPAdInformationDialog. Results
 * land in the results list and awaitResult takes them oldest first, so the login result is
 * consumed before the dialog's.
 */
package kr.co.callalin.npaccount.push;

import static com.callalin.testing.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.PushPaths;
import com.callalin.testing.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.gcm.NPFcmUtil;
import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;
import kr.co.callalin.toy.android.ui.baseplate.NPAdInformationDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;

/** The push consent menu and the push on/off setting (v1), as the settings plate opens them. */
@RunWith( RobolectricTestRunner.class )
public class PushSettingTest
{
	private MainActivity activity;
	private final List<NXToyResult> results = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Harness.start();
	}

	@Test
	public void userNotLoggedInGetsTheError()
	{
		// Without a login the error comes back before the call returns, as the size is checked
		// without waiting.
		NXPPush.showPushSettingDialog( activity, null, results::add );

		assertEquals( 1, results.size() );
		assertEquals( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), results.get( 0 ).errorCode );
		assertEquals( NXToyRequestTag.ShowPushNSMSSetting.getValue(), results.get( 0 ).requestTag );
		// Idling the main looper runs any queued fragment transaction, so finding neither dialog
		// shows none was queued.
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( activity.getFragmentManager().findFragmentByTag( NPPushSettingDialog.TAG ) );
		assertNull( activity.getFragmentManager().findFragmentByTag( NPAdInformationDialog.TAG ) );
	}

	@Test
	public void dialogOfThePolicyVersionSendsAndStoresOnAndOff()
	{
		logIn();
		// The token is stored first and the stub polled until it has the device, so the on and off
		// requests have a registered device to update.
		new NPFcmUtil().storeRegistrationToken( activity, "token-menu" );
		await( () -> PushPaths.device( "token-menu" ) != null );
		NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();

		preferences.setPolicyApiVer( 1 );
		NXPPush.showPushSettingDialog( activity, new NXPPushMenuOption( "Ads", "Ad pushes", "Ad texts" ), results::add );
		CompoundButton pushSwitch = pushSwitch( NPPushSettingDialog.class, NPPushSettingDialog.TAG );
		// The switch starts off with no agreement stored; a click sends on, stores agreement 1 and
		// sets the device's push field to on.
		assertFalse( pushSwitch.isChecked() );
		pushSwitch.performClick();
		NXToyOnPushResult on = (NXToyOnPushResult) awaitResult();
		assertEquals( NXToyErrorCode.SUCCESS.getCode(), on.errorCode );
		assertEquals( "on", on.result.status );
		assertEquals( 1, preferences.getPushAgree() );
		assertEquals( "on", PushPaths.device( "token-menu" ).get( "push" ).getAsString() );

		preferences.setPolicyApiVer( 2 );
		NXPPush.showPushSettingDialog( activity, null, results::add );
		pushSwitch = pushSwitch( NPAdInformationDialog.class, NPAdInformationDialog.TAG );
		// The version 2 dialog starts checked because agreement 1 was stored by the change above.
		assertTrue( pushSwitch.isChecked() );
		pushSwitch.performClick();
		NXToyOffPushResult off = (NXToyOffPushResult) awaitResult();
		assertEquals( "off", off.result.status );
		assertEquals( 0, preferences.getPushAgree() );
		assertEquals( "off", PushPaths.device( "token-menu" ).get( "push" ).getAsString() );
	}

	@Test
	public void refusedChangeIsNeitherStoredNorShown()
	{
		logIn();
		NXToyCommonPreferenceController.getInstance().setPolicyApiVer( 2 );
		NXPPush.showPushSettingDialog( activity, null, results::add );
		CompoundButton pushSwitch = pushSwitch( NPAdInformationDialog.class, NPAdInformationDialog.TAG );
		pushSwitch.performClick();

		// no token was registered, so the push server refuses it
		NXToyOnPushResult on = (NXToyOnPushResult) awaitResult();
		assertEquals( NXToyErrorCode.INVALID_ARGS.getCode(), on.errorCode );
		assertEquals( "off", on.result.status );
		// A refused change leaves agreement 0 and, once the main looper runs, the switch back off.
		assertEquals( 0, NXToyCommonPreferenceController.getInstance().getPushAgree() );
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( pushSwitch.isChecked() );
	}

	private void logIn()
	{
		NPAccount.getInstance( activity ).login( activity, NPAccount.LoginTypeGuest, results::add );
		assertEquals( NXToyErrorCode.SUCCESS.getCode(), awaitResult().errorCode );
	}

	private CompoundButton pushSwitch( Class<? extends DialogFragment> type, String tag )
	{
		// Idles first so the dialog's transaction is committed and findFragmentByTag can see it.
		shadowOf( Looper.getMainLooper() ).idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag( tag );
		assertEquals( type, dialog.getClass() );
		// Lays out the dialog window at a fixed 480 by 800 before the lookup, since a list adds
		// its item views only during layout and the switch is one of those items.
		View content = dialog.getDialog().getWindow().getDecorView();
		content.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		content.layout( 0, 0, 480, 800 );
		return (CompoundButton) content.findViewById( R.id.nxp_simple_list_item_switch );
	}

	private NXToyResult awaitResult()
	{
		await( () -> !results.isEmpty() );
		// Removing the head keeps each result from being returned twice.
		return results.remove( 0 );
	}
}
