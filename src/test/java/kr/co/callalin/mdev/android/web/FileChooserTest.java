/*
 * Covers three pieces of the web and permission code: the file chooser's permission-then-chooser
 * flow, the runtime permission manager's result, and NXPWebInfo's survival through JSON. Each
 * permission flow runs in the same order. An explanation alert is shown, its positive button makes
 * the Android permission request, and the test then feeds the outcome back through
 * onRequestPermissionsResult. Robolectric's shadow activity records requested permissions and
 * started activities, which the test reads and answers. The private idle helper runs pending
 * main-looper tasks so that dialogs exist before they are looked up.
 */
package kr.co.callalin.mdev.android.web;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.permission.NXPRequestPermissionInfo;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.auth.result.NXToyRuntimePermissionResultExt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class FileChooserTest
{
	@Test
	public void fileChooserAsksForPermissionsOpensTheChooserAndHandsOnThePickedUri()
	{
		MainActivity activity = Harness.start();
		List<String> results = new ArrayList<>();
		// The chooser hands on one result per show: the picked Uri as a string, or null.
		NXPFileChooser.show( activity, "Attach a photo", results::add );
		// Lets the explanation alert be shown before getLatestDialog reads it.
		idle();

		// An alert tells why the permissions are needed; its button asks Android for them.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals( "Attach a photo", ( (TextView) alert.findViewById( R.id.alert_dialog_title ) ).getText().toString() );
		// The alert's text lists each permission with its reason, starting with the camera.
		assertTrue( ( (TextView) alert.findViewById( R.id.alert_text_contents ) ).getText().toString().startsWith( "Camera:" ) );
		alert.findViewById( R.id.alert_btn_positive ).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		// Exactly two permissions are requested, camera then external storage, in that order.
		assertEquals( Arrays.asList( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE ), Arrays.asList( request.requestedPermissions ) );

		// The grant comes back through the activity, and the chooser offers a gallery pick.
		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED } );
		ShadowActivity.IntentForResult chooser = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_CHOOSER, chooser.intent.getAction() );
		Intent pick = chooser.intent.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_PICK, pick.getAction() );
		assertEquals( "image/*", pick.getType() );

		// A RESULT_OK answer carrying a data Uri is handed on as that Uri's string.
		shadowOf( activity ).receiveResult( chooser.intent, Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://media/external/images/media/7" ) ) );
		assertEquals( "[content://media/external/images/media/7]", results.toString() );

		// A denied permission hands on null and opens nothing.
		NXPFileChooser.show( activity, "Attach a photo", results::add );
		idle();
		ShadowDialog.getLatestDialog().findViewById( R.id.alert_btn_positive ).performClick();
		request = shadowOf( activity ).getLastRequestedPermission();
		// Denying either permission is enough to hand on null.
		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } );
		idle();
		assertNull( results.get( 1 ) );
		ShadowActivity.IntentForResult started;
		// Drains every recorded start; the first chooser was already taken above, so any chooser
		// found now would come from the denied attempt.
		while ( ( started = shadowOf( activity ).getNextStartedActivityForResult() ) != null )
		{
			assertNotEquals( Intent.ACTION_CHOOSER, started.intent.getAction() );
		}
	}

	@Test
	public void nativePermissionRequestGetsTheRequestCodePermissionsAndGrants()
	{
		MainActivity activity = Harness.start();
		List<NXToyRuntimePermissionResultExt> results = new ArrayList<>();
		NXPRequestPermissionInfo info = new NXPRequestPermissionInfo.Builder().setTitle( "Voice chat" )
				.addPermission( Manifest.permission.RECORD_AUDIO, 0, "Microphone: to talk" ).build();
		// The request code 31 must come back unchanged in the result.
		NXRuntimePermissionManager.getInstance().requestPermissions( activity, info, 31, results::add );
		idle();
		ShadowDialog.getLatestDialog().findViewById( R.id.alert_btn_positive ).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		// PERMISSION_DENIED is -1, which is why grantResults appears as [-1] below.
		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED } );

		assertEquals( 1, results.size() );
		// Exactly one result arrives, and its JSON holds the request code, the permissions and the
		// grant results as given.
		assertTrue( results.get( 0 ).toString().contains(
				"\"result\":{\"requestCode\":31,\"permissions\":[\"android.permission.RECORD_AUDIO\"],\"grantResults\":[-1]}" ) );
	}

	@Test
	public void webInfoKeepsItsOptionsAndSchemeActionsThroughJson()
	{
		List<String> performed = new ArrayList<>();
		NXPWebSchemeActionListener close = ( scheme, data ) -> performed.add( scheme + "|" + data );
		NXPWebInfo webInfo = new NXPWebInfo( "https://page.example/notice" );
		webInfo.setTitle( "Notice" );
		webInfo.setHeader( "x-a", "1" );
		webInfo.setHeader( "x-b", "2" );
		// Setting x-a again replaces its value 1 with 3, keeping one entry per header name.
		webInfo.setHeader( "x-a", "3" );
		webInfo.addSchemeAction( "nxp://webviewclose", close );
		// A scheme added with a null listener is still kept in order, as the copy's second scheme
		// shows.
		webInfo.addSchemeAction( "nxp://NexonComJoinSuccess", null );

		NXPSchemeAction first = webInfo.getSchemeActions().get( 0 );
		assertEquals( "nxp://webviewclose", first.getScheme() );
		assertSame( close, first.getSchemeActionListener() );
		// Calls the listener directly with the scheme and data, as a matched scheme would be
		// passed to it.
		first.getSchemeActionListener().actionPerformed( first.getScheme(), "result=ok" );
		assertEquals( "[nxp://webviewclose|result=ok]", performed.toString() );

		// The web dialogs carry it as JSON in their arguments: the options and schemes come back.
		NXPWebInfo copy = NXJsonUtil.fromObject( NXJsonUtil.toJsonString( webInfo ), NXPWebInfo.class );
		assertEquals( "https://page.example/notice", copy.getUrl() );
		assertEquals( "Notice", copy.getTitle() );
		// Both headers survive, x-a holding its last value.
		assertEquals( "{x-a=3, x-b=2}", copy.getHeaders().toString() );
		assertEquals( "nxp://NexonComJoinSuccess", copy.getSchemeActions().get( 1 ).getScheme() );
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
