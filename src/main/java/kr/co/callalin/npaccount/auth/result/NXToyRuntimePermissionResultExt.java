package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result of a runtime permission request, as sent to native code: the request code, the
 * permissions asked for and their grant results.
 */
public class NXToyRuntimePermissionResultExt extends NXToyResult {
    public ResultSet result = new ResultSet();

    public class ResultSet extends NXClassInfo {
        public int requestCode;
        public String[] permissions;
        public int[] grantResults;
    }
}
