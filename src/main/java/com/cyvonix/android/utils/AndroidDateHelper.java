/*
 * Decides whether a millisecond timestamp falls on today or tomorrow by comparing the calendar
 * day, month and year in the device's default time zone and locale.
 */
package com.cyvonix.android.utils;

import com.cyvonix.common.utils.DateHelper;

import java.util.Calendar;

public class AndroidDateHelper extends DateHelper {
    public static void init(){
	if(instance == null){
	    instance = new AndroidDateHelper();
	}
    }

    protected boolean _isToday(long t) {
	Calendar today = Calendar.getInstance();
	
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(t);
    
	return isSameDate(today, cal);
    }
    
    protected boolean _isTomorrow(long t) {
	Calendar tomorrow = Calendar.getInstance();
	// add rolls the month and year over, so on a month's last day "tomorrow" is the first day of
	// the next month.
	tomorrow.add(Calendar.DATE, 1);
	
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(t);
    
	return isSameDate(tomorrow, cal);
    }

    /**
     * Time of day is ignored; only day-of-month, month and year are compared.
     */
    private boolean isSameDate(Calendar cal1, Calendar cal2) {
	int day1 = cal1.get(Calendar.DATE);
	int month1 = cal1.get(Calendar.MONTH);
	int year1 = cal1.get(Calendar.YEAR);
	int day2 = cal2.get(Calendar.DATE);
	int month2 = cal2.get(Calendar.MONTH);
	int year2 = cal2.get(Calendar.YEAR);
	return isSameDate(day1, month1, year1, day2, month2, year2);
    }
    
    private boolean isSameDate(int day1, int month1, int year1, int day2,
			       int month2, int year2) {
	return (day1 == day2 && month1 == month2 && year1 == year2);
    }
}
