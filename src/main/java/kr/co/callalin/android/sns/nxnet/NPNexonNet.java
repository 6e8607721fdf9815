package kr.co.callalin.android.sns.nxnet;

import android.content.Context;

import com.callalin.core.requestpostman.constants.NXToyLoginType;

import kr.co.callalin.android.sns.email.NPEmail;

/**
 * NX.net account provider: an id and password account signed in like the e-mail account, under
 * its own login type and its own stored session.
 */
public class NPNexonNet extends NPEmail {

	public static final String SERVICE_NAME = "nxnet";

	public NPNexonNet(Context context) {
		super(context);
	}

	@Override
	protected int getLoginType() {
		return NXToyLoginType.LoginTypeNXNet.getValue();
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
}
