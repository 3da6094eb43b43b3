/*
 * Receives each MyTimer tick, with the firing timer's id.
 */
package com.zenlelor.speedcameras_en.util;

public interface MyTimerListener  {
	public void onMyTimeSignal(int timerId);
}
