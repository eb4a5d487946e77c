/*
 * Splits the time left until a date into hours, minutes and seconds, all zero once it has passed.
 */
package com.cyveno.utils.date;

import java.text.ParseException;
import java.util.Date;

public class TimeUtil {
	/**
	 * Shared by every call, so each result overwrites the array returned before.
	 */
	private static int[] times = new int[3];

	public static  int[] CountDown(Date endDate) throws ParseException
	{

		Date nowDate = new Date();
		long now = nowDate.getTime();
		long end = endDate.getTime();
		long time = end - now;

		if (time > 0) {
			//跟今天的做差得到的小时数
			times[0] = (int) Math.floor(time / (1000 * 60 * 60));
			//跟今日做差得到的分钟数
			times[1] = (int) Math.floor((time - times[0] * 60L * 60 * 1000) / (1000 * 60));
			//跟今日做差得到的秒数
			times[2] = (int) Math.ceil((time - times[0] * 60L * 60 * 1000 - times[1] * 1000 * 60) / 1000);
		} else {
			times[0] = 0;
			times[1] = 0;
			times[2] = 0;
		}
		return times;
	}

}
