package kr.co.callalin.android.sns;

/**
 * A friend as a provider reports it. Gender uses the NPAuthPlugin GENDER_* values.
 */
public class NPAuthUser
{
	public String memID;
	public String name;
	public String pictureURL;
	public String birthDay;
	public String firstName;
	public String lastName;
	public int gender = NPAuthPlugin.GENDER_NONE;
	public int agerangeMax;
	public int agerangeMin;
}
