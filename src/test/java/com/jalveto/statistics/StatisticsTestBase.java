package com.jalveto.statistics;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric is the Android host: broadcasts go through the application context to the receiver
 * that the manifest declares. Both SDKs report through android.util.Log, read back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StatisticsTestBase {
	protected static final String UMENG = "MobclickAgent";
	protected static final String BAIDU = "BaiduMobStat";
	protected Context context;

	@Before
	public void setUpHost() {
		context = RuntimeEnvironment.getApplication();
		StatService.setDebugOn(true);
	}

	/** Writes the properties that the getprop stand-in prints, one name=value each. */
	protected void setProps(String... props) throws IOException {
		Files.write(Paths.get(System.getenv("GETPROP_FILE")), String.join("\n", props).getBytes());
	}

	protected void boot() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	protected void action(String type, String appName, String packageName) {
		broadcast(actionIntent(type, appName, packageName));
	}

	protected static Intent actionIntent(String type, String appName, String packageName) {
		return new Intent("com.jalveto.action").putExtra("ActionType", type)
				.putExtra("AppName", appName).putExtra("PackageName", packageName);
	}

	protected void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	protected static int count(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/** Waits up to ten seconds for the line, for what the app's threads and the Baidu SDK log later. */
	protected static void await(String tag, String text) throws InterruptedException {
		for (int i = 0; i < 100 && count(tag, text) == 0; i++) {
			Thread.sleep(100);
		}
		if (count(tag, text) == 0) {
			fail("no " + tag + " line with: " + text);
		}
	}
}
