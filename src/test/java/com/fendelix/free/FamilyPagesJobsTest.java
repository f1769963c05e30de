/*
 * End-to-end Robolectric tests that drive the app's pages through the App helper the way a user
 * would. importFixture is shared by all tests: it launches the app, declines the welcome dialog,
 * writes the GEDCOM fixture and a photo to external storage, and opens the file through
 * ForwardActivity, which ends on the members page. From there each test follows a page's link
 * (tree, calendar, bookmarks, change log, gallery, family info) and asserts on the views, dialogs
 * and intents that result. The helpers cover the usual steps: tree waits for a finished drawing,
 * touch turns a member box into screen coordinates, and rows and click read and tap list rows. The
 * calls keep a set order: App.next, nextIntent and start take the next screen or intent, so each
 * step consumes what the one before it started.
 */
package com.fendelix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fixture as the asserts use it: I1 John Smith, I2 Mary Brown (his wife), I3 Paul, I4 Anna, I5
 * Tom and I6, which makes 6 members (4 male, 2 female) over 4 generations; Paul's birthday and
 * Mary's 1952 event fall on today.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyPagesJobsTest {

	/**
	 * Launches the app, declines the sample and opens the fixture GEDCOM (dated around today, with a photo) as a file
	 * manager would; the import ends on the members page.
	 */
	static Activity importFixture() throws Exception {
		// The welcome dialog is matched by its text and its negative button declines the sample
		// family.
		App.launch();
		App.press(App.waitForAlert(App.string(R.string.welcome_to_fendelix)), DialogInterface.BUTTON_NEGATIVE);
		// The GEDCOM and its photo, john.png, are written side by side in a "tree" folder of
		// external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "tree");
		dir.mkdirs();
		try (InputStream in = FamilyPagesJobsTest.class.getResourceAsStream("/pages-fixture.ged")) {
			// The fixture's placeholders are filled in through date(): "@TODAY@" becomes today as
			// day and capital month (for example "7 MAR"), and "@NEXT@" becomes next month's
			// abbreviation ("APR").
			String ged = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("@TODAY@", date(0, "d MMM")).replace("@NEXT@", date(1, "MMM"));
			Files.write(new File(dir, "smith.ged").toPath(), ged.getBytes(StandardCharsets.UTF_8));
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "john.png"))) {
			// An 8x8 bitmap is enough for an image file the gallery can decode.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "smith.ged")));
		// The view intent is aimed at ForwardActivity directly, as a file manager's "open" would
		// reach it.
		view.setClass(App.app(), ForwardActivity.class);
		App.start(view);
		App.next();
		final Intent[] members = new Intent[1];
		// The import runs in the background, so the test polls for the members page's intent until
		// it appears and then starts it.
		App.waitFor("the imported family's members", () -> (members[0] = App.nextIntent()) != null);
		return App.start(members[0]);
	}

	static GraphActivity tree(Activity graph) {
		GraphActivity g = (GraphActivity) graph;
		// Until the view is attached and no refresh is running, membersPositions and the link maps
		// may not match the tree on screen.
		App.waitFor("the tree", () -> g.view != null && g.view.getParent() != null && !g.refreshInProgress);
		return g;
	}

	/** Taps (or long-presses) the middle of a hot spot of the drawn tree, as a finger on the screen. */
	static void touch(GraphActivity graph, RectF spot, boolean longPress) {
		// Hot-spot rectangles are in unscaled tree units: they are multiplied by the saved scale
		// and shifted by the view's window position; for example, a centre of (100, 40) at scale
		// 1.25 with the view at (0, 200) is touched at (125, 250).
		float scale = Utilities.loadGraphScaleRatio(graph);
		int[] at = new int[2];
		graph.view.getLocationInWindow(at);
		float x = at[0] + spot.centerX() * scale, y = at[1] + spot.centerY() * scale;
		// Down and up share one down time so they form a single gesture.
		long down = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		graph.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		App.idle();
	}

	static GraphViewClass view(GraphActivity graph) {
		return (GraphViewClass) graph.view;
	}

	static RectF spot(GraphActivity graph, String memberId) {
		return view(graph).membersPositions.get(memberId);
	}

	static RectF onlyKey(Map<RectF, ?> map) {
		// Fails unless there is exactly one key; the test uses it for a tree with a single up
		// link.
		assertEquals(1, map.size());
		return map.keySet().iterator().next();
	}

	static void assertStarts(Class<?> screen, String memberId, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Profile and tree screens receive the member id in the "memberIndex" extra.
		assertEquals(memberId, intent.getStringExtra("memberIndex"));
	}

	static GraphActivity openTree() throws Exception {
		Activity members = importFixture();
		members.findViewById(R.id.link_graph_image).performClick();
		return tree(App.next());
	}

	/** The tree, taps on members and on the up/down links, switching to ancestors. */
	@Test
	public void treeOpensProfilesAndReRootsThroughItsLinks() throws Exception {
		GraphActivity graph = openTree();
		// descendants of the first member, with his wife beside him
		assertTrue(view(graph) instanceof GraphViewDescen);
		assertEquals(new HashSet<>(Arrays.asList("I1", "I2", "I3", "I4", "I5")), view(graph).membersPositions.keySet());
		touch(graph, spot(graph, "I3"), false);
		assertStarts(ProfileActivity.class, "I3", App.nextIntent());

		// Tom's children lie past the generations shown: his down link re-roots the tree at him
		touch(graph, view(graph).linksDownPositions.get("I5"), false);
		Intent down = App.nextIntent();
		assertStarts(GraphActivity.class, "I5", down);
		// nextIntent only reports the intent, so the tree rooted at Tom has to be started by the
		// test.
		GraphActivity tom = tree(App.start(down));
		assertEquals(new HashSet<>(Arrays.asList("I5", "I6")), view(tom).membersPositions.keySet());

		// one parent: the up link goes straight to him
		touch(tom, onlyKey(view(tom).linksUpPositions), false);
		GraphActivity paul = tree(App.next());
		assertEquals("I3", paul.getIntent().getStringExtra("memberIndex"));

		// two parents: the up link asks which one
		touch(paul, onlyKey(view(paul).linksUpPositions), false);
		AlertDialog parents = App.alert();
		List<String> names = App.texts(parents.getWindow().getDecorView());
		// The dialog's texts are passed as the message so a failure shows what the dialog listed.
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.contains("John")) && names.stream().anyMatch(n -> n.contains("Mary")));
		App.choose(parents, "Mary");
		assertStarts(GraphActivity.class, "I2", App.nextIntent());

		// switch to the ancestors tree of the same member, and back through the options
		App.menu(paul, R.id.switch_graph_item);
		GraphActivity ancestors = tree(App.next());
		assertEquals("I3", ancestors.getIntent().getStringExtra("memberIndex"));
		assertTrue(view(ancestors) instanceof GraphViewAscen);
		assertEquals(new HashSet<>(Arrays.asList("I1", "I2", "I3")), view(ancestors).membersPositions.keySet());
		App.options(ancestors, App.string(R.string.descendants_tree));
		assertTrue(view(tree(App.next())) instanceof GraphViewDescen);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The tree's zoom, generations, font, dates, toggles and defaults, kept for the next tree; export as a PNG. */
	@Test
	public void treeDisplayControlsAreKeptAndTheTreeExportsAsPng() throws Exception {
		GraphActivity graph = openTree();
		View settings = graph.findViewById(R.id.settings_view);
		// The settings panel's starting state is read, not assumed, because the assert only checks
		// that the menu item flips it.
		boolean settingsShown = settings.getVisibility() == View.VISIBLE;
		App.menu(graph, R.id.toggle_display_settings);
		assertEquals(!settingsShown, settings.getVisibility() == View.VISIBLE);

		// The default depth is 3 generations; at 2, Tom (I5), the root's grandson, drops out of
		// the tree.
		assertEquals("3", text(graph, R.id.generations_text));
		graph.findViewById(R.id.generations_minus).performClick();
		tree(graph);
		assertEquals("2", text(graph, R.id.generations_text));
		assertFalse(view(graph).membersPositions.containsKey("I5"));

		// The font size is read first so the later checks can expect one more and, after restoring
		// defaults, the same value.
		int font = Integer.parseInt(text(graph, R.id.font_text));
		float boxHeight = spot(graph, "I1").height();
		graph.findViewById(R.id.font_plus).performClick();
		tree(graph);
		assertEquals(String.valueOf(font + 1), text(graph, R.id.font_text));
		assertTrue(spot(graph, "I1").height() > boxHeight);

		CheckBox dates = graph.findViewById(R.id.dates_checkbox);
		// Only the flip is asserted later, so the starting state of the dates box does not matter.
		boolean datesShown = dates.isChecked();
		dates.performClick();
		tree(graph);

		int width = view(graph).getMeasuredWidth();
		// Zoom in gives a scale of 1.25 and Fit followed by Out gives 0.75; both are read through
		// the saved ratio, which the next tree reads as well.
		graph.findViewById(R.id.buttonIn).performClick();
		App.idle();
		assertEquals(1.25f, Utilities.loadGraphScaleRatio(graph), 0.001f);
		assertTrue(view(graph).getMeasuredWidth() > width);
		graph.findViewById(R.id.buttonFit).performClick();
		graph.findViewById(R.id.buttonOut).performClick();
		App.idle();
		assertEquals(0.75f, Utilities.loadGraphScaleRatio(graph), 0.001f);

		// This menu item hides the zoom buttons, and the hidden state carries over to the next
		// tree.
		App.menu(graph, R.id.controls_item);
		assertEquals(View.GONE, graph.findViewById(R.id.buttonIn).getVisibility());
		// With spouses turned off, Mary (I2), John's wife, is no longer drawn.
		App.menu(graph, R.id.toggle_spouses_item);
		tree(graph);
		assertFalse(view(graph).membersPositions.containsKey("I2"));

		// the next tree opens with the same settings
		graph.findViewById(R.id.link_graph_image).performClick();
		GraphActivity again = tree(App.next());
		assertEquals("2", text(again, R.id.generations_text));
		assertEquals(String.valueOf(font + 1), text(again, R.id.font_text));
		assertEquals(!datesShown, ((CheckBox) again.findViewById(R.id.dates_checkbox)).isChecked());
		assertEquals(!settingsShown, again.findViewById(R.id.settings_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.buttonIn).getVisibility());
		assertFalse(view(again).membersPositions.containsKey("I2"));
		assertEquals(0.75f, Utilities.loadGraphScaleRatio(again), 0.001f);

		// Restore defaults is checked for generations, font and dates only; the scale and the
		// toggles are not asserted afterwards.
		again.findViewById(R.id.restore_defaults_button).performClick();
		tree(again);
		assertEquals("3", text(again, R.id.generations_text));
		assertEquals(String.valueOf(font), text(again, R.id.font_text));
		assertFalse(((CheckBox) again.findViewById(R.id.dates_checkbox)).isChecked());

		// export: a PNG in the export folder, offered to an image viewer
		App.menu(again, R.id.share_item);
		final Intent[] chooser = new Intent[1];
		// The export runs in the background; the chooser intent carries the viewer intent in
		// EXTRA_INTENT.
		App.waitFor("the exported tree", () -> (chooser[0] = App.nextIntent()) != null);
		Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		File png = new File(view.getData().getPath());
		assertEquals("member_tree.png", png.getName());
		// The file lands under Constants.APP_FOLDER_EXPORTS and must not be empty.
		assertTrue(png.getPath().startsWith(Constants.APP_FOLDER_EXPORTS));
		assertTrue(png.length() > 0);
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// Each row is built fresh with getView(i, null, list) and its texts joined with spaces, so
		// rows that are not laid out are read too; a list with no adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.add(String.join(" ", App.texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	static void click(ListView list, int position) {
		// Taps a freshly built row view with the row's position and id, then idles so that any
		// activity or dialog it starts is ready to be read.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		App.idle();
	}

	/** The member options on the tree (long-press) bookmark members; the bookmarks list. */
	@Test
	public void treeMemberOptionsBookmarkAndTheBookmarksListOpensAndRemoves() throws Exception {
		GraphActivity graph = openTree();
		// A long press on a member box opens that member's options dialog.
		touch(graph, spot(graph, "I3"), true);
		App.choose(App.alert(), App.string(R.string.add_bookmark));
		// the free version keeps one bookmark
		touch(graph, spot(graph, "I4"), true);
		App.choose(App.alert(), App.string(R.string.add_bookmark));
		// A second bookmark raises the free version's limit message (formatted with 1); declining
		// it leaves only Paul bookmarked, as the one-row list below shows.
		App.press(App.waitForAlert(App.string(R.string.msg_free_version_bookmarks, 1)), DialogInterface.BUTTON_NEGATIVE);
		touch(graph, spot(graph, "I3"), true);
		// For a member who is already bookmarked, the options offer "remove bookmark" instead.
		assertTrue(App.texts(App.alert().getWindow().getDecorView()).contains(App.string(R.string.remove_bookmark)));
		// adding a relative from the tree: an existing child for Paul, not the tree's root, is any member but Paul
		App.choose(App.alert(), App.string(R.string.add_relative));
		App.choose(App.alert(), App.string(R.string.add_child));
		App.choose(App.alert(), App.string(R.string.select_member));
		ListView select = ((ListActivity) App.next()).getListView();
		// Six members less Paul himself gives the 5 rows to wait for.
		App.waitFor("members to pick", () -> select.getCount() == 5);
		assertTrue(App.texts(select).contains("Smith, John"));
		assertFalse(App.texts(select).contains("Smith, Paul"));

		graph.findViewById(R.id.link_bookmarks_image).performClick();
		Activity bookmarks = App.next();
		ListView list = bookmarks.findViewById(R.id.bookmarks_listview);
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).contains("Paul"));
		click(list, 0);
		assertStarts(ProfileActivity.class, "I3", App.nextIntent());
		// The row's options icon is tapped on a freshly built view; removing Paul's bookmark
		// empties the list and shows the empty text.
		list.getAdapter().getView(0, null, list).findViewById(R.id.options_image).performClick();
		App.idle();
		App.choose(App.alert(), App.string(R.string.remove_bookmark));
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.empty_text).getVisibility());

		// bookmark another member, then remove all
		touch(graph, spot(graph, "I4"), true);
		App.choose(App.alert(), App.string(R.string.add_bookmark));
		graph.findViewById(R.id.link_bookmarks_image).performClick();
		bookmarks = App.next();
		list = bookmarks.findViewById(R.id.bookmarks_listview);
		assertTrue(rows(list).get(0).contains("Anna"));
		App.menu(bookmarks, R.id.remove_item);
		App.yes(App.waitForAlert(App.string(R.string.remove_all_bookmarks)));
		assertEquals(0, rows(list).size());
		// The saved bookmarks are checked as well as the list, so "remove all" must clear what is
		// stored too.
		assertTrue(Utilities.loadBookmarks(bookmarks).isEmpty());
	}

	static List<String> month(CalendarActivity calendar) {
		// Rows are read only once the month's loading flag has cleared.
		App.waitFor("the month's events", () -> !calendar.loadInProgress);
		return rows((ListView) calendar.findViewById(R.id.list));
	}

	/** Ticks or unticks a row of a multi-choice dialog. */
	static void tick(AlertDialog dialog, String label) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(label)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.idle();
				return;
			}
		throw new AssertionError("no row " + label);
	}

	/** Today moved on by some months, as the pattern writes it (months in capitals, as in the fixture). */
	static String date(int months, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, months);
		// Locale.US keeps English month abbreviations, and the upper-casing matches the fixture's
		// capital months; months 1 with "MMM" in March gives "APR".
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime()).toUpperCase(Locale.US);
	}

	/** The calendar: the month's events, month arrows, tap to profile; events, filters, sort, date format and check dates. */
	@Test
	public void calendarShowsTheMonthsEventsAsChosen() throws Exception {
		Activity members = importFixture();
		members.findViewById(R.id.link_calendar_image).performClick();
		CalendarActivity calendar = (CalendarActivity) App.next();
		// births and marriages; Mary, who passed away, is hidden
		String today = date(0, "d MMM");
		// By default only Paul's birthday shows for this month, as name, day and month, and year.
		assertEquals(Arrays.asList("Smith, Paul " + today + " 1976"), month(calendar));
		ListView list = calendar.findViewById(R.id.list);
		click(list, 0);
		Intent profile = App.nextIntent();
		assertStarts(ProfileActivity.class, "I3", profile);
		// A tap opens the profile with forwardToInfo set.
		assertTrue(profile.getBooleanExtra("forwardToInfo", false));

		App.options(calendar, App.string(R.string.filter));
		AlertDialog filter = App.alert();
		tick(filter, App.string(R.string.filter_passed_away_members));
		App.yes(filter);
		// The order is not asserted here, so the rows are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("Brown, Mary " + today + " 1952", "Smith, Paul " + today + " 1976")), new HashSet<>(month(calendar)));

		calendar.findViewById(R.id.right_arrow).performClick();
		String next = date(1, "MMM");
		assertTrue(month(calendar).containsAll(Arrays.asList("Smith, John 5 " + next + " 1975", "Brown, Mary 5 " + next + " 1975")));
		// The 2010 event does not show until its event type is ticked in the events dialog below.
		assertFalse(month(calendar).toString().contains("2010"));

		App.options(calendar, App.string(R.string.events));
		AlertDialog events = App.alert();
		// The event type labelled for info code 70 is ticked, which adds Mary's 2010 event to next
		// month.
		tick(events, Utilities.getMemberInfoLabel(calendar, 70));
		App.yes(events);
		assertTrue(month(calendar).contains("Brown, Mary 9 " + next + " 2010"));
		assertTrue(month(calendar).get(0).startsWith("Smith, John"));

		App.options(calendar, App.string(R.string.sort));
		// Sorting by member name moves "Brown, Mary" ahead of "Smith, John", which the default
		// order put first.
		App.choose(App.alert(), App.string(R.string.member_name));
		assertTrue(month(calendar).get(0).startsWith("Brown, Mary"));

		// a day-month-year number format; the stored dates are checked and rewritten for it
		App.options(calendar, App.string(R.string.date_format));
		// The format is chosen by its sample date, whose month is next month's number; it is
		// followed by the "Check current dates" prompt and the update dialog, where cbApply is
		// ticked before confirming.
		App.choose(App.alert(), "28-" + date(1, "MM") + "-1864");
		App.yes(App.waitForAlert("Check current dates"));
		AlertDialog update = App.waitForAlert(App.string(R.string.update_date_as));
		calendar.cbApply.performClick();
		App.yes(update);
		// After the rewrite, Mary's 2010 event shows as day-month-year numbers, for example
		// "09-04-2010".
		App.waitFor("the dates rewritten", () -> month(calendar).contains("Brown, Mary 09-" + date(1, "MM") + "-2010"));
		App.options(calendar, App.string(R.string.date_format));
		App.choose(App.alert(), App.string(R.string.check_dates));
		App.waitFor("the dates checked", () -> App.string(R.string.all_dates_correct_format).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		calendar.findViewById(R.id.left_arrow).performClick();
		// Back in the current month with the filter still on, only Mary's and Paul's events are
		// left.
		assertEquals(2, month(calendar).size());
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) App.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The reminders switch arms the daily alarm; it posts a notification that opens the event; boot re-arms it. */
	@Test
	public void remindersArmTheDailyAlarmWhichNotifiesAndBootRearmsIt() throws Exception {
		Activity members = importFixture();
		members.findViewById(R.id.link_calendar_image).performClick();
		CalendarActivity calendar = (CalendarActivity) App.next();
		// The reminders option's label ends with its current state in brackets, here on; after
		// choosing off, no alarm is scheduled, not even after a boot broadcast.
		App.options(calendar, App.string(R.string.reminders) + " (" + App.string(R.string.on) + ")");
		App.choose(App.alert(), App.string(R.string.off));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		App.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		App.idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		App.options(calendar, App.string(R.string.reminders) + " (" + App.string(R.string.off) + ")");
		App.choose(App.alert(), App.string(R.string.reminders_on));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm repeats every 86,400,000 ms (one day) and wakes the device at 11 o'clock local
		// time.
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
		// The alarm's PendingIntent starts RemindersService; the saved intent is reused below to
		// run the service by hand.
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RemindersService.class.getName(), service.getComponent().getClassName());

		// a reboot drops the alarm; the boot broadcast arms it again
		((AlarmManager) App.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		App.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		App.idle();
		// The re-armed alarm carries the same PendingIntent as the first.
		assertEquals(alarm.operation, alarms().getNextScheduledAlarm().operation);

		// the alarm fires: today's one event (Paul's birthday) gives one notification
		Robolectric.buildService(RemindersService.class, service).create().startCommand(0, 1);
		ShadowNotificationManager notes = shadowOf((NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE));
		App.waitFor("the reminder", () -> notes.size() == 1);
		Notification note = notes.getAllNotifications().get(0);
		assertTrue(note.extras.getString(Notification.EXTRA_TITLE).contains("Paul"));
		// The notification opens ForwardActivity, which goes through FamiliesActivity to the
		// calendar for Paul, and the calendar then forwards to his profile.
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(ForwardActivity.class.getName(), open.getComponent().getClassName());
		App.start(open);
		Activity families = App.next();
		assertEquals(FamiliesActivity.class, families.getClass());
		final Intent[] page = new Intent[1];
		App.waitFor("the calendar", () -> (page[0] = App.nextIntent()) != null);
		assertStarts(CalendarActivity.class, "I3", page[0]);
		App.start(page[0]);
		assertStarts(ProfileActivity.class, "I3", App.nextIntent());
	}

	/** The change log as (re)loaded after the action. */
	static ListView log(Activity history, Runnable action) {
		ListView list = history.findViewById(android.R.id.list);
		// The current adapter is recorded before the action so that only a newly loaded adapter
		// ends the wait; with no action, the first adapter to appear is enough.
		Object before = action == null ? null : list.getAdapter();
		if (action != null)
			action.run();
		App.waitFor("the change log", () -> list.getAdapter() != null && list.getAdapter() != before);
		return list;
	}

	static void logOptions(ListView list, int position, String item) {
		// Opens the options dialog of the row at that position and chooses the item with the given
		// label.
		list.getAdapter().getView(position, null, list).findViewById(R.id.options_image).performClick();
		App.idle();
		App.choose(App.alert(), item);
	}

	static boolean inTree(Activity from, String memberId) {
		from.findViewById(R.id.link_graph_image).performClick();
		// Opens a new tree from the page and reports whether the member is drawn in it.
		return view(tree(App.next())).membersPositions.containsKey(memberId);
	}

	/** The change log: a removal is logged; details; undo and redo (with the change it rests on); share; clear all. */
	@Test
	public void changeLogUndoesRedoesSharesAndClears() throws Exception {
		GraphActivity graph = openTree();
		touch(graph, spot(graph, "I4"), true);
		// Removing Anna from the tree writes two log entries: the member and her place as a child.
		App.choose(App.alert(), App.string(R.string.remove_member));
		App.yes(App.waitForAlert(App.string(R.string.msg_remove_member)));
		tree(graph);
		assertFalse(view(graph).membersPositions.containsKey("I4"));

		graph.findViewById(R.id.link_log_image).performClick();
		Activity history = App.next();
		ListView list = log(history, null);
		// newest first: the member, then her place as a child
		assertEquals(Arrays.asList("Smith, Anna " + App.string(R.string.member_removed_only) + " " + App.string(R.string.today) + " ",
				"Smith, Anna " + App.string(R.string.child_removed) + " " + App.string(R.string.today) + " "), rows(list));
		click(list, 0);
		// A tap on an entry opens its details, which name Anna.
		assertTrue(App.texts(App.alert().getWindow().getDecorView()).toString().contains("Anna"));
		App.alert().dismiss();

		// undoing the older change first undoes the newer one resting on it
		logOptions(list, 1, App.string(R.string.undo));
		// The confirmation says that one other change is undone with it.
		AlertDialog undo = App.waitForAlert(App.string(R.string.the_do_operation_will, App.string(R.string.undo), 1));
		list = log(history, () -> App.yes(undo));
		assertTrue(inTree(history, "I4"));
		// After the undo, the reloaded log is taken again, and the redo applies to the entry at
		// the top.
		logOptions(list, 0, App.string(R.string.redo));
		AlertDialog redo = App.waitForAlert(App.string(R.string.the_do_operation_will, App.string(R.string.redo), 1));
		list = log(history, () -> App.yes(redo));
		assertFalse(inTree(history, "I4"));

		logOptions(list, 0, App.string(R.string.share));
		// Share opens a chooser around an ACTION_SEND intent whose text names Anna.
		Intent send = App.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Anna"));

		App.menu(history, R.id.clear_all_item);
		AlertDialog clear = App.waitForAlert(App.string(R.string.clear_all_log_items));
		// After "clear all" the reloaded log has no rows and shows its empty text.
		assertEquals(0, log(history, () -> App.yes(clear)).getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.empty_text).getVisibility());
	}

	/** The gallery: the family's photos with the member's name; a tap opens the profile. */
	@Test
	public void galleryShowsPhotosWithTheirMember() throws Exception {
		Activity members = importFixture();
		members.findViewById(R.id.link_gallery_image).performClick();
		Activity gallery = App.next();
		// The photos load in the background; the page is ready when the progress view is gone.
		App.waitFor("the photos", () -> gallery.findViewById(R.id.progress).getVisibility() == View.GONE);
		Gallery photos = gallery.findViewById(R.id.gallery);
		assertEquals(1, photos.getAdapter().getCount());
		// The gallery shows names given-first, unlike the "Smith, John" style of the lists.
		assertEquals("John Smith", text(gallery, R.id.name_text));
		photos.performItemClick(photos.getSelectedView(), 0, photos.getAdapter().getItemId(0));
		App.idle();
		assertStarts(ProfileActivity.class, "I1", App.nextIntent());
	}

	/** Family info: statistics; "Change Source" picks another GEDCOM file as the family's source. */
	@Test
	public void familyInfoCountsMembersAndChangesTheSource() throws Exception {
		Activity members = importFixture();
		members.findViewById(R.id.link_family_info_image).performClick();
		Activity family = App.next();
		App.waitFor("the statistics", () -> family.findViewById(R.id.progress).getVisibility() == View.GONE);
		List<String> info = App.texts(family.getWindow().getDecorView());
		// Counts, sexes and generations share one text: "6 (4 males, 2 females)\n4 generations".
		assertTrue(info.toString(), info.contains("6 (4 " + App.string(R.string.males) + ", 2 " + App.string(R.string.females) + ")\n4 " + App.string(R.string.generations)));

		TextView general = family.findViewById(R.id.member_info_text);
		// The first tap on the link shows the source path; the second tap starts
		// FamiliesScanActivity to pick another file.
		tapLink(general);
		assertTrue(general.getText().toString().contains("smith.ged"));
		tapLink(general);
		Intent scan = App.nextIntent();
		assertEquals(FamiliesScanActivity.class.getName(), scan.getComponent().getClassName());
		String other = new File(Environment.getExternalStorageDirectory(), "tree/other.ged").getPath();
		// The pick comes back as a "filePathName" extra; the text then shows that path followed by
		// " (", and the path is saved as the family's source preference.
		shadowOf(family).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("filePathName", other));
		App.idle();
		assertTrue(general.getText().toString().contains(other + " ("));
		assertEquals(other, Utilities.getFamilyPref(family, "Smith", "family_source_path", ""));
	}

	/** A tap on the text's link. */
	static void tapLink(TextView text) {
		Spanned spanned = (Spanned) text.getText();
		// Uses the first ClickableSpan in the text; it fails with an index error if the text has
		// no link.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		App.idle();
	}
}
