/*
 * Builds a one-row switch list: the title and push label come from the arguments, with a localised
 * default label as fallback, and the switch starts from the push consent stored in common
 * preferences. A tap on the row goes to setPushPolicy, which flips the switch at once, disables
 * the row and sends the new choice as a push policy. The callback enables the row again, keeps or
 * reverts the flip according to the result code, and then informs resultListener. The close button
 * goes through onBackPressed.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.NXPPushPolicy;
import kr.co.callalin.npaccount.push.v1.NXPPushSettingImplV1;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.adapter.NXPAdInformationListAdapter;
import kr.co.callalin.toy.android.ui.baseplate.view.adapter.model.NXPAdInformationItem;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListView;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The push consent screen: a titled list with a switch for advertising pushes, set to the stored
 * consent. Each change is sent through NXPPush and its result goes to the result listener; a
 * change the server refuses is switched back.
 */
public class NPAdInformationDialog extends NPDialogBase {
    public static final String TAG = "NPAdInformationDialog";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PUSH_LABEL = "pushLabel";

    /**
     * Optional. It hears every server answer to a switch change, success or failure, but only
     * answers that arrive after it is set.
     */
    private NPListener resultListener;
    /**
     * Kept in a field so the server callback can redraw or revert the row after createView has
     * returned.
     */
    private NXPAdInformationListAdapter listAdapter;

    public static NPAdInformationDialog newInstance(Activity activity, NXPPushMenuOption menuOption) {
        NPAdInformationDialog dialog = new NPAdInformationDialog();
        dialog.setArguments(createArguments(activity, menuOption.getTitle(), menuOption.getPushLabelName()));
        return dialog;
    }

    /**
     * Shared with the subclass factory so both dialogs carry the same argument keys.
     */
    protected static Bundle createArguments(Activity activity, String title, String pushLabel) {
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_PUSH_LABEL, pushLabel);
        return bundle;
    }

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public View createView() {
        NXPSimpleListView listView = (NXPSimpleListView) View.inflate(applicationContext, R.layout.nxp_simple_list_view, null);
        listView.setTitle(getArguments().getString(KEY_TITLE));

        String pushLabel = getArguments().getString(KEY_PUSH_LABEL);
        // A missing or empty label falls back to the localised push label string.
        if (NXStringUtil.isNull(pushLabel)) {
            pushLabel = NXToyLocaleManager.getInstance(applicationContext).getString(R.string.npres_push_setting_push_label);
        }
        // The switch is on only when the stored value equals PUSH_AGREE; any other value shows it
        // off.
        boolean pushAgree = NXToyCommonPreferenceController.getInstance().getPushAgree() == NXPPushSettingImplV1.PUSH_AGREE;
        List<NXPAdInformationItem> items = new ArrayList<>();
        items.add(new NXPAdInformationItem(pushLabel, pushAgree));

        listAdapter = new NXPAdInformationListAdapter(applicationContext, items);
        listAdapter.setOnItemClickListener(new NXPAdInformationListAdapter.ItemClickListener() {
            @Override
            public void onClickItem(CompoundButton buttonView, NXPAdInformationItem adInformationItem) {
                setPushPolicy(adInformationItem);
            }
        });
        listView.setListAdapter(listAdapter);
        listView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });
        return listView;
    }

    /**
     * The row follows the switch and stays disabled until the server answers.
     */
    private void setPushPolicy(final NXPAdInformationItem adInformationItem) {
        // Disabled before the request so the row reads as pending until the answer arrives.
        adInformationItem.setEnabled(false);
        // The switch flips before the policy is built, so isChecked on the next line already holds
        // the user's new choice; for example, a row that was on becomes off and a policy with
        // false is sent.
        listAdapter.toggleSwitch(adInformationItem);
        NXPPushPolicies pushPolicies = new NXPPushPolicies(new NXPPushPolicy(adInformationItem.isChecked()));

        NXPPush.setPushPolicy(applicationContext, pushPolicies, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                // Enabled again on any answer, success or failure.
                adInformationItem.setEnabled(true);
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    // On success the flipped state stays, and a redraw shows the row enabled
                    // again.
                    listAdapter.notifyDataSetChanged();
                } else {
                    // On failure a second toggle returns the switch to where it was before the
                    // tap.
                    listAdapter.toggleSwitch(adInformationItem);
                }

                // The listener is called on every result, after the row has been settled.
                if (resultListener != null) {
                    resultListener.onResult(result);
                }
            }
        });
    }
}
