/*
 * Fetches banner lists from the server, shows the starting-banner and ending-banner dialogs, and
 * turns clicks into click-count requests plus a landing action. One lazily built instance keeps
 * the preference controller, the locale manager and the last listener passed to showBanner and
 * showEndingBanner. The click and dismiss handlers reply to those stored listeners, so a show call
 * must come before them. The ending banner is fetched when the instance is built and kept in
 * preferences as JSON, so showEndingBanner builds its dialog without a network call. Starting
 * banners are fetched on each showBanner call and filtered by a per-banner hide date kept in
 * preferences.
 */
package kr.co.callalin.npaccount.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.board.NXPCommunityManager;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.request.NXToyGetBannerListRequest;
import kr.co.callalin.npaccount.promotion.request.NXToyIncrBannerClickCountRequest;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.banner.NPFullBannerDialog;
import kr.co.callalin.toy.android.ui.banner.NXPClosingBannerDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * 배너 및 엔딩배너 관련 기능을 담당하는 Manager
 * 배너를 보여주고, 배너의 클릭을 처리한다.
 */
public class NXBannerManager {

    /**
     * Group codes are strings because the click-count request takes them as text;
     * fetchEndingBanner parses the ending code to the int 0 for the list request.
     */
    public static final String BANNER_GROUPCODE_ENDING_BANNER = "0";            //엔딩배너. getBannerList 요청시 사용하는 groupcode
    public static final String BANNER_GROUPCODE_STARTING_BANNER = "1";          //시작배너. getBannerList 요청시 사용하는 groupcode

    /**
     * Starting-banner click types are sent as clickType in the click-count request; they share the
     * values 0 and 1 with the ending-banner image and button types.
     */
    public static final int REQ_BANNER_CLICK_IMG = 0;           //시작배너 클릭타입-배너이미지
    public static final int REQ_BANNER_CLICK_BTN = 1;           //시작배너 클릭타입-지금 설치하기 버튼

    public static final int REQ_ENDINGBANNER_CLICK_IMG = 0;     //엔딩배너 클릭타입-배너이미지
    public static final int REQ_ENDINGBANNER_CLICK_BTN = 1;     //엔딩배너 클릭타입-지금 설치하기 버튼
    public static final int REQ_ENDINGBANNER_CLICK_END = 2;     //엔딩배너 클릭타입-조용히 끝내기 버튼
    public static final int REQ_ENDINGBANNER_DISMISS = 3;       //엔딩배너 클릭타입-카메라, 뒤로 버튼에 의해 dismiss

    private static NXBannerManager instance;
    /**
     * When this finalizer runs it clears the singleton, so the next getInstance builds a new
     * manager, and that manager fetches the ending banner again.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXToyCommonPreferenceController commonPrefCtl;
    private NXToyLocaleManager localeManager;

    /**
     * Each showBanner call sets this, and dismissBannerDialog and clickBanner read it later; a
     * newer showBanner replaces it, so clicks reach the latest listener.
     */
    private NPBannerListener bannerListener;
    /**
     * Set only by showEndingBanner; clickClosingBanner calls it directly, so a showEndingBanner
     * call must come first.
     */
    private NPEndingBannerListener endingBannerListener;

    /**
     * Only the first call uses the context, to build the locale manager; later calls return the
     * same instance and ignore their argument.
     */
    public static NXBannerManager getInstance(Context context){
        if(instance == null){
            synchronized (NXBannerManager.class){
                if(instance == null){
                    instance = new NXBannerManager(context);
                }
            }
        }
        return instance;
    }

    private NXBannerManager(Context context){
        commonPrefCtl = NXToyCommonPreferenceController.getInstance();
        localeManager = NXToyLocaleManager.getInstance(context);
        // The fetch is asynchronous, so the constructor returns before the ending banner is
        // stored; until the fetch finishes, showEndingBanner reads the value stored earlier.
        fetchEndingBanner();
    }

    /**
     * Fetches the ending banner (the first of its group's list) and stores it for showEndingBanner;
     * an empty list stores none, and a failure keeps the one stored before.
     */
    private void fetchEndingBanner(){
        NXToyGetBannerListRequest getBannerListRequest = new NXToyGetBannerListRequest(Integer.parseInt(BANNER_GROUPCODE_ENDING_BANNER));
        NXToyRequestPostman.getInstance().postRequest(getBannerListRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if(result.errorCode == NXToyErrorCode.SUCCESS.getCode()){
                    List<NXToyBanner> bannerList = ((NXToyBannerListResult) result).result.bannerList;
                    commonPrefCtl.setEndingBanner(bannerList.isEmpty() ? "" : NXJsonUtil.toJsonString(bannerList.get(0)));
                }
            }
        });
    }

    /**
     * 배너타입에 해당하는 배너를 보여준다.
     * @param targetActivity 배너보여줄 액티비티
     * @param bannerType 배너타입
     * @param bannerListener
     */
    public void showBanner(final Activity targetActivity, final int bannerType, final NPBannerListener bannerListener){
        // Stored before the request so that dismissBannerDialog and clickBanner, called from the
        // dialog, reach this listener.
        this.bannerListener = bannerListener;
        NXToyGetBannerListRequest getBannerListRequest = new NXToyGetBannerListRequest(bannerType);
        NXToyRequestPostman.getInstance().postRequest(getBannerListRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.it(NXToyIntegrationTestCode.ShowBannerCallback, "Callback to show banner.", "result", result);

                // Every failure path calls onFailed on the parameter, so it must be non-null; on
                // success no listener is called here, and the dialog takes over.
                if(result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    bannerListener.onFailed(result);
                }else {
                    ArrayList<NXToyBanner> bannerList = new ArrayList<>(((NXToyBannerListResult) result).result.bannerList);
                    // 배너가 없는 경우
                    if(bannerList.size() == 0){
                        // An empty server list gives NOT_REGISTERED_BANNER, and a list whose
                        // banners are all hidden for today gives HAVENT_SHOW_BANNER; both use the
                        // same localized message and the GetBannerList tag.
                        NXToyBannerListResult failed = new NXToyBannerListResult(NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(), localeManager.getString(R.string.npres_banner_not_registered));
                        failed.requestTag = NXToyRequestTag.GetBannerList.getValue();
                        bannerListener.onFailed(failed);

                    }else { //시작 배너 리스트가 있는 경우
                        // 더이상 보지 않기 처리가 되지 않은 배너들 리스트로 담기
                        ArrayList<NXToyBanner> bannersToShow = new ArrayList<>();
                        // Hide dates are compared with today in the same yyyyMMdd form that
                        // setNotShowDateForBanner stores.
                        String today = NXDateUtil.getCurrentTimeFormat("yyyyMMdd"); //yyyyMMdd

                        for (NXToyBanner banner : bannerList){
                            // A banner is skipped only when its stored date equals today, so a
                            // hide from an earlier day no longer applies. For example, with
                            // banners 5 and 7 where only 5 was hidden today, only 7 is shown. The
                            // stored value must be non-null for equalsIgnoreCase.
                            if(!commonPrefCtl.getNotShowDateForBanner(banner.sn).equalsIgnoreCase(today)){
                                bannersToShow.add(banner);
                            }
                        }

                        if(bannersToShow.size() == 0){
                            NXToyBannerListResult failed = new NXToyBannerListResult(NXToyErrorCode.HAVENT_SHOW_BANNER.getCode(), localeManager.getString(R.string.npres_banner_not_registered));
                            failed.requestTag = NXToyRequestTag.GetBannerList.getValue();
                            bannerListener.onFailed(failed);

                        }else {
                            /**
                             * 시작배너가 하나라도 존재하면서, 모두 노출하지 않음 처리가 된 상태가 아님
                             * 배너 보여주기 시작
                             */
                            final NXToyBannerListResult.ResultSet mResult = ((NXToyBannerListResult) result).result;
                            // The filtered list replaces the one inside the server result, and the
                            // dialog reads it from there.
                            mResult.bannerList = bannersToShow;
                            // The dialog is created and shown through the activity's UI thread,
                            // because Android views must be built and shown there.
                            targetActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NPFullBannerDialog mDialog = NPFullBannerDialog.newInstance(targetActivity);

                                    mDialog.setBannerInfoList(mResult.bannerList);
                                    mDialog.showDialog(targetActivity, "NPFullBannerDialog");
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * 배너 SN에 해당하는 배너를 다시 보지않도록 한다(당일 미노출).
     * @param bannerSn 배너SN
     * @param yyyyMMdd 오늘 날짜 h년M월d일  ex)20140101
     */
    public void setNotShowDateForBanner(int bannerSn, String yyyyMMdd){
        // After a call with today's date, showBanner skips this banner for the rest of that day;
        // any other date leaves it shown today.
        commonPrefCtl.setNotShowDateForBanner(bannerSn, yyyyMMdd);
    }

    /**
     * 배너를 닫는다.
     * @param dialog 배너다이얼로그
     */
    public void dismissBannerDialog(Dialog dialog){
        // The dialog is always dismissed, but the listener hears onDismissBanner only if
        // showBanner has set one.
        dialog.dismiss();
        if(bannerListener != null)
            bannerListener.onDismissBanner();
    }

    /**
     * 배너, 엔딩배너의 클릭 수를 올린다.
     * @param groupCode 0:엔딩배너, 1:시작배너
     * @param bannerSn 배너SN
     * @param clickType
     */
    private void incrBannerClickCount(String groupCode, int bannerSn, int clickType){
        NXToyIncrBannerClickCountRequest incrBannerClickCountRequest = new NXToyIncrBannerClickCountRequest(groupCode, bannerSn, clickType);
        // Posted with no listener, so the result of the count is neither checked nor reported.
        NXToyRequestPostman.getInstance().postRequest(incrBannerClickCountRequest, null);
    }

    /**
     * 배너 클릭을 처리한다.
     * NPFullBannerDialog이 가지고 있는 NXToyBanner 정보를 이용해서 클릭을 처리한다.
     * @param context
     * @param targetDialog 배너다이얼로그
     * @param bannerInfo NXToyBanner
     * @param clickType 클릭 타입-배너이미지, 지금 설치하기버튼
     */
    public void clickBanner(Activity context, NPFullBannerDialog targetDialog, NXToyBanner bannerInfo, int clickType){
        //배너의 클릭 수 증가
        incrBannerClickCount(BANNER_GROUPCODE_STARTING_BANNER, bannerInfo.sn, clickType);

        //배너 클릭처리
        NXToyBanner.NXToyBannerLandType landType = NXToyBanner.NXToyBannerLandType.valueOf(bannerInfo.landType);
        // The click was already counted under the starting-banner group for every land type. META
        // closes the dialog, and so does a banner tapped inside the community; OPEN_URL, NOTICE
        // and WEB_VIEW open their target and leave the banner dialog up.
        switch (landType){
            case META: {
                targetDialog.dismiss();
                if(bannerListener != null)
                    bannerListener.onBannerClick(context, bannerInfo.landInfo);
                break;
            }
            case OPEN_URL: {
                try {
                    // A null or empty landURL gives a null Uri; any exception from building or
                    // starting the intent is only logged, so the click still counts but nothing
                    // opens.
                    Intent i = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(bannerInfo.landURL));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    ToyLog.d("FullBanner uri moving failed. exception:" + e.toString());
                }
                break;
            }
            case NOTICE:
            // NOTICE and WEB_VIEW both open landURL full screen through the board manager, with no
            // listener.
            case WEB_VIEW: {
                NXPWebInfo webInfo = new NXPWebInfo();
                webInfo.setUrl(bannerInfo.landURL);
                webInfo.setFullScreen(true);

                NXBoardManager.getInstance(context.getApplicationContext()).showWeb(context, webInfo, null);
                break;
            }
            case COMMUNITY: {
                // Returns when the activity is no longer running, after the click has already been
                // counted.
                if(NXActivityUtil.isNotRunningActivity(context)){
                    return;
                }

                long _threadId = 0;
                if(bannerInfo.community != null){
                    _threadId = bannerInfo.community.threadId;
                }

                // A banner tapped inside the community closes this dialog and sends both the click
                // and the dismiss to the stored listener. Closing the community does nothing, and
                // the result callback shows the community error message.
                NXPCommunityManager.getInstance().showCommunity(context, _threadId, new NPBannerClickListener() {
                    @Override
                    public void onClickBanner(String landInfo) {
                        targetDialog.dismiss();
                        if(bannerListener != null){
                            bannerListener.onBannerClick(context, landInfo);
                            bannerListener.onDismissBanner();
                        }
                    }
                }, new NPCloseListener() {
                    @Override
                    public void onClose(NXToyCloseResult result) {

                    }
                }, new NPListener() {
                    @Override
                    public void onResult(NXToyResult responseResult) {
                        // The alert is built on the activity, so it is skipped if that activity
                        // has stopped running by the time the result arrives.
                        if(NXActivityUtil.isNotRunningActivity(context)){
                            return;
                        }

                        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context.getApplicationContext());

                        NXPAlertDialog.Builder messageBox = new NXPAlertDialog.Builder(context);
                        messageBox.setMessage(localeManager.getString(R.string.npres_community_error_in_baseplate)).setPositiveButton(localeManager.getString(R.string.confirm), null).create().show();
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * 배너 배열을 가져온다.
     * @param bannerType 배너타입
     * @param listener NPListener
     */
    public void getBanners(int bannerType, final NPListener listener){

        NXToyGetBannerListRequest getBannerListRequest = new NXToyGetBannerListRequest(bannerType);
        NXToyRequestPostman.getInstance().postRequest(getBannerListRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if(listener != null) {
                    listener.onResult(result);
                }
            }
        });

    }

    /**
     * 엔딩배너 클릭을 처리한다.
     * @param context
     * @param targetDialog 엔딩배너다이얼로그
     * @param bannerInfo NXToyBanner
     * @param clickType 클릭 타입-배너, 지금 설치하기, 조용히 끝내기
     */
    public void clickClosingBanner(Activity context, NXPClosingBannerDialog targetDialog, NXToyBanner bannerInfo, int clickType){

        // Image and button clicks follow one rule on different fields. Land type 0 opens the URL
        // and leaves the dialog up, 2 only counts the click, and any other value closes the dialog
        // and passes the land info to the ending-banner listener. For example, an image click with
        // imgLandType 1 dismisses and sends imgLandInfo. END and DISMISS are not counted.
        if(clickType == REQ_ENDINGBANNER_CLICK_IMG){
            //엔딩배너 클릭카운트 증가
            incrBannerClickCount(BANNER_GROUPCODE_ENDING_BANNER, bannerInfo.sn, clickType);

            //배너 클릭처리 (0: URL 열기, 2: 처리 없음)
            if(bannerInfo.imgLandType == 0){
                // A null URL skips the intent; an empty one reaches parseUriFromUrlString, which
                // returns null. Any exception from the intent is printed and logged, and the
                // dialog stays open.
                if(bannerInfo.imgLandURL != null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(bannerInfo.imgLandURL));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner image uri moving failed. exception:" + e.toString());
                    }
                }
            }else if(bannerInfo.imgLandType != 2){
                targetDialog.dismiss();
                endingBannerListener.onBannerClick(context, bannerInfo.imgLandInfo);
            }
        }else if(clickType == REQ_ENDINGBANNER_CLICK_BTN){
            //엔딩배너 클릭카운트 증가
            incrBannerClickCount(BANNER_GROUPCODE_ENDING_BANNER, bannerInfo.sn, clickType);

            if(bannerInfo.landType == 0) {
                if(bannerInfo.landURL != null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(bannerInfo.landURL));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner button uri moving failed. exception:" + e.toString());

                    }
                }
            }else if(bannerInfo.landType != 2){
                targetDialog.dismiss();
                endingBannerListener.onBannerClick(context, bannerInfo.landInfo);
            }
        } else if(clickType == REQ_ENDINGBANNER_CLICK_END) {
            // This class neither dismisses the dialog nor counts the click; it leaves both to the
            // listener.
            endingBannerListener.onExit(context);

        } else if(clickType == REQ_ENDINGBANNER_DISMISS) {
            endingBannerListener.onDismissBanner();
        }
    }

    /**
     * Stores the listener for clickClosingBanner and builds the dialog from the ending banner last
     * saved in preferences, with no network call; the JSON is whatever the last successful fetch
     * wrote.
     */
    public void showEndingBanner(Activity context, NPEndingBannerListener listener){

        this.endingBannerListener = listener;
        NXToyBanner endingbanner = NXJsonUtil.fromObject(commonPrefCtl.getEndingBanner(), NXToyBanner.class);
        NXPClosingBannerDialog mDialog = NXPClosingBannerDialog.newInstance(context, endingbanner);

        mDialog.showDialog(context, "NXPClosingBannerDialog");
    }

    public Uri parseUriFromUrlString(String urlString){
        Uri result = null;
        if(urlString != null && !urlString.isEmpty()){
            // Surrounding whitespace is trimmed, so a URL saved with a trailing space or newline
            // still parses to the same target.
            result = Uri.parse(urlString.trim());

        }else{
            ToyLog.d("In parseUriFromUrlString, url is empty string:[" + urlString + "]");
        }

        return result;
    }


}
