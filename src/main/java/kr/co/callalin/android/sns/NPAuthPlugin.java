package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for social login providers. Subclasses implement session, login, user info and paged friend
 * queries. Shared state lives in the "NPSNSPref" preferences file.
 */
public abstract class NPAuthPlugin
{
	public static final String KEY_NAME = "KEY_PERSON_NAME";				// 유저이름
	public static final String KEY_URL = "KEY_URL";							// 유저 url 정보
	public static final String KEY_EMAIL = "KEY_EMAIL";						// 유저 email 정보
	public static final String KEY_ID = "KEY_ID";							// 유저 id
	public static final String KEY_FIRSTNAME = "KEY_FIRSTNAME";				// 유저 first name
	public static final String KEY_MIDDLENAME = "KEY_MIDDLENAME";			// 유저 middle name
	public static final String KEY_LASTNAME = "KEY_LASTNAME";				// 유저 last name
	public static final String KEY_BIRTHDAY = "KEY_BIRTHDAY";				// 유저 birthday
	public static final String KEY_GENDER = "KEY_GENDER";					// 유저 성별
	public static final String KEY_AGERANGE_MIN = "KEY_AGERANGE_MIN";		// 유저 ageRange min
	public static final String KEY_AGERANGE_MAX = "KEY_AGERANGE_MAX";		// 유저 ageRange max
	public static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";			// 유저 이미지 url

	public static final int CODE_NOT_SUPPORT = 90200;		// 해당 함수를 지원하지 않음
	public static final int CODE_USER_CANCEL = 90201;		// 사용자 취소
	public static final int CODE_UNKNOWN_ERROR = 90202;		// 알 수 없는 오류
	public static final int CODE_INVITE_FAIL = 90203;		// 앱 초대 실패

	public static final String KEY_ACCESSTOKEN = "KEY_ACCESSTOKEN";
		
	// 친구목록
	public static final String KEY_FRIENDS_JSON = "KEY_FRIENDS_JSON";		// 친구목록
	public static final String KEY_FRIENDS_IDS_JSON = "KEY_FRIENDS_IDS_JSON";		// 친구id목록
	public static final String KEY_HAS_NEXT = "KEY_HAS_NEXT";				// 나머지 친구 목록이 있는가? (true / false)
	
	
	public static final String KEY_ACH_ID = "KEY_ACH_ID";					// achievementId
	public static final String KEY_ACH_NAME = "KEY_ACH_NAME";				// 업적이름
	public static final String KEY_ACH_TYPE = "KEY_ACH_TYPE";				// 업적타입
	public static final String KEY_ACH_STATE = "KEY_ACH_STATE";				// 상태
	public static final String KEY_ACH_CUR_STEP = "KEY_ACH_CUR_STEP";		// 현재 단계
	public static final String KEY_ACH_TOTAL_STEP = "KEY_ACH_TOTAL_STEP";	// 전체 단계
	public static final String KEY_ACH_LIST = "KEY_ACH_LIST";				// 업적 리스트
	
	public static final String KEY_ACCOUNTNAME = "KEY_ACCOUNTNAME";			// accountName
		
	public static final String KEY_PLAYER_SCORE = "KEY_PLAYER_SCORE";
	public static final String KEY_PLAYER_STATS = "KEY_PLAYER_STATS";
	
	public static final String KEY_SECRETTOKEN = "KEY_SECRETTOKEN";
	public static final String KEY_FB_BIZ_TOKEN = "KEY_FB_BIZ_TOKEN";
	public static final String KEY_POST_ID = "KEY_POST_ID";
	
	public static final String KEY_TOY_SESSION = "toysession";				// 플랫폼 session
	public static final String KEY_TOY_RESULT = "toyresult";				// 플랫폼 결과
	public static final String KEY_SNS_NAME = "KEY_SNS_NAME";
	
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_OTHER = 2;
	public static final int GENDER_NONE = 3;
	
	protected Context applicationContext;
	protected String extraData;
	private SharedPreferences pref;

	public NPAuthPlugin( Context context ) {
		this.applicationContext = context;
	}

	public void setExtraData( String extraData )
	{
		this.extraData = extraData;
	}

	/**
	 * 로그인 상태인가?
	 * 
	 * @return 상태값
	 */
	public abstract boolean isConnected();
	
	public abstract String getServiceName();
	
	/**
	 * 로그인 연결 상태 확인
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void isConnect( Context activity, NPAuthListener listener );

	/**
	 * 로그인
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void login( Activity activity, NPAuthListener listener );

	/**
	 * 로그아웃
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void logout( Context activity, NPAuthListener listener );

	/**
	 * Get user information.
	 * @param activity
	 * @param listener
	 */
	public abstract void getUserInfo( Context activity, NPAuthListener listener );
	
	/**
	 * access token
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void getAccessToken( Context activity, NPAuthListener listener );

	/**
	 * 관리중인 모든 친구 정보를 얻어온다. 내부적으로 {@link NPAuthPlugin#getFriends(Context, boolean, NPAuthFriendsListener)} 를 이용해서 구현된다.
	 * @param listener 리스너
	 */
	public void getFriendsAll( final Context context, final NPAuthFriendsListener listener )
	{
		// Shared by every page callback of one getFriendsAll call. It collects each non-empty page
		// in arrival order.
		final ArrayList<NPAuthUser> userList = new ArrayList< NPAuthUser >();
		
		NPAuthFriendsListener l = new NPAuthFriendsListener() {
			
			@Override
			public void onResult( int code, String message, boolean hasNext, List< NPAuthUser > friends )
			{
				// The first failed page ends the walk. Friends already collected are dropped, and
				// the caller gets a null list with hasNext false.
				if ( code != NXToyErrorCode.SUCCESS.getCode() ) {
					listener.onResult( code, message, false, null );
					
				} else {
					if ( friends != null && friends.size() > 0 ) {
						userList.addAll( friends );
					}
					
					// The same listener requests the next page, so paging continues until a page
					// reports hasNext false.
					if ( hasNext ) {
						NPAuthPlugin.this.getFriends( context, true, this );
					} else {
						// Success is reported as code 0 with an empty message. The list is empty,
						// not null, when no friends arrived.
						listener.onResult( 0, "", false, userList );
					}
				}
			}
		};
		
		// The first request passes isNext false, so paging starts from the beginning.
		getFriends( context, false, l );
	}
	
	/**
	 * 친구 정보를 얻어온다. 모든 친구 정보를 받아오려면 {@link NPAuthPlugin#getFriendsAll(Context, NPAuthFriendsListener)} 로 대체 한다.
	 * 
	 * @param isNext 다음 결과를 얻어올 것인지 
	 * 
	 * @param listener 친구정보를 담고있있는 결과값을 받아오는 리스너
	 */
	public abstract void getFriends( Context context, boolean isNext, NPAuthFriendsListener listener );

	protected SharedPreferences getPref()
	{
		// Created lazily once per instance. The lock is the class, so the first creation is
		// serialized across all plugin instances.
		if ( pref == null ) {
			synchronized ( NPAuthPlugin.class ) {
				if ( pref == null ) {
					pref = applicationContext.getSharedPreferences( "NPSNSPref", Context.MODE_PRIVATE );
				}
			}
		}
		
		return pref;
	}

	/**
	 * Each call returns a new editor. Changes take effect only through commit or apply on that
	 * same editor.
	 */
	protected SharedPreferences.Editor getEditor()
	{
		return getPref().edit();
	}
	
	/**
	 * Limit is 100, or 10 when running inside the package "com.callalin.platform.sdk.sample".
	 */
	protected int getFriendLimitCount()
	{
		int limitCount = 100;
		
		String packagename = this.applicationContext.getPackageName();

		if ( "com.callalin.platform.sdk.sample".equals( packagename ) ) {
			limitCount = 10;
		}
		
		return limitCount;
	}
}
