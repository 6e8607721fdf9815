package kr.co.callalin.npaccount.plate.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;

/**
 * The settings plate of one locale.
 */
public class NXToyBasePlateResult extends NXToyResult {
    public NXToyBasePlate result;
}
