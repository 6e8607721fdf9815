/*
 * Collects the display's size, density and orientation, together with a buffer of sampled touch
 * events, and hands them out as one body map for an input-event log. A single shared instance
 * comes from getInstance, which also creates the lock that guards the event buffer, so the lock
 * exists before any instance method can run. Display values are filled by loadDisplayInfo or
 * reloadDisplayInfo and are only read afterwards. Touch strings are appended by addTouchEvent and
 * drained by getEvents, which getInputEventSequeceBody calls, so building a body empties the
 * buffer.
 */
package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NxDisplayEventInfo {
	public static final String KEY_INPUT_EVENT_SEQUENCE_TYPE = "NXLog_InputEventSequenceM";
	public static final String KEY_DISPLAY_RESOLUTION = "deviceresolution";
	public static final String KEY_DISPLAY_ORIENTATION = "deviceorientation";
	public static final String KEY_TOUCH_EVENT_HEADER = "toucheventheader";
	public static final String KEY_TOUCH_EVENTS = "touchevents";
	public static final String META_KEY_TOUCH_EVENT_ON = "com.callalin.platform.AnalyticsTouchEventOn";
	/**
	 * Window length in milliseconds used to thin out move events: a move is kept only in every
	 * other 100 ms window after the finger went down.
	 */
	public static final long MOVE_SAMPLING_TIME = 100;

	private static NxDisplayEventInfo instance = null;

	private float screenDensity;
	public static boolean touchEventCollectionOn = false;
	private String display_orientation;
	private int display_width, display_height;
	private boolean collectMoveEvent = false;
	private boolean collectDownEvent = true;
	private boolean collectUpEvent = false;
	/**
	 * Each entry has the form "time,x,y,type", matching the header put in the body; draining
	 * replaces this list rather than clearing it.
	 */
	private List<String> touchEvents = new ArrayList<String>();

	public static Lock touchLock;

	private NxDisplayEventInfo() {

	}

	public static synchronized NxDisplayEventInfo getInstance() {
		if (instance == null) {
			instance = new NxDisplayEventInfo();
			touchLock = new ReentrantLock();
		}
		return instance;
	}

	public void loadDisplayInfo(Activity context) {
		loadResolution(context.getWindowManager().getDefaultDisplay());
		loadScreenDensity(Resources.getSystem().getDisplayMetrics().densityDpi);
		loadOrientation(context.getResources().getConfiguration().orientation);
	}

	/**
	 * A null configuration is tolerated: orientation is then inferred from the freshly loaded
	 * size, so 1920x1080 gives LANDSCAPE while a square 1080x1080 gives PORTRAIT.
	 */
	public void reloadDisplayInfo(Display display, Configuration newConfig) {
		loadResolution(display);
		loadScreenDensity(Resources.getSystem().getDisplayMetrics().densityDpi);
		if (newConfig!= null) {
			loadOrientation(newConfig.orientation);
		}else{
			if (display_width > display_height) {
				loadOrientation(Configuration.ORIENTATION_LANDSCAPE);
			}else{
				loadOrientation(Configuration.ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * From API 17 the size comes from getRealMetrics; older versions read the raw size through
	 * reflection. On a reflection failure the error is logged and the previous width and height
	 * stay, which are 0 before the first successful load.
	 */
	public void loadResolution(Display display) {
		DisplayMetrics dm = new DisplayMetrics();
		int current_api_version = Build.VERSION.SDK_INT;

		try {
			if (current_api_version >= 17) {
				//높은 에이피아이 레벨
				display.getRealMetrics(dm);
				display_width = dm.widthPixels;
				display_height = dm.heightPixels;

			} else {

				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				try {
					display_width = (Integer) mGetRawW.invoke(display);
					display_height = (Integer) mGetRawH.invoke(display);
				} catch (IllegalArgumentException e) {
					NxLogcat.e(e.getMessage());
				} catch (IllegalAccessException e) {
					NxLogcat.e(e.getMessage());
				} catch (InvocationTargetException e) {
					NxLogcat.e(e.getMessage());
				}
			}
		} catch (NoSuchMethodException e) {
			NxLogcat.e(e.getMessage());
		}

		NxLogcat.i("Resolution width: " + display_width + ", height : " + display_height);
	}

	/**
	 * Any value other than portrait, including undefined, is stored as LANDSCAPE.
	 */
	public void loadOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			display_orientation = "PORTRAIT";
		else display_orientation = "LANDSCAPE";
	}

	public void loadScreenDensity(float densityDpi) {
		// Converts dpi to a scale factor against the 160 dpi baseline, so 480 dpi gives 3.0.
		screenDensity = densityDpi / 160;
	}

	/**
	 * Returns null when no touches were buffered; otherwise the returned map holds the drained
	 * list, so calling it again right away yields null.
	 */
	public Map<String, Object> getInputEventSequeceBody() {

		List<String> events = getEvents();
		if (events.isEmpty()) {
			return null;
		}
		Map<String, Object> inputBody = new HashMap<String, Object>();

		String display_resolution = getDisplayWidth() + "x" + getDisplayHeight();

		inputBody.put(NxDisplayEventInfo.KEY_DISPLAY_RESOLUTION, display_resolution);
		inputBody.put(NxDisplayEventInfo.KEY_DISPLAY_ORIENTATION, getOrientation());
		inputBody.put(NxDisplayEventInfo.KEY_TOUCH_EVENT_HEADER, "time,x,y,event");
		inputBody.put(NxDisplayEventInfo.KEY_TOUCH_EVENTS, events);

		return inputBody;
	}

	public void addTouchEvent(MotionEvent motionEvent) {
		String touchType = null;
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (!collectDownEvent) {
				return;
			}
			touchType = "DN";
		} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (!collectMoveEvent) {
				return;
			}
			touchType = "MV";
			// Elapsed time since the down event, counted in 100 ms windows and taken modulo 2: at
			// 250 ms the window is 2 and the move is kept, while at 150 ms it is 1 and the move is
			// dropped.
			int samplingFlag = (int) ((motionEvent.getEventTime() - motionEvent.getDownTime()) / MOVE_SAMPLING_TIME) % 2;
			if (samplingFlag != 0) {
				return;
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			if (!collectUpEvent) {
				return;
			}
			touchType = "UP";
		} else {
			return;
		}

		NxLogInfo logInfo = NxLogInfo.getInstance();

		// The timestamp comes from the shared log clock rather than from the event's own
		// uptime-based time.
		long currentTime = logInfo.getCurrentTime();
		String eventInfo = currentTime + ",";
		eventInfo += motionEvent.getRawX() + ",";
		eventInfo += motionEvent.getRawY() + ",";
		eventInfo += touchType;

		NxLogcat.i("Insert touch Event Data : " + eventInfo);

		//동기화
		touchLock.lock();
		try {
			touchEvents.add(eventInfo);
		} finally {
			touchLock.unlock();
		}
	}

	public List<String> getEvents() {
		//동기화
		List<String> outEvents = null;
		touchLock.lock();
		try {
			// Swapping in a fresh list under the lock lets the caller use the returned list
			// without holding the lock while new touches keep arriving; the result is never null.
			outEvents = touchEvents;
			touchEvents = new ArrayList<String>();
		} finally {
			touchLock.unlock();
		}
		return outEvents;
	}

	public String getOrientation() {
		return display_orientation;
	}

	public int getDisplayWidth() {
		return display_width;
	}

	public int getDisplayHeight() {
		return display_height;
	}
}
