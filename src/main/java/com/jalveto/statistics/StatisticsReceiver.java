/*
 * Turns broadcasts into StatService and MobclickAgent events. On boot it sets up both libraries
 * and reads the channel from a system property; for PKBox channels it logs the boot and one-time
 * hardware events, then starts the heartbeat, background-aging and socket threads, which all share
 * one static monitor. Later broadcasts carry an ActionType extra: AppStart and AppStop add or mark
 * entries in the static runningApps list that BackgroundAppsManage ages out, install and uninstall
 * are logged as events, and KPExit ends the run duration. Each change to runningApps in these
 * files happens while that monitor is held.
 */
package com.jalveto.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

/**
 * Handles boot and "com.jalveto.action" broadcasts. Channels 2001 to 2005 skip all statistics; any
 * other channel, including an empty one, counts as PKBox.
 */
public class StatisticsReceiver extends BroadcastReceiver {

	/**
	 * isSystemApp matches these package names exactly, and AppStart and AppStop ignore them, so
	 * they never enter runningApps.
	 */
	private String[] systemApps =
		{"com.android.launcher", "com.android.packageinstaller", 
		"com.android.systemui", "com.android.settings", "com.android.provision"};
	
	/**
	 * One tracked app. name is "AppName-PackageName", which serves both as the lookup key and as
	 * the event label. isBackground and backgroundTime, counted in seconds by
	 * BackgroundAppsManage, decide when the entry is removed.
	 */
	public class RunningApp {
		public String name;
		public boolean isBackground;
		public int backgroundTime;

		public RunningApp(String name, boolean isBackground, int backgroundTime){
			this.name = name;
			this.isBackground = isBackground;
			this.backgroundTime = backgroundTime;
		}
	}
	
	/**
	 * Static, so it is shared with BackgroundAppsManage and WinMsgThread across receiver
	 * instances; read and change it only while holding lock.
	 */
	public static ArrayList<RunningApp> runningApps = new ArrayList<RunningApp>();
	private WinMsgThread msgThread;
	private PKBoxHeartThread heartThread;
	private BackgroundAppsManage appManageThread;

	/**
	 * new String gives a distinct object, so this monitor is never the interned literal "lock". It is
	 * static because Android makes a new receiver for each broadcast, and every one must hold the
	 * monitor that the threads started at boot hold.
	 */
	private static String lock = new String("lock");
	
	/**
	 * Runs the getprop shell command and returns the first line of its output. Result stays ""
	 * only when readLine throws. Callers treat an empty result as an unset property through
	 * isEmpty.
	 */
	private String getSysProp(String propertyName) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop " + propertyName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		
		String Result = "";
		try {
			Result = br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The process is destroyed after one line is read, so any later output is dropped.
		p.destroy();
		
		Log.i("StatisticsReceiver", "getprop " + propertyName + "; return: " + Result);
		
		return Result;
	}
	
	/**
	 * Linear, exact-match search over systemApps; packageName must not be null, because equals is
	 * called on it.
	 */
	private boolean isSystemApp(String packageName){
		int i;
		boolean val;
		
		val = false;
		
		for(i = 0; i < systemApps.length; i++){
			if(packageName.equals(systemApps[i])){
				val = true;
				break;
			}
		}
		
		return val;
	}
	
	/**
	 * Replaces the whole private app file with the platform-default bytes of writestr. Any error
	 * is printed and swallowed, so callers cannot tell whether the write happened.
	 */
	public void writeFile( String fileName, String writestr, Context context )
    {
        try
        {
            FileOutputStream fout = context.openFileOutput( fileName, Context.MODE_PRIVATE );
            byte [] bytes = writestr.getBytes();
            fout.write( bytes );
            fout.close();
        }

        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Reads available() bytes in one call and decodes them as UTF-8. It returns null only when the
	 * file does not exist, which onReceive uses as the first-boot test for hwInfo.cfg. Other
	 * errors are printed, and res is returned as it stood, either "" or the decoded text.
	 */
	public String readFile( String fileName, Context context )
    {
        String res = "";
        try
        {
            FileInputStream fin = context.openFileInput( fileName );
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read( buffer );
            res = EncodingUtils.getString( buffer, "UTF-8" );
            fin.close();
        }
        catch( FileNotFoundException e )
        {
        	res = null;
        }

        catch( Exception e )
        {
            e.printStackTrace();
        }

        return res;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			boolean isPKBOX;
			
			/*platform initial*/
			MobclickAgent.onResume(context);
			MobclickAgent.openActivityDurationTrack(false);
			// The 1000 ms session-continue setting is longer than the 500 ms gap that
			// PKBoxHeartThread leaves between onPause and onResume.
			MobclickAgent.setSessionContinueMillis(1000);
			MobclickAgent.updateOnlineConfig(context);
			
			/*judge this platform is PKBox or not*/
			isPKBOX = true;
			String channelID = getSysProp("pkbox.channel_id");
			// Any non-empty channel is passed to both libraries before the skip check, so even
			// channels 2001 to 2005 get registered; an empty channel sets no channel in either
			// library.
			if(!channelID.isEmpty()){
				AnalyticsConfig.setChannel(channelID);
				StatService.setAppChannel(context, channelID, true);
				if(channelID.equals("2001") || channelID.equals("2002") || channelID.equals("2003") 
						|| channelID.equals("2004") || channelID.equals("2005")){
					isPKBOX = false;
				}
			}
			
			/*statistics log*/
			if(isPKBOX){
				StatService.setSessionTimeOut(30);
				StatService.onEvent(context, "lunch", "boot_completed", 1);
				StatService.onEventStart(context, "KPRun", "normal_run");
				MobclickAgent.onEvent(context, "lunch", "boot_completed");
				MobclickAgent.onEventBegin(context, "duration", "normal_run");
				
				// hwInfo.cfg works as a marker: when it is missing, the four host properties are
				// sent once. The file is written before they are read, so later boots skip this
				// block.
				if(readFile("hwInfo.cfg", context) == null){
					writeFile("hwInfo.cfg", "1", context);
					String cpu_type = getSysProp("pkbox.host_cpu_type");
					String gpu_type = getSysProp("pkbox.host_gpu_type");
					String memory_size = getSysProp("pkbox.host_memory_size");
					String OS_type = getSysProp("pkbox.host_OS_version");
					
					StatService.onEvent(context, "cpu_type", cpu_type, 1);
					StatService.onEvent(context, "gpu_type", gpu_type, 1);
					StatService.onEvent(context, "memory_size", memory_size, 1);
					StatService.onEvent(context, "OS_type", OS_type, 1);
					
					MobclickAgent.onEvent(context, "cpu_type", cpu_type);
					MobclickAgent.onEvent(context, "gpu_type", gpu_type);
					MobclickAgent.onEvent(context, "memory_size", memory_size);
					MobclickAgent.onEvent(context, "OS_type", OS_type);
				}
				
				// All three threads get the same static lock, so their analytics calls and
				// runningApps changes are serialized with the receiver's.
				heartThread = new PKBoxHeartThread(context, lock);
				heartThread.start();
				
				appManageThread = new BackgroundAppsManage(context, lock);
				appManageThread.start();
				
				String port = getSysProp("pkbox.port_statistic");
				// An empty pkbox.port_statistic falls back to port 9959, and a non-numeric value
				// makes Integer.parseInt in the WinMsgThread constructor throw here. The heartbeat
				// thread is passed in so that KPEnd can interrupt it.
				msgThread = new WinMsgThread(context, lock, heartThread, port.isEmpty() ? "9959" : port);
				msgThread.start();
				Log.i("StatisticsReceiver", "android.intent.action.BOOT_COMPLETED");
			}
		}
		else{
			String channelID = getSysProp("pkbox.channel_id");
			if(!channelID.equals("2001") && !channelID.equals("2002") && !channelID.equals("2003") 
					&& !channelID.equals("2004") && !channelID.equals("2005")){
				if(intent.getAction().equals("com.jalveto.action")){
					Bundle messageBundle = intent.getExtras();
					// The intent must carry extras holding ActionType; a value that matches no
					// branch does nothing.
					String actionTypeString = messageBundle.getString("ActionType");
					
				    if(actionTypeString.equals("AppStart")){
				    	String packageNameString = messageBundle.getString("PackageName");
				    	String appNameString = messageBundle.getString("AppName");
				    	
				    	// The lookup and the add both run under the lock, so BackgroundAppsManage
				    	// cannot age or remove an entry between them.
				    	synchronized(lock){
					    	if(isSystemApp(packageNameString) == false){
					    		boolean isExist = false;
					    		Iterator<RunningApp> ite = runningApps.iterator();
					    		while(ite.hasNext()){
					    			RunningApp ap = ite.next();
					    			// A match brings the app back to the front and resets its
					    			// counter without sending new start events, so a stop followed
					    			// by a restart within about a minute stays one run.
					    			if(ap.name.equals(appNameString + "-" + packageNameString)){
					    				ap.isBackground = false;
					    				ap.backgroundTime = 0;
					    				isExist = true;
					    				break;
					    			}
					    		}
					    		if(isExist == false){
									StatService.onEvent(context, "appStart", appNameString + "-" + packageNameString);
									StatService.onEventStart(context, "appRun", appNameString + "-" + packageNameString);
									MobclickAgent.onEvent(context, "appRun", appNameString + "-" + packageNameString);
									MobclickAgent.onEventBegin(context, "appDuration", appNameString + "-" + packageNameString);
									
									runningApps.add(new RunningApp(appNameString + "-" + packageNameString, false, 0));
					    		}
					    		else{
					    			// Returning here skips the AppStart log line for an app that
					    			// is already tracked.
					    			return;
					    		}
					    	}
				    	}
				    	
				    	Log.i("StatisticsReceiver AppStart", appNameString + "-" + packageNameString);
				    }
				    else if(actionTypeString.equals("AppStop")){
				    	String packageNameString = messageBundle.getString("PackageName");
				    	String appNameString = messageBundle.getString("AppName");
				    	
			    		// AppStop only marks the entry; its run events end later, when
			    		// BackgroundAppsManage removes it. An app that is not in the list is
			    		// ignored, and the loop does not break, so every entry with that name is
			    		// marked.
			    		if(isSystemApp(packageNameString) == false){
			    			synchronized(lock){
			    				Iterator<RunningApp> ite = runningApps.iterator();
			    				while(ite.hasNext()){
			    					RunningApp ap = ite.next();
			    					if(ap.name.equals(appNameString + "-" + packageNameString)){
			    						ap.isBackground = true;
			    						ap.backgroundTime = 0;
			    					}
			    				}
			    			}
			    		}
			    		
				    	Log.i("StatisticsReceiver AppStop", appNameString + "-" + packageNameString);
				    }
				    else if(actionTypeString.equals("AppInstall")){
				    	String packageNameString = messageBundle.getString("PackageName");
				    	String appNameString = messageBundle.getString("AppName");

				    	synchronized(lock){
							StatService.onEvent(context, "AppInstall", appNameString + "-" + packageNameString);
							MobclickAgent.onEvent(context, "AppInstall", appNameString + "-" + packageNameString);
				    	}
				    	
				    	Log.i("StatisticsReceiver", "AppInstall: " + appNameString + "-" + packageNameString);
				    }
				    else if(actionTypeString.equals("AppUninstall")){
				    	String packageNameString = messageBundle.getString("PackageName");
				    	String appNameString = messageBundle.getString("AppName");

				    	synchronized(lock){
							StatService.onEvent(context, "AppUninstall", appNameString + "-" + packageNameString);
							MobclickAgent.onEvent(context, "AppUninstall", appNameString + "-" + packageNameString);
				    	}
				    	
				    	Log.i("StatisticsReceiver", "AppUninstall: " + appNameString + "-" + packageNameString);
				    }
				    else if(actionTypeString.equals("KPExit")){
				    	// KPExit ends only the boot-time run duration; runningApps and the three
				    	// threads are left as they are, unlike KPEnd over the socket.
				    	synchronized(lock){
				    		StatService.onEventEnd(context, "KPRun", "normal_run");
					    	MobclickAgent.onEventEnd(context, "duration", "normal_run");
					    	MobclickAgent.onKillProcess(context);
				    	}
				    	Log.i("StatisticsReceiver", "KPExit");
				    }
				}
			}
		}
	}
}
