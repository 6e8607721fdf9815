/*
 * newInstance stores the terms list as JSON in the arguments, and createView parses it back with a
 * Gson TypeToken so the element type survives. An adapter shows the terms in a simple list whose
 * title comes from the arguments. Tapping a term hands its termID to NXPTermsManager, which shows
 * the detail over the current activity. The close button dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.adapter.NXPBasePlateTermsListAdapter;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListView;

/**
 * Lists the terms the user agreed to; a tap opens the term's text.
 */
public class NPTermsListDialog extends NPDialogBase {
    public static final String TAG = "NPTermsListDialog";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TERMS = "terms";

    public static NPTermsListDialog newInstance(Activity activity, String title, List<NXToyTerm> terms) {
        NPTermsListDialog dialog = new NPTermsListDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_TITLE, title);
        // The list is stored as a JSON string because the bundle carries it as text.
        bundle.putString(KEY_TERMS, NXJsonUtil.toJsonString(terms));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        NXPSimpleListView listView = (NXPSimpleListView) View.inflate(applicationContext, R.layout.nxp_simple_list_view, null);
        listView.setTitle(getArguments().getString(KEY_TITLE));

        // The TypeToken supplies the generic List<NXToyTerm> type; a plain class literal would
        // lose the element type.
        List<NXToyTerm> terms = NXJsonUtil.fromObject(getArguments().getString(KEY_TERMS), new TypeToken<List<NXToyTerm>>() {
        }.getType());
        NXPBasePlateTermsListAdapter adapter = new NXPBasePlateTermsListAdapter(applicationContext, terms);
        adapter.setOnTermsItemClickListener(new NXPBasePlateTermsListAdapter.TermsItemClickListener() {
            @Override
            public void onClickTerms(NXToyTerm terms) {
                // Only the term ID is passed; the manager looks up and shows the text.
                NXPTermsManager.getInstance().showTermsDetail(getActivity(), terms.termID);
            }
        });
        listView.setListAdapter(adapter);

        listView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // Close dismisses directly rather than going through onBackPressed.
                dismiss();
            }
        });
        return listView;
    }
}
