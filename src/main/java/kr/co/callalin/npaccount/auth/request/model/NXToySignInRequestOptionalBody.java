package kr.co.callalin.npaccount.auth.request.model;

import android.content.Context;
import android.provider.Settings;

import com.callalin.core.preference.NXToyCommonPreferenceController;

/**
 * The "optional" block of the sign-in and recover bodies: the device, the account's e-mail and
 * the Facebook business token. Values are read when it is made.
 */
public class NXToySignInRequestOptionalBody {

	private final String deviceModelName;
	private final String deviceName;
	private final String emailId;
	private final String fbBizToken;
	private final String carrierName;

	public NXToySignInRequestOptionalBody(Context context, String emailId, String fbBizToken) {
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		this.deviceModelName = pref.getDeviceModel();
		// The name the user gave the device, or its model when it has none.
		String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
		this.deviceName = name != null ? name : deviceModelName;
		this.emailId = emailId;
		this.fbBizToken = fbBizToken;
		this.carrierName = pref.getCarrierName();
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getFbBizToken() {
		return fbBizToken;
	}

	public String getCarrierName() {
		return carrierName;
	}
}
