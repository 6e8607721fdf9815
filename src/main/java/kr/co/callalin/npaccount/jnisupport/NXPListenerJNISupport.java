/*
 * Delivers SDK results to a native peer, passing along the resultType fixed at construction with
 * every call. onResult serializes the result to JSON, or to "{}" if that throws. For login,
 * user-info, leaderboard-score and serial-number results it then rewrites selected numeric fields
 * as quoted strings via replaceNumberToString before calling native OnResult. A zero pointer drops
 * calls. isNeedFree zeroes the pointer after the first delivery, which also stops finalize from
 * calling native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.auth.result.NXToyLeaderboardScoreResult;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;
import kr.co.callalin.toy.listener.NPListener;

public class NXPListenerJNISupport implements NPListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	private int resultType = 0;
	
	public NXPListenerJNISupport(long nativePtr, int resultType) {
		this.nativePtr = nativePtr;
		this.resultType = resultType;
	}
	
	public void setIsNeedFree(boolean isNeedFree) {
		this.isNeedFree = isNeedFree;
	}
	
	protected void finalize() throws Throwable {
		try {
			if (nativePtr != 0) {
				Finalize(nativePtr);
			}
		} finally {
			super.finalize();
		}
	}

	// Wraps the numeric value that follows the given key in quotes.
	public String replaceNumberToString(String body, String key) {
		String s = body;

		// Only the first occurrence of key is inspected. Example: body {"npSN":123,"a":1} with key
		// "npSN": puts the value start at '1', the digit scan stops at ',', and the text
		// "npSN":123 becomes "npSN":"123". An already quoted value, a non-numeric value or an
		// absent key returns body unchanged.
		int startIndex = s.indexOf(key);
		if (startIndex < 0) {
			return s;
		}
		int numberStartIndex = (startIndex + key.length());
		char currentChar = s.charAt(numberStartIndex);

		if (currentChar != '"') {
			if (currentChar == '-' || Character.isDigit(currentChar)) {
				int nextDigitPos = numberStartIndex + 1;
				while (Character.isDigit(s.charAt(nextDigitPos))) {
					++nextDigitPos;
				}

				String npsnString = s.substring(numberStartIndex, nextDigitPos);
				String replaceString = key + npsnString;

				s = s.replaceAll(replaceString, key + "\"" + npsnString + "\"");
			}
		}

		return s;
	}
	
	@Override
	public void onResult(NXToyResult result) {
		if (result == null || nativePtr == 0) {
			return;
		}
		
		String resultString = "{}";
		try {
			resultString = NXJsonUtil.toJsonString(result);
		} catch (Exception e) {
			ToyLog.d("Failed to convert result to json string : " + result);
			e.printStackTrace();
		}
		
		// Only these result classes get quoting; any other result's JSON passes through untouched.
		if (result instanceof NXToyLoginResult) {
			resultString = replaceNumberToString(resultString, "\"npSN\":");
		} else if (result instanceof NXToyUserInfoResult) {
			resultString = replaceNumberToString(resultString, "\"npsn\":");
			resultString = replaceNumberToString(resultString, "\"NexonSN\":");
		} else if (result instanceof NXToyLeaderboardScoreResult) {
			resultString = replaceNumberToString(resultString, "\"rank\":");
			resultString = replaceNumberToString(resultString, "\"rawScore\":");
			resultString = replaceNumberToString(resultString, "\"timestampMillis\":");
		} else if (result instanceof NXToyNexonSNResult) {
			resultString = replaceNumberToString(resultString, "\"nexonSN\":");
		}
		
		OnResult(nativePtr, resultType, resultString);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	public static native void Finalize(long nativePtr);
	public static native void OnResult(long nativePtr, int resultType, String resultString);
}
