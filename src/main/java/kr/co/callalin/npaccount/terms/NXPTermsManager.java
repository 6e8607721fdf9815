package kr.co.callalin.npaccount.terms;

import android.app.Activity;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToySaveTermsOfAgreeRequest;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Terms of service: the rules on agreement states (isAgree 0 undecided, 1 agreed, 2 declined;
 * optional 1 for an optional term), saving the user's choice on the server and showing a term's
 * text.
 */
public class NXPTermsManager {
    private static NXPTermsManager instance;
    /**
     * When run, drops the cached singleton so the next getInstance builds a new one.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXPTermsManager() {
    }

    public static NXPTermsManager getInstance() {
        if (instance == null) {
            synchronized (NXPTermsManager.class) {
                if (instance == null) {
                    instance = new NXPTermsManager();
                }
            }
        }
        return instance;
    }

    /**
     * True when every required (not optional) term is agreed. A null list has nothing to agree.
     */
    public boolean isAgreeAllRequiredTerms(List<NXToyTerm> terms) {
        if (terms == null) {
            return true;
        }
        for (NXToyTerm term : terms) {
            if (term.optional != 1 && term.isAgree != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keyed by termID, in list order; a later term with the same id replaces the earlier one.
     */
    public Map<Integer, NXToyTerm> termsListToTermsMap(List<NXToyTerm> terms) {
        Map<Integer, NXToyTerm> termsMap = new LinkedHashMap<>();
        for (NXToyTerm term : terms) {
            termsMap.put(term.termID, term);
        }
        return termsMap;
    }

    /**
     * Opens the term's text, a page of the page server in the SDK's language, full screen.
     */
    public void showTermsDetail(Activity activity, int termID) {
        String pageUrl = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        NXPWebInfo webInfo = new NXPWebInfo(pageUrl + "/sdk/terms?termID=" + termID + "&locale=" + locale);
        webInfo.setFullScreen(true);

        NXBoardManager.getInstance(activity.getApplicationContext()).showWeb(activity, webInfo, null);
    }

    /**
     * Saves each term's agreement state on the server. On success the saved terms become the
     * session's terms; the listener gets an NXToyTermResult tagged SaveTermsOfAgree either way.
     */
    public void agree(Activity activity, List<NXToyTerm> terms, final NPListener listener) {
        ToyLog.d("agree terms : " + NXJsonUtil.toJsonString(terms));
        NXToyRequestPostman.getInstance().postRequest(new NXToySaveTermsOfAgreeRequest(terms), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                result.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();
                if (result.errorCode == 0) {
                    NXToySessionManager sessionManager = NXToySessionManager.getInstance();
                    sessionManager.getSession().setLoginTermsList(((NXToyTermResult) result).result.terms);
                    sessionManager.saveSession();
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Tells the user the date and titles of the terms just agreed; nothing when none was agreed.
     */
    public void showToastWithTerms(Activity activity, List<NXToyTerm> terms) {
        StringBuilder titles = new StringBuilder();
        for (NXToyTerm term : terms) {
            if (term.isAgree == 1) {
                if (titles.length() > 0) {
                    titles.append(", ");
                }
                titles.append(term.title);
            }
        }
        if (titles.length() == 0) {
            return;
        }

        String message = NXToyLocaleManager.getInstance(activity.getApplicationContext())
                .getStringEx(R.string.npterms_agreed_toast, NXDateUtil.getCurrentTimeFormat("yyyy-MM-dd"), titles.toString());
        NXToastUtil.show(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
    }
}
