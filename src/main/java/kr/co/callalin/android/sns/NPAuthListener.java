package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * Result of a provider call: the code (0 is success), a message and the provider's data.
 */
public interface NPAuthListener
{
	void onResult( int errorCode, String errorDetail, Bundle bundle );
}
