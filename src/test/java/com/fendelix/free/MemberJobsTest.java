/*
 * Drives the member screens through their views under Robolectric, as a user would. importFamily
 * declines the welcome, opens a fixture through ForwardActivity and waits for a five-row members
 * list, and every test starts from it. The helpers then build each gesture on top of one another:
 * row finds a list row, profile and quick tap or long-press it, field and addField work the
 * editor, and back and addPhoto hand results to waiting screens in pause, result, resume order.
 * Started screens are taken one at a time through App.next and App.nextIntent, so each test
 * consumes them in the order the app starts them. SearchDialog keeps the app data from the last
 * startSearch in a static field, which the search test reads back.
 */
package com.fendelix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.app.SearchManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.nio.file.StandardCopyOption;

/**
 * Each test builds its own state from importFamily, so a test does not depend on the ones before
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

	/** From the launcher: "No" to the welcome, then the fixture opened from a file viewer, which imports it. */
	static MembersActivity importFamily() throws Exception {
		App.launch();
		// On first run the launcher shows the welcome dialog, which must be dismissed before the
		// file import can proceed.
		App.press(App.waitForAlert(App.string(R.string.welcome_to_fendelix)), AlertDialog.BUTTON_NEGATIVE);
		File ged = new File(App.app().getCacheDir(), "smith.ged");
		try (InputStream in = MemberJobsTest.class.getResourceAsStream("/members-fixture.ged")) {
			// REPLACE_EXISTING lets this copy overwrite a smith.ged already left in the cache
			// folder.
			Files.copy(in, ged.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The explicit class sends the view intent straight to ForwardActivity instead of leaving
		// it to intent resolution.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ged)).setClass(App.app(), ForwardActivity.class);
		App.start(view);
		// ForwardActivity hands on to another screen, which is started here in turn. The members
		// page comes only from that screen, so both must run.
		App.start(App.nextIntent());
		final Intent[] next = new Intent[1];
		// A lambda cannot assign a local variable, so the intent it finds is kept in a one-slot
		// array; the wait polls until an intent has been started.
		App.waitFor("members page", () -> (next[0] = App.nextIntent()) != null);
		MembersActivity members = (MembersActivity) App.start(next[0]);
		ListView list = members.getListView();
		// The fixture holds five members and the list fills after loading, so the test waits for
		// all five rows before using them.
		App.waitFor("members listed", () -> list.getCount() == 5);
		return members;
	}

	/** Position of the list row showing the text. */
	static int row(ListView list, String text) {
		// Only rows laid out on screen are searched, and the first row whose texts contain the
		// text as a whole entry wins.
		for (int i = 0; i < list.getChildCount(); i++)
			if (App.texts(list.getChildAt(i)).contains(text))
				return i;
		// Fails with every text in the list, so a wrong name shows what was actually on screen.
		throw new AssertionError("no row '" + text + "' in " + App.texts(list));
	}

	/** Taps the member's row: the profile opens. */
	static Activity profile(MembersActivity members, String name) {
		ListView list = members.getListView();
		int pos = row(list, name);
		// A click with the row's view, position and id, the same arguments a tap would pass to the
		// list's listener.
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		return App.next();
	}

	static void type(Activity activity, String text) {
		// The virtual keyboard map turns each character into its key down and up events.
		// Dispatching them through the activity delivers them to the focused view.
		KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (KeyEvent e : keys.getEvents(text.toCharArray()))
			activity.dispatchKeyEvent(e);
	}

	/** The platform's search dialog, as far as the screen sees it: keeps the app data handed on to the search. */
	@Implements(SearchManager.class)
	public static class SearchDialog {
		static Bundle appData;

		@Implementation
		protected void startSearch(String query, boolean select, ComponentName screen, Bundle appSearchData, boolean global) {
			appData = appSearchData;
		}
	}

	@Test
	@Config(shadows = SearchDialog.class)
	public void membersListShowsDatesPhotosFiltersAndOpensProfile() throws Exception {
		MembersActivity members = importFamily();
		ListView list = members.getListView();
		View john = list.getChildAt(row(list, "Smith, John"));
		// Row texts include the birth date next to the name, and the icon must hold a drawable.
		assertTrue(App.texts(john).contains("12 MAR 1950"));
		assertNotNull(((ImageView) john.findViewById(R.id.icon)).getDrawable());

		// Without focus on the list the typed keys reach no text filter and the count stays at
		// five.
		list.requestFocus();
		type(members, "smi");
		// "smi" leaves three of the five members, and none of them is a Brown.
		App.waitFor("typed filter", () -> list.getCount() == 3);
		assertFalse(App.texts(list).toString().contains("Brown"));

		Activity profile = profile(members, "Smith, Tom");
		assertEquals(ProfileActivity.class, profile.getClass());
		// The profile shows given name first, where the list shows family name first.
		assertEquals("Tom Smith", ((TextView) profile.findViewById(R.id.id_label_profile_name)).getText().toString());

		// the search key; the search screen then sends the query with the app data
		members.onSearchRequested();
		// Builds by hand the intent the platform search screen would send, carrying the app data
		// captured by the shadow. The members screen must therefore read back its own app data to
		// run the search.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(App.app(), MembersActivity.class)
				.putExtra(SearchManager.QUERY, "Jones").putExtra(SearchManager.APP_DATA, SearchDialog.appData);
		MembersActivity found = (MembersActivity) App.start(search);
		// The query matches a single member.
		App.waitFor("search matches", () -> found.getListView().getCount() == 1);
		assertTrue(App.texts(found.getListView()).contains("Jones, Mary"));
	}

	/** Long-presses the member's row and picks the quick action. */
	static void quick(MembersActivity members, String name, String action) {
		ListView list = members.getListView();
		int pos = row(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		App.choose(App.alert(), action);
	}

	@Test
	public void quickActionsBookmarkAndRemoveMember() throws Exception {
		MembersActivity members = importFamily();
		quick(members, "Smith, John", App.string(R.string.show_profile));
		Intent profile = App.nextIntent();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The member's index as the profile screen receives it; the edit action below must pass
		// the same value.
		String john = profile.getStringExtra("memberIndex");
		quick(members, "Smith, John", App.string(R.string.show_tree));
		assertEquals(GraphActivity.class.getName(), App.nextIntent().getComponent().getClassName());
		quick(members, "Smith, John", App.string(R.string.edit_information));
		Intent edit = App.nextIntent();
		assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(john, edit.getStringExtra("memberIndex"));

		quick(members, "Smith, John", App.string(R.string.add_bookmark));
		// The bookmark is checked in stored state through Utilities, not through the screen.
		assertTrue(Utilities.checkBookmark(members, john));
		quick(members, "Jones, Mary", App.string(R.string.add_bookmark));
		// While one bookmark is held, a second is refused with the message formatted with 1.
		App.waitForAlert(App.string(R.string.msg_free_version_bookmarks, 1));
		quick(members, "Smith, John", App.string(R.string.remove_bookmark));
		// Removing the first bookmark clears it from stored state as well.
		assertFalse(Utilities.checkBookmark(members, john));

		quick(members, "Smith, Tom", App.string(R.string.remove_member));
		App.yes(App.waitForAlert(App.string(R.string.msg_remove_member)));
		// The removal needs a confirming yes and then a list reload, hence the wait for four rows.
		App.waitFor("Tom gone", () -> members.getListView().getCount() == 4);
		assertFalse(App.texts(members.getListView()).contains("Smith, Tom"));
		// Restarting the saved profile intent rereads the stored relations, so the father's
		// children now list only the remaining child.
		Activity johnProfile = App.start(profile);
		View children = johnProfile.findViewById(R.id.layout_children);
		assertEquals(java.util.Arrays.asList("Anna Smith"), App.texts(children));
	}

	/** The editor's row whose header is the label. */
	static View field(Activity edit, String label) {
		// Scans the editor's rows and skips any without a header view; header text must match the
		// label exactly.
		ViewGroup rows = edit.findViewById(R.id.RelativeLayout3);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView header = rows.getChildAt(i).findViewById(R.id.member_info_header);
			if (header != null && header.getText().toString().equals(label))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no field '" + label + "' in " + App.texts(rows));
	}

	/** "More", the "All fields" tab, tick the field, "Add"; returns its new row. */
	static View addField(Activity edit, String label) {
		// Opens the field chooser whose list and Choose button are used below.
		edit.findViewById(R.id.buttonMore).performClick();
		TabHost tabs = edit.findViewById(R.id.TabHost01);
		tabs.setCurrentTabByTag("tag1"); // Robolectric's TabHost keeps no tab views to tap
		ListView fields = edit.findViewById(R.id.list_fields);
		// Items come fresh from the adapter (getView with no recycled view), and every item
		// showing the label is clicked, which ticks it.
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			View item = fields.getAdapter().getView(i, null, fields);
			if (App.texts(item).contains(label))
				fields.performItemClick(item, i, fields.getAdapter().getItemId(i));
		}
		// Choose adds the ticked fields as editor rows; the idle lets posted work finish before
		// the new row is looked up.
		edit.findViewById(R.id.buttonChoose).performClick();
		App.idle();
		return field(edit, label);
	}

	static void setText(View row, int id, String text) {
		((EditText) row.findViewById(id)).setText(text);
	}

	@Test
	public void addMemberRefusesNoGenderThenSavesAndOpensProfile() throws Exception {
		MembersActivity members = importFamily();
		// Picks the entry by its text from the screen's options menu.
		App.options(members, App.string(R.string.add_member));
		Activity edit = App.next();
		assertEquals(ProfileEditActivity.class, edit.getClass());
		((EditText) edit.findViewById(ProfileEditActivity.VIEW_ID_NAME_GIVEN)).setText("Lucy");
		((EditText) edit.findViewById(ProfileEditActivity.VIEW_ID_NAME_FAMILY)).setText("Gray");
		// button1 saves. Without a gender the editor shows the alert below and stays open.
		edit.findViewById(R.id.button1).performClick();
		App.waitForAlert(App.string(R.string.msg_member_gender_must_be_specified));
		assertFalse(edit.isFinishing());

		((RadioButton) edit.findViewById(R.id.radio1)).performClick();
		setText(addField(edit, App.string(R.string.birth)), R.id.date_text, "3 MAY 1990");
		// a member has one birth: the field lists no longer offer it
		ListView fields = edit.findViewById(R.id.list_fields);
		for (int i = 0; i < fields.getAdapter().getCount(); i++)
			assertFalse(App.texts(fields.getAdapter().getView(i, null, fields)).contains(App.string(R.string.birth)));
		edit.findViewById(R.id.button1).performClick();
		// With gender and name set, the save finishes the editor and opens the new member's
		// profile.
		assertTrue(edit.isFinishing());
		Activity profile = App.next();
		assertEquals(ProfileActivity.class, profile.getClass());
		assertEquals("Lucy Gray", ((TextView) profile.findViewById(R.id.id_label_profile_name)).getText().toString());
		// The birth date typed into the field row appears among the profile's info rows.
		assertTrue(App.texts(profile.findViewById(R.id.RelativeLayout3)).contains("3 MAY 1990"));
		// A new members screen from the same intent is used, so the check reads the list as loaded
		// after the save.
		ListView list = ((MembersActivity) App.start(members.getIntent())).getListView();
		App.waitFor("Lucy listed", () -> App.texts(list).contains("Gray, Lucy"));
	}

	@Test
	public void namesFormatChangesListProfileAndTreeNames() throws Exception {
		// Format options are labelled with the given-name and family-name strings in square
		// brackets, so the labels here are built from the same resources.
		String given = "[" + App.string(R.string.given_name) + "]", family = "[" + App.string(R.string.family_name) + "]";
		MembersActivity members = importFamily();
		App.options(members, App.string(R.string.names_format_list));
		App.choose(App.alert(), given + " " + family);
		// Confirming rewrites every stored name, which the code below detects by the members
		// screen being destroyed or recreated.
		App.yes(App.waitForAlert("Members names will be updated"));
		App.waitFor("names rewritten", () -> members.isDestroyed() || members.isChangingConfigurations());
		// The restarted screen shows names in the new order, given name first.
		ListView list = ((MembersActivity) App.start(members.getIntent())).getListView();
		App.waitFor("list format", () -> App.texts(list).contains("John Smith"));

		// The list's context is the restarted members screen, not the one captured at the start.
		quick((MembersActivity) list.getContext(), "John Smith", App.string(R.string.show_profile));
		Activity profile = App.next();
		// Picks the menu item by id, not by text.
		App.menu(profile, R.id.names_format_profile_menuitem);
		// The upper-case family placeholder picks the format with the family name in capitals, so
		// "Smith" shows as "SMITH".
		App.choose(App.alert(), family.toUpperCase() + " " + given);
		// Restarting the profile from its own intent applies the chosen format.
		profile = App.start(profile.getIntent());
		assertEquals("SMITH John", ((TextView) profile.findViewById(R.id.id_label_profile_name)).getText().toString());

		App.options(profile, App.string(R.string.show_tree));
		Activity tree = App.next();
		App.options(tree, App.string(R.string.names_format_tree));
		App.choose(App.alert(), family + ", " + given);
		// The tree screen is restarted for the new format; its drawing view is added later, hence
		// the wait below.
		ViewGroup treeView = App.start(tree.getIntent()).findViewById(R.id.RelativeLayout1);
		App.waitFor("tree drawn", () -> treeView.getChildCount() > 0);
		List<String> drawn = new ArrayList<>();
		// Tree names are painted, not held in text views, so the view draws onto a canvas whose
		// drawText only records each string. The 800 by 800 bitmap only backs the canvas.
		treeView.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertTrue(drawn.toString(), drawn.contains("Smith, John"));
	}

	/** The profile's info row whose header is the label. */
	static View infoRow(Activity profile, String label) {
		// Matches a row by its first text only, so a row showing no text would fail on get(0).
		ViewGroup rows = profile.findViewById(R.id.RelativeLayout3);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (App.texts(rows.getChildAt(i)).get(0).equals(label))
				return rows.getChildAt(i);
		throw new AssertionError("no info '" + label + "' in " + App.texts(rows));
	}

	/** Flings along the profile's name line (the touches that reach the page's gesture detector). */
	static void swipe(Activity profile, boolean toLeft) {
		View main = profile.findViewById(R.id.RelativeLayout1), name = profile.findViewById(R.id.id_label_profile_name);
		// Example: a name line with top 100 and bottom 140 gives y = 120. The fling starts 5
		// pixels inside the name's left edge or the page's right edge.
		float y = (name.getTop() + name.getBottom()) / 2f, left = name.getLeft() + 5, right = main.getWidth() - 5;
		// Moves the clock on a second before the touches, so the new down event starts well after
		// any earlier touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One down, a move to the midpoint after 20 ms and an up at the far side after 40 ms: a
		// fast horizontal fling. toLeft starts at the right edge.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, toLeft ? right : left, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (left + right) / 2, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toLeft ? left : right, y, 0));
		// Lets the flipper finish the page change before the caller reads the displayed child.
		App.idle();
	}

	@Test
	public void profilePagesMapAndFacebookLinks() throws Exception {
		// Registers an activity with a geo view filter, so the package manager can resolve the map
		// intent the birth row sends.
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(App.app().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(App.app().getPackageManager()).addIntentFilterForActivity(maps, geo);

		Activity profile = profile(importFamily(), "Smith, John");
		ViewFlipper pages = profile.findViewById(R.id.viewflipper);
		// The profile opens on page 0, which lists relations: one spouse and two children in that
		// order.
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(Arrays.asList("Mary Jones"), App.texts(profile.findViewById(R.id.layout_spouses)));
		assertEquals(Arrays.asList("Tom Smith", "Anna Smith"), App.texts(profile.findViewById(R.id.layout_children)));

		swipe(profile, true);
		// A fling to the left moves to page 1, the info rows.
		assertEquals(1, pages.getDisplayedChild());
		infoRow(profile, App.string(R.string.birth)).findViewById(R.id.action_image).performClick();
		Intent map = App.nextIntent();
		// The map link carries a geo Uri that contains the birth place.
		assertEquals("geo", map.getData().getScheme());
		assertTrue(map.getDataString().contains("London"));
		infoRow(profile, "Facebook").findViewById(R.id.action_image).performClick();
		// The Facebook row opens a web address built from the member's stored id.
		assertEquals("http://www.facebook.com/app_scoped_user_id/10001", App.nextIntent().getDataString());

		swipe(profile, false);
		assertEquals(0, pages.getDisplayedChild());
		profile.findViewById(R.id.icon).performClick();
		// From page 0, tapping the photo icon jumps to page 2.
		assertEquals(2, pages.getDisplayedChild());

		// With the forwardToInfo extra the same profile opens directly on page 1.
		Activity info = App.start(new Intent(profile.getIntent()).putExtra("forwardToInfo", true));
		assertEquals(1, ((ViewFlipper) info.findViewById(R.id.viewflipper)).getDisplayedChild());
	}

	static void press(View button) {
		// Down and up at the view's corner with an idle between them, so the view handles the down
		// before the up arrives; performClick would skip the touch path.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		App.idle();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		App.idle();
	}

	@Test
	public void editInfoWithDatePickerShowsOnProfileAndInLog() throws Exception {
		MembersActivity members = importFamily();
		Activity profile = profile(members, "Brown, Peter");
		// The menu item with this id opens the profile editor for the shown member.
		App.menu(profile, R.id.notes_item);
		Activity edit = App.next();
		((EditText) edit.findViewById(ProfileEditActivity.VIEW_ID_NAME_GIVEN)).setText("Petra");
		((RadioButton) edit.findViewById(R.id.radio1)).performClick();
		View birth = addField(edit, App.string(R.string.birth));
		// Tapping the image shows the row's date picker, which starts from today.
		birth.findViewById(R.id.date_picker_image).performClick();
		assertEquals(View.VISIBLE, birth.findViewById(R.id.date_picker).getVisibility());
		press(birth.findViewById(R.id.year_minus_image_view));
		// One press of year-minus leaves the field showing only the year before the current one.
		String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 1);
		assertEquals(year, ((EditText) birth.findViewById(R.id.date_text)).getText().toString());
		setText(birth, R.id.place_text, "Paris");
		View death = addField(edit, App.string(R.string.death));
		setText(death, R.id.date_text, "31 JAN 2012");
		death.findViewById(R.id.date_picker_image).performClick();
		// Month-plus from the 31st of January clamps to the last day of February, the 29th in this
		// leap year, and writes the month in mixed case.
		press(death.findViewById(R.id.month_plus_image_view));
		assertEquals("29 Feb 2012", ((EditText) death.findViewById(R.id.date_text)).getText().toString());
		setText(addField(edit, App.string(R.string.occupation)), R.id.info_text, "Baker");
		setText(addField(edit, App.string(R.string.note)), R.id.info_text, "Moved abroad");
		edit.findViewById(R.id.button1).performClick();
		assertTrue(edit.isFinishing());
		// The editor was started for a result. Returning RESULT_OK to the profile with that
		// request makes it reload the saved member.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		assertEquals("Petra Brown", ((TextView) profile.findViewById(R.id.id_label_profile_name)).getText().toString());
		List<String> info = App.texts(profile.findViewById(R.id.RelativeLayout3));
		// A date and place share one info text, on two lines.
		assertTrue(info.toString(), info.containsAll(Arrays.asList(year + "\nParis", "Baker", "Moved abroad")));
		// radio1 made the member female, so the icon is built from the female drawable.
		assertEquals(R.drawable.female, shadowOf(((ImageView) profile.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// The log is opened from the members screen that stayed under the profile.
		members.findViewById(R.id.link_log_image).performClick();
		Activity log = App.next();
		// The log entry must list the new name, occupation, gender and birth place in this order.
		App.waitFor("change logged", () -> App.texts(log.getWindow().getDecorView()).toString().matches(".*Brown, Petra.*Baker.*Female.*Paris.*"));
	}

	/** Hands the finished child's result back to the screen that started it, which then resumes as on a device. */
	static void back(Activity parent, Activity child) {
		// Only a finished child has a result to hand back.
		assertTrue(child.isFinishing());
		Instrumentation device = new Instrumentation();
		// A device pauses the parent, delivers the result, then resumes it; screens that refresh
		// in onResume depend on this order.
		device.callActivityOnPause(parent);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		device.callActivityOnResume(parent);
		App.idle();
	}

	/** Options > Add relative > the relation > new member named given (gender if not fixed). */
	static void addNew(Activity profile, int relation, String given, int gender) {
		App.options(profile, App.string(R.string.add_relative));
		App.choose(App.alert(), App.string(relation));
		App.choose(App.alert(), App.string(R.string.add_member));
		Activity edit = App.next();
		((EditText) edit.findViewById(ProfileEditActivity.VIEW_ID_NAME_GIVEN)).setText(given);
		if (gender != 0)
			edit.findViewById(gender).performClick();
		edit.findViewById(R.id.button1).performClick();
		back(profile, edit);
	}

	/** Options > Add relative > the relation > select the existing member. */
	static void addExisting(Activity profile, int relation, String name, boolean toggleFilter, int listed) {
		App.options(profile, App.string(R.string.add_relative));
		App.choose(App.alert(), App.string(relation));
		App.choose(App.alert(), App.string(R.string.select_member));
		ListActivity select = (ListActivity) App.next();
		assertEquals(MembersSelectActivity.class, select.getClass());
		if (toggleFilter)
			select.findViewById(R.id.filter_image).performClick();
		// Waits until exactly the expected number of members is listed, so a wrong filter fails
		// here.
		App.waitFor(listed + " listed", () -> select.getListView().getCount() == listed);
		ListView list = select.getListView();
		int pos = row(list, name);
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		back(profile, select);
	}

	static List<String> shown(Activity profile, int layout) {
		return App.texts(profile.findViewById(layout));
	}

	/** Taps the options icon of the relative's row and picks the action. */
	static void manage(Activity profile, int layout, String name, int action) {
		// Clicks the options icon of every row showing the name; the dialog that opens last is the
		// one answered.
		ViewGroup rows = profile.findViewById(layout);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (App.texts(rows.getChildAt(i)).contains(name))
				rows.getChildAt(i).findViewById(R.id.options_image).performClick();
		App.choose(App.alert(), App.string(action));
	}

	@Test
	public void addAndManageRelatives() throws Exception {
		Activity peter = profile(importFamily(), "Brown, Peter");

		addNew(peter, R.string.add_father, "George", 0);
		// A new father takes the member's family name, and the missing mother shows as the unknown
		// placeholder.
		assertEquals(Arrays.asList("George Brown", "[ " + App.string(R.string.unknown) + " ]"), shown(peter, R.id.layout_parents));
		addNew(peter, R.string.add_mother, "Ruth", 0);
		// The mother was entered with only a given name, and no family name is added to it.
		assertEquals(Arrays.asList("George Brown", "Ruth"), shown(peter, R.id.layout_parents));
		addNew(peter, R.string.add_sibling, "Rita", R.id.radio1);
		assertEquals(Arrays.asList("Rita Brown"), shown(peter, R.id.layout_siblings));
		// With the filter toggled, four members are offered for the spouse.
		addExisting(peter, R.string.add_spouse, "Smith, Anna", true, 4);
		assertEquals(Arrays.asList("Anna Smith"), shown(peter, R.id.layout_spouses));
		addNew(peter, R.string.add_child, "Kid", R.id.radio0);
		// one child has no Move; its options are built again once a second child comes
		((ViewGroup) peter.findViewById(R.id.layout_children)).getChildAt(0).findViewById(R.id.options_image).performClick();
		assertFalse(App.texts(App.alert().getListView()).contains(App.string(R.string.move_child)));
		App.alert().dismiss();
		addNew(peter, R.string.add_child, "Kim", R.id.radio1);
		// Children are listed in the order they were added.
		assertEquals(Arrays.asList("Kid Brown", "Kim Brown"), shown(peter, R.id.layout_children));
		((ViewGroup) peter.findViewById(R.id.layout_spouses)).getChildAt(0).performClick();
		// Tapping the spouse row opens the spouse's profile, which lists this member as spouse, so
		// the link is stored both ways.
		assertEquals(Arrays.asList("Peter Brown"), shown(App.next(), R.id.layout_spouses));
		((ViewGroup) peter.findViewById(R.id.layout_parents)).getChildAt(0).performClick();
		// The new father's profile lists both siblings as his children.
		assertEquals(Arrays.asList("Peter Brown", "Rita Brown"), shown(App.next(), R.id.layout_children));

		manage(peter, R.id.layout_children, "Kim Brown", R.string.move_child);
		App.choose(App.alert(), App.string(R.string.move_up));
		// Move up swaps the second child with the first.
		assertEquals(Arrays.asList("Kim Brown", "Kid Brown"), shown(peter, R.id.layout_children));
		manage(peter, R.id.layout_children, "Kid Brown", R.string.remove_child);
		assertEquals(Arrays.asList("Kim Brown"), shown(peter, R.id.layout_children));
		manage(peter, R.id.layout_spouses, "Anna Smith", R.string.remove_spouse);
		manage(peter, R.id.layout_siblings, "Rita Brown", R.string.remove_sibling);
		manage(peter, R.id.layout_parents, "George Brown", R.string.remove_father);
		manage(peter, R.id.layout_parents, "Ruth", R.string.remove_mother);
		String unknown = "[ " + App.string(R.string.unknown) + " ]";
		// After the last removal both parent slots show the unknown placeholder again.
		assertEquals(Arrays.asList(unknown, unknown), shown(peter, R.id.layout_parents));
		assertEquals(Arrays.asList(), shown(peter, R.id.layout_siblings));
		assertEquals(Arrays.asList(), shown(peter, R.id.layout_spouses));
		assertEquals(Arrays.asList("Kim Brown"), shown(peter, R.id.layout_children));
		((ViewGroup) peter.findViewById(R.id.layout_children)).getChildAt(0).performClick();
		// The remaining child's profile still has this member as its first parent.
		assertEquals(Arrays.asList("Peter Brown"), shown(App.next(), R.id.layout_parents).subList(0, 1));
	}

	/** Options > Add photo, and the picker app returns the image file. */
	static void addPhoto(Activity profile, String name) throws Exception {
		App.options(profile, App.string(R.string.add_photo));
		// When no activity was started, nothing more is done;
		// photosAddSetProfileRemoveWithinFreeLimit then expects the free-version alert instead.
		if (App.nextIntent() == null)
			return;
		File png = new File(App.app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 60 by 80 PNG written to the cache serves as the picked image.
			Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The app starts a chooser whose wrapped intent asks for content.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Instrumentation device = new Instrumentation();
		device.callActivityOnPause(profile);
		// The picked file's Uri comes back as the result data, between pause and resume as on a
		// device.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		device.callActivityOnResume(profile);
		App.idle();
	}

	@Test
	public void photosAddSetProfileRemoveWithinFreeLimit() throws Exception {
		Activity profile = profile(importFamily(), "Smith, John");
		ViewGroup thumbs = profile.findViewById(R.id.photos_scroll_layout);

		addPhoto(profile, "one.png");
		// After the first photo, the profile switches to page 2 with the full photo shown and the
		// icon set from a bitmap.
		assertEquals(2, ((ViewFlipper) profile.findViewById(R.id.viewflipper)).getDisplayedChild());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_full_photo).getVisibility());
		assertTrue(((ImageView) profile.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		addPhoto(profile, "two.png");
		assertEquals(2, thumbs.getChildCount());
		// With two photos the thumbnail strip is visible.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.photos_scroll).getVisibility());
		addPhoto(profile, "three.png");
		// A third photo is refused with the free-version alert and no thumbnail is added.
		App.waitForAlert(App.string(R.string.free_version));
		assertEquals(2, thumbs.getChildCount());

		// Selects the second thumbnail, which the change and remove actions below act on.
		thumbs.getChildAt(1).performClick();
		App.options(profile, App.string(R.string.change_photo));
		// Change photo makes the selected photo the profile photo and confirms with a toast.
		assertEquals(App.string(R.string.profile_photo_changed), ShadowToast.getTextOfLatestToast());
		App.options(profile, App.string(R.string.remove_photo));
		App.yes(App.waitForAlert(App.string(R.string.remove_member_photo)));
		assertEquals(1, thumbs.getChildCount());
		// With one photo left the thumbnail strip is hidden again.
		assertEquals(View.GONE, profile.findViewById(R.id.photos_scroll).getVisibility());
	}
}
