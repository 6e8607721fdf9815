/*
 * Shows the terms a caller has not yet decided on and collects agreement before returning the
 * updated list. The caller passes the full list through setAgreeTermsList before the view is
 * built, and only entries whose isAgree is 0 are displayed. Checkbox taps toggle isAgree between 1
 * and 2 on the shared entries, cascade to child terms and enable the start button only while all
 * required terms are agreed. Both buttons lead to onAgree, which either returns the list directly
 * for pre-agreement or saves it through the terms manager and then the policy manager before
 * reporting and dismissing.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.view.NXPTermsItem;
import kr.co.callalin.toy.android.ui.auth.view.NXPTermsView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPTermsDialog extends NPDialogBase
        implements NXPTermsView.NXPTermsAgreementStateChangeListener,
        NXPTermsView.NXPTermsAgreementButtonClickListener,
        NXPTermsView.NXPTermsViewContentsButtonClickListener {

    public static final String TAG = "NXPTermsDialog";
    /**
     * Argument key read in createView; when true, onAgree returns the list without saving it on
     * the server.
     */
    private static final String KEY_IS_PRE_AGREEMENT = "isPreAgreement";
    /**
     * Argument key read in createView; when true, back press asks for confirmation instead of
     * cancelling at once.
     */
    private static final String KEY_IS_NEED_REQUIRED_TERMS = "isNeedRequiredTerms";

    private NXPTermsView termsView;
    private NPListener resultListener;
    private NXToyLocaleManager localeManager;

    /**
     * Full list supplied by the caller; its entries are changed in place and it is the list
     * returned in results. displayedTermsList holds references to the same entries, so a change to
     * one shows in both.
     */
    private List<NXToyTerm> agreeTermsList;
    private List<NXToyTerm> displayedTermsList;

    private NXPTermsManager termsManager;
    private boolean isNeedRequiredTerms = false;
    private boolean isPreAgreement = false;

    public static NXPTermsDialog newInstance(Activity activity, boolean preAgreement, boolean isNeedRequiredTerms) {
        NXPTermsDialog termsDialog = new NXPTermsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putBoolean(KEY_IS_PRE_AGREEMENT, preAgreement);
        bundle.putBoolean(KEY_IS_NEED_REQUIRED_TERMS, isNeedRequiredTerms);
        termsDialog.setArguments(bundle);

        return termsDialog;
    }

    @Override
    public View createView() {
        isNeedRequiredTerms = getArguments().getBoolean(KEY_IS_NEED_REQUIRED_TERMS, false);
        isPreAgreement = getArguments().getBoolean(KEY_IS_PRE_AGREEMENT, false);

        localeManager = NXToyLocaleManager.getInstance(applicationContext);
        termsManager = NXPTermsManager.getInstance();

        displayedTermsList = new ArrayList<>();
        // createView reads agreeTermsList here, so setAgreeTermsList has to be called before the
        // view is created.
        for (NXToyTerm terms : agreeTermsList) {
            if (terms.isAgree == 0) {
                // 동의 여부가 미선택인 term 만 화면에 출력한다.
                displayedTermsList.add(terms);
            }
        }

        termsView = (NXPTermsView) View.inflate(applicationContext, R.layout.nxp_terms_view, null);
        termsView.setTermsAgreementStateChangeListener(this);
        termsView.setTermsAgreementButtonClickListener(this);
        termsView.setTermsViewContentButtonClickListener(this);

        // The view gets the displayed subset and the full list together with the country.
        termsView.setTermsList(displayedTermsList, agreeTermsList, NXToyLocaleManager.getInstance().getCountry());
        termsView.setTitleText(localeManager.getString(R.string.npterms_terms_header));
        termsView.setDescriptionTextView(localeManager.getString(R.string.npres_terms_description_text));
        termsView.setLeftButtonText(localeManager.getString(R.string.npterms_start_btn));
        // The start button is enabled at first only if the required terms are already agreed in
        // the full list.
        termsView.setLeftButtonEnabled(termsManager.isAgreeAllRequiredTerms(agreeTermsList));
        termsView.setRightButtonText(localeManager.getString(R.string.npterms_agree_all_and_start_btn));
        termsView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        return termsView;
    }

    @Override
    protected void activityCreated() {
        // With a null or empty list, a result with an empty terms list and the SaveTermsOfAgree
        // tag is posted to the main looper 100 ms later, and the dialog then dismisses itself.
        if (agreeTermsList == null || agreeTermsList.isEmpty()) {
            // 동의할 약관이 없는 경우 결과를 바로 return 해야 합니다.
            ToyLog.d("Terms list is null or empty");

            final Runnable result = new Runnable() {
                @Override
                public void run() {
                    NXToyTermResult toyResult = new NXToyTermResult();
                    toyResult.result.terms = new ArrayList<>();
                    toyResult.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();
                    if (resultListener != null) {
                        resultListener.onResult(toyResult);
                    }

                    dismiss();
                }
            };

            getMainLooperHandler().postDelayed(result, 100);
        }
    }

    /**
     * Ignored while the progress dialog is showing. If required terms are pending, a confirmation
     * alert appears instead; otherwise a LOGIN_USER_CANCELED result tagged AgreeTerms is sent and
     * the dialog closes.
     */
    @Override
    public void onBackPressed() {
        if (isShowingProgressDialog() == false) {
            if (isNeedRequiredTerms) {
                showCancelConfirmAlert();
            } else {
                String message = localeManager.getString(R.string.npres_logincancel);
                NXToyResult result = new NXToyResult(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), message, message);
                result.requestTag = NXToyRequestTag.AgreeTerms.getValue();
                if (resultListener != null) {
                    resultListener.onResult(result);
                }

                super.onBackPressed();
            }
        }
    }

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setAgreeTermsList(List<NXToyTerm> agreeTermsList) {
        this.agreeTermsList = agreeTermsList;
    }

    @Override
    public void onCheckBoxClick(@NonNull NXToyTerm terms, NXPTermsItem termsItem) {
        // Finds the entry in agreeTermsList with the same termID; with duplicate ids the last
        // match wins, and with no match the tap is ignored.
        NXToyTerm clickedTerms = null;
        for (NXToyTerm items : agreeTermsList) {
            if (terms.termID == items.termID) {
                clickedTerms = items;
            }
        }

        if (clickedTerms == null) {
            return;
        }

        // Toggles from the passed term's value: 1 becomes 2 with the disagreement drawable, and 0
        // or 2 becomes 1 with the agreement drawable. For example, an undecided term becomes 1 on
        // the first tap and 2 on the second.
        if (terms.isAgree == 1) {
            clickedTerms.isAgree = 2;
            termsItem.setCheckBoxBackgroundResource(R.drawable.terms_disagreement);
        } else {
            clickedTerms.isAgree = 1;
            termsItem.setCheckBoxBackgroundResource(R.drawable.terms_agreement);
        }

        // Re-checks the whole list after each toggle so the start button follows the required
        // terms.
        if (termsManager.isAgreeAllRequiredTerms(agreeTermsList)) {
            termsView.setLeftButtonEnabled(true);
        } else {
            termsView.setLeftButtonEnabled(false);
        }

        // Child terms listed in cTermsID that appear in the view follow the parent. If the parent
        // is not 1, each child is set to 2, unchecked and disabled; if the parent is 1, children
        // are only re-enabled and keep their value. For example, parent 10 with children [11, 12]
        // set to 2 forces 11 and 12 to 2.
        if (terms.cTermsID != null && !terms.cTermsID.isEmpty()) {
            Map<Integer, NXPTermsItem> termsMap = termsView.getTermsItemListToMap();
            for (int cTermsID : terms.cTermsID) {
                if (termsMap.containsKey(cTermsID)) {
                    NXPTermsItem nxpTermsItem = termsMap.get(cTermsID);
                    NXToyTerm nxToyTerm = (NXToyTerm) nxpTermsItem.getTag();

                    // 부모 동의 여부값이 1이 아닐 경우, 자식 동의 여부 초기화 및 동의 버튼 비활성화
                    if (clickedTerms.isAgree != 1) {
                        nxToyTerm.isAgree = 2;
                        nxpTermsItem.setCheckBoxBackgroundResource(R.drawable.terms_disagreement);
                        nxpTermsItem.setTermsItemEnabled(false);
                    } else {
                        nxpTermsItem.setTermsItemEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onShowTerms(String title, int termID) {
        // Opens the detail page of the term by its id.
        termsManager.showTermsDetail(getActivity(), termID);
    }

    @Override
    public void onRightButtonClick() {
        // Marks every checkbox agreed in the view and sets isAgree to 1 on each entry whose termID
        // is among the displayed terms. Entries that were not displayed keep their earlier value.
        termsView.setAllCheckBoxBackgroundResource(R.drawable.terms_agreement);
        Map<Integer, NXToyTerm> displayTermMap = termsManager.termsListToTermsMap(displayedTermsList);
        for (NXToyTerm terms : agreeTermsList) {
            NXToyTerm agreedTerms = displayTermMap.get(terms.termID);
            if (agreedTerms != null) {
                terms.isAgree = 1;
            }
        }

        onAgree();

    }

    @Override
    public void onLeftButtonClick() {
        onAgree();
    }

    /**
     * Shared by both buttons. If the required terms are not all agreed, it shows a toast and stays
     * open. Otherwise optional terms still at 0 become 2, so none are sent undecided.
     */
    private void onAgree() {
        showProgressDialog();

        // The progress dialog is shown before this check, and this branch dismisses it.
        if (termsManager.isAgreeAllRequiredTerms(agreeTermsList) == false) {
            ToyLog.d("Not Agree to all the required terms");
            dismissProgressDialog();
            NXToastUtil.show(applicationContext, localeManager.getString(R.string.need_terms_agree), Toast.LENGTH_LONG);
        } else {
            for (NXToyTerm terms : agreeTermsList) {
                if (terms.optional == 1 && terms.isAgree == 0) {
                    terms.isAgree = 2;
                }
            }

            // The list goes back with the SaveTermsOfAgree tag and no server call; both dialogs
            // close whether or not a listener is set.
            if (isPreAgreement) {
                // 사전 동의인 경우 서버 저장 없이 결과만 전달
                if (resultListener != null) {
                    NXToyTermResult toyResult = new NXToyTermResult();
                    toyResult.result.terms = agreeTermsList;
                    toyResult.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();
                    resultListener.onResult(toyResult);
                }

                dismissProgressDialog();
                dismiss();
            } else {
                // After a successful save, a toast names the displayed terms and the policies are
                // updated. The caller gets agreeResult only once the policy callback returns, and
                // the policy result itself is not forwarded. A failed save forwards its error and
                // the dialog still closes.
                termsManager.agree(getActivity(), agreeTermsList, new NPListener() {
                    @Override
                    public void onResult(final NXToyResult agreeResult) {

                        if (agreeResult.errorCode == 0) {
                            // 토스트 팝업 표시
                            termsManager.showToastWithTerms(getActivity(), displayedTermsList);

                            NXPPolicyManager.getInstance().setAllEnabledPolicy(
                                    getActivity(),
                                    agreeTermsList,
                                    displayedTermsList,
                                    new NPListener() {
                                        @Override
                                        public void onResult(NXToyResult result) {
                                            if (resultListener != null) {
                                                resultListener.onResult(agreeResult);
                                            }

                                            dismissProgressDialog();
                                            dismiss();
                                        }
                                    });
                        } else {
                            if (resultListener != null) {
                                resultListener.onResult(agreeResult);
                            }

                            dismissProgressDialog();
                            dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Confirming clears isNeedRequiredTerms and calls onBackPressed again, which now takes the
     * cancel branch. The negative button has no listener.
     */
    private void showCancelConfirmAlert() {
        NXPAlertDialog.Builder alert = new NXPAlertDialog.Builder(getActivity());
        alert.setMessage(localeManager.getString(R.string.npres_term_cancel_confirm_msg))
                .setPositiveButton(localeManager.getString(R.string.confirm), new NXClickListener() {
                            @Override
                            protected void onSwallowClick(View view) {
                                isNeedRequiredTerms = false;
                                onBackPressed();
                            }
                        }
                )
                .setNegativeButton(localeManager.getString(R.string.npres_cancel), null);

        alert.create().show();
    }
}
