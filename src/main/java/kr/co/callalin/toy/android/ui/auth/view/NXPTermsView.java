/*
 * Shows a list of terms rows with two agreement buttons, a close button, a title and a
 * description. setTermsList builds one NXPTermsItem per term through createTermsItem, adds it to
 * the terms container and keeps it in termsItemList, which getTermsItemListToMap and
 * setAllCheckBoxBackgroundResource later walk. Taps on rows and buttons are not acted on here;
 * they are forwarded to the listeners the caller registers, and the caller updates rows through
 * the map keyed by term id. A child term's row starts disabled unless its parent, looked up in a
 * second term list, is agreed.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.NPScrollView;

public class NXPTermsView extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private AppCompatButton rightButton;
    private Button leftButton;
    private ImageButton closeButton;

    /**
     * Created in initView and filled only by setTermsList, so it grows with each setTermsList call
     * and is never cleared here.
     */
    private List<NXPTermsItem> termsItemList;

    public interface NXPTermsAgreementButtonClickListener {
        void onRightButtonClick();
        void onLeftButtonClick();
    }

    /**
     * Receives both the term and its row, so the caller can update that row's check box and the
     * rows of its children.
     */
    public interface NXPTermsAgreementStateChangeListener {
        void onCheckBoxClick(NXToyTerm term, NXPTermsItem targetTermsItem);
    }

    public interface NXPTermsViewContentsButtonClickListener {
        /**
         * Receives the raw term title, without the Korean required or optional prefix.
         */
        void onShowTerms(String title, int termsId);
    }

    private View.OnClickListener closeButtonClickListener;
    private NXPTermsAgreementButtonClickListener termsAgreementButtonClickListener;
    private NXPTermsAgreementStateChangeListener termsAgreementStateChangeListener;
    private NXPTermsViewContentsButtonClickListener termsViewContentsButtonClickListener;

    public NXPTermsView(Context context) {
        super(context);
    }

    public NXPTermsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPTermsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(26)
    @Override
    protected void initView() {
        View backButton = findViewById(R.id.backBtn);
        // The back button is hidden but keeps its space, because INVISIBLE is used rather than
        // GONE.
        backButton.setVisibility(View.INVISIBLE);

        titleTextView = findViewById(R.id.title);
        titleTextView.setMaxLines(2);

        descriptionTextView = findViewById(R.id.terms_description);

        rightButton = findViewById(R.id.npterms_agree_all);
        rightButton.setOnClickListener(onSwallowClickListener);
        // Text shrinks to fit between 14sp and 3sp in 1sp steps, so a long button label is scaled
        // down to fit.
        rightButton.setAutoSizeTextTypeUniformWithConfiguration(3, 14, 1, TypedValue.COMPLEX_UNIT_SP);

        leftButton = findViewById(R.id.npterms_agree_and_start);
        leftButton.setOnClickListener(onSwallowClickListener);

        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(onSwallowClickListener);

        termsItemList = new ArrayList<>();
    }

    private NXPTermsItem createTermsItem(NXToyTerm term, final List<NXToyTerm> termsList, final NXLocale.COUNTRY region) {
        Context context = getContext();
        final NXPTermsItem termsItem = (NXPTermsItem) inflate(context, R.layout.nxp_terms_view_item, null);

        String title = term.title;
        if (region == NXLocale.COUNTRY.Korea) {
            // An optional value of 1 picks the optional label, and any other value counts as
            // required. A term titled X becomes "(label) X", with the label read for the Korean
            // locale code.
            int sub = (term.optional == 1 ? R.string.npterms_optional : R.string.npterms_required);
            String subTitle = NXLocalizedString.getText(context, NXLocale.LOCALE.KO_KR.getLocaleCode(), sub);
            title = String.format("(%s) %s", subTitle, term.title);
        }

        termsItem.setTermsTitle(title);
        // The term stored as the tag is how getTermsItemListToMap finds each row's id.
        termsItem.setTag(term);

        termsItem.setOnCheckBoxClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View clickedView) {
                if(termsAgreementStateChangeListener != null) {
                    termsAgreementStateChangeListener.onCheckBoxClick(term, termsItem);
                }
            }
        });

        termsItem.setOnTermsViewButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View clickedView) {
                if(termsViewContentsButtonClickListener != null) {
                    termsViewContentsButtonClickListener.onShowTerms(term.title, term.termID);
                }
            }
        });

        // 자식 약관 일 때  상위 약관의 상태에 따라 자식 약관을 활성화
        boolean isAgreePTerms = false;
        int isAgree = 0;
        // 자식 약관 인가 체크
        for(NXToyTerm pTerm : termsList) {
            if(term.pTermsID == pTerm.termID) {
                isAgreePTerms = true;
                isAgree = pTerm.isAgree;
                break;
            }
        }

        // When a parent is found, the row is disabled unless the parent's isAgree is 1, so a
        // parent at 0 disables it. When no parent is found, a pTermsID other than 0 also disables
        // the row, while 0 leaves it enabled.
        if(isAgreePTerms) {
            // 동의 안했을 때
            if(isAgree != 1) {
                termsItem.setTermsItemEnabled(false);
            }
        } else {
            // 최상위 약관이 아님
            if(term.pTermsID != 0) {
                termsItem.setTermsItemEnabled(false);
            }
        }

        return termsItem;
    }

    // 모두 동의 및 동의 스위치 버튼 큰버튼
    private final NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View clickedView) {
            // This check runs first for all three buttons, so the close button is also ignored
            // while no agreement listener is set.
            if(termsAgreementButtonClickListener == null) {
                ToyLog.d("NXPTermsAgreementButtonClickListener is null");
                return;
            }

            int id = clickedView.getId();
            if(id == R.id.npterms_agree_all) {
                termsAgreementButtonClickListener.onRightButtonClick();
            } else if (id == R.id.npterms_agree_and_start) {
                termsAgreementButtonClickListener.onLeftButtonClick();
            } else if (id == R.id.closeBtn) {
                if(closeButtonClickListener == null) {
                    ToyLog.d("CloseButtonClickListener is null");
                    return;
                }
                closeButtonClickListener.onClick(clickedView);
            }
        }
    };

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        this.closeButtonClickListener = listener;
    }

    public void setTermsAgreementStateChangeListener(NXPTermsAgreementStateChangeListener listener) {
        termsAgreementStateChangeListener = listener;
    }

    public void setTermsAgreementButtonClickListener(NXPTermsAgreementButtonClickListener listener) {
        termsAgreementButtonClickListener = listener;
    }

    public void setTermsViewContentButtonClickListener(NXPTermsViewContentsButtonClickListener listener) {
        termsViewContentsButtonClickListener = listener;
    }

    /**
     * Keys are term ids read from each row's tag. If two rows share an id, the later row replaces
     * the earlier one.
     */
    public Map<Integer, NXPTermsItem> getTermsItemListToMap() {
        Map<Integer, NXPTermsItem> result = new HashMap<>();
        for(NXPTermsItem nxpTermsItem : termsItemList) {
            result.put(((NXToyTerm)nxpTermsItem.getTag()).termID, nxpTermsItem);
        }

        return result;
    }

    public void setTermsList(List<NXToyTerm> termsList, final List<NXToyTerm> anotherTermsList, NXLocale.COUNTRY region) {
        ToyLog.d("setTermsList : " + termsList);

        // Null or empty input returns before the container, scroll view or terms layout are
        // touched, so terms_layout keeps its previous visibility.
        if(termsList == null || termsList.isEmpty()) {
            ToyLog.d("setTermsList is null");
            return;
        }

        LinearLayout termsContainer = findViewById(R.id.npterms_terms);

        for(final NXToyTerm term : termsList) {
            NXPTermsItem termsItem = createTermsItem(term, anotherTermsList, region);
            // Rows are appended in list order after any rows already in the container.
            termsContainer.addView(termsItem);
            termsItemList.add(termsItem);
        }

        NPScrollView tcScrollView = findViewById(R.id.terms_list_scrollview);
        if(tcScrollView != null) {
            tcScrollView.setScrollEnabled(true);
        }

        findViewById(R.id.terms_layout).setVisibility(View.VISIBLE);
    }

    public void setTitleText(String title) {
        if(titleTextView != null){
            titleTextView.setText(title);
        }
    }

    public void setDescriptionTextView(String description) {
        if(descriptionTextView != null) {
            descriptionTextView.setText(description);
        }
    }

    public void setCloseButtonVisibility(int visibility) {
        if(closeButton != null) {
            closeButton.setVisibility(visibility);
        }
    }

    public void setRightButtonText(String text) {
        if(rightButton != null) {
            rightButton.setText(text);
        }
    }

    public void setRightButtonEnabled(boolean enabled) {
        if(rightButton != null) {
            rightButton.setEnabled(enabled);
        }
    }

    public void setLeftButtonText(String text) {
        if(leftButton != null) {
            leftButton.setText(text);
        }
    }

    public void setLeftButtonEnabled(boolean enabled) {
        if (leftButton != null) {
            leftButton.setEnabled(enabled);
        }
    }

    public void setAllCheckBoxBackgroundResource(int resId) {
        // Applies the same drawable to every row built so far, whether or not the row is disabled.
        for(NXPTermsItem nxpTermsItem : termsItemList) {
            nxpTermsItem.setCheckBoxBackgroundResource(resId);
        }
    }
}
