/*
 * Pauses and resumes the MobclickAgent session while holding the shared monitor, once a minute for
 * ten minutes and then every five minutes with no end. An interrupt, such as the one WinMsgThread
 * sends on KPEnd, leaves the loop through the catch and ends the thread.
 */
package com.jalveto.statistics;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class PKBoxHeartThread extends Thread {
	private Context mContext;
	private String mLock;
	
	public PKBoxHeartThread(Context context, String lock){
		mContext = context;
		mLock = lock;
	}
	
	public void run()
	{
		try {
			for(int i=0; i<10; i++){
				sleep(60*1000);
				synchronized (mLock){
					MobclickAgent.onPause(mContext);
					sleep(500);
					MobclickAgent.onResume(mContext);
				}
			}
			while(true){
				sleep(5*60*1000);
				synchronized (mLock){
					MobclickAgent.onPause(mContext);
					sleep(500);
					MobclickAgent.onResume(mContext);
				}
			}
		} catch (InterruptedException e) {
			Log.i("StatisticsReceiver", "heart error");
			e.printStackTrace();
		}
	}
}
