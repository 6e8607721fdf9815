/*
 * Shows the base plate menu dialog. newInstance stores the plate JSON and a params JSON in the
 * arguments. createView parses both, builds an NXPBaseplateView and registers this dialog as its
 * item click listener. Each tapped item is routed by its code to an NPAccount screen, an in-app
 * web view or the help-center dialog, an external browser, or a result sent to the optional
 * NXPPlateViewActionListener keyed by code. Back and the close button report an empty code with
 * the PlateClosed tag, and several handlers dismiss the plate after reporting.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.Map;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.auth.result.model.NXToyPlateInfo;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.plate.result.NXToyPlateActionPerformedResult;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPBaseplateView;
import kr.co.callalin.toy.android.ui.board.NPNCSDialog;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONObject;

public class NXPBasePlateDialog extends NPDialogBase implements NXPBaseplateView.BaseplateItemClickListener {
    public static final String TAG = "NXPBasePlateDialog";
    private static final String KEY_PLATE_INFO = "plateInfo";
    /**
     * The parsed plate, with its title, items and group; onItemClick reads group from it for the
     * "today" item.
     */
    private NXToyBasePlate plateInfo;
    /**
     * Optional receiver of results and close events. Every report checks it for null, so without a
     * listener the actions still run but nothing is reported.
     */
    private NXPPlateViewActionListener plateListener;
    private static final String KEY_PARAM_DATA = "params";
    private NPAccount account;
    /**
     * Extra parameters parsed from JSON into a raw Map. The help center receives it directly, and
     * handleURL serializes it again for NPNCSDialog.
     */
    private Map<String, Object> params;

    /**
     * Both values are kept as JSON strings in the arguments and parsed in createView, so a rebuilt
     * view always starts from the same data.
     */
    public static NXPBasePlateDialog newInstance(Activity activity, String plateInfo, String params) {
        NXPBasePlateDialog dialog = new NXPBasePlateDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_PLATE_INFO, plateInfo);
        bundle.putString(KEY_PARAM_DATA, params);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        NXPBaseplateView baseplateView = (NXPBaseplateView) View.inflate(applicationContext, R.layout.nxp_baseplate_view, null);
        account = NPAccount.getInstance(getActivity());
        Gson gson = new Gson();
        String plateInfoJson = getArguments().getString(KEY_PLATE_INFO);
        // This parsing runs on every createView call, including the rebuild in
        // onConfigurationChanged, so both fields always match the arguments.
        plateInfo = gson.fromJson(plateInfoJson, NXToyBasePlate.class);

        Gson paramGson = new Gson();
        String paramJson = getArguments().getString(KEY_PARAM_DATA);
        // Parsing into a raw Map gives Gson's default value types, for example numbers come back
        // as Double.
        params = paramGson.fromJson(paramJson, Map.class);

        if (plateInfo != null) {
            baseplateView.setTitle(plateInfo.title);
            baseplateView.setBaseplateInfo(plateInfo);
            // Scrolling is turned off when the plate has no item list or fewer items than this
            // integer resource. For example, with a resource value of 6, five items stay fixed
            // while six or more can scroll.
            int scrollableCount = getResources().getInteger(R.integer.baseplate_view_scroll_enable_count);
            ToyLog.d("Create baseplate view. scrollableCount:" + scrollableCount);

            if (null == plateInfo.items || plateInfo.items.size() < scrollableCount) {
                baseplateView.setScrollEnabled(false);
            }
        }

        baseplateView.setItemClickListener(this);
        baseplateView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // Goes through onBackPressed so that the close result is reported the same way as
                // for the back key.
                onBackPressed();
            }
        });

        return baseplateView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates a fresh view so that layout resources for the new configuration apply.
        // createView registers the item and close listeners again on the new view and resets its
        // fields from the arguments.
        Dialog dialog = getDialog();
        if (dialog != null) {
            View view = createView();
            dialog.setContentView(view);
        }
    }

    @Override
    public void onItemClick(NXToyPlateInfo item) {
        // Codes are compared ignoring case. A code that matches no branch does nothing, and code
        // must be non-null because the first checks call equalsIgnoreCase on it.
        String code = item.code;
        Activity activity = getActivity();

        if (code.equalsIgnoreCase("notice")) {
            account.showNotice(activity);
        } else if (code.equalsIgnoreCase("faq")) {
            account.showFAQ(activity);
        } else if (code.equalsIgnoreCase("probability")) {
            account.showItemProbability(activity);
        } else if (code.equalsIgnoreCase("terms")) {
            account.showTermsList(activity, item.title);
        } else if (code.equalsIgnoreCase("account")) {
            account.showMyAccount(activity, item.title);
        } else if (code.equalsIgnoreCase("gameinfo")) {
            account.showGameInfo(activity);
        } else if (code.equalsIgnoreCase("cc")) {
            account.showHelpCenter(activity, params);
        } else if (code.equalsIgnoreCase("url")) {
            handleURL(item);
        } else if (code.equalsIgnoreCase("url_extern")) {
            handleURLExtern(item);
        } else if (code.equalsIgnoreCase("meta_js")) {
            handleMeta(item);
        } else if ("forum".equalsIgnoreCase(code)) {
            handleForum(item);
        } else if ("game_data_migration_backup".equalsIgnoreCase(code)) {
            handleDataBackup(item);
        } else if ("game_data_migration_restore".equalsIgnoreCase(code)) {
            handleDataRestore(item);
        } else if ("push_sms".equalsIgnoreCase(code)) {
            handlePushSetting(item);
        } else if ("today".equalsIgnoreCase(code)) {
            // The "today" screen uses the plate's group rather than anything on the item, and it
            // is shown without a listener.
            int group = plateInfo.group;
            account.showToday(activity, group, false, null);
        } else if ("community".equalsIgnoreCase(code)) {
            handleCommunity();
        } else if ("account_withdrawal".equalsIgnoreCase(code)) {
            handleNexonUnregister(item.title);
        }
    }

    public void setPlateListener(NXPPlateViewActionListener listener) {
        plateListener = listener;
    }


    /**
     * Builds the URL from meta "url" plus "?" and "query" when the query is non-empty. For
     * example, url "base" with query "a=1" gives "base?a=1", and a query without a url gives just
     * "?a=1". item.meta is dereferenced directly, so it must be non-null here.
     */
    private void handleURL(NXToyPlateInfo item) {
        StringBuilder url = new StringBuilder();

        if (!item.meta.isEmpty() && item.meta.containsKey("url")) {
            String tmpURL = item.meta.get("url").toString();
            url.append(tmpURL);
        }

        if (item.meta.containsKey("query")) {
            String query = item.meta.get("query").toString();

            if (NXStringUtil.isNotNull(query)) {
                url.append('?').append(query);
            }
        }

        Activity act = this.getActivity();
        // params is turned back into a JSON string because NPNCSDialog takes it in that form.
        String params = new Gson().toJson(this.params, Map.class);
        String strURL = url.toString();
        NXPWebInfo info = new NXPWebInfo();
        info.setUrl(strURL);
        info.setTitle(item.title);
        ToyLog.dd("internal url:" + strURL);

        // 고객센터 url 은 NPNCSDialog 로 띄운다.
        if (strURL.contains("support.vendor.example")) {
            // The match is a plain substring test on the whole URL, query included.
            NPNCSDialog csDialog = NPNCSDialog.newInstance(act, info, params);
            csDialog.showDialog(act, "NPNCSDialog");
        } else {
            account.showWeb(act, info, null);
        }
    }

    /**
     * Opens the meta url outside the app with ACTION_VIEW; without a url an empty string is
     * parsed. NEW_TASK starts it in its own task, and any exception from startActivity, such as no
     * app handling the URL, is logged and swallowed.
     */
    private void handleURLExtern(NXToyPlateInfo item) {
        String url = "";

        if (item.meta.containsKey("url")) {
            url = item.meta.get("url").toString();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            ToyLog.d("exception :" + e);
        }
    }

    private void handleMeta(NXToyPlateInfo item) {
        // Error code 0 with the PlateButtonClick tag marks this as a button action rather than a
        // close.
        NXToyPlateActionPerformedResult resultObject = new NXToyPlateActionPerformedResult(0, "", "");
        resultObject.requestTag = NXToyRequestTag.PlateButtonClick.getValue();

        if (null != item.meta) {
            ToyLog.d("meta " + item.meta.toString());
            JSONObject metaJson = new JSONObject(item.meta);
            // The meta map is turned into a JSON string, so the listener receives the raw item
            // configuration.
            resultObject.result = metaJson.toString();
        } else {
            resultObject.result = "";
        }

        if (plateListener != null) {
            plateListener.onResult("meta_js", resultObject);
        }

        // The plate is dismissed even when no listener is set.
        dismiss();
    }

    private void handleForum(NXToyPlateInfo item) {
        // -1 is passed when meta has no forumId; otherwise the string form of the value is parsed
        // as an integer.
        int forumId = -1;

        if (item.meta.containsKey("forumId")) {
            forumId = Integer.valueOf(item.meta.get("forumId").toString());
        }

        account.showForum(getActivity(), forumId);
    }

    /**
     * Forwards the backup result under its code but leaves the plate open whatever the outcome.
     */
    private void handleDataBackup(NXToyPlateInfo item) {
        account.showDataBackup(getActivity(), item.title, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (plateListener != null) {
                    plateListener.onResult("game_data_migration_backup", result);
                }
            }
        });
    }

    private void handleDataRestore(NXToyPlateInfo item) {
        account.showDataRestore(getActivity(), item.title, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (plateListener != null) {
                    plateListener.onResult("game_data_migration_restore", result);
                }

                // Restore closes the plate only on success (errorCode 0); a failure is still
                // reported but keeps the plate open.
                if (result.errorCode == 0) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Collects four optional labels from meta, each defaulting to an empty string, and opens the
     * push setting dialog. Its result is forwarded under "push_sms", and the plate stays open.
     */
    private void handlePushSetting(NXToyPlateInfo item) {
        NXPPushMenuOption option = new NXPPushMenuOption();
        String pushString = "";
        String smsString = "";
        String nightPushString = "";
        String emailString = "";

        if (!item.meta.isEmpty() && item.meta.containsKey("push_label")) {
            pushString = item.meta.get("push_label").toString();
        }

        if (!item.meta.isEmpty() && item.meta.containsKey("phone_label")) {
            smsString = item.meta.get("phone_label").toString();
        }

        if (!item.meta.isEmpty() && item.meta.containsKey("night_push_label")) {
            nightPushString = item.meta.get("night_push_label").toString();
        }

        if (!item.meta.isEmpty() && item.meta.containsKey("email_label")) {
            emailString = item.meta.get("email_label").toString();
        }

        option.setTitle(item.title);
        option.setPushLabelName(pushString);
        option.setSmsLabelName(smsString);
        option.setNightPushLabelName(nightPushString);
        option.setEmailLabelName(emailString);

        NXPPush.showPushSettingDialog(getActivity(), option, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (plateListener != null) {
                    plateListener.onResult("push_sms", result);
                }
            }
        });
    }

    /**
     * Reports success with the PlateClosed tag and dismisses, but only when a listener is set;
     * without one the tap has no effect.
     */
    private void handleCommunity() {
        if (plateListener != null) {
            NXToyResult communityResult = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
            communityResult.requestTag = NXToyRequestTag.PlateClosed.getValue();
            plateListener.onResult("community", communityResult);
            dismiss();
        }
    }

    /**
     * Nexon Unregister 호출
     */
    private void handleNexonUnregister(String title) {
        // Reports the withdrawal result when a listener is set, and dismisses after every result,
        // whether or not it succeeded.
        NXToyPlateManager.getInstance().showNexonUnregister(
                getActivity(),
                title,
                new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        if (plateListener != null) {
                            plateListener.onResult("account_withdrawal", result);
                        }
                        dismiss();
                    }
                }
        );
    }

    /**
     * Reports an empty code with the PlateClosed tag before the base class handles back; the close
     * button also takes this path.
     */
    @Override
    public void onBackPressed() {
        if (plateListener != null) {
            NXToyResult closeResult = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
            closeResult.requestTag = NXToyRequestTag.PlateClosed.getValue();
            plateListener.onResult("", closeResult);
        }

        super.onBackPressed();
    }


    /**
     * Set through setPlateListener. The codes passed are "meta_js", "game_data_migration_backup",
     * "game_data_migration_restore", "push_sms", "community", "account_withdrawal", and "" for a
     * close.
     */
    public interface NXPPlateViewActionListener {
        /**
         * code : 결과를 보낸 아이템 코드 (닫기는 "")
         */
        void onResult(String code, NXToyResult result);
    }

}
