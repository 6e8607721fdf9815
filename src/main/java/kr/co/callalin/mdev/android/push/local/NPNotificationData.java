package kr.co.callalin.mdev.android.push.local;

/**
 * A local notification as the game hands it over (JSON) and as it is stored. pushType 0 is an
 * absolute time (1-based month), 1 a delay from now, 2 in 5 seconds.
 */
public class NPNotificationData {
    public int notificationID;
    public int pushType;
    public String title;
    public String message;
    public String meta;
    /**
     * Null once the notification was cancelled.
     */
    public Time time;

    public static class Time {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int sec;
    }
}
