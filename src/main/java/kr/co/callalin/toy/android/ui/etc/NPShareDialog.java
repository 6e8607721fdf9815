/*
 * Shows a grid of share buttons and, on a tap, sends a text built from the title, content and URL
 * arguments to the chosen app, to SMS or to mail. newInstance packs those values into the
 * arguments bundle, and createView reads them back, sorts the six share types and hands them to
 * NXPShareTypeListAdapter. The adapter tags every button with its type number and gives them all
 * one click listener. That listener sends SMS and email to their own methods and sends the other
 * four types to share with a package name. Each of these paths then reports the type number to the
 * optional result listener and dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyShareType;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.android.sns.facebook.NPFacebook;
import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyShareResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.etc.view.NXPShareView;
import kr.co.callalin.toy.listener.NPListener;

public class NPShareDialog extends NPDialogBase {

    public static final String TAG = "NPShareDialog";

    /**
     * Argument keys that newInstance writes and createView reads back each time it builds the
     * view.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_URL = "url";

    /**
     * title, content and url are filled from the arguments in createView and joined into the
     * shared text, so they stay null until the view has been built once.
     */
    private String title;
    private String content;
    private String url;
    /**
     * Optional; when it is null the share paths dismiss without reporting anything.
     */
    private NPListener resultListener;

    /**
     * Only onConfigurationChanged assigns this field; createView fills a local variable with the
     * same name instead.
     */
    private NXPShareView shareView;
    private NXPShareTypeListAdapter shareListAdapter;
    private List<NXToyShareType> shareTypeButtonList;


    public static NPShareDialog newInstance(Activity activity, String title, String content, String url) {
        NPShareDialog dialog = new NPShareDialog();
        Bundle arg = new Bundle();

        // The theme value from getToyDefaultTheme is stored in the same bundle as the share
        // values, under the android:theme key.
        arg.putInt("android:theme", getToyDefaultTheme(activity));
        arg.putString(KEY_TITLE, title);
        arg.putString(KEY_CONTENT, content);
        arg.putString(KEY_URL, url);

        dialog.setArguments(arg);

        return dialog;
    }

    @Override
    public View createView() {
        // Inflated with the application context; this local hides the shareView field, so the
        // first build leaves the field unset.
        NXPShareView shareView = (NXPShareView) View.inflate(applicationContext, R.layout.nxp_share_view, null);
        title = getArguments().getString(KEY_TITLE);
        content = getArguments().getString(KEY_CONTENT);

        // The list is rebuilt on every call, so rebuilding after a configuration change does not
        // add duplicate types.
        shareTypeButtonList = new ArrayList<>();
        shareTypeButtonList.add(NXToyShareType.LINE);
        shareTypeButtonList.add(NXToyShareType.BAND);
        shareTypeButtonList.add(NXToyShareType.SMS);
        shareTypeButtonList.add(NXToyShareType.EMAIL);
        shareTypeButtonList.add(NXToyShareType.FACEBOOK);
        shareTypeButtonList.add(NXToyShareType.TWITTER);

        // Sorting by type number sets the grid order: whichever type has the smallest getType
        // value comes first, whatever its place in the add calls above.
        Collections.sort(shareTypeButtonList, new Comparator<NXToyShareType>() {
            @Override
            public int compare(NXToyShareType first, NXToyShareType second) {
                int firstPriority = first.getType();
                int secondPriority = second.getType();

                return firstPriority - secondPriority;
            }
        });

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        url = getArguments().getString(KEY_URL);

        // The header shows the service title from the shared preferences, not the title argument,
        // which only goes into the shared text.
        shareView.setTitle(NXToyCommonPreferenceController.getInstance().getServiceTitle());

        String descText = localeManager.getString(R.string.npshare_text);
        shareView.setDescriptionText(descText);

        shareListAdapter = new NXPShareTypeListAdapter(getActivity(), R.layout.nxp_share_button, shareTypeButtonList);
        shareView.setListAdapter(shareListAdapter);
        // Closing dismisses the dialog without calling the result listener.
        shareView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                NPShareDialog.this.dismiss();
            }
        });

        return shareView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getDialog is null when the fragment has no dialog, and then nothing is rebuilt.
        Dialog dialog = getDialog();
        if (dialog != null) {

            // The whole view is built again so that layouts and strings for the new configuration
            // load, and it replaces the content of the dialog already on screen; the arguments are
            // read again, so the share values carry over.
            shareView = (NXPShareView) createView();

            dialog.setContentView(shareView);
        }
    }

    /**
     * share, SMS and Email read the listener when they run, so it can be set before or after the
     * dialog is shown.
     */
    public void setResultListener(NPListener resultListener){
        this.resultListener = resultListener;
    }

    private void share(int shareType, final String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        // For title Game and content Join the text is [Game], a line break, Join, a line break,
        // then the URL; a null value appears as the text null.
        intent.putExtra(Intent.EXTRA_TEXT ,  "[" + title + "]" + "\n" + content + "\n" + url);
        intent.setPackage(packageName);

        // If the pinned app can handle the intent it is used; otherwise the store page for that
        // package opens instead.
        if (NXActivityUtil.isIntentAvailable(getActivity(), intent)) {
            // Facebook goes through NPFacebook with the dialog's saved state instead of the send
            // intent, even though that intent resolved.
            if(packageName.equals(NXToyShareType.FACEBOOK.getPackageName())) {
                NPFacebook fbshare = new NPFacebook(getActivity());
                fbshare.share(getActivity(), getDialog().onSaveInstanceState(), title, content, url);
            }else {
                startActivity(intent);
            }
        } else {
            // The market scheme URI gives the package name as its id parameter, which opens that
            // app's store listing.
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            marketLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(marketLaunch);
        }

        // The result carries code 0 whether the app, Facebook or the store page was opened, and
        // shareAppNo holds the tapped type number.
        if(resultListener != null) {
            NXToyShareResult nxToyShareResult = new NXToyShareResult(0, "", "");
            nxToyShareResult.result.shareAppNo = shareType;
            resultListener.onResult(nxToyShareResult);
        }

        // Dismissal comes last, after the intent has been started and the listener has been told.
        dismiss();
    }

    private void SMS(int shareType){

        // The smsto URI has no number after the scheme, so no recipient is filled in; the text
        // goes in the sms_body extra.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        String message = "[" + title + "]"+ "\n" + content + "\n" + url;
        sendIntent.putExtra("sms_body", message);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // No messaging app on this device; the dialog still closes below.
        }

        if(resultListener != null) {
            NXToyShareResult nxToyShareResult = new NXToyShareResult(0, "", "");
            nxToyShareResult.result.shareAppNo = shareType;
            resultListener.onResult(nxToyShareResult);
        }

        dismiss();
    }

    private void Email(int shareType){

        // The mailto URI has no address, so no recipient is filled in; the text uses the same
        // bracketed-title format as share and goes in EXTRA_TEXT.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        String message = "[" + title + "]" + "\n" + content + "\n" + url;
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // No mail app on this device; the dialog still closes below.
        }

        // Reported in the same way as share, even when no mail app was found.
        if(resultListener != null) {
            NXToyShareResult nxToyShareResult = new NXToyShareResult(0, "", "");
            nxToyShareResult.result.shareAppNo = shareType;
            resultListener.onResult(nxToyShareResult);
        }

        dismiss();
    }

    private NXClickListener shareSnsClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {
            // The tag is the type number that the adapter's getView set; toString and parseInt
            // turn it back into an int.
            int shareType = Integer.parseInt(v.getTag().toString());

            // SMS and email need no package, so they return here before any package name is looked
            // up.
            if(shareType == NXToyShareType.SMS.getType()) {
                SMS(shareType);
                return;
            }else if(shareType == NXToyShareType.EMAIL.getType()) {
                Email(shareType);
                return;
            }

            // A type that matches none of the four branches below keeps this empty name.
            String packgeName ="";

            if (shareType == NXToyShareType.BAND.getType()) {
                packgeName = NXToyShareType.BAND.getPackageName();
            } else if (shareType == NXToyShareType.LINE.getType()) {
                packgeName = NXToyShareType.LINE.getPackageName();
            } else if (shareType == NXToyShareType.TWITTER.getType()) {
                packgeName = NXToyShareType.TWITTER.getPackageName();
            } else if (shareType == NXToyShareType.FACEBOOK.getType()) {
                packgeName = NXToyShareType.FACEBOOK.getPackageName();
            }

            share(shareType, packgeName);
        }
    };

    /**
     * Backs the share grid; each cell is one Button built from the type at that position.
     */
    private class NXPShareTypeListAdapter extends ArrayAdapter<NXToyShareType> {
        private int layoutResId;

        public NXPShareTypeListAdapter(Context context, int resource, List<NXToyShareType> objects) {
            super(context, resource, objects);
            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NXToyShareType shareType = getItem(position);

            // A recycled view is reused, and the layout is inflated only when the grid has none to
            // offer.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            }

            // This cast requires the root of the button layout to be a Button.
            Button shareButtton = (Button)convertView;

            if (shareButtton != null && shareType != null) {
                shareButtton.setBackgroundResource(getShareResIdFromType(shareType));
                // shareSnsClickListener parses this type number back to choose the share path.
                shareButtton.setTag(shareType.getType());
                shareButtton.setOnClickListener(NPShareDialog.this.shareSnsClickListener);
                shareButtton.setText(shareType.toString());
            }

            return convertView;
        }

        /**
         * Maps each of the six types to its selector drawable; any other type gets 0, which
         * setBackgroundResource treats as no background.
         */
        private int getShareResIdFromType(NXToyShareType shareType) {
            int resId = 0;

            switch (shareType) {
                case FACEBOOK:
                    resId = R.drawable.btn_share_fb_selector;
                    break;
                case TWITTER:
                    resId = R.drawable.btn_share_tw_selector;
                    break;
                case LINE:
                    resId = R.drawable.btn_share_line_selector;
                    break;
                case BAND:
                    resId = R.drawable.btn_share_band_selector;
                    break;
                case SMS:
                    resId = R.drawable.btn_share_sms_selector;
                    break;
                case EMAIL:
                    resId = R.drawable.btn_share_email_selector;
                    break;
            }

            return resId;
        }
    }

}
