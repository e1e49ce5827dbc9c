/*
 * Drives the statistics broadcast receiver through Robolectric broadcasts and checks what it
 * reports by counting Umeng and Baidu log lines. Each test first writes the channel property: the
 * receiver reports on channel 1001, and the second test shows it ignores 2003. Static state
 * outlives each test, including the tracked app list, the app threads and the Umeng session. For
 * that reason, checks compare against counts taken before the action, or use app names that no
 * other test uses.
 */
package com.jalveto.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

public class StatisticsReceiverTest extends StatisticsTestBase {

	/**
	 * Counts live threads of the three app thread classes. Threads started by earlier tests stay
	 * alive, so tests compare the count before and after a boot rather than against a fixed
	 * number.
	 */
	private static int appThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PKBoxHeartThread || t instanceof BackgroundAppsManage || t instanceof WinMsgThread) {
				n++;
			}
		}
		return n;
	}

	private static StatisticsReceiver.RunningApp tracked(String name) {
		// Scans a copy of the static runningApps list, since the app's threads may add or remove
		// entries while the loop runs; returns null when no entry has that name.
		for (StatisticsReceiver.RunningApp app : new ArrayList<StatisticsReceiver.RunningApp>(StatisticsReceiver.runningApps)) {
			if (app.name.equals(name)) {
				return app;
			}
		}
		return null;
	}

	@Test
	public void bootOnPKBoxChannelSendsStatisticsOnceAndStartsThreads() throws Exception {
		setProps("pkbox.channel_id=1001", "pkbox.host_cpu_type=x86-8core");
		int threads = appThreads();
		boot();
		assertEquals(1, count(UMENG, "event lunch label=boot_completed channel=1001"));
		assertEquals(1, count(UMENG, "event cpu_type label=x86-8core "));
		await(BAIDU, "Start event eventId KPRun, with eventLabel normal_run");
		await(BAIDU, "Put event eventId cpu_type, with eventLabel x86-8core");
		// Booting on channel 1001 is expected to add exactly three app threads.
		assertEquals(threads + 3, appThreads());

		// A second boot logs lunch again but not cpu_type, so cpu_type is expected on the first
		// boot only while lunch follows every boot.
		boot();
		assertEquals(2, count(UMENG, "event lunch label=boot_completed channel=1001"));
		assertEquals(1, count(UMENG, "event cpu_type label=x86-8core "));
	}

	@Test
	public void nonPKBoxChannelAndUnknownActionAreIgnored() throws Exception {
		setProps("pkbox.channel_id=2003");
		int threads = appThreads();
		boot();
		// With channel 2003, neither the boot nor an AppStart is reported, and the boot adds no
		// threads.
		action("AppStart", "Ignored", "com.example.ignored");
		assertEquals(0, count(UMENG, "event lunch"));
		assertEquals(0, count(UMENG, "label=Ignored-"));
		assertEquals(threads, appThreads());

		// Back on channel 1001, AppPause is not a handled action type, so nothing is logged or
		// tracked for it.
		setProps("pkbox.channel_id=1001");
		action("AppPause", "Unknown", "com.example.unknown");
		assertEquals(0, count(UMENG, "label=Unknown-"));
		assertNull(tracked("Unknown-com.example.unknown"));
	}

	@Test
	public void appStartTracksEachNewUserAppOnce() throws Exception {
		setProps("pkbox.channel_id=1001");
		action("AppStart", "Notes", "com.example.notes");
		// The repeated AppStart must not log appRun twice, and a com.android package is neither
		// reported nor tracked; labels join the app name and package with a hyphen.
		action("AppStart", "Notes", "com.example.notes");
		action("AppStart", "Settings", "com.android.settings");
		assertEquals(1, count(UMENG, "event appRun label=Notes-com.example.notes "));
		assertEquals(0, count(UMENG, "label=Settings-"));
		assertNull(tracked("Settings-com.android.settings"));
		await(BAIDU, "Put event eventId appStart, with eventLabel Notes-com.example.notes");
	}

	@Test
	public void laterReceiverEditsTheListUnderTheThreadsLock() throws Exception {
		setProps("pkbox.channel_id=1001");
		boot();
		Thread manager = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BackgroundAppsManage) {
				manager = t;
			}
		}
		// Holds BackgroundAppsManage's private mLock while a fresh receiver handles AppStart on
		// another thread. The polling loop waits up to 10 s (100 polls of 100 ms) and stops early
		// if that thread ends, so a receiver that never takes the lock fails the BLOCKED check
		// with TERMINATED.
		Field lock = BackgroundAppsManage.class.getDeclaredField("mLock");
		lock.setAccessible(true);
		// Android makes a new receiver for each broadcast; Robolectric keeps one, so the test makes it.
		Thread appStart = new Thread(() -> new StatisticsReceiver().onReceive(context,
				actionIntent("AppStart", "Game", "com.example.game")));
		synchronized (lock.get(manager)) {
			appStart.start();
			for (int i = 0; i < 100 && appStart.isAlive() && appStart.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(100);
			}
			assertEquals(Thread.State.BLOCKED, appStart.getState());
		}
		// Leaving the synchronized block frees the lock; after the join, the new app must be in
		// the list.
		appStart.join(10000);
		assertNotNull(tracked("Game-com.example.game"));
	}

	@Test
	public void stoppedAppIsEndedAfterSixtyBackgroundTicks() throws Exception {
		setProps("pkbox.channel_id=1001");
		boot();
		action("AppStart", "Mail", "com.example.mail");
		action("AppStop", "Mail", "com.example.mail");
		StatisticsReceiver.RunningApp app = tracked("Mail-com.example.mail");
		assertTrue(app.isBackground);
		assertEquals(0, count(UMENG, "event appDuration label=Mail-com.example.mail "));

		// Pushes the background counter to 58 so only two more manager ticks reach sixty, letting
		// await's ten seconds see the appDuration line and the Baidu end event; the app is then
		// gone from the list.
		app.backgroundTime = 58;
		await(UMENG, "event appDuration label=Mail-com.example.mail ");
		await(BAIDU, "End event eventId appRun, with eventLabel Mail-com.example.mail");
		assertNull(tracked("Mail-com.example.mail"));
	}

	@Test
	public void installAndUninstallSendTheirEvents() throws Exception {
		setProps("pkbox.channel_id=1001");
		action("AppInstall", "Maps", "com.example.maps");
		action("AppUninstall", "Maps", "com.example.maps");
		assertEquals(1, count(UMENG, "event AppInstall label=Maps-com.example.maps "));
		assertEquals(1, count(UMENG, "event AppUninstall label=Maps-com.example.maps "));
		await(BAIDU, "Put event eventId AppUninstall, with eventLabel Maps-com.example.maps");
	}

	@Test
	public void kpExitEndsTheRunAndTheSession() throws Exception {
		setProps("pkbox.channel_id=1001");
		boot();
		// KPExit needs no app name or package, so both extras are put as null.
		action("KPExit", null, null);
		assertEquals(1, count(UMENG, "event duration label=normal_run "));
		assertEquals(1, count(UMENG, "session ended"));
		await(BAIDU, "End event eventId KPRun, with eventLabel normal_run");
	}

	@Test
	public void heartbeatContinuesTheSession() throws Exception {
		setProps("pkbox.channel_id=1001");
		// KPExit ends any session an earlier test left, so the boot starts one; the first beat
		// comes 60.5 s after it.
		action("KPExit", null, null);
		boot();
		int started = count(UMENG, "session started");
		// Sleeps 63 s, past the first beat at 60.5 s; an unchanged started count means the beat
		// resumed the existing session instead of starting a new one.
		Thread.sleep(63000);
		assertEquals(started, count(UMENG, "session started"));
		assertTrue(count(UMENG, "session continued") > 0);
	}
}
