package com.callalin.core.requestpostman.interfaces;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Receives the outcome of NXToyRequestPostman.postRequest: the parsed result, or an error result.
 */
public interface NXToyRequestListener {
    void onComplete(NXToyResult result);
}
