package kr.co.callalin.npaccount.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Told the result of an action performed on the settings plate.
 */
public interface NPPlateListener {
    void onActionPerformedResult(NXToyResult result);
}
