package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result of closing the custom web view.
 */
public class NXCloseCustomWebResult extends NXToyResult {
}
