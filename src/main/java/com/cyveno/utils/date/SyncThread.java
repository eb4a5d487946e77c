/*
 * Counts the caller's hours, minutes and seconds array down in place once per second, sending each
 * state to the handler as text ordered seconds, minutes, hours.
 */
package com.cyveno.utils.date;

import android.os.Handler;
import android.os.Message;

public class SyncThread extends Thread {

	private int[] times;
	private Handler handler;
	private boolean isTimeOver = false;

	public SyncThread(int[] times, Handler handler) {
		super();
		this.times = times;
		this.handler = handler;
	}

	@Override
	public void run() {
		synchronized (this) {
			while (!isTimeOver) {
				// At all zero the loop ends after one last message and sleep.
				if (times[2] == 0 && times[1] == 0 && times[0] == 0) {
					isTimeOver = true;
				} else {
					times[2]--;
					if (times[2] < 0) {
						times[2] = 59;
						times[1]--;
					}
					if (times[1] < 0) {
						times[1] = 59;
						times[0]--;
					}
				}
				Message message = Message.obtain();
				message.obj = times[2]+" "+times[1]+" "+times[0];
				handler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
