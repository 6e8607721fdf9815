package kr.co.callalin.android.sns;

import java.util.List;

/**
 * One page of a provider's friend list. hasNext tells whether another page can be asked for.
 */
public interface NPAuthFriendsListener
{
	void onResult( int errorCode, String errorDetail, boolean hasNext, List< NPAuthUser > friends );
}
