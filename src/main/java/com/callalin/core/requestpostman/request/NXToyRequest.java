package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request for NXToyRequestPostman: method, URL, headers, body and the class the answer is parsed
 * into. The URL starts as the configured base URL of the request's server, and subclasses add their
 * path. The body is never null.
 */
public abstract class NXToyRequest {
    private NXToyRequestMethod method;
    private String httpURL;
    private final Map<String, String> messageHeader = new HashMap<>();
    private byte[] messageBody = new byte[0];
    private Class<? extends NXToyResult> resultClass;

    protected NXToyRequest(NXPApplicationConfigInterface.ServerType serverType) {
        httpURL = NXPApplicationConfigManager.getInstance().getServerURL(serverType).getUrl();
    }

    public NXToyRequestMethod getMethod() {
        return method;
    }

    protected void setMethod(NXToyRequestMethod method) {
        this.method = method;
    }

    public String getHttpURL() {
        return httpURL;
    }

    protected void addPathToHttpURL(String path) {
        httpURL = httpURL + path;
    }

    public Map<String, String> getMessageHeader() {
        return messageHeader;
    }

    /**
     * Adds the given headers, replacing any header of the same name.
     */
    protected void putMessageHeader(Map<String, String> headers) {
        messageHeader.putAll(headers);
    }

    public byte[] getMessageBody() {
        return messageBody;
    }

    /**
     * The body is the JSON text of the arguments. Subclasses override this to encrypt it.
     */
    protected void setMessageBody(Map<String, Object> bodyArguments) {
        setMessageBody(NXJsonUtil.toJsonString(bodyArguments).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null body (for example a failed encryption) is kept as an empty one.
     */
    protected void setMessageBody(byte[] messageBody) {
        this.messageBody = messageBody == null ? new byte[0] : messageBody;
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }

    protected void setResultClass(Class<? extends NXToyResult> resultClass) {
        this.resultClass = resultClass;
    }
}
