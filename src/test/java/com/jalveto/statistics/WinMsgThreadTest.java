/*
 * Plays the Windows end of the statistics link: a loopback server whose port goes into the
 * pkbox.port_statistic property, so a boot makes the app's WinMsgThread connect to it. Messages go
 * out as an 8-byte little-endian header (type 1, text size) followed by the text. Each test checks
 * the Umeng and Baidu log lines or the reply the app sends back.
 */
package com.jalveto.statistics;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The test plays the Windows side: a server socket on the port that getprop gives the app. */
public class WinMsgThreadTest extends StatisticsTestBase {
	private ServerSocket windows;

	@Before
	public void listen() throws IOException {
		// Port 0 lets the system pick a free port, which is written into the properties before any
		// boot.
		windows = listen(0);
		setProps("pkbox.channel_id=1001", "pkbox.port_statistic=" + windows.getLocalPort());
	}

	@After
	public void close() throws IOException {
		windows.close();
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		// Accept blocks at most 10 s, so a connection that never comes fails the test with a
		// timeout.
		server.setSoTimeout(10000);
		return server;
	}

	private Socket bootAndAccept() throws IOException {
		boot();
		Socket link = windows.accept();
		link.setSoTimeout(10000);
		return link;
	}

	private static void send(Socket link, int size, String text) throws IOException {
		OutputStream out = link.getOutputStream();
		// For KPCmd:KBSet1, which is 12 chars, the header bytes are 01 00 00 00 0C 00 00 00.
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(size).array());
		out.write(text.getBytes());
		out.flush();
	}

	private static void send(Socket link, String msg) throws IOException {
		// Uses the char count as the size, which equals the byte count only for single-byte text
		// such as the ASCII commands here.
		send(link, msg.length(), msg);
	}

	private static WinMsgThread msgThread(Socket link) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The app's socket has as its local port the remote port of the accepted link, which
			// pairs the thread with this test's connection.
			if (t instanceof WinMsgThread && ((WinMsgThread) t).socket != null
					&& ((WinMsgThread) t).socket.getLocalPort() == link.getPort()) {
				return (WinMsgThread) t;
			}
		}
		throw new AssertionError("no WinMsgThread on this link");
	}

	@Test
	public void settingMessagesSendTheirEvents() throws Exception {
		Socket link = bootAndAccept();
		send(link, "KPCmd:KBSet1");
		send(link, "KPCmd:KBSave2");
		send(link, "KPCmd:JSSetab");
		send(link, "KPCmd:JSSavex");
		await(UMENG, "event JSSave label=x ");
		assertEquals(1, count(UMENG, "event KBSet label=1 "));
		assertEquals(1, count(UMENG, "event KBSave label=2 "));
		assertEquals(1, count(UMENG, "event JSSet label=ab "));
	}

	@Test
	public void keyboardUseIsTimedForTheHeldFrontApp() throws Exception {
		Socket link = bootAndAccept();
		// The first KBUseEnd has no begin and logs nothing. The end after KBUseBeginNotepad names
		// X yet records the Notepad duration, so exactly one KBUseDuration line exists.
		send(link, "KPCmd:KBUseEndX");
		send(link, "KPCmd:KBUseBeginNotepad");
		send(link, "KPCmd:KBUseEndX");
		await(UMENG, "event KBUseDuration label=Notepad ");
		assertEquals(1, count(UMENG, "event KBUse label=Notepad "));
		assertEquals(1, count(UMENG, "event KBUseDuration "));

		send(link, "KPCmd:KBUseBeginPaint");
		await(UMENG, "event KBUse label=Paint ");
		// Calling frontAppChange directly ends the Paint timing, as a front app switch would.
		msgThread(link).frontAppChange();
		assertEquals(1, count(UMENG, "event KBUseDuration label=Paint "));
	}

	@Test
	public void joystickUseIsTimedForTheNamedApp() throws Exception {
		Socket link = bootAndAccept();
		send(link, "KPCmd:JSUseBeginRacer");
		send(link, "KPCmd:JSUseEndRacer");
		await(UMENG, "event JSUseDuration label=Racer ");
		assertEquals(1, count(UMENG, "event JSUse label=Racer "));
	}

	@Test
	public void kpEndEndsEverythingStopsTheHeartAndAnswersOK() throws Exception {
		action("AppStart", "Chat", "com.example.chat");
		Socket link = bootAndAccept();
		send(link, "KPCmd:KBUseBeginChat");
		// KPEnd must close out the running app, the keyboard timing, the run duration and the
		// session before the two-byte OK reply arrives, since these are counted without waiting.
		send(link, "KPCmd:KPEnd");
		byte[] reply = new byte[2];
		new DataInputStream(link.getInputStream()).readFully(reply);
		assertEquals("OK", new String(reply));
		assertEquals(1, count(UMENG, "event appDuration label=Chat-com.example.chat "));
		assertEquals(1, count(UMENG, "event KBUseDuration label=Chat "));
		assertEquals(1, count(UMENG, "event duration label=normal_run "));
		assertEquals(1, count(UMENG, "session ended"));
		// The heart thread is expected to log heart error once KPEnd has been handled.
		await("StatisticsReceiver", "heart error");
	}

	@Test
	public void linkIsRetriedAndReconnectsAfterCloseOrBadFrame() throws Exception {
		int port = windows.getLocalPort();
		// Closing the server first makes the boot's connection attempt fail; after 3 s the server
		// returns on the same port and must be connected to again.
		windows.close();
		boot();
		Thread.sleep(3000);
		windows = listen(port);
		// Closing the accepted socket, and then sending a header with size -1, must each be
		// followed by a new connection; the last accept times out after 10 s if none comes.
		windows.accept().close();
		send(windows.accept(), -1, "");
		windows.accept();
	}
}
