package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Every public call funnels its work into one message-handler thread.
 * NxLogManager.currentState gates each call: 0 means not initialized, 1 means initializing, and 2
 * means initialized.
 */
public enum NexonAnalytics {
    INSTANCE;

    private NxMsgHandlerThread msgHandlerThread;

    /**
     * DevLog Level
     */
    public interface DevLogLevel {
        /**
         * Levels rise with severity, so a level passes the filter in enqueueDevLog when it is at
         * or above the configured level. OFF sits far above FATAL, so no real level reaches it.
         */
        int TRACE = 1;
        int DEBUG = 2;
        int INFO = 3;
        int WARN = 4;
        int ERROR = 5;
        int FATAL = 6;
        int OFF = 99999;
    }

    /**
     * @return NexonAnalytics INSTANCE
     */
    public static NexonAnalytics getInstance() {
        return INSTANCE;
    }

    // Message Handler Thread Initialize
    NexonAnalytics(){
        if(msgHandlerThread == null) {
            msgHandlerThread = new NxMsgHandlerThread();
            msgHandlerThread.startAndWait();
        }
    }

    /**
     * Initialize NexonAnalyticsSDK by GameClientInfo, Started by User
     *
     * @param app                Received Application from User
     * @param gameClientInfo     Important InitInfo
     *
     * @return initSuccess       Initialize Success or Not
     */
    public boolean initialize(Application app, NxGameClientInfo gameClientInfo){
        boolean initSuccess = false;
        if(app != null) NxLogcat.initLogcatLevel(app.getApplicationContext());

        // Any state at or above 1 rejects the call, so a second initialize during or after a
        // successful one returns false. Each failure path below resets the state to 0 so the
        // caller can retry.
        if(NxLogManager.currentState >= 1){
            NxLogcat.e("NexonAnalyticsSDK is already initializing!");
            return initSuccess;
        }
        NxLogManager.currentState = 1;

        Context getContext = app == null ? null : app.getApplicationContext();
        NxLogcat.i("Initialize() called by NexonAnalyticsSDK");

        if(gameClientInfo == null || NxUtils.isNullOrEmpty(gameClientInfo.serviceId) || app == null){
            NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Context, NxGameClientInfo)!");
            NxLogManager.currentState = 0;
            return initSuccess;
        }

        initSuccess = initInfo(getContext, gameClientInfo);
        if(!initSuccess) {
            NxLogManager.currentState = 0;
            return initSuccess;
        }

        // The activity callback is registered before the state becomes 2. Activities created in
        // between are still wrapped but skip the display-info load.
        NxUserEventWorker.registerApplicationActivityCallback(app);
        // Request type 1 marks completed initialization. The state is raised only after it is
        // posted.
        onHandledLog(1, null);
        NxLogManager.currentState = 2; //Initialize State Success

        return initSuccess;
    }

    /**
     * Hands an activity created before initialize registered the activity callback to that
     * callback, so its window is wrapped as those of later activities are.
     */
    public void onActivityCreated(Activity activity) {
        if (NxLogManager.currentState >= 2) {
            new NxActivitylifecycleCallback().onActivityCreated(activity, null);
        }
    }

    /**
     * Initialize SDK Info and Essentail Instance By NxGameClientInfo
     *
     * @param getContext         User Application Context
     * @param gameClientInfo     Important InitInfo
     *
     * @return isInitSuccess     Initialize Info Success or Not
     */
    private boolean initInfo(Context getContext, NxGameClientInfo gameClientInfo){
        // SystemInfo - Context
        NxContextManager.getInstance().setContext(getContext);

        // Network Module - Connectivity
        NxNetwork.getInstance().initialize();

        // LogInfo - LogServer DataSet
        if(!NxUtils.isNullOrEmpty(gameClientInfo.regionDomain)){
            // Without a regionDomain, the log server and the sender domain keep their existing
            // values.
            NxLogInfo.getInstance().setLogServer(gameClientInfo.regionDomain);
            NxLogSendWorker.setDomain(NxLogInfo.getInstance().getLogServer(), NxLogSendWorker.PRIORITY_HIGH_LEVEL);
        }

        // LogInfo - in build version
        NxLogInfo.getInstance().setToyVersion(gameClientInfo.toyVersion);

        // SystemInfo - country, language
        NxSystemInfo nxSystemInfo = NxSystemInfo.getInstance();
        nxSystemInfo.setAppLocale(gameClientInfo.appLocale);
        nxSystemInfo.setCountryName(gameClientInfo.countryName);

        // ClientInfo and Time set
        NxLogInfo.getInstance().initialize(getContext, gameClientInfo.info());
        NxLogInfo.getInstance().setInitUpTime(SystemClock.elapsedRealtime()); // up time

        // meta data setting
        setMetaDataValue(getContext);

        boolean isInitSuccess = true;
        NxDatabase nxDatabase = NxDatabase.getInstance(getContext); // Database
        try {
            nxDatabase.connect();

            List<String> functionNames = nxDatabase.loadFunnelNames();
            NxLogInfo.setFunnelNames(functionNames);

            // The same wall-clock base time is stored in memory and inserted into the database.
            // The key read back afterwards is taken as the current log key, so the insert must
            // come first.
            long baseTime = System.currentTimeMillis();
            NxLogInfo.getInstance().setBaseTime(baseTime);
            nxDatabase.insertBaseTimeAndCreateLogKey(baseTime);
            long latestLogKey = nxDatabase.getLatestLogKey();
            NxLogInfo.getInstance().setCurrentLogKey(latestLogKey);

        }catch (NxDatabaseException e){
            // Only NxDatabaseException is caught here. Any other exception propagates out of
            // initialize with the state still at 1.
            NxExceptionManager manager = new NxExceptionManager();
            manager.writeException(e);
            isInitSuccess = false;
        }

        return isInitSuccess;
    }

    /**
     * Enqueue Stage Log, Started by User
     *
     * @param stageCode          Stage Code typed Integer
     * @param comment            comment about Stage Code
     *
     * @return isEnqueued        Enqueue Stage Log Success or Not
     */
    public boolean enqueueStageLog(int stageCode, String comment) {
        NxLogcat.i("EnqueueStageLog() called by NexonAnalyticsSDK");
        boolean isEnqueued = true;

        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isEnqueued = false;
            return isEnqueued;
        }

        // -9999 is refused as a stage code. The call still posts a type 2 message, but with
        // summary_type 1 and no stage.
        if(stageCode == -9999){
            NxLogcat.e("You not use this stage code!");
            isEnqueued = false;
        }

        // summary_type 2 marks an accepted log and 1 a rejected one. Rejected calls are still sent
        // to the handler, without createUpTime or payload fields.
        Map<String, Object> params = new HashMap<>();
        if(isEnqueued){
            params.put("summary_type", 2);
            params.put("createUpTime", SystemClock.elapsedRealtime());
            params.put("stage", stageCode);

            if(comment != null){
                params.put("comment", comment);
            }
        }
        else{
            params.put("summary_type", 1);
        }

        // Request type 2 carries stage logs.
        onHandledLog(2, params);
        return isEnqueued;
    }

    /**
     * Enqueue Error Log, Started by User
     *
     * @param errorCode          Error Code typed Integer
     * @param comment            comment about Error Code
     *
     * @return isEnqueued        Enqueue Error Log Success or Not
     */
    public boolean enqueueErrorLog(int errorCode, String comment) {
        boolean isEnqueued = true;
        NxLogcat.i("EnqueueErrorLog() called by NexonAnalyticsSDK");

        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isEnqueued = false;
            return isEnqueued;
        }

        // -9999 is refused as an error code in the same way as the stage code.
        if(errorCode == -9999){
            NxLogcat.e("You not use this error code!");
            isEnqueued = false;
        }

        Map<String, Object> params = new HashMap<>();
        if(isEnqueued) {
            params.put("summary_type", 2);
            params.put("createUpTime", SystemClock.elapsedRealtime());
            params.put("errorCode", errorCode);

            if(comment != null){
                params.put("comment", comment);
            }
        }
        else{
            params.put("summary_type", 1);
        }

        // Request type 3 carries error logs.
        onHandledLog(3, params);
        return isEnqueued;
    }

    /**
     * Enqueue User's INxlog Body , Started by User -> NexonAnalytics library
     *
     * @param nxlog              INxLog Interface Type's Body
     *
     * @return isEnqueued        Enqueue a Log Success or Not
     */
    public boolean enqueueNxLog(INxLog nxlog){
        boolean isEnqueued = true;
        NxLogcat.i("EnqueueNxLog() called by NexonAnalyticsSDK");

        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isEnqueued = false;
            return isEnqueued;
        }

        if(nxlog == null){
            NxLogcat.e("Parameter is Empty! You have to fill in Parameter(nxlog)!");
            isEnqueued = false;
            // A null argument is replaced by a placeholder so the rest of the method runs
            // unchanged and a summary_type 1 entry is still posted.
            nxlog = new INxLog() {
                @Override
                public String getTypeName() {
                    return "null_type";
                }

                @Override
                public Map getNxLogBody() {
                    return new HashMap();
                }
            };
        }

        String typeName = nxlog.getTypeName();
        if(NxUtils.isNullOrEmpty(typeName)){
            typeName = "null_type";
            isEnqueued = false;
            NxLogcat.e("NXLog type is null or empty! you have to fill log type!");
        }

        Map body = nxlog.getNxLogBody();
        if(NxUtils.isNullOrEmpty(body)){
            NxLogcat.e("NxLog's body is null or empty! You have to fill in body");
            isEnqueued = false;
            body = new HashMap();
        }

        // These puts go into the map returned by getNxLogBody. "summary_type", "createUpTime" and
        // "type" overwrite any caller entries with the same keys.
        if(isEnqueued){
            body.put("summary_type", 2);
            body.put("createUpTime", SystemClock.elapsedRealtime());
        }
        else{
            body.put("summary_type", 1);
        }
        body.put("type", typeName);
        // Request type 4 carries every body-style log: custom, once-only, funnel and dev logs.
        onHandledLog(4, body);
        return isEnqueued;
    }

    /**
     * Enqueue User's Log Body for Container, Started by User
     *
     * @param type               Type of User Log
     * @param body               Body of User's Log
     *
     * @return                   Enqueue a Log Success or Not
     */
    public boolean enqueueLog(String type, Map body) {
        // The caller's body map is written into directly. "summary_type", "createUpTime" and
        // "type" replace any entries of the same name. An empty or null body is swapped for a new
        // map.
        boolean isEnqueued = true;
        NxLogcat.i("EnqueueLog() called by NexonAnalyticsSDK");

        //You have to Complete Initialize first
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isEnqueued = false;
            return isEnqueued;
        }

        if(NxUtils.isNullOrEmpty(type)){
            NxLogcat.e("Log type is null or empty! You have to fill in log type!");
            isEnqueued = false;
            type = "null_type";
        }
        if(NxUtils.isNullOrEmpty(body)){
            NxLogcat.e("Log Body is null or Empty! You have to fill in body");
            isEnqueued = false;
            body = new HashMap();
        }

        //make body
        if(isEnqueued){
            body.put("summary_type", 2);
            body.put("createUpTime", SystemClock.elapsedRealtime());
        }
        else{
            body.put("summary_type", 1);
        }
        body.put("type", type);
        onHandledLog(4, body);
        return isEnqueued;
    }

    /**
     * Enqueue Duplicated Action User's Log Body for Container( Login, Purchase ..), Started by User
     *
     * @param type               Type of User Log
     * @param body               Body of User's Log
     *
     * @return                   Enqueue a Log Success or Not
     */
    public boolean enqueueLogOnlyOnce(String type, Map body) {
        // The return value means the SDK handled the call. A repeated type returns true without
        // posting anything. A rejected input returns false.
        boolean isEnqueued = true;
        boolean isSDKCalled = false;
        NxLogcat.i("EnqueueLogOnlyOnce() called by NexonAnalyticsSDK");

        //You have to Complete Initialize first
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            return isSDKCalled;
        }

        if(NxUtils.isNullOrEmpty(type)){
            NxLogcat.e("Log type is null or empty! You have to fill in log type!");
            isEnqueued = false;
            type = "null_type";
        }
        if(NxUtils.isNullOrEmpty(body)){
            NxLogcat.e("Log Body is null or empty! You have to fill in body");
            isEnqueued = false;
            body = new HashMap();
        }

        // Omit Duplicate type Log
        if(isEnqueued && !NxLogInfo.checkAndSetOnlyOnceType(type)){
            if (!type.equals("null_type")){
                NxLogcat.w("Containers already have that type! Type : " + type);
                isSDKCalled = true;
            }
            return isSDKCalled;
        }

        //make body
        if(isEnqueued){
            body.put("summary_type", 2);
            body.put("createUpTime", SystemClock.elapsedRealtime());
        }
        else{
            body.put("summary_type", 1);
        }
        // The type is prefixed, so "Login" is posted as "OncePerKeyLog_Login".
        body.put("type", "OncePerKeyLog_" + type);
        onHandledLog(4, body);
        isSDKCalled = isEnqueued;
        return isSDKCalled;
    }

    /**
     * Enqueue Funnel Log for Container, Started by User
     *
     * @param funnelName         User's current Game Funnel Name
     * @param funnelInfoBody     Funnel Info Data Body of User
     *
     * @return isSDKCalled       Enqueue Funnel Log Success or Not
     */
    public boolean enqueueFunnelLog(String funnelName, Map<String, Object> funnelInfoBody){
        boolean isEnqueued = true;
        boolean isSDKCalled = false;
        NxLogcat.i("EnqueueFunnelLog() called by NexonAnalyticsSDK");

        //SDK add condition for funnel log
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            return isSDKCalled;
        }

        if(NxUtils.isNullOrEmpty(funnelName)){
            NxLogcat.e("Funnel Name is empty! You have to fill in funnel name!");
            isEnqueued = false;
        }

        //omit duplicate Log ( same stage Name )
        if(isEnqueued && !NxLogInfo.checkAndSetFunnelName(funnelName)){
            NxLogcat.w("Funnel Container already have that FunnelName! FunnelName : " + funnelName);
            isSDKCalled = true;
            return isSDKCalled;
        }

        Map<String, Object> params = new HashMap<>();
        if(isEnqueued) {
            params.put("summary_type", 2);
            params.put("createUpTime", SystemClock.elapsedRealtime());
            params.put("funnelstagename", funnelName);

            // The funnel body is nested under "funnelinfo" rather than merged, so the caller's map
            // is not modified here.
            if(funnelInfoBody != null){
                params.put("funnelinfo", funnelInfoBody);
            }
        }
        else{
            params.put("summary_type", 1);
        }
        params.put("type", "Mobile_Funnel");
        onHandledLog(4, params);
        isSDKCalled = isEnqueued;
        return isSDKCalled;
    }

    /**
     * Enqueue "UserInfo change, Logout / login" Log for Container, Started by User
     *
     * @param extraInfo         Setting Extra Info
     *
     * @return isSDKCalled      SDK SystemSnapshot Log Check Success Or not
     */
    public boolean enqueueSystemInfoLog(Object extraInfo){
        // Posts nothing while the SystemSnapshot setting is off. The setting comes from the
        // manifest meta-data read during initialize, and it defaults to on.
        NxLogcat.i("EnqueueSystemInfoLog() called by NexonAnalyticsSDK");
        boolean isSDKCalled = false;

        //You have to Complete Initialize first
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            return isSDKCalled;
        }

        NxSystemInfo nxSystemInfo = NxSystemInfo.getInstance();
        if(!nxSystemInfo.isSystemsnapshotOn()){
            NxLogcat.e("NexonAnalyticsSDK is not use SystemSnapshot!");
            return isSDKCalled;
        }
        Map<String, Object> params = new HashMap<>();
        // No summary_type is set for request type 5.
        params.put("createUpTime", SystemClock.elapsedRealtime());
        if(extraInfo != null){
            params.put("extras", extraInfo);
        }
        onHandledLog(5, params);
        isSDKCalled = true;
        return isSDKCalled;
    }

    /**
     * Enqueue Developer's Log Body for Container, Started by User
     *
     * @param level      User Input Log level ( Debug, Warn, Info, Error, Fatal ...)
     * @param message    Log message
     *
     * @return isEnqueued      Enqueue a DevLog Success or Not
     */
    public boolean enqueueDevLog(int level, String message){
        boolean isEnqueued = true;
        NxLogcat.i("EnqueueDevLog() called by NexonAnalyticsSDK");

        //Return False if not Initialize State
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isEnqueued = false;
            return isEnqueued;
        }

        //check NxLog level
        int logLevel = NxLogInfo.getInstance().getDevLogLevel();

        // With the SDK level at WARN (4), DEBUG (2) is rejected and ERROR (5) is accepted. OFF on
        // either side, or any level of 99999 or more, rejects the log.
        if(logLevel > level || logLevel == DevLogLevel.OFF || level >= DevLogLevel.OFF){
            NxLogcat.w("Your Dev log Level is lower than SDK Dev Log level or is OFF!");
            isEnqueued = false;
        }
        // Both checks run, so an empty message is rejected even when the level passes. A rejected
        // dev log is still posted with summary_type 1.
        if(NxUtils.isNullOrEmpty(message)){
            NxLogcat.e("Your message is empty!");
            isEnqueued = false;
        }

        Map<String, Object> params = new HashMap<>();
        if(isEnqueued) {
            params.put("summary_type", 2);
            params.put("createUpTime", SystemClock.elapsedRealtime());
            params.put("level", level );
            params.put("message", message);
        }
        else{
            params.put("summary_type", 1);
        }
        params.put("type", "NXLog_DevLog");
        onHandledLog(4, params);
        return isEnqueued;
    }

    /**
     * Set NexonAnalyticsSDK's Developer Log level, Started by User
     *
     * @param nLevel Log Level for User(Developer)
     *
     * @return true
     */
    public boolean setDevLogLevel(int nLevel){
        // No state or range check is done: the level can be set before initialize, and the method
        // always returns true.
        NxLogInfo.getInstance().setDevLogLevel(nLevel);
        return true;
    }

    /**
     * Get NexonAnalyticsSDK's Developer Log level
     *
     * @return nLevel Log Level for User(Developer)
     */
    public int getDevLogLevel(){
        return NxLogInfo.getInstance().getDevLogLevel();
    }

    /**
     * Set User Info, Started by User.<br>
     * Call this Method when User Login or logout.
     *
     * @param nxUserInfo        User Info data typed NxUserInfo
     *
     * @return isSetSuccess true or false
     */
    public boolean setUserInfo(NxUserInfo nxUserInfo) {
        NxLogcat.i("NexonAnalyticsSDK call to set UserInfo!");
        boolean isSetSuccess = true;

        //You have to Complete Initialize first
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
            isSetSuccess = false;
        }
        else {
            NxLogInfo nxLogInfo = NxLogInfo.getInstance();

            //Set UserInfo NULL
            if (nxUserInfo == null) {
                NxLogcat.i("Current User Info is Null, Remove User Info!");
                nxLogInfo.setUserInfo(null);
                nxLogInfo.loadResourceUserIdentifier();
                enqueueSystemInfoLog("Remove User Info!");
            } else {
                // compare prev and current user info, Equals or Not
                boolean isSameUser = true;
                Map<String, Object> prevUserInfo = nxLogInfo.getUserInfo();
                Map<String, Object> curUserInfo = nxUserInfo.info();

                if (prevUserInfo == null) {
                    isSameUser = false;
                    NxLogcat.i("Prev UserInfo is Null!");
                } else {
                    // Two maps are the same user only when they have the same size and every
                    // current key maps to an equal, non-null previous value. For example, previous
                    // {id=1, name=a} against current {id=1, name=b} counts as a change.
                    if (curUserInfo.keySet().size() == prevUserInfo.keySet().size()) {
                        for (String key : curUserInfo.keySet()){
                            Object currentInfo = prevUserInfo.get(key);
                            if(currentInfo != null && curUserInfo.get(key).equals(currentInfo)){
                                NxLogcat.i( "Key:" + key +", Same value, prev val:" + currentInfo + ", cur val:" + curUserInfo.get(key));
                                continue;
                            }
                            NxLogcat.i( "Key:" + key +", Other value, prev val:" + currentInfo + ", cur val:" + curUserInfo.get(key));
                            isSameUser = false;
                            break;
                        }
                    } else {
                        isSameUser = false;
                        NxLogcat.i("UserInfo size is not same! (current, prev)");
                    }
                }
                if (!isSameUser) {
                    NxLogcat.i("Change User Info!");
                    nxLogInfo.setUserInfo(curUserInfo);
                    // The identifier is reloaded after the new info is stored, so it reflects
                    // curUserInfo.
                    nxLogInfo.loadResourceUserIdentifier();
                    enqueueSystemInfoLog("Change User Info!");
                }
            }
        }
        return isSetSuccess;
    }

    /**
     * Set User Extra Info, Started by User
     *
     * @param userExtra          extra key String
     * @param userValue          extra correspond key's String type Value
     *
     * @return isSetSuccess      Set User Extra Info Success or Not
     */
    public boolean setUserExtraInfo(String userExtra, String userValue){
        boolean isSetSuccess = false;
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
        }
        else if(NxUtils.isNullOrEmpty(userExtra) || NxUtils.isNullOrEmpty(userValue)){
            NxLogcat.e("Key or value is not entered!");
        }
        else {
            isSetSuccess = NxLogInfo.getInstance().setExtraUserInfo(userExtra, userValue);
        }

        return isSetSuccess;
    }
    /**
     * Restart LogSender with a new Time Period, Started by User
     *
     * @param period     LogSender work Time Period
     * @param timeUnit   LogSender work Time Unit
     *
     * @return isSetSuccess    Reset LogSender result true or false
     */
    public boolean restartLogSender(long period, TimeUnit timeUnit) {
        boolean isSetSuccess = false;
        if(NxLogManager.currentState < 2){
            NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
        }
        else if(period <= 0 || timeUnit == null){
            NxLogcat.e("period value Error! or TimeUnit null value!");
        }
        else {
            Map<String, Object> params = new HashMap<>();
            isSetSuccess = true;
            params.put("external_period", period);
            params.put("external_timeunit", timeUnit);
            NxLogcat.i("NexonAnalyticsSDK call to restart LogSender period!");
            onHandledLog(6, params);
        }
        return isSetSuccess;
    }

    /**
     * Sending Processing To Handler Thread
     *
     * @param requestType    message types for processing
     * @param body           request body info
     */
    private void onHandledLog(int requestType, Map<String, Object> body){
        // Every request is handed to the single handler thread, so requests are processed in the
        // order they were posted.
        Handler mHandler = msgHandlerThread.getNxMsgHandler();
        Message msg = mHandler.obtainMessage();

        msg.what = requestType; //Processing Request Type
        msg.obj = body; // messageInfo

        // sendMessage returns false once the looper has quit. The message is then dropped and only
        // logged, while the calling method still reports success.
        boolean result = mHandler.sendMessage(msg);
        if(!result){
            NxLogcat.e("Processing looper is exited!");
        }
    }

    /**
     * Setting SystemSnapshot Info(ON/OFF) at Application Meta-Data
     *
     * <p>
     * default System Snapshot is ON   ( Get System Log )
     * <p>
     * System Snapshot OFF  ( don't send System Log! )
     *
     * @param getContext  Get Context
     *
     */
    private void setMetaDataValue(Context getContext){
        boolean isSystemSnapshotOn = false;
        boolean is4TouchInputEventOn = false;
        try{
            // If the package lookup fails, neither flag is applied, and the existing
            // SystemSnapshot and touch settings stay as they were.
            ApplicationInfo ai = getContext.getPackageManager().
                    getApplicationInfo(getContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; defaults apply then
            boolean hasMetaData = ai.metaData != null;
            // SystemSnapshot On Off
            isSystemSnapshotOn = !hasMetaData || ai.metaData.getBoolean("com.callalin.platform.AnalyticsSystemSnapshotOn",
                    true);
            NxLogcat.i("SystemSnapshot META DATA setting ON : " + isSystemSnapshotOn);

            NxSystemInfo nxSystemInfo = NxSystemInfo.getInstance();
            nxSystemInfo.setSystemsnapshotOn(isSystemSnapshotOn);

            // Touch event On Off
            is4TouchInputEventOn = !hasMetaData || ai.metaData.getBoolean("com.callalin.platform.AnalyticsTouchEventOn",
                    true);
            NxLogcat.i("Touch Event META DATA setting ON : " + is4TouchInputEventOn);

            NxDisplayEventInfo.touchEventCollectionOn = is4TouchInputEventOn;
        }catch(PackageManager.NameNotFoundException e){
            NxLogcat.e("Exception in MetaData setting : " + e.toString());
        }
    }

    ////TEST
    public boolean initialize_TEST(Application app, NxGameClientInfo gameClientInfo, Map<String, Object> configInfo){
        boolean initSuccess = false;
        NxLogcat.initLogcatLevel(app.getApplicationContext());

        if(NxLogManager.currentState >= 1){
            NxLogcat.e("NexonAnalyticsSDK is already initializing!");
            return initSuccess;
        }
        NxLogManager.currentState = 1;

        Context getContext = app.getApplicationContext();
        NxLogcat.i("TEST_Initialize() called by NexonAnalyticsSDK");

        if(gameClientInfo == null || NxUtils.isNullOrEmpty(gameClientInfo.serviceId) || app == null){
            NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Context, NxGameClientInfo)!");
            NxLogManager.currentState = 0;
            return initSuccess;
        }
        initSuccess = initInfo(getContext, gameClientInfo);
        if(!initSuccess) {
            NxLogManager.currentState = 0;
            return initSuccess;
        }
        NxUserEventWorker.registerApplicationActivityCallback(app);

        Map<String, Object> params = new HashMap<>();
        params.put("configInfo",configInfo);

        //TEST info init
        initTestInfos_TEST();
        onHandledLog(7, params);
        NxLogManager.currentState = 2; //Initialize State Success

        return initSuccess;
    }
    /**
     * Returns a snapshot of the NxTESTInfos counters under fixed keys: DeletedCount, TryCount,
     * CompletedCount, RemainCount and isFirstOk.
     */
    public HashMap<String, Object> getSDKResult_TEST(){
        NxTESTInfos TESTInfos = NxTESTInfos.getInstance();
        HashMap<String, Object> retData = new HashMap<>();

        long deleteCount = TESTInfos.getDeletedLogCount();
        long sendTryCount = TESTInfos.getSendTryLogCount();
        long sendCompleteCount = TESTInfos.getSendCompletedLogCount();
        long remainCount = TESTInfos.getRemainLogConunt();
        boolean m1stOk = TESTInfos.isFirstSendCompletedFlag();

        retData.put("DeletedCount", deleteCount);
        retData.put("TryCount", sendTryCount);
        retData.put("CompletedCount", sendCompleteCount);
        retData.put("RemainCount", remainCount);
        retData.put("isFirstOk", m1stOk);

        return  retData;
    }
    public void initTestInfos_TEST(){
        NxTESTInfos testInfos = NxTESTInfos.getInstance();
        testInfos.setDeletedLogCount(0);
        testInfos.setSendTryLogCount(0);
        testInfos.setSendCompletedLogCount(0);
        testInfos.setRemainLogConunt(0);
        testInfos.setFirstSendCompletedFlag(false);

    }
}
