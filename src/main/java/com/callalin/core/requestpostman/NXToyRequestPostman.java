/*
 * Sends server requests through one started Volley queue and turns each reply into an NXToyResult,
 * either by blocking on a future (postSyncRequest) or through a listener (postRequest). Both paths
 * wrap the NXToyRequest in an NXToyByteArrayRequest that pulls headers and body from it, and both
 * apply the same timeout and retry policy. They then feed the same converters: Bolt replies are
 * decrypted first, other replies are read as plain strings, and the text is parsed as JSON into
 * the request's result class, while Volley failures are mapped to error codes by status and
 * request type. When a Bolt reply reports an expired token, a new token is fetched and stored in
 * the session, and the same request is sent once more; an identity set blocks a second refresh for
 * that request. Most exit paths then zero the request's message body.
 */
package com.callalin.core.requestpostman;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.request.NXToyByteArrayRequest;
import com.callalin.core.requestpostman.request.NXToyCommunityRequest;
import com.callalin.core.requestpostman.request.NXToyCreateNPTokenRequest;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.core.requestpostman.result.NXToyCreateTokenResult;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXNetworkUtil;
import com.callalin.core.util.NXStringUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance builds and starts its own queue in the constructor; getInstance hands out one
 * shared instance, while calling the public constructor directly creates another queue.
 */
public class NXToyRequestPostman {
    /**
     * Retry count given to every DefaultRetryPolicy here, so a retryable failure such as a timeout
     * gets at most two attempts; getMaxSyncWaitMillis also uses it to size the synchronous wait.
     */
    public final int MAX_RETRIES_COUNT = 1;
    /**
     * Timeout of the first attempt; Volley grows it for the retry, and getMaxSyncWaitMillis adds
     * up both attempts.
     */
    public final int TIME_OUT_MILLISECONDS = 30000;

    /**
     * Shared by both paths; built with NoCache, so replies are never served from a cache whatever
     * a request's own cache flag says.
     */
    private RequestQueue requestQueue;
    /**
     * Holds Bolt requests whose token refresh is under way. Membership is by object identity, not
     * equals, and add returning false is what stops a resent request that reports an expired token
     * again from starting a second refresh. The set is synchronized because the sync path and
     * Volley's listener callbacks can reach it from different threads.
     */
    private final Set<NXToyRequest> tokenRefreshedRequests =
        Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<NXToyRequest, Boolean>()));

    /**
     * Returns the holder's instance, created when the holder class is first initialized; JVM class
     * initialization makes that happen once, even when first calls are concurrent.
     */
    public static NXToyRequestPostman getInstance() {
        return Singleton.instance;
    }

    private static class Singleton{
        private static final NXToyRequestPostman instance = new NXToyRequestPostman();
    }

    /**
     * Starting the queue here launches its dispatcher threads, so requests added later are
     * processed without further setup.
     */
    public NXToyRequestPostman() {
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /**
     * (!) 절대! UI Thread에서 실행하지 마세요.
     * (!) Don't run this method on UI Thread.
     */

    public NXToyResult postSyncRequest(final NXToyRequest request){
        // Logs the method, the URL and pretty-printed headers and body before sending; the body
        // bytes become a String in the platform default charset.
        ToyLog.dd(
            "### HTTPRequest : \n"
            + request.getMethod()
            + " "
            + request.getHttpURL()
            + "\nheader:"
            + NXJsonUtil.toPrettyPrintingJsonString(request.getMessageHeader())
            + "\nbody:"
            + NXJsonUtil.toPrettyPrintingJsonString(new String(request.getMessageBody()))
        );

        NXToyResult result;
        // The future serves as both success and error listener below, so its get either returns
        // the body bytes or throws an ExecutionException carrying the VolleyError. A queue built
        // this way delivers results through the main looper, so waiting here on the UI thread
        // would block that delivery until the wait times out.
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        // The anonymous subclass reads headers and body from the NXToyRequest whenever Volley asks
        // for them, so what the request holds at send time is what goes out; for the same reason
        // the body must not be zeroed until a reply or an error has arrived.
        NXToyByteArrayRequest byteArrayRequest =
            new NXToyByteArrayRequest(
                request.getMethod().getValue()
                ,request.getHttpURL()
                , future
                , future) {

            @Override
            public Map<String, String> getHeaders() {
                return request.getMessageHeader();
            }

            @Override
            public byte[] getBody() {
                return request.getMessageBody();
            }
        };

        // With MAX_RETRIES_COUNT at 1, a timed-out first attempt is retried once with a longer
        // timeout.
        byteArrayRequest.setRetryPolicy(
            new DefaultRetryPolicy(TIME_OUT_MILLISECONDS
                , MAX_RETRIES_COUNT
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

        requestQueue.add(byteArrayRequest);

        byte[] responseByteArray;
        try {
            // The wait covers the first attempt and every retry the retry policy allows, each
            // with its grown timeout, so a running retry is still awaited.
            responseByteArray = future.get(getMaxSyncWaitMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A VolleyError cause goes through the same mapping as the async error listener, so
            // both paths give the same code for the same failure.
            if (e.getCause() instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) e.getCause();
                result = convertVolleyErrorToToyResult(volleyError, request);
                clearMessageBody(request);
                return result;
            }
            // Any other cause is reported as a lost connection, with the exception message in the
            // detail text.
            ToyLog.d("Catch exception. message is " + e.getMessage());
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(),
                "Fail to post request.",
                NXToyRequestPostman.class.getSimpleName() + " fail to post " + request.getClass().getSimpleName() + " message is " + e.getMessage(),
                request.getResultClass()
            );
            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
            clearMessageBody(request);
            return result;
        }
        catch (InterruptedException e) {
            // An interrupt ends the wait before any reply is in hand and is reported as a lost
            // connection.
            ToyLog.d("Catch interrupt signal exception, but not receive response, message : " + e.getMessage());
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(),
                "Catch interrupt signal exception, but not receive response.",
                request.getClass().getSimpleName() + " catch interrupt signal exception, but not receive response. fail to post " + request.getClass().getSimpleName() + " message is " + e.getMessage(),
                request.getResultClass()
            );
            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
            clearMessageBody(request);
            return result;
        }
        catch (TimeoutException e) {
            // Reached only when neither attempt finished within getMaxSyncWaitMillis, which is
            // 90000 ms as worked out in that method.
            ToyLog.d("Catch Network time out, Please check your network environment. ");
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.NETWORK_TIMEOUT.getCode(),
                "Network time out.",
                NXToyRequestPostman.class.getSimpleName() + " catch Network time out exception, Please check your network environment. : " + e,
                request.getResultClass()
            );
            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
            return result;
        }


        String responseString;
        // Only these four request types produce a result: the Bolt branch decrypts, the others
        // decode the bytes with the platform default charset, and any other type falls through to
        // return null.
        if(request instanceof NXToyBoltRequest){
            try {
                NXToyBoltRequest boltRequest = (NXToyBoltRequest) request;
                long requestDecryptKey = ((NXToyBoltRequest) request).getCryptoKey();
                // A crypto key below 1, such as 0, means the request carries no key of its own, so
                // the session's npsn is used instead.
                if (requestDecryptKey < 1) {
                    requestDecryptKey = NXToySessionManager.getInstance().getSession().getNpsn();
                }

                // A decrypt failure throws into the catch below and becomes PARSE_ERR1; a null or
                // empty decrypted string later yields a plain SUCCESS result from
                // convertSuccessResponseToToyResult.
                responseString = decryptResponse(responseByteArray, boltRequest.getDecryptType(), requestDecryptKey);
                if(NXStringUtil.isNotNull(responseString)){
                    ToyLog.dd("### HTTPResponse : " + responseString);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                ToyLog.d("### HTTPResponse. Decrypt fail, and catch exception. message is " + e1.getMessage());
                result = NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.PARSE_ERR1.getCode(),
                    "Response decrypt fail.",
                    NXToyRequestPostman.class.getSimpleName() + " fail to decrypt, message is " + e1.getMessage(),
                    request.getResultClass()
                );
                NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                clearMessageBody(request);
                return result;
            }

            //NPToken이 만료되었다면.
            result = convertSuccessResponseToToyResult(responseString, request.getResultClass());
            // The refresh runs only for TOYSERVER_TOKEN_EXPIRED and only when add succeeds. During
            // the resend the request is still in the set, so a second expiry is handed back to the
            // caller unchanged instead of refreshing again.
            if (result.errorCode == NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode() && tokenRefreshedRequests.add(request)) {
                NXToyCreateNPTokenRequest createNPTokenRequest = new NXToyCreateNPTokenRequest();
                // The token request is posted synchronously on this same thread by recursing into
                // this method, so its reply goes through the same conversion.
                NXToyResult createTokenResult = postSyncRequest(createNPTokenRequest);

                if (createTokenResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {

                    // The cast relies on the create-token request yielding an
                    // NXToyCreateTokenResult when it succeeds.
                    final String npToken = ((NXToyCreateTokenResult) createTokenResult).result.npToken;
                    ToyLog.d("Refresh token.");
                    NXToySessionManager sessionManager = NXToySessionManager.getInstance();
                    // The new token is stored and persisted before the header is rebuilt from the
                    // session, so the resend carries it.
                    sessionManager.getSession().setNPToken(npToken);
                    sessionManager.saveSession();

                    ((NXToyBoltRequest) request).setRequestHeader(sessionManager.getSession());
                    // The resend reuses the same request object, whose body has not been zeroed on
                    // this path, and the finally removes it from the set whether the resend
                    // returns or throws.
                    try {
                        return postSyncRequest(request);
                    } finally {
                        tokenRefreshedRequests.remove(request);
                    }

                } else {
                    // A failed refresh takes the request out of the set so a later call can try
                    // again, and the caller gets INVALID_NETWORK instead of the expired-token
                    // result.
                    ToyLog.e("Refresh token fail.");
                    tokenRefreshedRequests.remove(request);
                    result = NXNetworkUtil.makeErrorResult(
                        NXToyErrorCode.INVALID_NETWORK.getCode(),
                        "Token refresh fail.",
                        "Token refresh fail.",
                        request.getResultClass()
                    );
                    NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                    clearMessageBody(request);
                    return result;
                }
            }
            // Ends both non-expired results and an expiry seen while a refresh for this request is
            // already under way.
            clearMessageBody(request);
            return result;

        }else if(request instanceof NXToyPushRequest){
            // Push, Store and Community replies are not decrypted; each is decoded with the
            // default charset and parsed into the request's result class, as in the two branches
            // below.
            responseString = new String(responseByteArray);
            result = convertSuccessResponseToToyResult(responseString, request.getResultClass());
            clearMessageBody(request);
            return result;

        }else if(request instanceof NXToyStoreRequest){
            responseString = new String(responseByteArray);
            result = convertSuccessResponseToToyResult(responseString, request.getResultClass());
            clearMessageBody(request);
            return result;

        }else if(request instanceof NXToyCommunityRequest){
            responseString = new String(responseByteArray);
            result = convertSuccessResponseToToyResult(responseString, request.getResultClass());
            clearMessageBody(request);
            return result;

        }

        // Request types outside the four handled ones get null, so callers must check for it.
        clearMessageBody(request);
        return null;
    }

    /**
     * Asynchronous counterpart of postSyncRequest: returns at once and reports through
     * completionCallback, which may be null, in which case the result is dropped. Callbacks run on
     * the queue's delivery thread.
     */
    public void postRequest(final NXToyRequest request, final NXToyRequestListener completionCallback){
        // Logs the URL path under a usage-counting tag before the detailed request log.
        ToyLog.d("Counting HTTPRequest usage.","RequestURLPath",request.getHttpURL());

        ToyLog.dd(
            "### HTTPRequest : \n"
            + request.getMethod()
            + " "
            + request.getHttpURL()
            + "\nheader:"
            + NXJsonUtil.toPrettyPrintingJsonString(request.getMessageHeader())
            + "\nbody:"
            + NXJsonUtil.toPrettyPrintingJsonString(new String(request.getMessageBody()))
        );

        // Runs when the request fails, after any retries the policy allows; it maps the error,
        // zeroes the body and then reports.
        Response.ErrorListener errorListener =
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    NXToyResult result = convertVolleyErrorToToyResult(volleyError, request);
                    clearMessageBody(request);
                    if (completionCallback != null) {
                        completionCallback.onComplete(result);
                    }
                }
            };

        Response.Listener<byte[]> responseListener =
            new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    NXToyResult result;
                    // Only Bolt replies are decrypted and checked for token expiry; every other
                    // type, including ones the sync path returns null for, is decoded as a plain
                    // string and parsed.
                    if(request instanceof NXToyBoltRequest) {
                        final NXToyBoltRequest boltRequest = (NXToyBoltRequest) request;
                        String responseString;
                        try {
                            // Same key rule as the sync path: a key below 1 falls back to the
                            // session's npsn.
                            long requestDecryptKey = ((NXToyBoltRequest) request).getCryptoKey();
                            if(requestDecryptKey < 1){
                                requestDecryptKey = NXToySessionManager.getInstance().getSession().getNpsn();
                            }

                            responseString = decryptResponse(response, boltRequest.getDecryptType(), requestDecryptKey);
                            ToyLog.dd("### HTTPResponse : " + responseString);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                            ToyLog.d("### HTTPResponse. Decrypt fail, and catch exception. message is " + e1.getMessage());
                            // A decrypt failure is reported as PARSE_ERR5 here, where the sync
                            // path uses PARSE_ERR1.
                            result = NXNetworkUtil.makeErrorResult(
                                NXToyErrorCode.PARSE_ERR5.getCode(),
                                " fail to decrypt.",
                                NXToyRequestPostman.class.getSimpleName() + " decrypt fail, and catch exception. message is : " + e1.getMessage(),
                                boltRequest.getResultClass()
                            );
                            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                            clearMessageBody(request);
                            if (completionCallback != null) {
                                completionCallback.onComplete(result);
                            }
                            return;
                        }

                        //NPToken이 만료되었다면.
                        result = convertSuccessResponseToToyResult(responseString, boltRequest.getResultClass());
                        // Same one-refresh-per-request guard as the sync path; the set entry is
                        // removed either when the resend finishes or when the refresh fails.
                        if (result.errorCode == NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode() && tokenRefreshedRequests.add(request)) {
                            ToyLog.d("Refresh token due to token expired.");
                            NXToyCreateNPTokenRequest createNPTokenRequest = new NXToyCreateNPTokenRequest();
                            // The token request goes through this same method, so its reply
                            // arrives later on the delivery thread. The return below leaves this
                            // listener without calling completionCallback, and the caller hears
                            // only the resend's result or the refresh failure.
                            postRequest(
                                createNPTokenRequest
                                ,new NXToyRequestListener() {
                                    @Override
                                    public void onComplete(NXToyResult result) {
                                        // On success the token is stored and persisted, then the
                                        // header is rebuilt from the session before the resend;
                                        // the cast relies on the token request yielding an
                                        // NXToyCreateTokenResult.
                                        if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {

                                            final String npToken = ((NXToyCreateTokenResult) result).result.npToken;
                                            ToyLog.d("Refresh token success.");
                                            NXToySessionManager sessionManager = NXToySessionManager.getInstance();
                                            sessionManager.getSession().setNPToken(npToken);
                                            sessionManager.saveSession();

                                            ((NXToyBoltRequest) request).setRequestHeader(sessionManager.getSession());
                                            // The resend is a new Volley request for the same
                                            // NXToyRequest object; its listener removes the
                                            // request from the set before forwarding, so a later
                                            // expiry on a fresh call can refresh again.
                                            postRequest(request, new NXToyRequestListener() {
                                                @Override
                                                public void onComplete(NXToyResult resendResult) {
                                                    tokenRefreshedRequests.remove(request);
                                                    if (completionCallback != null) {
                                                        completionCallback.onComplete(resendResult);
                                                    }
                                                }
                                            });

                                        } else {
                                            ToyLog.e("Fail to refresh token.");
                                            // Removal here keeps a failed refresh from blocking
                                            // later refreshes for this request; the caller gets
                                            // INVALID_NETWORK.
                                            tokenRefreshedRequests.remove(request);
                                            result = NXNetworkUtil.makeErrorResult(
                                                NXToyErrorCode.INVALID_NETWORK.getCode(),
                                                "Token refresh fail.",
                                                "Token refresh fail.",
                                                request.getResultClass()
                                            );
                                            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

                                            clearMessageBody(request);
                                            if (completionCallback != null) {
                                                completionCallback.onComplete(result);
                                            }
                                        }
                                    }
                                }
                            );
                            return;
                        }

                    }else{
                        String responseString = new String(response);
                        ToyLog.dd("### HTTPResponse : " + responseString);
                        result = convertSuccessResponseToToyResult(responseString, request.getResultClass());
                    }

                    // Reached for non-Bolt replies and for Bolt replies that need no refresh.
                    clearMessageBody(request);
                    if (completionCallback != null) {
                        completionCallback.onComplete(result);
                    }
                }
            };

        // Same wrapper as the sync path: headers and body are read from the request when Volley
        // sends it, which is why the body is zeroed only inside the listeners.
        NXToyByteArrayRequest volleyByteArrayRequest =
            new NXToyByteArrayRequest(request.getMethod().getValue()
                , request.getHttpURL(), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                return request.getMessageHeader();
            }

            @Override
            public byte[] getBody() {
                return request.getMessageBody();
            }
        };

        volleyByteArrayRequest.setRetryPolicy(
                new DefaultRetryPolicy(TIME_OUT_MILLISECONDS
                        , MAX_RETRIES_COUNT
                        , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // Caching is also turned off per request, although the queue's NoCache stores nothing
        // anyway.
        volleyByteArrayRequest.setShouldCache(false);

        // Volley's worker threads take over from here; nothing is returned to the caller.
        requestQueue.add(volleyByteArrayRequest);
    }

    /**
     * Turns a successful reply into the result type. A null class gives PARSE_ERR3, a null or
     * empty body gives a SUCCESS result, and any other text is parsed as JSON by NXJsonUtil.
     */
    private NXToyResult convertSuccessResponseToToyResult(String responseString, Class<? extends NXToyResult> resultClass){

        NXToyResult result;

        // resultClass is null here, so makeErrorResult receives null for the class as well.
        if (resultClass == null) {
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.PARSE_ERR3.getCode(),
                NXToyRequestPostman.class.getSimpleName() + " fail to convert result. ResultClass is null, parsing fail",
                "Response parsing fail",
                resultClass
            );
            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

        } else if (responseString == null || responseString.length() == 0) {
            // An empty body counts as success and is built through makeErrorResult with the
            // SUCCESS code.
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.SUCCESS.getCode(),
                "Success",
                "Success",
                resultClass
            );

        } else {
            try {
                // Callers read errorCode from this parsed object, so an expired-token reply must
                // parse cleanly for the refresh to trigger.
                result = NXJsonUtil.fromObject(responseString, resultClass);
            } catch (Exception e) {
                if (responseString != null && responseString.length() > 0) {
                    // On a parse failure the raw response text becomes the detail message, with
                    // PARSE_ERR1.
                    result = NXNetworkUtil.makeErrorResult(
                        NXToyErrorCode.PARSE_ERR1.getCode(),
                        NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Can not convert response to result class",
                        responseString,
                        resultClass
                    );
                    NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                } else {
                    result = NXNetworkUtil.makeErrorResult(
                        NXToyErrorCode.PARSE_ERR2.getCode(),
                        NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Response parsing fail",
                        "Response parsing fail",
                        resultClass
                    );
                    NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                }
            }
        }

        return result;
    }

    /**
     * Maps a Volley failure to a localized error result, and the order of the tests matters. Cause
     * checks come first: an error of any type whose cause is an UnknownHostException becomes
     * NETWORK_UNAVAILABLE. Next, a ConnectException cause or a NoConnectionError becomes
     * NETWORK_CONNECTION_LOST. Only after that are timeout, server and parse errors tested.
     */
    private NXToyResult convertVolleyErrorToToyResult(VolleyError volleyError, NXToyRequest request){
        NXToyResult result;
        // Both must be present because the branches below read the request's type and result
        // class.
        if (volleyError != null && request != null) {

            if (volleyError.getCause() instanceof UnknownHostException) {
                UnknownHostException networkError = (UnknownHostException) volleyError.getCause();
                ToyLog.d("Catch Network unavailable exception, Please check your network environment. " + networkError.getMessage());
                result = NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.NETWORK_UNAVAILABLE.getCode(),
                    "Network unavailable.",
                    NXToyRequestPostman.class.getSimpleName() + " catch unknown host exception, Please check your network environment. : " + networkError.getMessage(),
                    request.getResultClass()
                );
                NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

            } else if (volleyError.getCause() instanceof ConnectException ||
                volleyError instanceof NoConnectionError
            ) {
                ToyLog.d("Catch Connect exception, Please check Toy Server environment. " + volleyError.getMessage());
                result = NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(),
                    "Network connection exception.",
                    NXToyRequestPostman.class.getSimpleName() + " catch Connection exception, Please check Toy Server environment.: " + volleyError,
                    request.getResultClass()
                );
                NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

            } else if (volleyError instanceof TimeoutError) {
                // A TimeoutError arrives once the retry policy has run out of attempts.
                ToyLog.d("Catch Network time out, Please check your network environment. " + volleyError.getMessage());
                result = NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.NETWORK_TIMEOUT.getCode(),
                    "Network time out.",
                    NXToyRequestPostman.class.getSimpleName() + " catch Network time out exception, Please check your network environment. : " + volleyError,
                    request.getResultClass()
                );
                NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

            } else if (volleyError instanceof ServerError) {


                // A ServerError without a networkResponse has no status or body to read, so it is
                // reported as INVALID_ARGS.
                if (volleyError.networkResponse == null || volleyError == null) {
                    ToyLog.d("Catch Server error, but not returns more detail info. " + volleyError.getMessage());
                    result = NXNetworkUtil.makeErrorResult(
                        NXToyErrorCode.INVALID_ARGS.getCode(),
                        "Server error, but not returns more detail info.",
                        NXToyRequestPostman.class.getSimpleName() + "catch Server error, but not returns more detail info. : " + volleyError.getMessage(),
                        request.getResultClass()
                    );
                    NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

                } else {
                    // The error body is decoded with the platform default charset and must be a
                    // JSON object; Gson parses an empty body to JsonNull, which the check below
                    // catches.
                    String errorJsonString = new String(volleyError.networkResponse.data);
                    JsonObject errorJsonObject;

                    JsonParser parser = new JsonParser();
                    try {
                        JsonElement errorJsonElement = parser.parse(errorJsonString);
                        // Example: a body of [1,2] or a bare number parses without error but is
                        // not an object, so it returns PARSE_ERR1 before the status mapping.
                        if (errorJsonElement.isJsonNull() || !errorJsonElement.isJsonObject()) {
                            ToyLog.d("Catch Server error, but Error string is null or not Json String. " + errorJsonString);
                            result = NXNetworkUtil.makeErrorResult(
                                NXToyErrorCode.PARSE_ERR1.getCode(),
                                "Error string is null or not Json String.",
                                NXToyRequestPostman.class.getSimpleName() + "catch Server error, but string is null or not Json String. : " + errorJsonString,
                                request.getResultClass()
                            );
                            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                            return result;
                        }

                        errorJsonObject = errorJsonElement.getAsJsonObject();
                        ToyLog.d("Server error, Json Error String : " + errorJsonObject);
                    }catch (JsonParseException e){
                        // Malformed JSON lands here and is also reported as PARSE_ERR1, with the
                        // raw body in the detail text.
                        ToyLog.e("Catch Server error, but string is not Json String. " + errorJsonString);
                        result = NXNetworkUtil.makeErrorResult(
                            NXToyErrorCode.PARSE_ERR1.getCode(),
                            "Error string is not Json String.",
                            NXToyRequestPostman.class.getSimpleName() + "catch Server error, but Error string is not Json String. : " + errorJsonString,
                            request.getResultClass()
                        );
                        NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
                        return result;
                    }

                    // Error fields depend on the status range and the request type. For 4xx, Push,
                    // Bolt and Store each use their own field names and fall back to UNKNOWN_ERROR
                    // and empty strings when a field is missing; Community falls back to
                    // COMMUNITY_UNKNOWN_ERROR and empty strings.
                    int statusCode = volleyError.networkResponse.statusCode;
                    // Statuses are tested as 4xx, then 5xx, 2xx, 3xx and anything else. Example: a
                    // Store request answered with 400 and {"error_code":1001,"error":"bad"} yields
                    // code 1001, text "bad" and an empty description.
                    if (statusCode >= 400 && statusCode < 500) {

                        if(request instanceof NXToyPushRequest){
                            result = NXNetworkUtil.makeErrorResult(
                                getJsonInt(errorJsonObject, "errorCode"),
                                getJsonString(errorJsonObject, "error"),
                                getJsonString(errorJsonObject, "errorDescription"),
                                request.getResultClass()
                            );

                        }else if(request instanceof NXToyBoltRequest){
                            result = NXNetworkUtil.makeErrorResult(
                                getJsonInt(errorJsonObject, "errorCode"),
                                getJsonString(errorJsonObject, "errorText"),
                                getJsonString(errorJsonObject, "errorDetail"),
                                request.getResultClass()
                            );

                        }else if(request instanceof NXToyStoreRequest) {
                            result = NXNetworkUtil.makeErrorResult(
                                getJsonInt(errorJsonObject, "error_code"),
                                getJsonString(errorJsonObject, "error"),
                                getJsonString(errorJsonObject, "error_description"),
                                request.getResultClass()
                            );

                        }else if(request instanceof  NXToyCommunityRequest){
                            JsonElement errorCode = errorJsonObject.get("errorCode");
                            JsonElement error = errorJsonObject.get("error");
                            JsonElement errorDescription = errorJsonObject.get("errorDescription");

                            result = NXNetworkUtil.makeErrorResult(
                                errorCode != null? errorCode.getAsInt():NXToyErrorCode.COMMUNITY_UNKNOWN_ERROR.getCode(),
                                error != null? error.getAsString():"",
                                errorDescription != null? errorDescription.getAsString():"",
                                request.getResultClass()
                            );

                        }else{
                            // A 4xx for a request type outside the four known ones has no field
                            // mapping and gets UNKNOWN_ERROR.
                            result = NXNetworkUtil.makeErrorResult(
                                NXToyErrorCode.UNKNOWN_ERROR.getCode(),
                                "Unknown request type.",
                                NXToyRequestPostman.class.getSimpleName() + " can not make error result, due to Unknown request type.",
                                request.getResultClass()
                            );
                        }

                    } else if (statusCode >= 500 && statusCode < 600) {
                        // Only Community requests take their code and texts from the body, and
                        // only for 500 and 503; every other 5xx, and these two statuses for other
                        // types, become TOYSERVER_INTERNAL_SERVER_ERROR.
                        if (statusCode == 500 || statusCode == 503) {

                            if (request instanceof NXToyCommunityRequest){
                                JsonElement errorCode = errorJsonObject.get("errorCode");
                                JsonElement error = errorJsonObject.get("error");
                                JsonElement errorDescription = errorJsonObject.get("errorDescription");

                                result = NXNetworkUtil.makeErrorResult(
                                    errorCode != null? errorCode.getAsInt():NXToyErrorCode.COMMUNITY_UNKNOWN_ERROR.getCode(),
                                    error != null? error.getAsString():"",
                                    errorDescription != null? errorDescription.getAsString():"",
                                    request.getResultClass()
                                );

                            } else {
                                result = NXNetworkUtil.makeErrorResult(
                                    NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(),
                                    "Internal server error.",
                                    "Request success but toy internal server error. Please Check Toy Server environment.",
                                    request.getResultClass()
                                );

                            }

                        } else {
                            result = NXNetworkUtil.makeErrorResult(
                                NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(),
                                "Internal server error.",
                                "Request success but toy internal server error. Please Check Toy Server environment.",
                                request.getResultClass()
                            );
                        }

                    } else if (statusCode >= 200 && statusCode < 300) {
                        // A 2xx that arrives as a ServerError is reported with the SUCCESS code
                        // and a redirection text.
                        result = NXNetworkUtil.makeErrorResult(
                            NXToyErrorCode.SUCCESS.getCode(),
                            "Need to redirection.",
                            "Request success but need to redirection. Please Check Toy's request postman.",
                            request.getResultClass()
                        );

                    } else if (statusCode >= 300 && statusCode < 400) {
                        // A 3xx maps to NEED_ADDITIONAL_ACTION.
                        result = NXNetworkUtil.makeErrorResult(
                            NXToyErrorCode.NEED_ADDITIONAL_ACTION.getCode(),
                            "Need to additional action.",
                            "Request success but need to additional action. Please Check Toy's request postman.",
                            request.getResultClass()
                        );

                    } else {
                        // Statuses outside 200 to 599, for example 100 or 600, become
                        // INVALID_ARGS.
                        result = NXNetworkUtil.makeErrorResult(
                            NXToyErrorCode.INVALID_ARGS.getCode(),
                            request.getResultClass() + "Unknown error",
                            "Please Check toy's request postman.",
                            request.getResultClass()
                        );
                    }

                    // Every status branch above is localized here, once, after the status mapping.
                    NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

                    ToyLog.e("Convert Error response to error Result, HttpStatusCode : " + statusCode + ", Error result is : \n " + result.toString());
                }

            } else if (volleyError instanceof ParseError) {
                // A ParseError raised by Volley itself maps to PARSE_ERR1.
                result = NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.PARSE_ERR1.getCode(),
                    "Fail to parsing ErrorResponse.",
                    NXToyRequestPostman.class.getSimpleName() + " fail to parsing ErrorResponse. Volley's response parsingError. : " + volleyError,
                    request.getResultClass()
                );
                ToyLog.e("Fail to parsing ErrorResponse.", "result", result);
                NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

            } else {
                // Any other VolleyError subtype falls through to UNKNOWN_ERROR, and this branch
                // does not localize the text.
                ToyLog.e("Fail to convert error result. UnknownError.");
                result =NXNetworkUtil.makeErrorResult(
                    NXToyErrorCode.UNKNOWN_ERROR.getCode(),
                    "Fail to convert errorResponse ",
                    request.getResultClass() + " fail to convert error result. UnknownError.",
                    request.getResultClass()
                );
            }

        } else {
            // With a null request the result class passed on is null as well.
            ToyLog.d("VolleyError is null or request is null.");
            result = NXNetworkUtil.makeErrorResult(
                NXToyErrorCode.UNKNOWN_ERROR.getCode(),
                "VolleyError or request is null.",
                NXToyRequestPostman.class.getSimpleName() + "'s VolleyError or request is null.",
                request != null ? request.getResultClass() : null
            );
            NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
        }

        return result;
    }

    /**
     * Decrypts with a new NXCrypto on each call and decodes the plain bytes with the platform
     * default charset; any exception goes back to the caller, which maps it to a parse error.
     */
    private String decryptResponse(byte[] encryptedBytes, NXToyCryptoType cryptoType, long decryptKey) throws Exception{
        ToyLog.d("Decrypt response using decrypt npsn key.");
        return new String(new NXCrypto().decrypt(encryptedBytes, cryptoType, decryptKey));
    }

    /**
     * Overwrites, in place, the array that getMessageBody returns with zeros; a null request or
     * null body is ignored. It must run only after Volley has sent the body, because the wrapper
     * reads it lazily.
     */
    private void clearMessageBody(NXToyRequest request){
        if(request != null){
            byte[] body = request.getMessageBody();
            if(body != null){
                Arrays.fill(body, (byte)0x00);
            }
        }
    }

    /**
     * Sums the timeouts of the first attempt and of each retry, growing each one by timeout times
     * DEFAULT_BACKOFF_MULT as DefaultRetryPolicy does. With 30000 ms, one retry and Volley's
     * default multiplier of 1, the attempts get 30000 and 60000 ms, so the wait is 90000 ms.
     */
    private long getMaxSyncWaitMillis() {
        long total = 0;
        int attemptTimeout = TIME_OUT_MILLISECONDS;
        // The bound is inclusive, so the first attempt and all MAX_RETRIES_COUNT retries are
        // counted.
        for (int i = 0; i <= MAX_RETRIES_COUNT; i++) {
            total += attemptTimeout;
            attemptTimeout += (int) (attemptTimeout * DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        }
        return total;
    }

    /**
     * Reads an int field of an error body; a missing key or JSON null gives UNKNOWN_ERROR's code,
     * and a present value Gson cannot read as an int throws out of this method.
     */
    private static int getJsonInt(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        return element != null && !element.isJsonNull() ? element.getAsInt() : NXToyErrorCode.UNKNOWN_ERROR.getCode();
    }

    /**
     * Reads a string field of an error body; a missing key or JSON null gives an empty string, and
     * a number or boolean comes back as its text.
     */
    private static String getJsonString(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : "";
    }
}
