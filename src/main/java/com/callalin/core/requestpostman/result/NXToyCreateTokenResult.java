package com.callalin.core.requestpostman.result;

/**
 * Answer to NXToyCreateNPTokenRequest: a fresh npToken for the session.
 */
public class NXToyCreateTokenResult extends NXToyResult {
    public ResultSet result;

    public NXToyCreateTokenResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public String npToken;
    }
}
