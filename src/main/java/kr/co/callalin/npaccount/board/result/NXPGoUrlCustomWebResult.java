package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result of loading a url in the custom web view.
 */
public class NXPGoUrlCustomWebResult extends NXToyResult {
}
