package com.fendelix.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.fendelix.core.CustomDatePickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the calendar, its date check, the reminders and the change log rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatesRulesTest {
	static Activity family(String name) {
		return Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("FamilyName", name)).get();
	}

	static String read(Activity activity, String date) {
		CustomDatePickerView.DateInfo d = CustomDatePickerView.detectDate(activity, date);
		return d.day + "/" + d.month + "/" + d.year;
	}

	/** "Check dates" reads a stored date in any of the ways people write it. */
	@Test
	public void datesAreReadWhicheverWayTheyAreWritten() {
		Activity a = family("Rules");
		assertEquals("3/8/2012", read(a, "3 AUG 2012"));
		assertEquals("3/8/2012", read(a, "Aug 3 2012"));
		assertEquals("3/8/2012", read(a, "3 August 2012"));
		assertEquals("-1/8/1901", read(a, "AUG 1901"));
		assertEquals("3/8/2012", read(a, "3-8-2012"));
		// day first where it can be; a month over 12 means the month came first
		assertEquals("25/12/1990", read(a, "12-25-1990"));
		// a day the month does not have is dropped
		assertEquals("-1/2/-1", read(a, "31-2"));
		assertEquals("-1/-1/1850", read(a, "ABT 1850"));
	}

	/** In a family kept month first, dates are read month first, also with the day left out as "??". */
	@Test
	public void monthFirstFamilyReadsItsDatesMonthFirst() {
		Activity a = family("Rules");
		Utilities.putFamilyDateFormat(a, "date_format_month_number_first");
		assertEquals("3/8/2012", read(a, "08-03-2012"));
		assertEquals("-1/8/2012", read(a, "08-??-2012"));
	}

	/** A reminder's years take their English ordinal: 111, 112 and 113 end in th like 11 to 13. */
	@Test
	public void reminderYearsTakeTheirOrdinal() {
		Activity a = family("Rules");
		assertEquals("112th ", RemindersService.decorateYears(a, 112));
		assertEquals("122nd ", RemindersService.decorateYears(a, 122));
	}

	static List<String> eventsOn(Activity a, int day, int month) {
		FamilyDbSource db = new FamilyDbSource(a, "Rules");
		db.open();
		Cursor c = db.getMembersByEventMonthIII(a, "Rules", day, month, Arrays.asList(60), true, false, false);
		List<String> ids = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			ids.add(c.getString(c.getColumnIndex("_id")));
		c.close();
		db.close();
		return ids;
	}

	/** The reminders pick the day's events: the day matches whole, with or without a leading zero, in the family's format. */
	@Test
	public void eventsOfADayMatchTheWholeDayInTheFamilysFormat() {
		Activity a = family("Rules");
		FamilyDbSource db = new FamilyDbSource(a, "Rules");
		db.open();
		String[][] births = { { "A", "5 MAR 1950" }, { "B", "15 MAR 1950" }, { "C", "05 MAR 1960" }, { "D", "5 APR 1950" },
				{ "E", "05-03-1970" }, { "F", "5-3" }, { "G", "15-03-1970" } };
		for (String[] b : births) {
			db.insertMemberNew(b[0], "X /" + b[0] + "/", false, "", new ArrayList<>(), false, false);
			db.insertInfo(-1, 60, b[0], "", b[1], "", "", false, -1);
		}
		db.close();
		assertEquals(Arrays.asList("A", "C"), sorted(eventsOn(a, 5, 3)));
		Utilities.putFamilyDateFormat(a, "date_format_month_number_second");
		assertEquals(Arrays.asList("E", "F"), sorted(eventsOn(a, 5, 3)));
	}

	static List<String> sorted(List<String> l) {
		l.sort(null);
		return l;
	}

	static String birth(Activity a, String memberId) {
		FamilyDbSource db = new FamilyDbSource(a, "Rules");
		db.open();
		String birth = db.getMember(memberId).birthDate;
		db.close();
		return birth;
	}

	/** Undo takes back the newer changes resting on the one undone; redo brings back the older ones first. */
	@Test
	public void undoAndRedoRunThroughTheChangesInOrder() {
		Activity a = family("Rules");
		FamilyDbSource db = new FamilyDbSource(a, "Rules");
		db.open();
		db.insertMemberNew("A", "Ann /Lee/", true, "", new ArrayList<>(), false, false);
		db.insertInfo(-1, 60, "A", "", "1 MAR 1950", "", "", false, -1);
		int info = db.getMemberInfoIdByType("A", 60);
		for (String date : new String[] { "2 MAR 1950", "3 MAR 1950", "4 MAR 1950" })
			db.updateInfo(info, "", date, "", "", "A", true, -1);
		Cursor log = db.getHistoryInfo(a);
		// newest first; undoing the oldest change takes the two newer ones with it
		log.moveToPosition(2);
		assertEquals(2, HistoryActivity.doCursor(a, db, log, true, false, false));
		assertEquals("4 MAR 1950", birth(a, "A"));
		HistoryActivity.doCursor(a, db, log, false, false, false);
		assertEquals("1 MAR 1950", birth(a, "A"));
		log.close();

		log = db.getHistoryInfo(a);
		log.moveToPosition(1);
		assertEquals(1, HistoryActivity.doCursor(a, db, log, false, false, false));
		assertEquals("3 MAR 1950", birth(a, "A"));
		log.close();
		db.close();
	}
}
