/*
 * Drives the terms agreement dialog through a series of cases in one test. These are required-term
 * gating, agree-all with a server save, pre-agreement without a save, cancel on back, an empty
 * list, and a failed save after logout. The last case is the terms list screen built from a fresh
 * login. Each call to show replaces the results and dialog fields, so every step reads only its
 * own results. assertClosed idles and checks that the fragment is gone before the next show.
 */
package kr.co.callalin.npaccount;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.AccountPaths;
import com.callalin.testing.Harness;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.toy.android.ui.auth.NXPTermsDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListArrowItem;

import static com.callalin.testing.Harness.click;
import static kr.co.callalin.npaccount.AccountTesting.idle;
import static kr.co.callalin.npaccount.AccountTesting.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class TermsDialogTest
{
	private MainActivity activity;
	private Results results;
	private NXPTermsDialog dialog;

	@Test
	public void termsToAgreeAreListedRequiredOnesEnforcedAndTheAgreementSent()
	{
		activity = Harness.start();
		login( activity, NPAccount.LoginTypeGuest );
		// term arguments are id, optional flag (1 marks optional), isAgree and parent id.
		NXToyTerm service = term( 1, 0, 0, 0 );
		NXToyTerm marketing = term( 2, 1, 0, 0 );
		// Night push names marketing (id 2) as parent, and marketing lists id 3 as its child, so
		// this checkbox follows marketing's state.
		NXToyTerm nightPush = term( 3, 1, 0, 2 );
		marketing.cTermsID = Arrays.asList( 3 );
		// Already agreed (isAgree 1), so it is not listed: four terms in, three rows out.
		NXToyTerm agreedBefore = term( 4, 0, 1, 0 );

		// The undecided terms are listed; start waits for the required one; a child follows its parent.
		show( false, false, service, marketing, nightPush, agreedBefore );
		ViewGroup list = dialog.getView().findViewById( R.id.npterms_terms );
		assertEquals( 3, list.getChildCount() );
		View start = dialog.getView().findViewById( R.id.npterms_agree_and_start );
		// Start stays disabled until the required service term in row 0 is checked.
		assertFalse( start.isEnabled() );
		assertFalse( checkbox( list, 2 ).isEnabled() );
		click( checkbox( list, 0 ) );
		assertTrue( start.isEnabled() );
		click( checkbox( list, 1 ) );
		assertTrue( checkbox( list, 2 ).isEnabled() );
		click( checkbox( list, 1 ) );
		assertFalse( checkbox( list, 2 ).isEnabled() );
		// Unchecking the parent leaves the child at 2, the value that later reads as a declined
		// optional term.
		assertEquals( 2, nightPush.isAgree );

		// Agree to all: every listed term is agreed and sent; the server's terms come back.
		click( dialog.getView().findViewById( R.id.npterms_agree_all ) );
		NXToyTermResult agreed = results.success();
		assertEquals( NXToyRequestTag.SaveTermsOfAgree.getValue(), agreed.requestTag );
		// Four terms come back although only three were listed, and the session's login terms list
		// holds four as well.
		assertEquals( 4, agreed.result.terms.size() );
		for ( NXToyTerm term : agreed.result.terms )
		{
			assertEquals( 1, term.isAgree );
		}
		assertEquals( 4, NXToySessionManager.getInstance().getSession().getLoginTermsList().size() );
		// The toast ends with the agreed terms' titles in list order.
		assertTrue( ShadowToast.getTextOfLatestToast().endsWith( "Service, Marketing, Night push" ) );
		// Only the optional terms, ids 2 and 3, are kept in preferences as id-to-1 pairs.
		assertEquals( "{\"2\":1,\"3\":1}", NXToyCommonPreferenceController.getInstance().getAdditionalTermsAgree() );
		assertClosed();

		// Pre-agreement returns the choice without sending it; undecided optional terms read declined.
		NXToyTerm privacy = term( 5, 0, 0, 0 );
		NXToyTerm news = term( 6, 1, 0, 0 );
		// With preAgreement true the choice is returned without a save, so the session's list
		// stays at four.
		show( true, false, privacy, news );
		click( checkbox( dialog.getView().findViewById( R.id.npterms_terms ), 0 ) );
		click( dialog.getView().findViewById( R.id.npterms_agree_and_start ) );
		NXToyTermResult preAgreed = results.success();
		// The objects passed in come back changed in place, not copies.
		assertSame( privacy, preAgreed.result.terms.get( 0 ) );
		assertEquals( 1, privacy.isAgree );
		assertEquals( 2, news.isAgree );
		assertEquals( 4, NXToySessionManager.getInstance().getSession().getLoginTermsList().size() );
		assertClosed();

		// Back with required terms asks first; confirming cancels.
		show( false, true, term( 7, 0, 0, 0 ) );
		// With needRequired true, back reports nothing yet and opens a confirmation alert instead.
		dialog.getDialog().onBackPressed();
		idle();
		assertTrue( results.all.isEmpty() );
		Dialog alert = ShadowDialog.getLatestDialog();
		click( alert.findViewById( R.id.alert_btn_positive ) );
		NXToyResult cancel = results.all.get( 0 );
		assertEquals( NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), cancel.errorCode );
		assertEquals( NXToyRequestTag.AgreeTerms.getValue(), cancel.requestTag );
		assertClosed();

		// Nothing to agree: success with no terms.
		show( false, false );
		// No terms at all: the dialog reports success with an empty list and closes at once.
		NXToyTermResult none = results.success();
		assertTrue( none.result.terms.isEmpty() );
		assertClosed();

		// Signed out, the save fails (the token cannot be renewed): the error is returned, and no optional answer is kept.
		AccountTesting.logout( activity );
		show( false, false, term( 7, 0, 0, 0 ), term( 6, 1, 0, 0 ) );
		click( dialog.getView().findViewById( R.id.npterms_agree_all ) );
		NXToyResult refused = results.next();
		// The failed save surfaces as INVALID_NETWORK under the save tag, and the stored optional
		// answers keep their earlier value.
		assertEquals( NXToyErrorCode.INVALID_NETWORK.getCode(), refused.errorCode );
		assertEquals( NXToyRequestTag.SaveTermsOfAgree.getValue(), refused.requestTag );
		assertEquals( "{\"2\":1,\"3\":1}", NXToyCommonPreferenceController.getInstance().getAdditionalTermsAgree() );
		assertClosed();

		// Logged in again, the account's agreements come with the sign-in as the service defines its terms: the terms
		// list shows their titles.
		AccountPaths.putTerms( new Gson().toJson( Arrays.asList( service, marketing, nightPush, agreedBefore, privacy ) ) );
		login( activity, NPAccount.LoginTypeGuest );
		NPAccount.getInstance().showTermsList( activity, "Terms" );
		idle();
		ListView terms = activity.getFragmentManager().findFragmentByTag( NPTermsListDialog.TAG ).getView().findViewById( R.id.simple_list_view );
		List< String > titles = new ArrayList<>();
		for ( int row = 0; row < terms.getAdapter().getCount(); row++ )
		{
			titles.add( ( (NXPSimpleListArrowItem) terms.getAdapter().getView( row, null, terms ) ).getText().toString() );
		}
		// Four titles are expected from the five terms served.
		assertEquals( Arrays.asList( "Service", "Marketing", "Night push", "Age" ), titles );
	}

	private void show( boolean preAgreement, boolean needRequired, NXToyTerm... terms )
	{
		results = new Results();
		dialog = NXPTermsDialog.newInstance( activity, preAgreement, needRequired );
		dialog.setAgreeTermsList( new ArrayList<>( Arrays.asList( terms ) ) );
		dialog.setResultListener( results );
		dialog.showDialog( activity, NXPTermsDialog.TAG );
		idle();
	}

	private void assertClosed()
	{
		idle();
		assertNull( activity.getFragmentManager().findFragmentByTag( NXPTermsDialog.TAG ) );
	}

	private static View checkbox( ViewGroup list, int row )
	{
		return list.getChildAt( row ).findViewById( R.id.npterms_item_checkbox );
	}

	private static NXToyTerm term( int id, int optional, int isAgree, int parent )
	{
		NXToyTerm term = new NXToyTerm();
		term.termID = id;
		// The title is looked up by id in this array; index 0 is unused and an id above 7 would
		// throw.
		term.title = new String[] { "", "Service", "Marketing", "Night push", "Age", "Privacy", "News", "Rules" }[ id ];
		term.optional = optional;
		term.isAgree = isAgree;
		term.pTermsID = parent;
		return term;
	}
}
