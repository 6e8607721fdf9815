package com.callalin.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.callalin.core.toylog.ToyLog;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application 정보를 처리하기 위한 유틸리티 클래스
 *
 */
public class NXApplicationUtil {
    /**
     * Selectors passed to getAppMetaData to choose which Bundle getter reads the value. Any other
     * number leaves the result null.
     */
    private final static int APP_INFO_META_TYPE_INT = 0;
    private final static int APP_INFO_META_TYPE_STRING = 1;
    private final static int APP_INFO_META_TYPE_BOOLEAN = 2;
    private final static int APP_INFO_META_TYPE_DOUBLE = 3;
    private final static int APP_INFO_META_TYPE_FLOAT = 4;

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드
     *
     * @param context Context
     * @param metaName XML 에 작성되어있는 meta - name
     * @return XML 에 meta - name 으로 작성되어있는 값
     */
    public static int getAppMetaDataTypeInteger(Context context, String metaName) {
        // A key missing from the manifest comes back as -1.
        int value = -1;
        try {
            value = (Integer) getAppMetaData(context, APP_INFO_META_TYPE_INT, metaName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드
     *
     * @param context Context
     * @param metaName XML 에 작성되어있는 meta - name
     * @return XML 에 meta - name 으로 작성되어있는 값
     */
    public static String getAppMetaDataTypeString(Context context, String metaName) {
        // Bundle.getString gives null for a missing key, so a missing entry and a non-string entry
        // both return null.
        Object value = getAppMetaData(context, APP_INFO_META_TYPE_STRING, metaName);

        return (value instanceof String) ? (String) value : null;
    }

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드
     *
     * @param context Context
     * @param metaName XML 에 작성되어있는 meta - name
     * @return XML 에 meta - name 으로 작성되어있는 값
     */
    public static boolean getAppMetaDataTypeBoolean(Context context, String metaName) {
        // A missing key comes back as Bundle.getBoolean's default of false.
        boolean value = false;
        try {
            value = (Boolean) getAppMetaData(context, APP_INFO_META_TYPE_BOOLEAN, metaName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드
     *
     * @param context Context
     * @param metaName XML 에 작성되어있는 meta - name
     * @return XML 에 meta - name 으로 작성되어있는 값
     */
    public static double getAppMetaDataTypeDouble(Context context, String metaName) {
        // A missing key comes back as Bundle.getDouble's default of 0.0, not -1.
        double value = -1;
        try {
            value = (Double) getAppMetaData(context, APP_INFO_META_TYPE_DOUBLE, metaName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드
     *
     * @param context Context
     * @param metaName XML 에 작성되어있는 meta - name
     * @return XML 에 meta - name 으로 작성되어있는 값
     */
    public static float getAppMetaDataTypeFloat(Context context, String metaName) {
        float value = -1;
        try {
            value = (Float) getAppMetaData(context, APP_INFO_META_TYPE_FLOAT, metaName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * AndroidManifest.xml 에 작성되어있는 meta 데이터를 가져오는 메소드.
     * meta 데이터는 int, string, boolean, double, float 5가지 타입만 사용
     *
     * @param context Context
     * @param metaType meta - metaType 데이터에 명시되어 있는 타입
     * @param metaName meta - name 데이터에 명시되어 있는 meta 이름
     * @return meta - name 에 해당하는 값
     */
    private static Object getAppMetaData(Context context, int metaType, String metaName) {
        Object value = null;
        try {
            // The metaData bundle is only filled in when GET_META_DATA is requested.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                appInfo.metaData = new Bundle();
            }

            // An unrecognised metaType leaves value null.
            switch(metaType) {
                case APP_INFO_META_TYPE_INT:
                    value = appInfo.metaData.getInt(metaName, -1);
                    break;
                case APP_INFO_META_TYPE_STRING:
                    value = appInfo.metaData.getString(metaName);
                    break;
                case APP_INFO_META_TYPE_BOOLEAN:
                    value = appInfo.metaData.getBoolean(metaName);
                    break;
                case APP_INFO_META_TYPE_DOUBLE:
                    value = appInfo.metaData.getDouble(metaName);
                    break;
                case APP_INFO_META_TYPE_FLOAT:
                    value = appInfo.metaData.getFloat(metaName);
                    break;
                default:
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * AndroidManifest.xml을 읽어 String 으로 반환한다.
     *
     * @param activity Activity
     * @return Manifest 가 String 으로 담겨있는 값
     */
    public static String getAndroidManifest(Activity activity) {
        // This method never throws. Every failure comes back as text starting with "Manifest Read
        // fail.", so callers must check that prefix to tell an error from manifest output.
        try {
            Context context = activity.getApplicationContext().createPackageContext(activity.getPackageName(), 0);
            // Reads the package's compiled manifest through the resource parser, which hands back
            // tag and attribute names already decoded.
            XmlResourceParser xml = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
            String spacing = "";
            StringBuilder sb = new StringBuilder();
            String line = "";
            String currentBlock = "";
            int event;
            // Each start tag is held in line and only written, closed with ">\n", when the next
            // start tag arrives.
            while ((event = xml.nextToken()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if(line.length() > 0) {
                        sb.append(line + ">\n");
                    }
                    // The indent grows by four spaces per nesting level and shrinks by four at
                    // each end tag.
                    spacing = spacing + "    ";
                    currentBlock = xml.getName();
                    // Appending spacing to preserve indentation.
                    line = spacing + "<" + currentBlock;
                }
                // Aligns following attributes under the first one
                String attributeSpacing = " ";
                // One space plus one per character of the tag name. For "application" (11
                // characters) this gives 12 spaces, and with the space before "android:" later
                // attributes line up under the first one after "<application ".
                for (int i = 0; i < currentBlock.length(); i++) {
                    attributeSpacing = attributeSpacing + " ";
                }
                // getAttributeCount returns -1 for any event but a start tag, so attributes are
                // only added on START_TAG.
                for (int i = 0; i < xml.getAttributeCount(); i++) {
                    // Append <tag att1 ="value1"
                    // att2="value2"
                    if (i > 0) {
                        line = line + spacing + attributeSpacing + " android:" + xml.getAttributeName(i) + "=\"" + xml.getAttributeValue(i);
                    } else {
                        line = line + " android:" + xml.getAttributeName(i) + "=\"" + xml.getAttributeValue(i);
                    }
                    // The last attribute gets no newline after its quote, so the ">" added at
                    // flush time stays on the same line.
                    if (i == xml.getAttributeCount() - 1) {
                        line = line + "\"";
                    } else {
                        line = line + "\"\n";
                    }
                }
                if (event == XmlPullParser.END_TAG) {
                    int sPcaingLen = spacing.length();
                    // Clamps at zero so an end tag at the outermost level cannot give a negative
                    // substring end.
                    spacing = spacing.substring(0, sPcaingLen>3?sPcaingLen-4:0);
                }
            }
            if(line.length() > 0) {
                sb.append(line + ">\n");
            }
            xml.close();
            return sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Manifest Read fail." + e.toString();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return "Manifest Read fail." + e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "Manifest Read fail." + e.toString();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "Manifest Read fail." + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Manifest Read fail." + e.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "Manifest Read fail. " + e.toString();
        }
    }

    /**
     * 어플리케이션이 포그라운드 실행중인지 판별하는 메소드
     * 
     * @param context Context
     * @return 포그라운드 실행 여부
     */
    public static boolean isRunningForeground (Context context) {
        ToyLog.d("isRunningForeground. build version:" + Build.VERSION.SDK_INT);
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn;
        // isInteractive exists from API 20. Older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        // With the screen off the app is never reported as foreground, whatever the task or
        // process state.
        if (isScreenOn == false) {
            return false;
        }

        // Below API 21 the top task's activity is compared with the launcher activity. True means
        // exactly the launch activity is on top, and any other activity of this app on top gives
        // false.
        if (Build.VERSION.SDK_INT < 21) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            String currentRunningActivityName = "";
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo != null && taskInfo.size() > 0) {
                currentRunningActivityName = taskInfo.get(0).topActivity.getClassName();
            }

            String appName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();

            return appName.equals(currentRunningActivityName) ? true : false;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // From API 21 a process counts when it has foreground importance and lists this
            // package in pkgList. A null or empty list gives false.
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if(processInfos != null && processInfos.size() > 0) {
                for(ActivityManager.RunningAppProcessInfo processInfo : processInfos){
                    if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                        for(String s:processInfo.pkgList){
                            if(s.equals(context.getPackageName())){
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }
}
