/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: no version served on Maven Central has the
 * members this app calls, and the analytics server cannot be reached from here. It keeps the session
 * and the event durations itself and sends each record as one android.util.Log line under the tag
 * "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final Map<String, Long> begun = new HashMap<String, Long>();
	private static long sessionContinueMillis = 30000;
	private static boolean inSession = false;
	private static long pausedAt = -1;

	/** Continues the session when the pause before it lasted at most the continue window, else starts one. */
	public static synchronized void onResume(Context context) {
		long now = System.currentTimeMillis();
		boolean continued = inSession && (pausedAt < 0 || now - pausedAt <= sessionContinueMillis);
		inSession = true;
		pausedAt = -1;
		Log.i(TAG, (continued ? "session continued" : "session started") + " channel=" + AnalyticsConfig.channel);
	}

	public static synchronized void onPause(Context context) {
		if (inSession) {
			pausedAt = System.currentTimeMillis();
			Log.i(TAG, "session paused");
		}
	}

	public static synchronized void onKillProcess(Context context) {
		inSession = false;
		pausedAt = -1;
		Log.i(TAG, "session ended");
	}

	/** Does nothing: this stand-in tracks no activities; durations come from onEventBegin and onEventEnd. */
	public static void openActivityDurationTrack(boolean track) {
	}

	public static synchronized void setSessionContinueMillis(long millis) {
		sessionContinueMillis = millis;
	}

	public static void updateOnlineConfig(Context context) {
		Log.w(TAG, "updateOnlineConfig: no analytics server to ask, online config unchanged");
	}

	public static void onEvent(Context context, String id, String label) {
		Log.i(TAG, "event " + id + " label=" + label + " channel=" + AnalyticsConfig.channel);
	}

	public static synchronized void onEventBegin(Context context, String id, String label) {
		begun.put(id + "\n" + label, System.currentTimeMillis());
	}

	/** Records the duration since the matching onEventBegin; with none, records nothing. */
	public static synchronized void onEventEnd(Context context, String id, String label) {
		Long start = begun.remove(id + "\n" + label);
		if (start != null) {
			Log.i(TAG, "event " + id + " label=" + label + " channel=" + AnalyticsConfig.channel
					+ " duration=" + (System.currentTimeMillis() - start) + "ms");
		}
	}
}
