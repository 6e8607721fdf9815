/*
 * Static helpers for the arena screens: making substrings of a text clickable, showing error
 * alerts, toasts and the arena web dialog, and building the legal and sign-up page addresses.
 * makeSpannable pairs each NXClickableSpan's content with its first match in the text.
 * getPolicyURL and getTermURL both build on getLegalURL, which reads the stored country from the
 * common preference controller, so their results follow that setting. getSignUpURL instead reads
 * the Arena server address from the application config manager.
 */
package kr.co.callalin.android.sns.nxarena.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.android.sns.nxarena.ui.NXPArenaWebDialog;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

public class NXPArenaUtil {

	public static final int VERIFY_MODE_C = 0;
	public static final int VERIFY_MODE_N = 1;
	public static final int VERIFY_MODE_S = 2;

	/**
	 * arena에서 사용하는 span용 class입니다.
	 * 특정 string에 ClickableSpan을 한개이상 적용하기 위해서 사용합니다.
	 * NXPArenaUtil.makeSpannable 함수를 통해서 사용합니다. */
	public static class NXClickableSpan
	{
		/**
		 * The substring looked up in the text given to makeSpannable; it has to occur there for
		 * the span range to be valid.
		 */
		String content;
		ClickableSpan clickableSpan;

		public NXClickableSpan(@NonNull String content, @NonNull ClickableSpan span)
		{
			this.content = content;
			this.clickableSpan = span;
		}

		public String getContent()
		{
			return content;
		}

		public ClickableSpan getClickableSpan()
		{
			return clickableSpan;
		}
	}

	/**
	 * 특정 String에 여러 ClickableSpan을 적용하기 위한 method입니다.
	 * hyperlink를 사용하기 위해서 사용합니다.
	 * span은 List<NXClickableSpan> 의 형태로 적용할 수 있고, 특정string에 대하여 각각 적용할 수 있습니다.
	 * span의 content와 String을 매칭시켜서 CharSequence를 만들어냅니다.
	 * @param data
	 * @param spans
	 * @return
	 */
	public static Spannable makeSpannable(String data, List<NXClickableSpan> spans)
	{
		// Spans are set on a copy of data, so the caller's string is left as it is; a null or
		// empty list returns the text with no spans.
		Spannable word = new SpannableString(data);

		for (NXClickableSpan span : spans) {
			String innerString = span.getContent();

			// Only the first occurrence of each content is styled. For data "Read terms and terms"
			// and content "terms", indexOf gives 5 and the end is 5 + 5 = 10, so the second
			// "terms" stays plain.
			int targetIndex = data.indexOf(innerString);
			int targetEndIndex = targetIndex + innerString.length();

			// Each entry adds three spans over the same range: the click handler, an underline and
			// black text. INCLUSIVE_EXCLUSIVE means text inserted later at the start of the range
			// joins the spans, while text inserted at its end does not.
			word.setSpan(span.getClickableSpan(), targetIndex, targetEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			//밑줄 넣기
			word.setSpan(new UnderlineSpan(), targetIndex, targetEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			//색 바꾸기
			word.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), targetIndex, targetEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return word;
	}

	/**
	 * client failed와 server failed error에 대하여 alert를 표현합니다.
	 * @param owner
	 * @param message
	 * @param errcode
	 */
	public static void showErrorAlert(Activity owner, String message, int errcode)
	{
		// Any code other than the success code is appended in parentheses: "Network error" with
		// 1001 becomes "Network error(1001)". With the success code the message is shown
		// unchanged.
		if(errcode != NXToyErrorCode.SUCCESS.getCode())
			message += "(" + errcode + ")";

		NXPAlertDialog alret = new NXPAlertDialog.Builder(owner)
				.setMessage(message)
				.setPositiveButton(NXLocalizedString.getText(owner, NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_error_alret_confirm),
				new NXClickListener() {
					@Override
					public void onSwallowClick(View v) {
					}
				})
				.create();

		alret.show();
	}

    public static void showToastMessage(final Activity activity, final String message)
    {
        // Posting through runOnUiThread lets background threads call this; on the UI thread the
        // activity runs the toast at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		NXToastUtil.show(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

	/**
	 * arena 통합 웹뷰를 생성합니다.
	 */
	public static void showWeb(Activity activity, String url)
	{
		NXPArenaWebDialog webDialog = NXPArenaWebDialog.newInstance(activity, url);
		// The dialog is shown through the activity's platform fragment manager under a fixed tag.
		webDialog.show(activity.getFragmentManager(), "NXPArenaWebDialog");

	}

	///사용자 이용약관, 개인정보 보호 정책의 최신 URL을 반환합니다.
	private static String getLegalURL()
	{
		NXToyCommonPreferenceController controller = NXToyCommonPreferenceController.getInstance();
		String country = controller.getCountry();
		
		// Each country picks a language code, and only TW and TH also replace the default www host
		// prefix. TW gives tw with zh, DE gives www with de, and any unlisted country gives www
		// with en.
		String languageCode;
		String countryCode = "www";
		
		if(country.equals("TW"))
		{
			languageCode = "zh";
			countryCode = "tw";
		}
		else if(country.equals("TH"))
		{
			languageCode = "th";
			countryCode = "th";
		}
        else if(country.equals("RU"))
            languageCode = "ru";
        else if(country.equals("DE"))
            languageCode = "de";
        else if(country.equals("ES"))
            languageCode = "es";
        else if(country.equals("FR"))
            languageCode = "fr";
        else if(country.equals("IT"))
            languageCode = "it";
        else if(country.equals("TR"))
            languageCode = "tr";
        else if(country.equals("PT"))
            languageCode = "pt";
        else if(country.equals("NL"))
            languageCode = "nl";
        else if(country.equals("PL"))
            languageCode = "pl";
        else
            languageCode = "en";

		// The host prefix and then the language code are filled into a fixed legal-page address,
		// which getPolicyURL and getTermURL extend with a path suffix.
		return String.format("https://%s.callalin.com/main/%s/legal", countryCode, languageCode);
	}
	
	public static String getPolicyURL()
	{
		return getLegalURL() + "/privacy";
	}
	
	public static String getTermURL()
	{
		return getLegalURL() + "/tou";
	}
	
	/// 회원 가입 URL을 반환합니다.
	public static String getSignUpURL()
	{
		// The base address comes from the config's Arena server entry, so this depends on that
		// entry being set up; a single slash and a fixed sign-up path with app_type=toy are
		// appended.
		String arenaServerUrl = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Arena).getUrl();
		return String.format("%s/%s", arenaServerUrl, "account/global/signup?app_type=toy");
	}
	
}
