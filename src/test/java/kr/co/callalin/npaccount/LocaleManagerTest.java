/*
 * Checks that the locale manager answers from the SDK's common preferences: locale and country map
 * to NXLocale values, strings fall back to English text, and an unknown locale and country give
 * United States English.
 */
package kr.co.callalin.npaccount;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class LocaleManagerTest
{
	@Test
	public void localeManagerAnswersByTheSdkLocaleAndCountry()
	{
		Harness.start();
		NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

		preferences.setLocale( "ja_JP" );
		preferences.setCountry( "KR" );
		// Japanese maps to its constant even though the country preference says Korea; locale and
		// country are read separately.
		assertEquals( NXLocale.LOCALE.JA_JP, localeManager.getLocale() );
		assertEquals( NXLocale.COUNTRY.Korea, localeManager.getCountry() );
		// There are no Japanese resources, so the English text answers.
		assertEquals( "OK", localeManager.getString( R.string.confirm ) );

		// A language served under another country is matched by its language; others get English.
		preferences.setLocale( "ko" );
		// Only the language is given, yet it maps to KO_KR.
		assertEquals( NXLocale.LOCALE.KO_KR, localeManager.getLocale() );
		preferences.setLocale( "xx_YY" );
		preferences.setCountry( "YY" );
		assertEquals( NXLocale.LOCALE.EN_US, localeManager.getLocale() );
		assertEquals( NXLocale.COUNTRY.UnitedStates, localeManager.getCountry() );
		// getStringEx with an empty second argument still returns the resource's English text
		// here.
		assertEquals( "OK", localeManager.getStringEx( R.string.confirm, "" ) );
	}
}
