/*
 * Date helpers for controls: spans in days and in whole years, a three-year test, month names by
 * Calendar index, and picking a filter date with a session fallback. The Instance overloads only
 * read both dates through Util.get and delegate to the Date versions.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.configurator.Instance;

public class DatesProcedures {

	private static final long MILLISECONDS_PER_HOUR = 1000L * 60L * 60L * 24L; // one day
    
    public static long getDaysCountBetweenTwoDates(Instance instanceTo, String mappingFieldTo, Instance instanceFrom, String mappingFieldFrom) {
    	Date dateTo = (Date) Util.get(instanceTo, mappingFieldTo);
    	Date dateFrom = (Date) Util.get(instanceFrom, mappingFieldFrom);
        return getDaysCountBetweenTwoDates(dateTo, dateFrom);
    }
	
    /**
     * A null date gives 0. From one midnight to the midnight two days later is 172800000 ms, which
     * divides to 2, plus 1 gives 3. A dateTo one day before dateFrom gives -1 + 1 = 0, the same as
     * the null case.
     */
    public static long getDaysCountBetweenTwoDates(Date dateTo, Date dateFrom) {
        if( dateTo==null || dateFrom==null ) { return 0; }
        // This will give us the number of days between the two dates (NOTE: it might be off by one for DST)
        long millesecDifference = dateTo.getTime() - dateFrom.getTime();

        // Return the difference in days, counting both ends
        long days = millesecDifference / MILLISECONDS_PER_HOUR;
        return days + 1; 
    }    
    
    public static long getYearsCountBetweenTwoDates(Instance instanceTo, String mappingFieldTo, Instance instanceFrom, String mappingFieldFrom) {
    	Date dateTo = (Date) Util.get(instanceTo, mappingFieldTo);
    	Date dateFrom = (Date) Util.get(instanceFrom, mappingFieldFrom);
        return getYearsCountBetweenTwoDates(dateTo, dateFrom);
    }    
    
    /**
     * Counts whole years: the calendar-year difference drops by one when dateTo's month and day
     * come before dateFrom's. For example, day 20 of a month to day 19 of the same month three
     * years later gives 3 - 1 = 2.
     */
    public static long getYearsCountBetweenTwoDates(Date dateTo, Date dateFrom) {
        if( dateTo==null || dateFrom==null ) { return 0; }
        Calendar calFrom = getCalendar(dateFrom);
        Calendar calTo = getCalendar(dateTo);
        int diff = calTo.get(Calendar.YEAR) - calFrom.get(Calendar.YEAR);
        if (calFrom.get(Calendar.MONTH) > calTo.get(Calendar.MONTH) || 
            (calFrom.get(Calendar.MONTH) == calTo.get(Calendar.MONTH) && calFrom.get(Calendar.DATE) > calTo.get(Calendar.DATE))) {
            diff--;
        }
        return diff; 
    }    
    
    /**
     * Here the same month and day also count as not yet reached (>=). Exactly three years to the
     * day gives 2 and returns true, and one day more gives 3 and returns false. Both dates must be
     * non-null.
     */
    public static boolean isThreeYearsOrLess(Date dateFrom, Date dateTo) {
        Calendar calFrom = getCalendar(dateFrom);
        Calendar calTo = getCalendar(dateTo);
        int diff = calTo.get(Calendar.YEAR) - calFrom.get(Calendar.YEAR);
        if (calFrom.get(Calendar.MONTH) > calTo.get(Calendar.MONTH) || 
            (calFrom.get(Calendar.MONTH) == calTo.get(Calendar.MONTH) && calFrom.get(Calendar.DATE) >= calTo.get(Calendar.DATE))) {
            diff--;
        }
        if(diff<3) {
        	return true;
        }	
        return false;
    }
    
    /**
     * Uses the default time zone and locale, which decide where the YEAR, MONTH and DATE
     * boundaries fall.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    } 
    
    /**
     * The index is zero-based like Calendar.MONTH; values outside 0 to 11 give an empty string.
     */
    public static String getMonthName(int i) {
    	switch(i) {
			case 0: return "январь";
			case 1: return "февраль";
			case 2: return "март";
			case 3: return "апрель";
			case 4: return "май";
			case 5: return "июнь";
			case 6: return "июль";
			case 7: return "август";
			case 8: return "сентябрь";
			case 9: return "октябрь";
			case 10: return "ноябрь";
			case 11: return "декабрь";
    	};
    	return "";
    }

    /**
     * A non-null value must be a Date, or the cast throws. Otherwise the session's "_global_date_"
     * entry is used, which is null when absent.
     */
    public static Date getFilterDate(Map<String, Object> session, Object value) {
    	Date result;
        if (value != null) {
        	result = (Date)value;
        } else
        	result = (Date) session.get("_global_date_");
        
        return result;
    }    
    
    
}
