/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig (no version served on Maven Central has
 * setChannel): it keeps the channel that MobclickAgent's records carry.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
	static String channel = "";

	public static void setChannel(String channel) {
		AnalyticsConfig.channel = channel;
	}
}
