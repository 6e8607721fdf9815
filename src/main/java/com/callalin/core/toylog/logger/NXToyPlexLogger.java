/*
 * Turns log calls into JSON telemetry records, removes personal data from their features and sends
 * them as HTTP POST requests through a private Volley queue. A single-thread scheduled executor
 * builds each record, holds the only code that changes the request buffer and runs a pass every 60
 * seconds. Records whose level value is above DEBUG's go to the front of the buffer and are sent
 * at once; the rest wait for the periodic pass. A success removes the record from the buffer, and
 * a failure clears its sent flag so a later pass sends it again. The constructor starts both the
 * schedule and the request queue.
 */
package com.callalin.core.toylog.logger;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.request.NXToyByteArrayRequest;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.constant.NXToyLogLevel;
import com.callalin.core.toylog.model.NXToyLog;
import com.callalin.core.toylog.model.NXToyLogRequest;
import com.callalin.core.toylog.model.NXToyStackTraceInfo;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NXToyPlexLogger extends NXToyLogger {

	private final int MAXIMUM_LOG_BUFFER_SIZE = 1000;
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	private final LinkedList<NXToyLogRequest> logBuffer = new LinkedList<>();
	/**
	 * Current millis times 10000 plus a random 0 to 9998, so records from one logger instance
	 * share an ID that differs between instances.
	 */
	private final String instanceID = (System.currentTimeMillis()*10000  + (new Random(System.currentTimeMillis())).nextInt(9999))+"";
	private final RequestQueue requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
	private final int SCHEDULED_LOGGING_SECOND = 60;

	private final int TIME_OUT_MILLISECOND = 10000;
	private final int RETRY_COUNT = 0;
	private final float backoffMultiplier = 0f;

	private final int MAXIMUM_SEND_LOG_COUNT = 200;
	private final String PLEX_SERVER_URL = "https://telemetry.example";

	private boolean sendToServer = false;
	
	@Override
	public void addLog(final NXToyLogLevel logLevel, final String integrationTestCode, final String message, final Map features, final NXToyStackTraceInfo stackTraceInfo) {

        // Levels below DEBUG's value are dropped, and levels below INFO's value are also dropped
        // once the buffer holds more than 1000 requests.
        if (logLevel.getValue() >= NXToyLogLevel.DEBUG.getValue() &&
            (logLevel.getValue() >= NXToyLogLevel.INFO.getValue() || logBuffer.size() <= MAXIMUM_LOG_BUFFER_SIZE)) {

            // Building the record and changing the buffer happen on the executor's single thread,
            // the same one that runs the periodic pass and the removals after a success.
            scheduledExecutorService.submit(new Runnable() {
                @Override
                public void run() {

                    // Masked features come first, and the fixed fields below are put afterwards,
                    // so they replace any feature with the same key; a feature named message is
                    // overwritten.
                    LinkedHashMap<Object, Object> logs = new LinkedHashMap(((Map) maskPersonalDataInObject(features)));

                    String messageText;

                    if (NXStringUtil.isNotNull(message)) {
                        messageText = message;
                    } else {
                        messageText = "";
                    }

                    logs.put("message", messageText);
                    // Timestamp to the millisecond in UTC, formatted with US locale digits.
                    SimpleDateFormat outputFmt =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String dateAsString = outputFmt.format(Calendar.getInstance().getTime());

                    logs.put("createDate", dateAsString);
                    logs.put("logLevel", logLevel.toString());

                    // Groups levels into three types: VERBOSE and DEVELOP as verbose, DEBUG and
                    // INFO as debug, ERROR as error.
                    switch (logLevel) {
                        case VERBOSE:
                        case DEVELOP:
                            logs.put("log_type", "toy.sdk.aos-verbose");
                            break;
                        case DEBUG:
                        case INFO:
                            logs.put("log_type", "toy.sdk.aos-debug");
                            break;
                        case ERROR:
                            logs.put("log_type", "toy.sdk.aos-error");
                            break;
                    }

                    logs.put("className", stackTraceInfo.getClassName());
                    logs.put("methodName", stackTraceInfo.getMethodName());
                    logs.put("lineNumber", stackTraceInfo.getLineNumber());
                    logs.put("instanceID", instanceID);

                    NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
                    SharedPreferences preference = commonPreferenceController.getPreference();

                    // UUIDs are read only when the preference store exists; otherwise both fields
                    // are empty strings.
                    logs.put("uuid", (preference == null ? "" : commonPreferenceController.getUUID()));
                    logs.put("uuid2", (preference == null ? "" : commonPreferenceController.getUUID2()));

                    if (NXStringUtil.isNotNull(integrationTestCode)) {
                        logs.put("integrationTestCode", integrationTestCode);
                    }

                    NXToySession session = NXToySessionManager.getInstance().getSession();

                    // Without a session, serviceID is empty and npsn is "0".
                    if (session == null) {
                        logs.put("serviceID", "");
                        logs.put("npsn", "0");
                    } else {
                        logs.put("serviceID", session.getServiceId());
                        logs.put("npsn", session.getNpsn()+"");
                    }

                    final String log = NXJsonUtil.toJsonString(logs);

                    final NXToyLog toyLog = new NXToyLog(logLevel, log);

                    final NXToyLogRequest toyLogRequest = new NXToyLogRequest();

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // The record stays in the buffer, and with the flag cleared the next
                            // periodic pass picks it up again.
                            toyLogRequest.setSentLog(false);
                        }
                    };

                    Response.Listener successListener = new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            // Removal is handed to the executor instead of running on Volley's
                            // delivery thread, so every change to the buffer stays on one thread.
                            scheduledExecutorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    logBuffer.remove(toyLogRequest);
                                }
                            });
                        }
                    };

                    // The target URL comes from the SERVER_SETTING system property and falls back
                    // to the built-in address.
                    NXToyByteArrayRequest byteArrayRequest = new NXToyByteArrayRequest(Request.Method.POST, System.getProperty(NXPApplicationConfigManager.SERVER_SETTING, PLEX_SERVER_URL), successListener, errorListener) {
                        @Override
                        public byte[] getBody() {
                            return log.getBytes();
                        }

                        @Override
                        public Priority getPriority(){
                            // Records above DEBUG are given IMMEDIATE priority, so Volley
                            // dispatches them ahead of NORMAL ones.
                            return logLevel.getValue() > NXToyLogLevel.DEBUG.getValue() ? Priority.IMMEDIATE : Priority.NORMAL;
                        }

                        @Override
                        public String getBodyContentType(){
                            return "application/json";
                        }
                    };

                    // 10-second timeout and no Volley retries; a failed send is retried by the
                    // periodic pass instead.
                    byteArrayRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILLISECOND, RETRY_COUNT, backoffMultiplier));
                    byteArrayRequest.setShouldCache(false);

                    toyLogRequest.setVolleyByteArrayRequest(byteArrayRequest);
                    toyLogRequest.setToyLog(toyLog);

                    // Records above DEBUG are sent now and so marked sent, and the pass skips them
                    // unless they fail; lower levels are appended to wait for the pass.
                    if (logLevel.getValue() > NXToyLogLevel.DEBUG.getValue()) {
                        logBuffer.offerFirst(toyLogRequest);
                        sendLogToServer(toyLogRequest);
                    } else {
                        logBuffer.add(toyLogRequest);
                    }
                }
            });
        }
	}

    /**
     * Lets the periodic pass send records below INFO as well; without it, only INFO and above
     * leave the buffer.
     */
    public void setSendToServer(boolean sendable){
        sendToServer = sendable;
    }

    /**
     * The record is marked sent before it is queued, so a pass running meanwhile skips it while it
     * is in flight.
     */
    private void sendLogToServer(NXToyLogRequest toyLog) {
        if (toyLog != null && toyLog.getVolleyByteArrayRequest() != null) {
            toyLog.setSentLog(true);
            requestQueue.add(toyLog.getVolleyByteArrayRequest());
        }
    }

	public NXToyPlexLogger(){
		// The first pass runs 60 seconds after construction, and each later one 60 seconds after
		// the previous pass ends.
		scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				int sendLogCount = 0;

				for (NXToyLogRequest toyLog : logBuffer) {
                    // The check runs before the count is raised, so one pass sends at most 201
                    // requests.
                    if (sendLogCount > MAXIMUM_SEND_LOG_COUNT) {
                        break;
                    }

                    if (toyLog.isSentLog()) {
                        continue;
                    }
                    // INFO and above are sent whether or not sending is enabled.
                    if (toyLog.getToyLog().getLogLevel().getValue() >= NXToyLogLevel.INFO.getValue()) {
                        sendLogCount++;
                        sendLogToServer(toyLog);
                        continue;
                    }

                    // With sending disabled, the first unsent lower-level record ends the whole
                    // pass, and records behind it wait for a later one.
                    if (!sendToServer) {
                        break;
                    }

                    sendLogCount++;
                    sendLogToServer(toyLog);
                }
            }
        }, SCHEDULED_LOGGING_SECOND, SCHEDULED_LOGGING_SECOND, TimeUnit.SECONDS);

		// Starts Volley's dispatcher threads; requests added before this only wait in the queue.
		requestQueue.start();
	}

	/**
	 * Returns a masked copy built by recursion: boxed primitives pass unchanged, strings holding
	 * an email are masked, NXClassInfo and Bundle values become maps, lists and maps are rebuilt
	 * entry by entry, and any other object becomes its toString text.
	 */
	private Object maskPersonalDataInObject(Object sourceObject) {
        if (sourceObject == null){
            return null;
        }

        Class<?> objectClass = sourceObject.getClass();

        if (objectClass.isPrimitive()) {
            return sourceObject;
        }

        if (sourceObject instanceof Byte) {
            return sourceObject;
        }

        if (sourceObject instanceof Short) {
            return sourceObject;
        }
        if (sourceObject instanceof Integer) {
            return sourceObject;
        }

        if (sourceObject instanceof Long) {
            return sourceObject;
        }

        if (sourceObject instanceof Float) {
            return sourceObject;
        }

        if (sourceObject instanceof Double) {
            return sourceObject;
        }

        if (sourceObject instanceof Character) {
            return sourceObject;
        }

        if (sourceObject instanceof Boolean) {
            return sourceObject;
        }

        if (sourceObject instanceof Void) {
            return sourceObject;
        }

        if (sourceObject instanceof String) {
            String stringObject = (String) sourceObject;
            if (NXStringUtil.containsEmail(stringObject)){
                sourceObject = NXStringUtil.getMaskedEmail(stringObject);
            }
        } else if (sourceObject instanceof NXClassInfo) {
            sourceObject = maskPersonalDataInObject(new LinkedHashMap(((NXClassInfo) sourceObject).toMap()));

        } else if (sourceObject instanceof Bundle) {
            Bundle bundle = (Bundle)sourceObject;

            Map<String, Object> bundleMap = new LinkedHashMap<>();

            Iterable<String> keys = bundle.keySet();
            for(String bundleKey : keys){
                Object tempObject = bundle.get(bundleKey);
                if (tempObject == null){
                    // Null bundle values are stored as the string "null".
                    bundleMap.put(bundleKey, "null");
                }else{
                    bundleMap.put(bundleKey, tempObject);
                }
            }

            sourceObject = maskPersonalDataInObject(bundleMap);

        } else if (sourceObject instanceof List) {

            List sourceArray = (List) sourceObject;
            List maskedList = new ArrayList();
            for(Object object : sourceArray) {
                maskedList.add(maskPersonalDataInObject(object));
            }

            sourceObject = maskedList;
        } else if (sourceObject instanceof Map) {
            String HIDDEN_VALUE = "hidden";
            // Keys match without regard to case, so "PASSWORD" or "AccessToken" get the value
            // "hidden"; only String keys are checked, and the values under all other keys are
            // masked recursively.
            String[] toHideStringKeys = {
                    "pw",
                    "password",
                    "pass_word",
                    "passwd",
                    "token",
                    "thirdPartyToken",
                    "accessToken",
                    "key_accessToken",
                    "nptoken",
                    "access_Token",
                    "PhoneNumber",
                    "Phone_Number"
            };

            Map sourceMap = (Map) sourceObject;
            Map maskedMap = new LinkedHashMap();

            for (Object key : sourceMap.keySet()) {
                if (key instanceof String) {
                    boolean continueDefaultProcess = true;

                    for(String hiddenKey : toHideStringKeys){
                        if (((String) key).equalsIgnoreCase(hiddenKey)){
                            maskedMap.put(key, HIDDEN_VALUE);
                            continueDefaultProcess = false;
                            break;
                        }
                    }

                    if (!continueDefaultProcess){
                        continue;
                    }
                }

                Object maskedMapValue = maskPersonalDataInObject(sourceMap.get(key));
                // A value that masks to null is stored as the string "null".
                if (maskedMapValue == null){
                    maskedMap.put(key, "null");
                }else{
                    maskedMap.put(key, maskedMapValue);
                }

            }

            sourceObject = maskedMap;
        } else {
            sourceObject = sourceObject.toString();
        }

        return sourceObject;
	}
}
