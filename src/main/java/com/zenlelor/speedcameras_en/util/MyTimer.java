/*
 * Periodic tick source: a java.util.Timer thread posts a message to a Handler, which calls every
 * registered listener with this timer's id on the thread that created the MyTimer. That thread
 * needs a Looper, because the Handler is built without one. Call start before stop, since stop
 * cancels the Timer that start creates.
 */
package com.zenlelor.speedcameras_en.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {

	private Timer clockTimer;
	private final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timerSignal();
		}
	};
	private List<MyTimerListener> clockListener = new ArrayList<MyTimerListener>();
	private boolean isStarted=false;
	private int timerId;
	
	public MyTimer(int timerId){
		this.timerId=timerId;
	}

	private void timerSignal() {
		for (MyTimerListener ml : clockListener) {
			ml.onMyTimeSignal(timerId);
		}
	}
	
	public void stop(){
		clockTimer.cancel();
		isStarted=false;
	}
	
	public boolean isStarted(){
		return isStarted;
	}

	/**
	 * Both values are in milliseconds. intervalTime is the period between ticks.
	 */
	public void start(int timeDelay, int intervalTime) {
		// Each start makes a new Timer. With timeDelay 0 and intervalTime 1000, the first tick
		// comes at once and then about every second; intervalTime must be positive.
		isStarted=true;
		clockTimer = new Timer();
		clockTimer.schedule(new Task(), timeDelay, intervalTime);
	}

	public void addListener(MyTimerListener listener) {
		clockListener.add(listener);
	}

	private class Task extends TimerTask {
		@Override
		public void run() {
			timerHandler.sendEmptyMessage(0);
		}
	}

}
