/*
 * Time formatting and day-arithmetic helpers. Most formatting methods take a fresh
 * SimpleDateFormat from getSimpleDateFormat, fixed to the Asia/Shanghai zone, and apply a pattern
 * to it. The three ThreadLocal formats used by getDownloadFinishDisplay keep the default zone, as
 * do getCurrentDay, getTruncateTimeToday and the working-hour checks. isInThisDay, isInThisWeek
 * and beforeAMonth all rank a time by getDayFromCurrent, which counts days back from today's
 * midnight.
 */
package com.evteza.libs.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {

    public static final TimeZone TIMEZONE_SH = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance of these
     * fixed-pattern formats.
     */
    private static ThreadLocal<SimpleDateFormat> todayTimeFormat = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("今天 HH:mm");
        }
    };

    private static ThreadLocal<SimpleDateFormat> currentYearTimeFormat = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MM-dd HH:mm");
        }
    };

    private static ThreadLocal<SimpleDateFormat> otherYearTimeFormat = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yy-MM-dd");
        }
    };

    public static String getNowTime() {
        return getDateandSecondFromMillisecond(System.currentTimeMillis()) ;
    }

    public static String getNowTimeMills() {
        return getDateandMillisecondFromMillisecond(System.currentTimeMillis()) ;
    }

    public static String getDateandSecondFromMillisecond(Long p_dt){
        if (p_dt==null) return null;

        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        return formatter.format(p_dt);
    }

    public static String getDateandMillisecondFromMillisecond(Long p_dt){
        if (p_dt==null) return null;

        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return formatter.format(p_dt);
    }

    public static String getDateFromMillisecond(Long p_dt){
        if (p_dt==null) return null;

        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd");
        return formatter.format(p_dt);
    }

    /**
     * Description： 日期获取月份和天 MM-dd
     */
    public static String getDateFromMillisecondMD(Long p_dt){
        if (p_dt==null) return null;
        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("MM-dd");
        return formatter.format(p_dt);
    }

    public static String getYearFromMillsecond(Long p_dt){
        if(p_dt == null) return null;
        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("yyyy");
        return formatter.format(p_dt);
    }

    /**
     * A new instance is returned on each call, so the applyPattern calls in the callers do not
     * interfere with one another.
     */
    public static final SimpleDateFormat getSimpleDateFormat(){
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(TIMEZONE_SH);
        return sdf;
    }

    public static String getHMDataFromMillisecond(long p_dt) {
        SimpleDateFormat formatter = getSimpleDateFormat();
        formatter.applyPattern("HH:mm");
        return formatter.format(p_dt);
    }

    /**
     * 是否是这天
     */
    public static boolean isInThisDay(long timeInMillis){
        // True for any time after today's midnight, including future times.
        return getDayFromCurrent(timeInMillis) ==0;
    }

    /**
     * 是否是这周
     */
    public static boolean isInThisWeek(long timeInmillis){
        // getDayFromCurrent returns at most 6 here, which means anything up to roughly six days
        // before today's midnight.
        return getDayFromCurrent(timeInmillis)<7;
    }

    /**
     * 是否为1月前
     */
    public static boolean beforeAMonth(long date){
        return getDayFromCurrent(date)>30;
    }

    public static int getDayFromCurrent(long targetTime){
        long now = getTruncateTimeToday();
        // A target after today's midnight counts as day 0.
        if(targetTime-now>0){
            return 0;
        }
        else {
            // The truncated count is offset by one: exactly midnight gives 1, and 25 hours before
            // midnight gives 1.04, which truncates to 1, plus 1 gives 2.
            return (int)(((float)(now-targetTime))/86400000L)+1;
        }
    }

    public static String getCurrentDay(){
        Date date = new Date();
        // Uses the default time zone, not Shanghai.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        return sf.format(date);
    }

    public static String getCurrentDayLogTest() {
        return "launche_time_log_" + getCurrentDay() + ".txt";
    }

    /**
     * 获取今天0点0分0秒的Time
     */
    public static long getTruncateTimeToday() {
        // Uses the default time zone, so "today" follows the device setting.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        Date date = calendar.getTime();
        return date.getTime();
    }


    /**
     * 获取xx天前的日子
     * @param dayBefore 大于0
     */
    public static long getTimeBeforeDays(int dayBefore){
        // The long multiplier keeps dayBefore times a day's millis from overflowing int. The
        // result is clamped at the epoch, and a negative dayBefore gives a future time.
        long timeBefore = System.currentTimeMillis() - dayBefore*86400000L;
        if(timeBefore < 0) timeBefore = 0;
        return timeBefore;
    }

    public static String getDownloadFinishDisplay(long downloadEndTime){
        // 0 means no end time and yields "".
        if(downloadEndTime == 0){
            return "";
        }
        else {
            long now = System.currentTimeMillis();
            long delta = now - downloadEndTime;
            // A future end time gives a negative delta and so also shows 刚刚.
            if(delta < 60000L){
                return "刚刚";
            }
            else if(delta < 1800000L){
                // Whole minutes, rounded down: 70000 ms gives "1分钟".
                long d = delta / 60000L;
                return d + "分钟";
            }
            else {
                Date dn = new Date(now);
                Date dd = new Date(downloadEndTime);

                // The deprecated Date getters compare calendar fields in the default zone.
                if(dn.getYear() == dd.getYear()
                    && dn.getMonth() == dd.getMonth()
                    && dn.getDate() == dd.getDate()){
                    return todayTimeFormat.get().format(dd);
                }
                else if(dn.getYear() == dd.getYear()){
                    return currentYearTimeFormat.get().format(dd);
                }
                else {
                    return otherYearTimeFormat.get().format(dd);
                }
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(getDownloadFinishDisplay(System.currentTimeMillis()-3000));//刚刚
        System.out.println(getDownloadFinishDisplay(System.currentTimeMillis()-70000));//1分钟
        // The remaining samples are 15 hours, 35 days and 456 days back, one for each of the three
        // date formats.
        System.out.println(getDownloadFinishDisplay(System.currentTimeMillis()-54000000));
        System.out.println(getDownloadFinishDisplay(System.currentTimeMillis()-3024000000l));
        System.out.println(getDownloadFinishDisplay(System.currentTimeMillis()-39398400000l));
    }

    /**
     * 周一到周五 10:00-------18:00
     */
    public static boolean isWorkingTime() {
        Calendar calendar = Calendar.getInstance();
        // dayOfWeek =1是周日，7是周六
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // DAY_OF_WEEK 1 and 7 are weekend days. The hour check passes only for hours 10 to 17, so
        // 18:00 is already outside.
        return !((dayOfWeek == 1 || dayOfWeek == 7) || hourOfDay <= 9 || hourOfDay >= 18);
    }

    /**
     * 23：00 -----09：00
     */
    public static boolean isSleepingTime() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 8 and 23 count as sleeping.
        return hourOfDay < 9 || hourOfDay >= 23;
    }
}
