/*
 * Posts one notification per family that has reminders enabled and has events matching today's day
 * and month. onStartCommand runs checkReminders on a worker thread, then posts a message to a
 * Handler created on the calling thread; that Handler calls stopSelf, so the service stops once
 * the scan ends. For each family, checkReminders opens a FamilyDbSource, queries today's members,
 * builds the notification text with the static helpers below, and closes the cursor and the
 * database. The helpers turn an event type into a label, a year count into an ordinal, and a
 * stored date into the number of years past.
 */
package com.fendelix.free;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class RemindersService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The no-argument Handler binds to the looper of the thread running onStartCommand, which
        // is the main thread, so stopSelf runs there after the worker thread finishes.
        Handler loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                stopSelf();
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Database and notification work runs off the main thread. The message below is
                // sent only after this call returns, so the service is not stopped in the middle
                // of the scan.
                checkReminders();                    
                // send message
                loadHandler.sendMessage(new Message());
            }
        });
        thread.start();
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    void checkReminders() {
        List<String> familyNames;
        int counterMyFamilies;
        
        // Counts only families with reminders enabled and is used as the notification id, so each
        // such family gets its own notification. With families A (enabled), B (disabled) and C
        // (enabled), A gets id 1 and C gets id 2, whether or not they have events.
        counterMyFamilies = 0;
        familyNames = Utilities.getMyFamilies(this);
        for (String familyName : familyNames) {
            Log.e("FendeLix", "Reminders: '" + familyName + "' family.");
            if (Utilities.isFamilyRemindersEnabled(this, familyName)) {
                int matchesCount;
                
                counterMyFamilies++;
                FamilyDbSource dbManager = new FamilyDbSource(this, familyName);
                dbManager.open();
                // Calendar.MONTH is zero-based, so January yields 0 and is shifted to 1 here.
                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int day = Calendar.getInstance().get(Calendar.DATE);
                Cursor c = dbManager.getMembersByEventMonthIII(this, familyName, day, month, Utilities.loadCalendarEvents(this), true, Utilities.loadCalendarFilteroutPassedAwayMembers(this), Utilities.loadCalendarFilteroutDivorcedSpouses(this));
                matchesCount = c.getCount();
                if (matchesCount > 0) {
                    // A cursor starts before its first row, so this move is needed before any
                    // getString call.
                    c.moveToFirst();
                    String notification = "";
                    String expandedNotification = "";
                    String ticker;
                    Intent intent = new Intent(this, ForwardActivity.class);
                    intent.putExtra("source", "sourceReminders");
                    intent.putExtra("FamilyName", familyName);
                    intent.putExtra("forwardToPage", "pageCalendar");
                    // Intent.filterEquals ignores extras, so a per-family action keeps the intents
                    // of different families from being treated as equal.
                    intent.setAction("ACTION:" + familyName);
                    // One match gives a personal line with the member's name, the ordinal years
                    // and the event label. More than one match gives a count and a comma-separated
                    // list of names.
                    if (matchesCount == 1) {
                        String memberFullName = Member.formNormalName(Utilities.acceptNull(c.getString(c.getColumnIndex("name"))));
                        int eventType = c.getInt(c.getColumnIndex("type"));
                        // Prepare display
                        notification = memberFullName + " (" + familyName + " " + getString(R.string.family) + ")";
                         String firstName = extractMemberFirstName(memberFullName);
                        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
                        // Years since the year found in the row's date. This is 0 when the date
                        // holds no four-digit year, and decorateYears turns 0 into an empty
                        // string.
                        int years = calculateDatePastYears(c.getString(c.getColumnIndex("date")), thisYear);
                        expandedNotification = getString(R.string.today_is_members_event, firstName, decorateYears(this, years), getEventNiceName(this, eventType));
                        ticker = expandedNotification;
                        // Prepare intent
                        intent.putExtra("memberIndex", c.getString(c.getColumnIndex("_id")));
                    } else {
                        notification = getString(R.string.events_today, matchesCount) + " (" + familyName + " " + getString(R.string.family) + ")";
                        while (!c.isAfterLast()) {
                            String memberFullName = Member.formNormalName(Utilities.acceptNull(c.getString(c.getColumnIndex("name"))));
                            // Chain names 
                            if (!Utilities.isEmpty(expandedNotification)) {
                                expandedNotification += ", ";
                            }
                            expandedNotification += memberFullName;
                            c.moveToNext();
                        }
                        expandedNotification += ".";
                        ticker = notification;
                    }
                    Utilities.showNotification(this, counterMyFamilies, notification, expandedNotification, ticker, intent);
                }
                // Closed whether or not any row matched, before the loop moves on to the next
                // family.
                c.close();
                dbManager.close();
            }
        }
    }

    /**
     * True only for type 70, the type that getEventNiceName labels with the death_memory string.
     */
    static boolean isEventSad(int type) {
        if (type == 70) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Types without a case below keep the literal label "event".
     */
    static String getEventNiceName(ContextWrapper cw, int type) {
        String eventName = "event";
        
        if (type == 60) {
            eventName = cw.getString(R.string.birthday);
        } else if (type == 70) {
            eventName = cw.getString(R.string.death_memory);
        } else if (type == 260) {
            eventName = cw.getString(R.string.engagement_celebration);
        } else if (type == 270) {
            eventName = cw.getString(R.string.anniversary);
        }
        return eventName;
    }
    
    
    /**
     * Returns the count, its ordinal suffix and a trailing space, so the caller's format can place
     * it straight before the event name. A zero or negative count gives an empty string. For 21,
     * 21 % 100 is 21 and 21 % 10 is 1, so the suffix is number_st. For 112, 112 % 100 is 12, so
     * number_th stays.
     */
    static String decorateYears(ContextWrapper cw, int years) {
        String yearsDecorated;
        
        if (years <= 0) {
            yearsDecorated = "";
        } else {
            yearsDecorated = Integer.toString(years);
            String ending = cw.getString(R.string.number_th);
            // Every value whose last two digits are 10 to 20 keeps number_th, which covers 11, 12
            // and 13, as well as 111, 112 and 113.
            if (years % 100 < 10 || years % 100 > 20) {
                if (years % 10 == 1) {
                    ending = cw.getString(R.string.number_st);
                } else if (years % 10 == 2) {
                    ending = cw.getString(R.string.number_nd);
                } else if (years % 10 == 3) {
                    ending = cw.getString(R.string.number_rd);
                }
            }                    
            yearsDecorated = yearsDecorated + ending + " ";
        }
        
        return yearsDecorated;
    }
    
    
    /**
     * Takes the text before the first space. String.split drops trailing empty strings, so a name
     * made only of spaces yields an empty array and the whole text is returned. An empty name
     * yields one empty element.
     */
    static String extractMemberFirstName(String memberFullName) {
        String[] splits;
        String firstName;
        
        splits = memberFullName.split(" ");
        if (splits != null && splits.length > 0) {
            firstName = splits[0];
        } else {
            firstName = memberFullName;
        }
        
        return firstName;
    }
    
    
    /**
     * String.matches needs the whole text to match, so the .* on each side lets the four digits
     * sit anywhere. The leading .* is greedy, so when there are several four-digit runs the last
     * one wins. The first digit must be 1 to 9, and an empty string is returned when nothing
     * matches.
     */
    static String extractDateYear(String date) {
        String year;
        
        year = "";
        String re = ".*([1-9][0-9][0-9][0-9]).*";
        if (date.matches(re)) {
            year = date.replaceFirst(re, "$1");
        }

        return year;
    }
    
    
    /**
     * Subtracts the extracted year from todaysYear: a date holding 1950 with todaysYear 2000 gives
     * 50. Returns 0 when no year is found, and a year later than todaysYear gives a negative
     * count. parseInt cannot fail here because a found year is four digits.
     */
    static int calculateDatePastYears(String date, int todaysYear) {
        int pastYears;
        String year = extractDateYear(date);
        
        pastYears = 0;
        if (!Utilities.isEmpty(year)) {
            pastYears = todaysYear - Integer.parseInt(year);
        }

        return pastYears;
    }
    
}
