package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result of showing the custom web view.
 */
public class NXShowCustomWebResult extends NXToyResult {
}
