/*
 * Connects to a host over TCP and turns framed command messages into MobclickAgent and StatService
 * events. Each frame is a 4-byte little-endian type, a 4-byte little-endian size and then that
 * many bytes of text, and the branch taken depends on the tag after "KPCmd:". KBUseBegin and
 * KBUseEnd track one open front app in frontApp. KPEnd closes out the run, the runningApps shared
 * with StatisticsReceiver and the front app, and interrupts the heartbeat thread. Any error drops
 * the connection and the loop reconnects.
 */
package com.jalveto.statistics;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

public class WinMsgThread extends Thread {
	private PKBoxHeartThread heartThread;
	private Context mContext;
	private String mLock;
	private final String TAG = "KPPlayer_Statistics";	
	/**
	 * The constructor overwrites this by parsing its port string; a non-numeric string throws
	 * NumberFormatException.
	 */
	private int port = 9959;
	ServerSocket server = null;
	Socket socket = null;
	InputStream mApkIn;
	OutputStream mApkOut;
	
	private int inSize = 256;
	private int type = 0;
	/**
	 * Label of the app whose KBUseDuration event is open, or null; it is read and written only
	 * while mLock is held.
	 */
	private String frontApp = null;
	
	public WinMsgThread(Context context, String lock, PKBoxHeartThread heartThread, String port){
		mContext = context;
		mLock = lock;
		this.heartThread = heartThread;
		this.port = Integer.parseInt(port);
	}
	
	/**
	 * Packs type and then size into 8 bytes, lowest byte first; for example, type 1 and size 300
	 * give 01 00 00 00 2C 01 00 00.
	 */
	public byte[] toLittleEndian(int type, int size)  
    {  
        byte[] b = new byte[8];  
        b[0] = (byte) (type & 0xff);  
        b[1] = (byte) ((type >> 8) & 0xff);  
        b[2] = (byte) ((type >> 16) & 0xff);  
        b[3] = (byte) ((type >> 24) & 0xff);  
        b[4] = (byte) (size & 0xff);  
        b[5] = (byte) ((size >> 8) & 0xff);  
        b[6] = (byte) ((size >> 16) & 0xff);  
        b[7] = (byte) ((size >> 24) & 0xff);  
        return b;  
    }  
	
	/**
	 * Reads b[0..3] as a little-endian int, going from b[3] down and shifting in each byte; the
	 * mask stops sign extension. For example, 2C 01 00 00 gives 300, and FF FF FF FF gives -1.
	 */
	public int fromLittleEndian(byte[] b) 
	{
		int mask = 0xff;
		int n = 0;

		for (int i = 3; i >= 0; i--) {
			n <<= 8;
			n |= b[i] & mask;
		}
		return n;
	}
	
	/**
	 * Reads up to size bytes in chunks of at most 4096, so a large declared size is not allocated
	 * all at once. A negative size throws, and an early end of stream returns a shorter array. For
	 * example, size 10000 with all data present reads 4096, 4096 and 1808 bytes.
	 */
	private static byte[] readMessage(InputStream in, int size) throws IOException
	{
		if (size < 0) {
			throw new IOException("invalid message size: " + size);
		}
		int chunkSize = Math.min(size, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Ends the open KBUseDuration event and clears frontApp; with no open app it does nothing, so
	 * a second call has no effect.
	 */
	public void frontAppChange(){
		synchronized(mLock){
			if(frontApp != null){
	    		MobclickAgent.onEventEnd(mContext, "KBUseDuration", frontApp);
	    		
				frontApp = null;
			}
		}
	}
	
	public void run()
	{
		boolean isConnect = false;
		
		while(true){
			try{
				while(true){
					if(!isConnect){
						// The host comes from the pkbox.host Java system property with a fixed
						// default, and the port comes from the constructor. A failed connect lands
						// in the outer catch.
						socket = new Socket(System.getProperty("pkbox.host", "10.0.2.2"), port);
						mApkIn = socket.getInputStream();
						mApkOut = socket.getOutputStream();
						isConnect = true;
						Log.i(TAG, "connect done!");
					}
					
					try{
						
						byte[] typesize = new byte[4];
						// A negative read means the peer closed; the inner catch turns that into a
						// reconnect.
						if(mApkIn.read(typesize, 0, 4) < 0)
							throw new IOException("connection closed");
						type = fromLittleEndian(typesize);
				        
						mApkIn.read(typesize, 0, 4);
						inSize = fromLittleEndian(typesize);
						
						byte[] inBuff = readMessage(mApkIn, inSize);
						// The bytes are decoded with the platform default charset and trimmed, so
						// spaces and control bytes such as trailing nulls at either end are
						// dropped.
						String msg = new String(inBuff).trim();
						
						// Each branch cuts the tag at a fixed offset after "KPCmd:", and the rest
						// is the payload. For example, "KPCmd:KBSetabc" gives "abc".
						if(msg.length() > 6){
							if(msg.substring(0, 6).equals("KPCmd:") == true){
								if(msg.startsWith("KPEnd", 6) == true){
									// Ends every tracked run, the front app and the heartbeat,
									// then writes the two bytes "OK" back to the peer.
									synchronized(mLock){
										Log.i(TAG, "KPExitBegin");
										MobclickAgent.onEventEnd(mContext, "duration", "normal_run");
										StatService.onEventEnd(mContext, "KPRun", "normal_run");
                                        // Each tracked app gets its end events, but no entry is
                                        // removed from runningApps here.
                                        Iterator<StatisticsReceiver.RunningApp> ite = StatisticsReceiver.runningApps.iterator();
                                        while(ite.hasNext()){
                                        	StatisticsReceiver.RunningApp ap = ite.next();
                                			StatService.onEventEnd(mContext, "appRun", ap.name);
                                			MobclickAgent.onEventEnd(mContext, "appDuration", ap.name);
                                			Log.i(TAG, "exit, StatisticsReceiver AppStop:" + ap.name);
                                        }
                                        if(frontApp != null){
                                    		MobclickAgent.onEventEnd(mContext, "KBUseDuration", frontApp);
                                    		Log.i(TAG, "exit, KBUseEnd: " + frontApp);

                                			frontApp = null;
                                		}
										MobclickAgent.onKillProcess(mContext);
										MobclickAgent.onPause(mContext);
										// The interrupt makes the heartbeat's sleep throw, which
										// ends PKBoxHeartThread; this thread keeps reading after
										// it sends the reply.
										heartThread.interrupt();
										byte[] bs = new byte[2];
							    		bs[0] = 'O';
							    		bs[1] = 'K';
							    		mApkOut.write(bs, 0, 2);
							    		mApkOut.flush();
							    		Log.i(TAG, "KPExit");
									}
								}
								else if(msg.startsWith("KBSet", 6) == true){
									synchronized(mLock){
										MobclickAgent.onEvent(mContext, "KBSet", msg.substring(11, msg.length()));
									}
									Log.i(TAG, "KBSet");
								}
								else if(msg.startsWith("KBSave", 6) == true){
									synchronized(mLock){
										MobclickAgent.onEvent(mContext, "KBSave", msg.substring(12, msg.length()));
									}
									Log.i(TAG, "KBSave");
								}
								else if(msg.startsWith("KBUseBegin", 6) == true){
									synchronized(mLock){
										// Offset 16 is 6 for "KPCmd:" plus 10 for "KBUseBegin". A
										// new begin replaces frontApp without ending the previous
										// event.
										MobclickAgent.onEvent(mContext, "KBUse", msg.substring(16, msg.length()));
										MobclickAgent.onEventBegin(mContext, "KBUseDuration", msg.substring(16, msg.length()));
										
										frontApp = msg.substring(16, msg.length());
									}
									Log.i(TAG, "KBUse: " + msg.substring(16, msg.length()));
								}
								else if(msg.startsWith("KBUseEnd", 6) == true){
									synchronized(mLock){
										// The name after KBUseEnd is only logged; the event that
										// ends is the one stored in frontApp.
										if(frontApp != null){
											MobclickAgent.onEventEnd(mContext, "KBUseDuration", frontApp);
											
											frontApp = null;
										}
									}
									Log.i(TAG, "KBUseEnd: " + msg.substring(14, msg.length()));
								}
								else if(msg.startsWith("JSSet", 6) == true){
									synchronized(mLock){
										MobclickAgent.onEvent(mContext, "JSSet", msg.substring(11, msg.length()));
									}
									Log.i(TAG, "JSSet");
								}
								else if(msg.startsWith("JSSave", 6) == true){
									synchronized(mLock){
										MobclickAgent.onEvent(mContext, "JSSave", msg.substring(12, msg.length()));
									}
									Log.i(TAG, "JSSave");
								}
								else if(msg.startsWith("JSUseBegin", 6) == true){
									synchronized(mLock){
										MobclickAgent.onEvent(mContext, "JSUse", msg.substring(16, msg.length()));
										MobclickAgent.onEventBegin(mContext, "JSUseDuration", msg.substring(16, msg.length()));
									}
									Log.i(TAG, "JSUse");
								}
								else if(msg.startsWith("JSUseEnd", 6) == true){
									synchronized(mLock){
										// JS use keeps no stored front app, so this end event is
										// keyed by the name in this message rather than by the one
										// from JSUseBegin.
										MobclickAgent.onEventEnd(mContext, "JSUseDuration", msg.substring(14, msg.length()));
									}
									Log.i(TAG, "JSUseEnd");
								}
							}
						}
					}
					catch(Exception e){
						// Any read or parse error closes the socket and forces a reconnect on the
						// next pass.
						isConnect = false;
						// Closing the socket also closes mApkIn and mApkOut, which are opened
						// again on reconnect; this path reconnects at once, with no pause.
						try{
							socket.close();
						}
						catch(Exception e1){
						}
					}
				}
			}
			catch(Exception e){
				isConnect = false;
				try{
					if(socket != null)
						socket.close();
				}
				catch(Exception e1){
				}
				
				try{
					// The two-second pause applies only to errors outside the inner try, such as a
					// refused connect, so an unreachable host is retried every two seconds.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
