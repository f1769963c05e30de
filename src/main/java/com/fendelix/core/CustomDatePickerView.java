/*
 * Keeps an EditText holding a free-form date in step with a picker panel of day, month and year
 * counters, each paired with a check box that says whether that part is included. Counter and
 * check box changes rebuild the text through buildDate, in the format key returned by
 * Utilities.loadFamilyDateFormat. Typed text is parsed by detectDate, and the result sets the
 * counters and check boxes. Two flags, fromTextToPickerEnabled and fromPickerToTextEnabled, stop
 * each direction from re-triggering the other. The parent view must contain every counter, check
 * box and plus/minus image that initCallbacks looks up, and held buttons repeat through one shared
 * Handler.
 */
package com.fendelix.core;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.free.R;
import com.fendelix.free.Utilities;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomDatePickerView
{
    /**
     * Replaced in the constructor by the device locale's language code, which buildDate appends to
     * its two localized format keys.
     */
    String LANG_KEY="en";
    Activity context=null;
    View    parent=null;
    EditText etDate=null;

    
    
    
    
    /**
     * Each part has a current value shown in its counter and an enable flag that mirrors its check
     * box; only enabled parts go into the built text. initCallbacks overwrites these starting
     * values with today's date.
     */
    int dayCurrent = 1;
    boolean dayEnable = false;
    
    int monthCurrent = 1;
    boolean monthEnable = false;
    
    int yearCurrent = 2000;
    boolean yearEnable = false;
    
    /**
     * Lower bound for every parsed year and for the year minus counter.
     */
    static final int YEAR_MIN = 1000;
    /**
     * Evaluated once when the class loads, so it keeps that year for as long as the process runs;
     * the year plus counter instead clamps against Calendar on every tick.
     */
    static final int YEAR_MAX = Calendar.getInstance().get(Calendar.YEAR);
    
    
    /**
     * fromTextToPickerEnabled is cleared while fromPickerToText writes the EditText, so the
     * TextWatcher ignores that write. fromPickerToTextEnabled is cleared while fromTextToPicker
     * moves the counters, so the update methods don't rewrite text the user is typing.
     */
    boolean fromTextToPickerEnabled = true;
    boolean fromPickerToTextEnabled = true;
    
    public CustomDatePickerView(Activity context,
                                View     parent,
                                EditText etDate)
    {
        this.context = context;
        this.parent  = parent;
        this.etDate  = etDate;
        
        LANG_KEY = context.getBaseContext().getResources().getConfiguration().locale.getLanguage();
        
        // Runs last because it needs context, parent and etDate already set.
        initCallbacks();
    }



    /**
     * Writes month name, day and year with single spaces between them; a space is added only when
     * something is already written, so a disabled part leaves no gap. With month 8, day 3 and year
     * 2012 all enabled, the result is the short name of month 8 followed by "3 2012". english
     * chooses between English and localized names.
     */
    String buildDateMonthNameFirst(boolean english,boolean dayEnable,
                                   boolean monthEnable,boolean yearEnable)
    {
        String date = "";
        if(monthEnable)
            date+=Utilities.getMonthShortName(context,monthCurrent,english);
        if(dayEnable)
            date +=(Utilities.isEmpty(date) ? "" : " ") + Integer.toString(dayCurrent);
        if(yearEnable)
            date+=(Utilities.isEmpty(date) ? "" : " ") + Integer.toString(yearCurrent);
        
        return date;
    }
    
    /**
     * Pads one-digit values with a zero: 3 gives "03" and 12 stays "12".
     */
    static String buildDateTwoDigits(int number)
    {
        String t = Integer.toString(number);
        if(number<10)
            t = "0" + t;
        return t;
    }
    
    
    
    /**
     * Joins padded month, day and year with "-". If the month is enabled but the day is not, the
     * "-??" placeholder holds the day's place, so month 8 and year 2012 give "08-??-2012", a form
     * that detectDateMonthNumberFirst accepts.
     */
    public static String buildDateMonthNumberFirstCore(int dayCurrent,
                                                   int monthCurrent,int yearCurrent,  
                                             boolean dayEnable,
                                             boolean monthEnable,boolean yearEnable)
    {
        String date = "";
        if(monthEnable)
            date+=buildDateTwoDigits(monthCurrent);
        if(dayEnable)
            date +=(Utilities.isEmpty(date) ? "" : "-") + buildDateTwoDigits(dayCurrent);
        else if(monthEnable)
            date += "-??";
        if(yearEnable)
            date+=(Utilities.isEmpty(date) ? "" : "-") + Integer.toString(yearCurrent);
        
        return date;
    }
    
    /**
     * Passes the instance's current values to the static builder, so detectDate callers and the
     * picker share one formatting rule.
     */
    String buildDateMonthNumberFirst(boolean dayEnable,
                                             boolean monthEnable,boolean yearEnable)
    {
        return buildDateMonthNumberFirstCore(dayCurrent,monthCurrent,yearCurrent,dayEnable,monthEnable,yearEnable);
    }
    
    /**
     * Day, month name, then year, joined by single spaces only between parts that are present; day
     * 3, month 8 and year 2012 give "3", the short name of month 8, then "2012".
     */
    String buildDateMonthNameLast(boolean english,
                                  boolean dayEnable,
                                  boolean monthEnable,boolean yearEnable)
    {
        String date = "";
        if(dayEnable)
            date+=Integer.toString(dayCurrent);
        if(monthEnable)
            date+=(Utilities.isEmpty(date) ? "" : " ") + Utilities.getMonthShortName(context,monthCurrent,english);
        if(yearEnable)
            date+=(Utilities.isEmpty(date) ? "" : " ") + Integer.toString(yearCurrent);
        
        return date;
    }
    
    
    /**
     * Day, month and year joined by "-" with no placeholder: day 3, month 8 and year 2012 give
     * "03-08-2012", and month and year alone give "08-2012".
     */
    static String buildDateMonthNumberLastCore(int dayCurrent,
                                                int monthCurrent,int yearCurrent,  
                                         boolean dayEnable,
                                         boolean monthEnable,boolean yearEnable)
    {
        String date = "";
        if(dayEnable)
            date+=buildDateTwoDigits(dayCurrent);
        if(monthEnable)
            date+=(Utilities.isEmpty(date) ? "" : "-")+ buildDateTwoDigits(monthCurrent);
        
        if(yearEnable)
            date+=(Utilities.isEmpty(date) ? "" : "-") + Integer.toString(yearCurrent);
        
        return date;
    }
    
    String buildDateMonthNumberLast(boolean dayEnable,
                                       boolean monthEnable,boolean yearEnable)
    {
        return buildDateMonthNumberLastCore(dayCurrent,monthCurrent,yearCurrent,dayEnable,monthEnable,yearEnable);
    }
    
    
    /**
     * Compares the stored key case-insensitively against six names. The two "_lang_" keys contain
     * LANG_KEY, so they match only a key saved for the current device language, and they select
     * localized month names (english false). Any other key yields "", which clears the EditText.
     */
    private String buildDate(boolean dayEnable,
                             boolean monthEnable,boolean yearEnable)
    {
        String dateFormat = Utilities.loadFamilyDateFormat(context);
        return  
                   dateFormat.equalsIgnoreCase("date_format_month_name_first") ? 
                                                   buildDateMonthNameFirst(true,dayEnable,monthEnable,yearEnable) :
                            dateFormat.equalsIgnoreCase("date_format_month_name_second") ? 
                                    buildDateMonthNameLast(true,dayEnable,monthEnable,yearEnable):
                            dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_"+LANG_KEY) ? 
                                    buildDateMonthNameFirst(false,dayEnable,monthEnable,yearEnable) :
                            dateFormat.equalsIgnoreCase("date_format_month_name_second_lang_"+LANG_KEY) ? 
                                    buildDateMonthNameLast(false,dayEnable,monthEnable,yearEnable):         
                                    
                            dateFormat.equalsIgnoreCase("date_format_month_number_first") ? 
                                    buildDateMonthNumberFirst(dayEnable,monthEnable,yearEnable):
                            dateFormat.equalsIgnoreCase("date_format_month_number_second") ? 
                                    buildDateMonthNumberLast(dayEnable,monthEnable,yearEnable) : "";
    }
      
    

    

    


    
    
    void fromPickerToText()
    {
        if(fromPickerToTextEnabled)
        {
            // build the message for edittext
            String date = buildDate(dayEnable, monthEnable, yearEnable);
            
            // setText calls the TextWatcher's onTextChanged before returning, so the flag has to
            // be down during the call, or the new text would be parsed straight back into the
            // picker.
            fromTextToPickerEnabled = false;
            etDate.setText(date);
            fromTextToPickerEnabled = true;
        }
    }
        
    
    
    /**
     * Each update method finds its counter view, shows the value, colours it opaque black when
     * enabled and light grey when not, and then pushes the whole date back to the text.
     */
    void updateDay()
    {
        TextView tvDay =  (TextView)parent.findViewById(R.id.day_text_view);
        tvDay.setText(Integer.toString(dayCurrent));
        tvDay.setTextColor(dayEnable?0xFF000000:0xFFCCCCCC);
        
        fromPickerToText();
    }
    
    void updateMonth()
    {
        TextView tvMonth =  (TextView)parent.findViewById(R.id.month_text_view);
        // The counter always shows the localized short name, whatever format the text uses.
        tvMonth.setText(Utilities.getMonthShortName(context,monthCurrent,false));
        tvMonth.setTextColor(monthEnable?0xFF000000:0xFFCCCCCC);
        
        fromPickerToText();
    }
    
    
    void updateYear()
    {
        TextView tvYear =  (TextView)parent.findViewById(R.id.year_text_view);
        tvYear.setText(Integer.toString(yearCurrent));
        tvYear.setTextColor(yearEnable?0xFF000000:0xFFCCCCCC);
        
        fromPickerToText();
    }


    /**
     * Lowercases with the device locale so that month names match the lowercased lists, and pads
     * both ends with a space so that patterns that begin and end with \D+ still match a date at
     * the very start or end: "2012" becomes " 2012 ".
     */
    static String detectDateNormalize(Activity context,String date)
    {
        return " "+date.toLowerCase(context.getResources().getConfiguration().locale)+" ";
        
    }
    /**
     * Parse result in which -1 marks a part that was not found; matched is true as soon as any one
     * part was found.
     */
    public static class DateInfo
    {
        public int day    = -1;
        public int month  = -1;
        public int year   = -1;
        
        public boolean matched()
        {
            return day!=-1 || month!=-1 || year!=-1;
        }
    }

    /**
     * Finds the first four-digit number that starts with 1 or 2 and has a non-digit on each side,
     * so "born 1985" gives year 1985 while the digits of "19850" are not taken. A year outside
     * YEAR_MIN to YEAR_MAX leaves the result unmatched.
     */
    public static DateInfo detectDateYear(Activity context,String date)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        String RE = "\\D+([1-2][0-9][0-9][0-9])\\D+";
        
        // The pattern and groups are logged at error level on every parse; the log calls do not
        // affect the result.
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(int i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(1),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
        }
        
        return dateInfo;
    }
    /**
     * February always allows 29 days, so 29 February is accepted for any year. Any value that is
     * not 2, 4, 6, 9 or 11 gets 31.
     */
    private static int getMonthDayMax(int month)
    {
        return month == 2 ? 29 : 
               month == 4 ? 30 : 
               month == 6 ? 30 : 
               month == 9 ? 30 : 
               month == 11 ? 30 : 31;
    }
    /*
     *   3-8-2012 or 3-8
     */
    public static DateInfo detectDateMonthNumberLast(Activity context,String date)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        // Group 1 is the day, group 2 the month and group 4 the year; group 3 only wraps the
        // optional "-year" tail. " 3-8-2012 " gives day 3, month 8 and year 2012.
        String RE = "\\D+([0-3]?[0-9])\\s*-\\s*([0-1]?[0-9])\\s*(-\\s*([1-2][0-9][0-9][0-9]))?\\D+";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(int i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            // The year is checked by itself, so a year out of range is dropped while the day and
            // month can still be kept.
            int year = Utilities.stringToInt(m.group(4),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            int month  = Utilities.stringToInt(m.group(2),-1);
            
            if(month >= 1 && month <= 12)
                dateInfo.month = month;
            
            // A day is read only when the month was accepted, and it is checked against that
            // month: "31-4" gives month 4 with no day, because April allows 30.
            if(dateInfo.month!=-1)
            {
                int day    = Utilities.stringToInt(m.group(1),-1);
            
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }
        }
        
        return dateInfo;
    }
    
    
    /*
     *   8-3-2012 or 8-3
     */
    public static DateInfo detectDateMonthNumberFirst(Activity context,String date)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        // This is the same shape as the day-first pattern with groups 1 and 2 swapped, except that
        // the day may also be the "??" placeholder. For
        // "8-3-2012" this gives month 8, day 3 and year 2012.
        String RE = "\\D+([0-1]?[0-9])\\s*-\\s*(?:([0-3]?[0-9])|\\?\\?)\\s*(-\\s*([1-2][0-9][0-9][0-9]))?\\D+";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(int i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(4),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            int month  = Utilities.stringToInt(m.group(1),-1);
            
            if(month >= 1 && month <= 12)
                dateInfo.month = month;
            
            if(dateInfo.month!=-1)
            {
                // With the "??" alternative group 2 does not take part in the match, so for
                // "08-??-2012" it is null.
                int day    = Utilities.stringToInt(m.group(2),-1);
            
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }
        }
        
        return dateInfo;
    }
    
    /*
     *   3 aug 2012 or 3 aug
     */
    public static DateInfo detectDateMonthNameLast1(Activity context,String date)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        // Builds one alternation from the twelve English short names plus, after a "|", the twelve
        // localized ones, all lowercased because the input was lowercased.
        String monthNames1 = "";
        int i;
        for(i = 1;i<=12;i++)
            monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,true).toLowerCase();
        
        String monthNames2 = "";
        monthNames2+="|";
        for(i = 1;i<=12;i++)
            monthNames2+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,false).toLowerCase(context.getResources().getConfiguration().locale);
        
        // The day is required here: group 1 is the day, group 2 the name and group 3 the optional
        // year.
        String RE = "\\D+([0-3]?[0-9])\\s*("+monthNames1+monthNames2+")\\s*([1-2][0-9][0-9][0-9])?\\D+";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(3),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            String monthName  = m.group(2);
            
            // Whatever getMonthIndex returns is stored as the month without a range check; the day
            // is read only when that value is not -1.
            int month = Utilities.getMonthIndex(context,monthName);
            
            
            dateInfo.month = month;
            
            if(month!=-1)
            {
                int day    = Utilities.stringToInt(m.group(1),-1);
            
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }            
        }
        
        return dateInfo;
    }
    
    /*
     *   3 aug 2012 or aug 2012 or 3 aug
     */
    public static DateInfo detectDateMonthNameLast2(Activity context,String date)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        String monthNames1 = "";
        int i;
        for(i = 1;i<=12;i++)
            monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,true).toLowerCase();
        
        String monthNames2 = "";
        monthNames2+="|";
        for(i = 1;i<=12;i++)
            monthNames2+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,false).toLowerCase(context.getResources().getConfiguration().locale);
        
        // Unlike detectDateMonthNameLast1, the day is optional, so a month name followed by a year
        // matches with only month and year.
        String RE = "\\D+([0-3]?[0-9])?\\s*("+monthNames1+monthNames2+")\\s*([1-2][0-9][0-9][0-9])?\\D+";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(3),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            String monthName  = m.group(2);
            
            int month = Utilities.getMonthIndex(context,monthName);
            
            dateInfo.month = month;
            if(month!=-1)
            {
                int day    = Utilities.stringToInt(m.group(1),-1);
                
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }
        }
        
        return dateInfo;
    }
    /*
     *   3 aug 2012 or aug 2012 or 3 august
     */
    public static DateInfo detectDateMonthNameLast(Activity context,String date,boolean english,boolean foreign)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        String monthNames1 = "";
        int i;
        if(english)
        {
            for(i = 1;i<=12;i++)
                monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,true).toLowerCase();
        }
        // The "|" separator is needed only when both lists are present, otherwise the alternation
        // would have an empty branch.
        if(foreign && english)
            monthNames1+="|";
        String monthNames2 = "";
        
        if(foreign)
        {
            
            for(i = 1;i<=12;i++)
                monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,false).toLowerCase(context.getResources().getConfiguration().locale);
        }
        // The \S* after the name lets a full month name match through its short prefix while group
        // 2 captures only the short form, which is what getMonthIndex receives; "3 august 2012"
        // therefore gives day 3, year 2012 and the month for the captured short name.
        String RE = "\\D+([0-3]?[0-9])?\\s*("+monthNames1+monthNames2+")\\S*\\s*([1-2][0-9][0-9][0-9])?\\D+";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(3),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            String monthName  = m.group(2);
            
            int month = Utilities.getMonthIndex(context,monthName);
            
            dateInfo.month = month;
            if(month!=-1)
            {
                int day    = Utilities.stringToInt(m.group(1),-1);
                
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }
        }
        
        return dateInfo;
    }
    
    /*
     *   aug 3 2012
     */
    public static DateInfo detectDateMonthNameFirst(Activity context,String date,boolean english,boolean foreign)
    {
        String s;
        s = detectDateNormalize(context,date);
        
        DateInfo dateInfo=new DateInfo();
        String monthNames1 = "";
        int i;
        if(english)
        {
            for(i = 1;i<=12;i++)
                monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,true).toLowerCase();
        }
        if(foreign && english)
            monthNames1+="|";
        String monthNames2 = "";
        
        if(foreign)
        {
            
            for(i = 1;i<=12;i++)
                monthNames1+= (i>1 ? "|":"")+Utilities.getMonthShortName(context,i,false).toLowerCase(context.getResources().getConfiguration().locale);
        }
        // This pattern has no \D+ boundaries, so the name can be found anywhere in the text. Group
        // 2 takes the digits straight after the name and group 3 the digits after at least one
        // space: " aug 3 2012 " gives name "aug", day 3 and year 2012, when "aug" is in the list.
        String RE = "("+monthNames1+monthNames2+")\\S*\\s*([0-9]*)\\s+([0-9]*)";
        
        Log.e("FendeLix","RE: "+RE);
        
        
        Pattern p = Pattern.compile(RE);
        Matcher m = p.matcher(s);
        boolean  b = m.find();
        
        if (b)
            for(i=1; i <= m.groupCount(); i++)
        {
            Log.e("FendeLix",Integer.toString(i)+" "+m.group(i));
        }
        
        
        if(b)
        {
            int year = Utilities.stringToInt(m.group(3),-1);
            
            if(year >= YEAR_MIN && year <= YEAR_MAX)
                dateInfo.year = year;
            
            String monthName  = m.group(1);
            
            int month = Utilities.getMonthIndex(context,monthName);
            
            dateInfo.month = month;
            if(month!=-1)
            {
                int day    = Utilities.stringToInt(m.group(2),-1);
                
                if(day >= 1 && day<=getMonthDayMax(month))
                    dateInfo.day = day;
            }
        }
        
        return dateInfo;
    }
    
    
    /*
     *   Tries the month name formats first, then the numeric formats, then a bare year.
     */
    public static DateInfo detectDate(Activity context,String date)
    {
        // Stays all -1 when no parser matches.
        DateInfo dateInfo = new DateInfo();
        DateInfo dateInfoParsed;
        DateInfo dateInfoNameLast;
        
        dateInfoNameLast =  detectDateMonthNameLast(context,date,true,true);
        
        // A month-name match is accepted at once only if it also found a day or a year; a bare
        // month is held back in case the month-first form finds more.
        if(dateInfoNameLast.matched() && (dateInfoNameLast.day!=-1 || dateInfoNameLast.year!=-1))
        {
            dateInfo = dateInfoNameLast;  
        }
        else
        {
            dateInfoParsed = detectDateMonthNameFirst(context,date,true,true);
            if(dateInfoParsed.matched() && (dateInfoParsed.day!=-1 || dateInfoParsed.year!=-1))
                dateInfo = dateInfoParsed;
            else
            {
                // A bare month name still beats every numeric form: "august" alone gives only the
                // month.
                if(dateInfoNameLast.matched())
                    dateInfo = dateInfoNameLast;
                else if(dateInfoParsed.matched())
                    dateInfo = dateInfoParsed;
                else
                {
                    // Day-first is tried before month-first, so "3-8" reads as 3 August, unless the
                    // stored format is month-number-first, which reverses the order. "12-25"
                    // fails here (month 25 is rejected and nothing matches), so it falls through
                    // and reads as 25 December.
                    boolean monthFirst = Utilities.loadFamilyDateFormat(context).equalsIgnoreCase("date_format_month_number_first");
                    dateInfoParsed = monthFirst ? detectDateMonthNumberFirst(context,date) : detectDateMonthNumberLast(context,date);
                    if(dateInfoParsed.matched())
                        dateInfo = dateInfoParsed;
                    else
                    {
                        dateInfoParsed = monthFirst ? detectDateMonthNumberLast(context,date) : detectDateMonthNumberFirst(context,date);
                        if(dateInfoParsed.matched())
                            dateInfo = dateInfoParsed;
                        else
                        {
                            // Last resort, so a lone year such as "in 1985" still fills the year.
                            dateInfoParsed = detectDateYear(context,date);
                            if(dateInfoParsed.matched())
                                dateInfo = dateInfoParsed;
                        }
                    }
                }
            }
        }
        
        return dateInfo;
    }
    
    
    
    /**
     * Parses the text, fills the counters and sets the check boxes. A missing day becomes 1 when a
     * month was found and today's day otherwise; a missing month or year becomes today's.
     */
    void fromTextToPicker(CheckBox cbDay,CheckBox cbMonth, CheckBox cbYear,String date)
    {
        
        DateInfo dateInfo = detectDate(context,date);
        
        if(dateInfo.day!=-1)
            dayCurrent = dateInfo.day;
        else
            if(dateInfo.month > -1)
                dayCurrent = 1;
            else
                dayCurrent = Calendar.getInstance().get(Calendar.DATE);
        if(dateInfo.month!=-1)
            monthCurrent = dateInfo.month;
        else
            monthCurrent = Calendar.getInstance().get(Calendar.MONTH) + 1; // base 0 => base 1
        
        if(dateInfo.year!=-1)
            yearCurrent = dateInfo.year;
        else
            yearCurrent = Calendar.getInstance().get(Calendar.YEAR) ;           
        
        
        fromPickerToTextEnabled = false;
        // Rebuilds the text from the parts just found, using the counters set above, so it must
        // follow them.
        String datePicker = buildDate(dateInfo.day>-1,dateInfo.month>-1,dateInfo.year>-1);
        date = date.trim();
        // The boxes are checked only when the trimmed text already equals, ignoring case, what
        // buildDate would write. With the month-number-last format, "03-08-2012" checks all three
        // boxes, while "3-8-2012" rebuilds as "03-08-2012" and checks none. Empty text never
        // checks any.
        boolean checkBoxState = !Utilities.isEmpty(date) && date.equalsIgnoreCase(datePicker);
                                               
        // Day comes before month: checking the day box also checks the month box through its
        // listener. Every parser sets a day only alongside a month, so the month box is then
        // checked as well.
        cbDay.setChecked  (dateInfo.day>-1   && checkBoxState);
        cbMonth.setChecked(dateInfo.month>-1 && checkBoxState);
        cbYear.setChecked (dateInfo.year>-1  && checkBoxState);
        
        // setChecked calls its listener only when the state changes, so all three counters are
        // refreshed here so that the new values show in every case.
        updateDay();
        updateMonth();
        updateYear();
        fromPickerToTextEnabled = true;
    }
   
    /**
     * Parses the text already in the field first, so the picker starts from it, and then re-parses
     * on every change.
     */
    void initDateTextCallback(final CheckBox cbDay,final CheckBox cbMonth, final CheckBox cbYear)
    {
        // initialize with the current value
        fromTextToPicker(cbDay,cbMonth,cbYear,etDate.getText().toString());
        
        TextWatcher watcherPicker = new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(fromTextToPickerEnabled)
                {                    
                    // Skipped while fromPickerToText is writing the field.
                    fromTextToPicker(cbDay,cbMonth,cbYear,s != null ? s.toString() : "");
                }
            }
            public void afterTextChanged(Editable s)
            {
                
            } 
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        };
        etDate.addTextChangedListener(watcherPicker);
    }
    
    
    
    /**
     * Uses the year plus image as a probe and returns whether any of it is visible, filling
     * rectIntersect with the visible part in the view's own coordinates. The first two rectangles
     * are used only for the log line.
     */
    public boolean isVisibleOnScreen(Rect rectIntersect)
    {
        ImageView ivYearPlus = (ImageView)parent.findViewById(R.id.year_plus_image_view);
        
        Rect r = new Rect();
        ivYearPlus.getLocalVisibleRect(r);
        Rect rg = new Rect();
        ivYearPlus.getGlobalVisibleRect(rg);
                
                Log.e("FendeLix","VIEW Global  RECT "+ rg + " LOCAL RECT "+r);
                
        
        return ivYearPlus.getLocalVisibleRect(rectIntersect);
    }
    

    /**
     * Static, so it is shared by every SmoothTouchListener of every picker: while one button is
     * held, ACTION_DOWN on another does not start a second repeat loop. UP or CANCEL on any
     * listener clears it.
     */
    static boolean pressed = false;
    /**
     * Sets the counters to today, finds the check boxes, wires the check box and button listeners,
     * and ends by attaching the text watcher.
     */
    void initCallbacks()
    {
        // default value
           dayCurrent = Calendar.getInstance().get(Calendar.DATE);
           monthCurrent = Calendar.getInstance().get(Calendar.MONTH) + 1;
           yearCurrent = Calendar.getInstance().get(Calendar.YEAR) ;
           
           
           
           final CheckBox cbDay   = (CheckBox)parent.findViewById(R.id.day_check_box);
           final CheckBox cbMonth = (CheckBox)parent.findViewById(R.id.month_check_box);
           final CheckBox cbYear  = (CheckBox)parent.findViewById(R.id.year_check_box);
           
           cbYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // The flag must follow the box before updateYear, because the text built there
                // reads it.
                yearEnable = isChecked;
                updateYear();
            }
        });
           
           // Created on the thread that builds the picker, and every repeat runnable runs on that
           // thread's looper.
           final Handler handler = new Handler();
           // year plus
           final Runnable RunYearPlus = new Runnable() {
               // Each tick steps, clamps, refreshes, checks the box (which enables the year
               // through its listener) and reposts itself after 250 ms, so a held button repeats
               // about four times a second until release removes it.
               public void run() {                   
                   CheckBox cbYear  = (CheckBox)parent.findViewById(R.id.year_check_box);
                   yearCurrent ++;
                   // Clamped to the current year, so at that year holding plus changes nothing.
                   if(yearCurrent > Calendar.getInstance().get(Calendar.YEAR))
                       yearCurrent = Calendar.getInstance().get(Calendar.YEAR);
                   updateYear();
                   cbYear.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           // year minus
           final Runnable RunYearMinus = new Runnable() {
               public void run() {                    
                   CheckBox cbYear  = (CheckBox)parent.findViewById(R.id.year_check_box);
                   yearCurrent --;
                   if(yearCurrent < YEAR_MIN)
                       yearCurrent = YEAR_MIN;
                   updateYear();
                   cbYear.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           
           
           // MONTH plus
           final Runnable RunMonthPlus = new Runnable() {
               public void run() {
                   // Wraps 12 round to 1, then pulls the day down into the new month: day 31 in
                   // month 1 becomes day 29 in month 2.
                   monthCurrent ++;
                   if(monthCurrent > 12)
                       monthCurrent = 1;
                   if(dayCurrent > getMonthDayMax(monthCurrent))
                       dayCurrent = getMonthDayMax(monthCurrent);
                   // The day is refreshed first so its clamped value is on screen before
                   // updateMonth rebuilds the text; each call also writes the text.
                   updateDay();
                   updateMonth();
                   // Checking the month box enables the month through its listener, so stepping a
                   // month always shows it in the text.
                   cbMonth.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           // MONTH minus
           final Runnable RunMonthMinus = new Runnable() {
               public void run() {
            
                   monthCurrent --;
                   if(monthCurrent < 1)
                       monthCurrent = 12;
                   if(dayCurrent > getMonthDayMax(monthCurrent))
                       dayCurrent = getMonthDayMax(monthCurrent);
                   updateDay();
                   updateMonth();
                   cbMonth.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           
           // DAY plus
           final Runnable RunDayPlus = new Runnable() {
               public void run() {
            
                   // Wraps within the current month: day 30 in month 4 goes to 1, and day 1 minus
                   // goes back to 30.
                   dayCurrent ++;
                   if(dayCurrent > getMonthDayMax(monthCurrent))
                       dayCurrent = 1;
                   updateDay();
                   // The day box's listener also checks the month box, keeping the day and month
                   // enabled together.
                   cbDay.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           // DAY minus
           final Runnable RunDayMinus = new Runnable() {
               public void run() {
            
                   dayCurrent --;
                   if(dayCurrent < 1)
                       dayCurrent = getMonthDayMax(monthCurrent);
                   updateDay();
                   cbDay.setChecked(true);
                   handler.postDelayed(this, 250);
               }
           };
           
           
           // Turns a press into a repeat: ACTION_DOWN removes any pending copy of the runnable and
           // posts it with no delay, and UP or CANCEL removes it.
           class SmoothTouchListener implements View.OnTouchListener
           {
               Runnable run = null;
               public SmoothTouchListener(Runnable runArg)
               {
                   run = runArg;
               }
               public boolean onTouch(View view, MotionEvent motionEvent)
               {
                   
                   Log.e("FendeLix","MOTIONNNNN "+motionEvent);
                   
                   // getAction is not masked, so pointer actions from a second finger match no
                   // case and are ignored.
                   switch (motionEvent.getAction())
                   {
                   case MotionEvent.ACTION_DOWN:
                       if(!pressed)
                       {
                           handler.removeCallbacks(run);
                           handler.postDelayed(run, 0);
                       }
                       pressed = true;
                       break;
                   case MotionEvent.ACTION_CANCEL:
                   case MotionEvent.ACTION_UP:
                       handler.removeCallbacks(run);
                       pressed = false;
                       break;
                   }
                   // Consuming every event keeps the view receiving the rest of the gesture,
                   // including the UP that stops the repeat.
                   return true;
               }
           }
           

           
           ImageView ivYearPlus = (ImageView)parent.findViewById(R.id.year_plus_image_view);
           ivYearPlus.setOnTouchListener(new SmoothTouchListener(RunYearPlus));
           
           
           ImageView ivYearMinus = (ImageView)parent.findViewById(R.id.year_minus_image_view);
           ivYearMinus.setOnTouchListener(new SmoothTouchListener(RunYearMinus));
        
        // month CheckBoxChange
        cbMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                monthEnable = isChecked;
                updateMonth();
                // Unchecking the month also unchecks the day, the reverse of the day listener
                // checking the month.
                if(!isChecked)
                    cbDay.setChecked(false);
            }
        });
        
        // month plus
        ImageView ivMonthPlus = (ImageView)parent.findViewById(R.id.month_plus_image_view);
        ivMonthPlus.setOnTouchListener(new SmoothTouchListener(RunMonthPlus));
        
        // month minus
        ImageView ivMonthMinus = (ImageView)parent.findViewById(R.id.month_minus_image_view);
        ivMonthMinus.setOnTouchListener(new SmoothTouchListener(RunMonthMinus));
        
        // DAY CheckBoxChange
        cbDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                dayEnable = isChecked;
                updateDay();
                if(isChecked)
                    cbMonth.setChecked(true);
            }
        });
        
        // DAY plus
        ImageView ivDayPlus = (ImageView)parent.findViewById(R.id.day_plus_image_view);
        ivDayPlus.setOnTouchListener(new SmoothTouchListener(RunDayPlus));
        
        
        // DAY minus
        ImageView ivDayMinus = (ImageView)parent.findViewById(R.id.day_minus_image_view);
        ivDayMinus.setOnTouchListener(new SmoothTouchListener(RunDayMinus));
        
        // Runs after every listener is registered, so the first parse's setChecked calls also set
        // the enable flags.
        initDateTextCallback(cbDay,cbMonth,cbYear);
    }
}
