/*
 * Shows one line of localized text in which the terms-of-use and privacy-policy phrases are
 * underlined, black and tappable. show builds a NXClickableSpan for each phrase. makeSpannable
 * finds where each phrase first appears in the full sentence and attaches the spans there, and the
 * text view gets a LinkMovementMethod so taps reach them. A tap tags the text view with the phrase
 * it hit and forwards the view to the listener set through setButtonClickListener, so the caller
 * tells the links apart by getTag.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPRelativeLayout;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NXPTermsPrivacyPolicyView extends NXPRelativeLayout{
    private TextView termsAndPrivacyPolicyTextView;
    /**
     * Must be set before a link is tapped, because the span handlers call it without a null check.
     */
    private View.OnClickListener linkClickListener;

    private NXToyLocaleManager localeManager;

    public NXPTermsPrivacyPolicyView(Context context) {
        super(context);
    }

    public NXPTermsPrivacyPolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPTermsPrivacyPolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pairs a phrase with the clickable span to apply to it.
     */
    public static class NXClickableSpan {
        String content;
        ClickableSpan clickableSpan;

        public NXClickableSpan(@NonNull String content, @NonNull ClickableSpan clickableSpan) {
            this.content = content;
            this.clickableSpan = clickableSpan;
        }

        public String getContent() {return this.content;}
        public ClickableSpan getClickableSpan(){return this.clickableSpan;}
    }

    /**
     * Each span covers only the first occurrence of its phrase. For "Agree to Terms" and the
     * phrase "Terms", indexOf gives 9 and end is 9 + 5 = 14.
     */
    public static Spannable makeSpannable(String originalString, List<NXClickableSpan> clickableSpanList) {
        Spannable spannable = new SpannableString(originalString);

        for (NXClickableSpan nxClickableSpan : clickableSpanList) {
            String content = nxClickableSpan.getContent();

            int start = originalString.indexOf(content);
            int end = start + content.length();

            // INCLUSIVE_EXCLUSIVE extends a span over text inserted at its start but not over text
            // inserted at its end.
            spannable.setSpan(nxClickableSpan.getClickableSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    @Override
    protected void initView() {
        // show reads its strings through this manager, so show depends on initView having run.
        this.localeManager = NXToyLocaleManager.getInstance(getContext());

        termsAndPrivacyPolicyTextView = findViewById(R.id.tvTermsAndPrivacyPolicyLink);
    }

    public void show() {
        // isShown is true only when this view and its ancestors are visible. A view that is
        // already visible is therefore not rebuilt; otherwise the text is rebuilt and the view is
        // made visible.
        if (isShown() == true) return;

        // spannable 2개 만들기
        ArrayList<NXClickableSpan> spanList = new ArrayList<>();
        final String termsOfUseLinkText = localeManager.getString(R.string.npres_auth_arena_terms_of_use_link);
        final String privacyPolicyLinkText = localeManager.getString(R.string.npres_auth_arena_privacy_policy_link);

        spanList.add(new NXClickableSpan(termsOfUseLinkText, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // widget is the text view holding the span, so its tag is overwritten with
                // whichever phrase was tapped last.
                widget.setTag(termsOfUseLinkText);
                linkClickListener.onClick(widget);
            }
        }));
        spanList.add(new NXClickableSpan(privacyPolicyLinkText, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                widget.setTag(privacyPolicyLinkText);
                linkClickListener.onClick(widget);
            }
        }));

        String termsAndPrivacyPolicyText = localeManager.getString(R.string.npres_auth_arena_terms_privacy_policy_text);

        termsAndPrivacyPolicyTextView.setClickable(true);
        // A transparent highlight hides the colored block LinkMovementMethod would otherwise paint
        // behind a tapped link.
        termsAndPrivacyPolicyTextView.setHighlightColor(Color.TRANSPARENT);
        termsAndPrivacyPolicyTextView.setText(makeSpannable(termsAndPrivacyPolicyText, spanList));
        // Without a movement method, the clickable spans receive no taps.
        termsAndPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        setVisibility(VISIBLE);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.linkClickListener = listener;
    }
}
