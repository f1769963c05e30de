/*
 * Runs the jobs that talk to servers against the stubs server, which setUp starts before each
 * test. The Facebook session is cleared before and after each test, so no login carries over. The
 * helpers build on each other: logIn waits for device registration, openSample downloads the
 * sample family and opens its members list, profile chains both and opens a member, and friends
 * waits for the friends list. shareAndPush shares the sample, asks the server for the share id,
 * plays the incoming push through GcmIntentService and follows its notification. The tests then
 * check the stored preferences, the stubs' stored files and the screens that open.
 */
package com.fendelix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.fendelix.core.SharedFamiliesActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that reach the outside servers (played by the stubs server and the stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The sample's family name is used as list text, as an intent extra and to build the share's
	 * stored file name.
	 */
	static final String SAMPLE = "Kennedy (sample)";

	@Before
	public void setUp() {
		Stubs.start();
		// Clears any session a previous test left active.
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	static String pref(String key) {
		// An unset preference reads as empty, so isEmpty means the key is absent.
		return Utilities.getGlobalPref(App.app(), key, "");
	}

	/** Logs in through Families options, as the user does, and waits until the device is registered. */
	static void logIn(Activity families) {
		App.options(families, App.string(R.string.fb_login));
		// Login is asynchronous; the registered device id being stored is the signal that both
		// login and registration are done.
		App.waitFor("login and device registration", () -> !pref("last_reg_device_id").isEmpty());
	}

	static String optionsTexts(Activity activity) {
		// Opens the options dialog, reads its entries and dismisses it, so the next alert lookup
		// does not find this one.
		activity.findViewById(R.id.title_options).performClick();
		AlertDialog options = App.alert();
		String texts = App.texts(options.getListView()).toString();
		options.dismiss();
		return texts;
	}

	static boolean lists(Activity families, String name) {
		return App.texts(families.findViewById(R.id.listview_families)).contains(name);
	}

	/** Waits for the next started activity, which must be of the class, and shows it. */
	static Activity nextStarted(Class<? extends Activity> c) {
		Intent[] next = new Intent[1];
		App.waitFor(c.getSimpleName(), () -> (next[0] = App.nextIntent()) != null);
		// Fails if the started screen is not the expected class, before it is shown.
		assertEquals(c.getName(), next[0].getComponent().getClassName());
		return App.start(next[0]);
	}

	/** Waits for a row of the list that shows the text and clicks it. */
	static void clickRow(ListView list, String text) {
		int[] at = { -1 };
		App.waitFor("row '" + text + "'", () -> {
			// Searches the adapter rather than laid-out children, so rows still off screen are
			// found too.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (App.texts(list.getAdapter().getView(i, null, list)).toString().contains(text))
					return (at[0] = i) >= 0;
			return false;
		});
		View row = list.getAdapter().getView(at[0], null, list);
		list.performItemClick(row, at[0], list.getAdapter().getItemId(at[0]));
		App.idle();
	}

	/** Downloads the sample through Families options. */
	static void downloadSample(Activity families) {
		App.options(families, App.string(R.string.download_sample_family));
		App.waitFor("the sample in the list", () -> lists(families, SAMPLE));
	}

	/** Downloads the sample and opens it on its default page (Members). */
	static Activity openSample(Activity families) {
		downloadSample(families);
		clickRow((ListView) families.findViewById(R.id.listview_families), SAMPLE);
		// The sample opens on its members page by default.
		return nextStarted(MembersActivity.class);
	}

	static Activity friends() {
		Activity friends = nextStarted(FacebookFriendsActivity.class);
		// A known friend appearing in the list shows that the friends have loaded.
		App.waitFor("friends listed", () -> App.texts(friends.findViewById(R.id.bookmarksx_listview)).contains("Carter, Sam"));
		return friends;
	}

	/** Hands the result of a finished child activity to the activity that started it. */
	static void returnResult(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		// Unlike MemberJobsTest.back, the parent gets no pause or resume around the result.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		App.idle();
	}

	/** Logs in, opens the sample and the profile of the member whose row shows the name. */
	static Activity profile(String name) {
		Activity families = App.launch();
		logIn(families);
		ListActivity members = (ListActivity) openSample(families);
		clickRow(members.getListView(), name);
		return nextStarted(ProfileActivity.class);
	}

	@Test
	public void welcomeYesDownloadsAndImportsTheSampleFamily() {
		Activity families = App.launch();
		// Yes to the welcome downloads the sample and adds it to the list.
		App.yes(App.waitForAlert(App.string(R.string.welcome_to_fendelix)));
		App.waitFor("the sample in the list", () -> lists(families, SAMPLE));

		// a downloaded family has no source file of its own to show or change
		clickRow((ListView) families.findViewById(R.id.listview_families), SAMPLE);
		nextStarted(MembersActivity.class).findViewById(R.id.link_family_info_image).performClick();
		TextView general = App.next().findViewById(R.id.member_info_text);
		String shown = general.getText().toString();
		FamilyPagesJobsTest.tapLink(general);
		// The tap must leave the text unchanged and start no screen.
		assertEquals(shown, general.getText().toString());
		assertNull(App.nextIntent());
	}

	@Test
	public void viewIntentOnAGedcomLinkDownloadsAndImportsIt() {
		App.installSigned();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.treeapp.example/sharedFamilies/"
				+ Uri.encode(SAMPLE) + "/" + Uri.encode(SAMPLE + ".ged")));
		// The link must resolve to ForwardActivity through the app's intent filters.
		ResolveInfo handler = App.app().getPackageManager().resolveActivity(view, 0);
		assertEquals(ForwardActivity.class.getName(), handler.activityInfo.name);
		// the app reads a file's path, so it takes a file Uri and no content Uri, which has none
		assertEquals(ForwardActivity.class.getName(), App.app().getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("file:///mnt/sdcard/Brennan.ged")), 0).activityInfo.name);
		// A content Uri resolves to no activity.
		assertNull(App.app().getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://files.example/document/Brennan.ged")), 0));
		// Starts ForwardActivity with the link, naming its class explicitly.
		App.start(view.setClassName(App.app(), handler.activityInfo.name));
		Activity families = App.next();
		// ForwardActivity first opens the Families screen, and the download then opens the
		// family's members page.
		Activity members = nextStarted(MembersActivity.class);
		assertEquals(SAMPLE, members.getIntent().getStringExtra("FamilyName"));
		// The downloaded family is also recorded among the user's families.
		assertTrue(Utilities.getMyFamilies(families).contains(SAMPLE));
	}

	@Test
	public void facebookLoginStoresTheUserAndRegistersTheDevice() throws Exception {
		Activity families = App.launch();
		logIn(families);
		// Login stores the user's id and e-mail from the stubbed profile.
		assertEquals("100001", pref("facebook_me_id"));
		assertEquals("alex.morgan@example.com", pref("facebook_me_email"));
		// The stubs server keeps its table on disk, and the registered device id must appear
		// there.
		String users = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "store", "dynamodb", "fendelix_users.json")), "UTF-8");
		assertTrue(users.contains(pref("last_reg_device_id")));
		// The logout entry is formatted with the logged-in user's name.
		String logOut = App.string(R.string.fb_logout, "Alex Morgan");
		assertTrue(optionsTexts(families).contains(logOut));

		App.options(families, logOut);
		assertEquals("", pref("facebook_me_name"));
		// Logging out clears both the stored name and the device registration.
		assertEquals("", pref("last_reg_device_id"));
		assertTrue(optionsTexts(families).contains(App.string(R.string.fb_login)));
	}

	@Test
	public void importMemberFromFacebookPrefillsANewMember() {
		Activity members = openSample(App.launch());
		// With no session, importing from Facebook first asks to log in; yes logs in and opens the
		// friends list.
		App.options(members, App.string(R.string.import_member_fb));
		App.yes(App.waitForAlert(App.string(R.string.login_to_fb)));
		Activity friends = friends();
		ListView list = (ListView) friends.findViewById(R.id.bookmarksx_listview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(App.texts(list.getAdapter().getView(i, null, list)).toString());
		// me, my relatives and friends, sorted by name; Laura is both a sister and a friend
		assertEquals("[[Brooks, Daniel, Cousin], [Carter, Sam], [Morgan, Alex, Myself], [Morgan, Helen, Mother], "
				+ "[Morgan, Laura, Sister], [Morgan, Peter, Father], [Reed, Tom], [Walsh, Nina]]", rows.toString());
		clickRow(list, "Morgan, Helen");
		Activity edit = nextStarted(ProfileEditActivity.class);
		// The picked relative's given name, Facebook id and downloaded photo file are passed to
		// the new-member editor.
		assertEquals("Helen", edit.getIntent().getStringExtra("first_name"));
		assertEquals("100002", edit.getIntent().getStringExtra("fb_user_id"));
		assertTrue(new File(edit.getIntent().getStringExtra("photo")).length() > 0);
	}

	@Test
	public void addChildFromFacebook() {
		Activity profile = profile("John Fitzgerald");
		App.options(profile, App.string(R.string.add_relative));
		App.choose(App.alert(), App.string(R.string.add_child));
		App.choose(App.alert(), App.string(R.string.import_member_fb));
		Activity friends = friends();
		clickRow((ListView) friends.findViewById(R.id.bookmarksx_listview), "Reed, Tom");
		Activity edit = nextStarted(ProfileEditActivity.class);
		// Saving in the editor returns its result to the friends screen, which then finishes with
		// its own result. The two results must be returned in this order.
		edit.findViewById(R.id.button1).performClick();
		returnResult(edit, friends);
		returnResult(friends, profile);
		assertTrue(App.texts(profile.getWindow().getDecorView()).toString().contains("Tom Reed"));
	}

	@Test
	public void linkMemberToFacebook() {
		Activity profile = profile("John Fitzgerald");
		App.options(profile, App.string(R.string.link_fb));
		Activity friends = friends();
		clickRow((ListView) friends.findViewById(R.id.bookmarksx_listview), "Walsh, Nina");
		// Picking a friend links the member, so the options now offer unlinking instead.
		returnResult(friends, profile);
		assertTrue(optionsTexts(profile).contains(App.string(R.string.unlink_fb)));
	}

	/**
	 * Shares the sample with the Facebook users as the app's (hidden) share entry does, then plays the push
	 * that the app server sends to the logged-in user and taps its notification, which leads to the shared
	 * families screen. Returns the Families screen the tap opened.
	 */
	static Activity shareAndPush(Activity families, String... toFbIds) {
		// Shares with each Facebook id given; passing the user's own id makes the share arrive
		// back to this user.
		Utilities.shareFamily(families, new ArrayList<String>(Arrays.asList(toFbIds)), SAMPLE, "For you");
		App.waitFor("the share", () -> "Family is shared successfuly!".equals(ShadowToast.getTextOfLatestToast()));
		// Asked from the server once the share is done, so the push below carries the same id.
		String shareId = shareId(families);

		// The receive broadcast targets the app's package category and names the logged-in user as
		// addressee; the app's receiver then starts the service.
		App.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(App.app().getPackageName())
				.putExtra("to_user_id", "fb:100001").putExtra("family_name", SAMPLE)
				.putExtra("family_share_id", shareId).putExtra("from_first_name", "Alex"));
		App.idle();
		Intent work = shadowOf(App.app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		// Runs the started service's work directly on the intent the receiver passed on.
		Robolectric.buildService(GcmIntentService.class, work).create().get().onHandleIntent(work);
		NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are numbered by the share id's hashCode, so each share gets its own.
		Notification n = shadowOf(nm).getNotification(shareId.hashCode());
		assertEquals("Shared Family (" + SAMPLE + ")", shadowOf(n).getContentTitle());
		// Fires the notification's stored intent, as a tap would.
		App.start(shadowOf(n.contentIntent).getSavedIntent());
		return App.next();
	}

	/** The id of the sample's share (the app's own server query for families shared to the user). */
	static String shareId(Activity families) {
		String familyId = Utilities.getFamilyPref(families, SAMPLE, "id", "");
		// Lists families shared to this user on the server and matches them by the sample's stored
		// family id.
		for (Utilities.ServerFamily f : Utilities.serverGetFamiliesByTo(families, "fb:100001"))
			if (f.getFamilyId().equals(familyId))
				return f.getFamilyShareId();
		throw new AssertionError("no share of family " + familyId);
	}

	/** Clicks a button of the shared families screen's row of the share. */
	static void clickInRow(ListView list, String shareId, int buttonId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == rows(list, shareId).get(0))
				list.getAdapter().getView(i, null, list).findViewById(buttonId).performClick();
		App.idle();
	}

	/** The rows of the shared families screen that belong to this share, once loaded. */
	static List<Utilities.ServerFamily> rows(ListView list, String shareId) {
		List<Utilities.ServerFamily> mine = new ArrayList<Utilities.ServerFamily>();
		// A share listed both as sent and as received gives two rows with the same share id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Utilities.ServerFamily) list.getAdapter().getItem(i)).getFamilyShareId().equals(shareId))
				mine.add((Utilities.ServerFamily) list.getAdapter().getItem(i));
		return mine;
	}

	@Test
	public void sharedFamilyPushOpensTheSharedFamiliesWhichCanBeRemoved() {
		Activity families = App.launch();
		logIn(families);
		downloadSample(families);
		// Sharing with this user and one other id gives two rows: one shared to the user and one
		// shared by the user.
		shareAndPush(families, "100001", "100011");
		String shareId = shareId(families);
		Activity shared = nextStarted(SharedFamiliesActivity.class);
		ListView list = (ListView) shared.findViewById(R.id.bookmarksx_listview);
		App.waitFor("shared to me and by me", () -> list.getVisibility() == View.VISIBLE && rows(list, shareId).size() == 2);
		assertTrue(App.texts(list).contains("Shared by: Alex Morgan"));
		// The shared family file kept in the stubs storage under the share id.
		File object = new File(System.getProperty("stubs.dir"), "store/s3/your-s3-bucket/families/" + shareId + "/Kennedy_(sample).ged");
		assertTrue(object.isFile());

		clickInRow(list, shareId, R.id.remove_image_view);
		App.waitFor("one removed", () -> list.getVisibility() == View.VISIBLE && rows(list, shareId).size() == 1);
		// Removing the first row deletes the stored file.
		assertTrue(!object.exists());
		clickInRow(list, shareId, R.id.remove_image_view);
		App.waitFor("both removed", () -> list.getVisibility() == View.VISIBLE && rows(list, shareId).isEmpty());
	}

	@Test
	public void downloadOfASharedFamilyThatExistsOpensTheMerge() {
		Activity families = App.launch();
		logIn(families);
		downloadSample(families);
		Activity home = shareAndPush(families, "100001");
		String shareId = shareId(families);
		Activity shared = nextStarted(SharedFamiliesActivity.class);
		ListView list = (ListView) shared.findViewById(R.id.bookmarksx_listview);
		App.waitFor("the share listed", () -> list.getVisibility() == View.VISIBLE && rows(list, shareId).size() == 1);
		Utilities.ServerFamily share = rows(list, shareId).get(0);
		clickInRow(list, shareId, R.id.download_button);
		// The download result from the shared families screen goes back to the Families screen
		// that the notification opened.
		returnResult(shared, home);
		// The sample already exists locally, so downloading it opens the merge screen instead of a
		// plain import.
		Activity merge = nextStarted(MergeActivity.class);
		assertEquals(SAMPLE, merge.getIntent().getStringExtra("FamilyName"));

		boolean[] removed = { false };
		// Removes the share from the server through the app's own call; the handler is told when
		// it is done.
		Utilities.serverRemoveFamilyProgress(home, share, new android.os.Handler(m -> removed[0] = true));
		App.waitFor("the share removed from the server", () -> removed[0]);
	}

	@Test
	public void pushShowsANotificationOnlyForTheLoggedInAddresseeWithAShareId() {
		NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		Intent toMe = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("to_user_id", "fb:100001")
				.putExtra("family_name", SAMPLE).putExtra("family_share_id", "f1_2").putExtra("from_first_name", "Sam");
		service.onHandleIntent(toMe);
		// While logged out, a push shows no notification.
		assertEquals("logged out", 0, shadowOf(nm).size());

		logIn(App.launch());
		// Three pushes that must each be ignored: another addressee, an addressee without the
		// "fb:" prefix, and an empty share id.
		service.onHandleIntent(new Intent(toMe).putExtra("to_user_id", "fb:100011"));
		service.onHandleIntent(new Intent(toMe).putExtra("to_user_id", "100001"));
		service.onHandleIntent(new Intent(toMe).putExtra("family_share_id", ""));
		assertEquals(0, shadowOf(nm).size());
		service.onHandleIntent(toMe);
		// Only the push for the logged-in addressee with a share id shows a notification, numbered
		// by its share id's hashCode.
		assertEquals("Sam shared '" + SAMPLE + "' family with you!", shadowOf(shadowOf(nm).getNotification("f1_2".hashCode())).getContentText());
	}
}
