/*
 * Single callback through which NXPWeb reports a page event's result.
 */
package kr.co.callalin.npaccount.web.listener;

import kr.co.callalin.npaccount.web.result.NXPToyWebResult;

public interface NXPWebListener {
    void onResult(NXPToyWebResult result);
}
