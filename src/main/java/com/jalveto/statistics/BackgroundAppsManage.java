/*
 * Once a second, under the monitor passed in, raises the counter of each background entry in the
 * shared StatisticsReceiver.runningApps list. When an entry's counter reaches 60, the thread ends
 * that app's run events in StatService and MobclickAgent and drops the entry.
 */
package com.jalveto.statistics;

import android.content.Context;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class BackgroundAppsManage extends Thread{
	private Context mContext;
	private String mLock;
	
	public BackgroundAppsManage(Context context, String lock){
		mContext = context;
		mLock = lock;
	}
	
	public void run() {
		int i;
		while(true){
			synchronized (mLock){
				for(i = 0; i < StatisticsReceiver.runningApps.size(); i++){
					StatisticsReceiver.RunningApp ap = StatisticsReceiver.runningApps.get(i);
					if(ap.isBackground == true){
						// An entry that AppStop leaves at 0 is removed on the 61st pass, about a
						// minute after it left the front.
						if(ap.backgroundTime >= 60){
							StatService.onEventEnd(mContext, "appRun", ap.name);
							MobclickAgent.onEventEnd(mContext, "appDuration", ap.name);
							StatisticsReceiver.runningApps.remove(i);
							// The next entry moved into index i, so look at i again.
							i--;
						}
						else
							ap.backgroundTime++;
					}
				}
			}
			
			try {
				sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
}
