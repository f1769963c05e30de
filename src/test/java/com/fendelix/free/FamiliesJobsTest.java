/*
 * Robolectric tests that drive the families screen through the App helpers, clicking options, rows
 * and dialog buttons as a user would. They check the started intents, preferences, files and
 * databases that result. Before each test a GEDCOM fixture and a small JPEG are written into a
 * fresh temporary folder under /mnt, where the scan screen looks for files. Robolectric does not
 * build started activities on its own, so every step that starts a screen is followed by App.next
 * or next(Class) to build it, in the order the screens were started.
 */
package com.fendelix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The Families screen's jobs, driven from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class FamiliesJobsTest {
	/** Where a device keeps its files: FamiliesScanActivity scans the real /mnt. */
	private File mnt;

	/**
	 * Runs before every test, so each test scans a folder that holds only these two files plus any
	 * it copies in itself.
	 */
	@Before
	public void makeGedcom() throws Exception {
		// Needs an existing, writable /mnt on the test host; the unique prefix keeps separate runs
		// apart.
		mnt = Files.createTempDirectory(new File("/mnt").toPath(), "fendelix-test-").toFile();
		try (InputStream in = getClass().getResourceAsStream("/thornbury.ged")) {
			Files.copy(in, new File(mnt, "thornbury.ged").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// A JPEG from an 8 by 8 bitmap at quality 90 is enough to give a non-empty photo file,
		// which the report and the export with photos expect to find.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(mnt, "mary.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@After
	public void removeGedcom() {
		// Removes the folder after each test so the next test's scan does not list files left over
		// from this one.
		Utilities.removeDirectory(mnt);
	}

	/** Launches on a fresh install and closes the welcome dialog with Back. */
	private static Activity home() {
		Activity home = App.launch();
		// cancel closes the welcome the way Back does, so neither of the welcome's buttons is
		// pressed.
		App.waitForAlert(App.string(R.string.welcome_to_fendelix)).cancel();
		return home;
	}

	/** Clicks the list row whose texts contain the text. */
	private static void clickRow(ListView list, String text) {
		// getView with a null convertView builds a fresh row for each position, so its texts can
		// be read even if the list has not been laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (App.texts(row).toString().contains(text)) {
				// Passes the adapter's id, as a real tap on that row would.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				App.idle();
				return;
			}
		}
		throw new AssertionError("no row '" + text + "'");
	}

	private static boolean listed(ListView list, String text) {
		// The adapter can still be null while the scan runs; the method then returns false and
		// waitFor keeps polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (App.texts(list.getAdapter().getView(i, null, list)).toString().contains(text))
				return true;
		return false;
	}

	/** Waits for the app to start the activity and builds it. */
	private static Activity next(Class<? extends Activity> expected) {
		App.waitFor(expected.getSimpleName(), () -> {
			// peek leaves the intent queued, so App.next afterwards takes this same intent; the
			// wait is needed because the start can follow work on another thread.
			Intent i = shadowOf(App.app()).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName());
		});
		return App.next();
	}

	/** Options > "Import GEDCOM file", then taps the fixture in the scanned list. */
	private Activity importFixture(Activity home) {
		App.options(home, App.string(R.string.import_gedcom_file));
		Activity scan = App.next();
		ListView files = scan.findViewById(R.id.listview_scanned_files);
		// The fixture's row is found by its folder path; clickRow takes the first row that
		// contains it.
		App.waitFor("the scanned files", () -> listed(files, mnt.getPath()));
		clickRow(files, mnt.getPath());
		return scan;
	}

	/** Waits for the import to open the family's members page. */
	private static Activity opened(String family) {
		Activity members = next(MembersActivity.class);
		// The opened family is identified by the FamilyName extra of the intent that started
		// MembersActivity.
		assertEquals(family, members.getIntent().getStringExtra("FamilyName"));
		return members;
	}

	/** Back from the screen on top to the families screen, which resumes. */
	private static void back(Activity top, Activity home) {
		// Finishing the top activity does not resume the one below it under Robolectric, so home's
		// onResume is called through the activity's own Instrumentation, as after Back on a
		// device.
		top.finish();
		((Instrumentation) ReflectionHelpers.getField(home, "mInstrumentation")).callActivityOnResume(home);
		App.idle();
	}

	/** A family row's options icon, then the item. */
	private static void rowOptions(Activity home, String family, String item) {
		ListView list = home.findViewById(R.id.listview_families);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Here a row matches only if one of its texts equals the name exactly, unlike the
			// substring match in clickRow.
			if (App.texts(row).contains(family)) {
				row.findViewById(R.id.options_image).performClick();
				App.choose(App.alert(), item);
				return;
			}
		}
		throw new AssertionError("no family '" + family + "'");
	}

	/** Types the name into the family name dialog and presses OK. */
	private static void name(String name) {
		AlertDialog dialog = App.alert();
		EditText input = dialog.findViewById(R.id.etRenameInput);
		// Layout check: the name field must start at or below the bottom of its label.
		assertTrue("the input lies below its label", input.getTop() >= dialog.findViewById(R.id.tvRenameLabel).getBottom());
		input.setText(name);
		App.yes(dialog);
	}

	private static void refused(String title, int message) {
		// The error is found by its title; its message must then equal the given string exactly
		// before the dialog is cancelled.
		AlertDialog error = App.waitForAlert(title);
		assertTrue(App.texts(error.getWindow().getDecorView()).contains(App.string(message)));
		error.cancel();
	}

	/** Fresh install: takes the welcome's sample, declines the offer to import, creates "Hollis". */
	private static Activity sampleAndHollis() {
		Stubs.start();
		Activity home = App.launch();
		// Accepting the welcome adds the sample family; declining the offer of GEDCOM files brings
		// up the name dialog for a new family.
		App.yes(App.waitForAlert(App.string(R.string.welcome_to_fendelix)));
		App.press(App.waitForAlert(App.string(R.string.gedcom_files)), DialogInterface.BUTTON_NEGATIVE);
		name("Hollis");
		back(opened("Hollis"), home);
		return home;
	}

	@Test
	public void firstRunOffersTheGedcomFilesThenListsFamiliesThatOpenOnTheirDefaultPage() {
		Activity home = App.launch();
		// Declining the welcome leaves the family list empty; the offer of the found GEDCOM files
		// follows.
		App.press(App.waitForAlert(App.string(R.string.welcome_to_fendelix)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_text).getVisibility());
		App.yes(App.waitForAlert(App.string(R.string.msg_there_are_gedcom)));
		Activity scan = App.next();
		assertEquals(FamiliesScanActivity.class, scan.getClass());
		ListView files = scan.findViewById(R.id.listview_scanned_files);
		App.waitFor("the scanned files", () -> listed(files, mnt.getPath()));
		clickRow(files, mnt.getPath());
		opened("Thornbury");

		// A second launch shows the imported family's row with its member and photo counts taken
		// from the fixture.
		home = App.launch();
		ListView list = home.findViewById(R.id.listview_families);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("[Thornbury, 3 Members, 1 Photos]", App.texts(row).toString());
		clickRow(list, "Thornbury");
		Activity page = App.next();
		assertEquals(MembersActivity.class, page.getClass());
		assertEquals("Thornbury", page.getIntent().getStringExtra("FamilyName"));
	}

	@Test
	public void newFamilyRefusesEmptyAndTakenNamesAndOpensOnMembers() {
		Stubs.start();
		Activity home = App.launch();
		App.yes(App.waitForAlert(App.string(R.string.welcome_to_fendelix)));
		App.press(App.waitForAlert(App.string(R.string.gedcom_files)), DialogInterface.BUTTON_NEGATIVE);
		// An empty name and the sample's name in other letter case are refused, so the name clash
		// check ignores case.
		name("");
		refused(App.string(R.string.family_addition_failed), R.string.no_family_name_specified);
		App.options(home, App.string(R.string.new_family));
		name("kennedy (sample)");
		refused(App.string(R.string.family_addition_failed), R.string.there_is_already_a_family);
		App.options(home, App.string(R.string.new_family));
		// A lower-case name is stored and opened with a capital first letter, and a folder by that
		// name is made in the files directory.
		name("hollis");
		Activity members = opened("Hollis");
		assertTrue(new File(home.getFilesDir(), "Hollis").isDirectory());

		// the empty family's tree resumes after another tree screen zoomed
		members.findViewById(R.id.link_graph_image).performClick();
		Activity tree = App.next();
		Instrumentation device = new Instrumentation();
		device.callActivityOnPause(tree);
		Utilities.incrementGraphScaleRatio(tree);
		device.callActivityOnResume(tree);
		App.idle();

		back(members, home);
		// With the sample and one own family present, New family shows the free-version notice
		// instead of the name dialog.
		App.options(home, App.string(R.string.new_family));
		App.waitForAlert(App.string(R.string.free_version));
	}

	@Test
	public void importGedcomFromTheScannedFiles() {
		Activity home = home();
		Activity scan = importFixture(home);
		Activity members = opened("Thornbury");
		// The scan screen finishes once the import has opened the family.
		assertTrue(scan.isFinishing());
		assertEquals(GedcomRulesTest.THORNBURY, GedcomRulesTest.stored(home, "Thornbury"));

		back(members, home);
		// A second import is refused with the same free-version notice.
		App.options(home, App.string(R.string.import_gedcom_file));
		App.waitForAlert(App.string(R.string.free_version));
	}

	@Test
	public void importThePickedFile() {
		// Registers an app that handles the pick intent; the test then checks that the screen asks
		// with ACTION_GET_CONTENT.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");
		shadowOf(App.app().getPackageManager()).addResolveInfoForIntent(pick, app("com.example.files"));
		App.options(home(), App.string(R.string.import_gedcom_file));
		Activity scan = App.next();
		scan.findViewById(R.id.browse_image).performClick();
		Intent asked = App.nextIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		// Hands the scan screen a file URI of the fixture as if the picker had returned it.
		shadowOf(scan).receiveResult(asked, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(mnt, "thornbury.ged"))));
		opened("Thornbury");
	}

	@Test
	public void importSettingsCharsetReportSortAndRefresh() throws Exception {
		// A second copy of the fixture in a subfolder gives two rows whose order the sort options
		// change.
		copy(new File(mnt, "b/alpha.ged"));
		App.options(home(), App.string(R.string.import_gedcom_file));
		Activity scan = App.next();
		ListView files = scan.findViewById(R.id.listview_scanned_files);
		App.waitFor("the scanned files", () -> listed(files, "alpha.ged"));
		assertTrue(position(files, "alpha.ged") < position(files, "thornbury.ged"));

		App.options(scan, App.string(R.string.sort));
		// Choosing the file path order puts the fixture first and stores the choice as
		// gedcomSearch 1.
		App.choose(App.alert(), App.string(R.string.file_path));
		assertTrue(position(files, "thornbury.ged") < position(files, "alpha.ged"));
		assertEquals(1, App.app().getSharedPreferences("FendeLix", 0).getInt("gedcomSearch", 0));

		// A file added after the first scan appears only after Refresh.
		copy(new File(mnt, "c/later.ged"));
		App.options(scan, App.string(R.string.refresh));
		App.waitFor("the new file", () -> listed(files, "later.ged"));

		App.options(scan, App.string(R.string.character_set));
		App.choose(App.alert(), "Western Europe (ISO-8859-1)");
		// The chosen character set is stored under importEncoding.
		assertEquals("ISO-8859-1", App.app().getSharedPreferences("FendeLix", 0).getString("importEncoding", ""));

		App.options(scan, App.string(R.string.report));
		App.choose(App.alert(), App.string(R.string.report_on));
		assertTrue(Utilities.loadImportReport(App.app()));
	}

	@Test
	public void importReportShowsWhatWasImportedAndEmailsSupport() {
		App.options(home(), App.string(R.string.import_gedcom_file));
		Activity scan = App.next();
		App.options(scan, App.string(R.string.report));
		// With the report turned on before the import, two report dialogs follow it.
		App.choose(App.alert(), App.string(R.string.report_on));
		ListView files = scan.findViewById(R.id.listview_scanned_files);
		App.waitFor("the scanned files", () -> listed(files, mnt.getPath()));
		clickRow(files, mnt.getPath());

		AlertDialog summary = App.waitForAlert(App.string(R.string.report_summary));
		// The summary counts one document imported out of one, the fixture's single photo.
		assertTrue(App.texts(summary.getWindow().getDecorView()).contains(App.string(R.string.documents_are_imported, 1, 1)));
		App.yes(summary);
		AlertDialog details = App.waitForAlert(App.string(R.string.report_details));
		assertTrue(App.texts(details.getWindow().getDecorView()).toString().contains("mary.jpg"));
		App.yes(details);
		// The send intent is wrapped in a chooser, so the real one is read from EXTRA_INTENT; its
		// first stream must be a non-empty report file.
		Intent email = App.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals("support@appmaker.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> report = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(report.get(0).getPath()).length() > 0);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void renameRefusesEmptyAndTakenNamesAndMovesTheFamily() {
		Activity home = sampleAndHollis();
		rowOptions(home, "Hollis", App.string(R.string.rename));
		name("");
		refused(App.string(R.string.rename_failed), R.string.no_family_name_specified);
		rowOptions(home, "Hollis", App.string(R.string.rename));
		// The taken name is matched regardless of case here as well.
		name("KENNEDY (SAMPLE)");
		refused(App.string(R.string.rename_failed), R.string.there_is_already_a_family);
		rowOptions(home, "Hollis", App.string(R.string.rename));
		name("Jones");

		// After the rename, the family's folder, database file and preferences exist only under
		// the new name; the old preferences file is left empty.
		assertEquals(Arrays.asList("Jones", "Kennedy (sample)"), families(home));
		assertTrue(new File(home.getFilesDir(), "Jones").isDirectory());
		assertTrue(home.getDatabasePath("Jones.db").exists());
		assertFalse(home.getDatabasePath("Hollis.db").exists());
		assertTrue(home.getSharedPreferences("MyFamily_Jones", 0).contains("family_create_date"));
		assertTrue(home.getSharedPreferences("MyFamily_Hollis", 0).getAll().isEmpty());
	}

	@Test
	public void removeDeletesTheFamilysFilesPreferencesAndDatabase() {
		Activity home = home();
		importFixture(home);
		back(opened("Thornbury"), home);
		rowOptions(home, "Thornbury", App.string(R.string.remove));
		App.yes(App.waitForAlert(App.string(R.string.msg_remove_whole_family)));

		// Removing the only family shows the empty-list text again, and its folder, database and
		// preferences are gone.
		assertTrue(families(home).isEmpty());
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_text).getVisibility());
		assertFalse(new File(home.getFilesDir(), "Thornbury").exists());
		assertFalse(home.getDatabasePath("Thornbury.db").exists());
		assertTrue(home.getSharedPreferences("MyFamily_Thornbury", 0).getAll().isEmpty());
	}

	@Test
	public void defaultPageIsKeptAndUsedWhenTheFamilyOpens() {
		Activity home = home();
		importFixture(home);
		back(opened("Thornbury"), home);
		// The default page is stored from the families screen and used the next time a family row
		// is opened after a fresh launch.
		App.options(home, App.string(R.string.default_page));
		App.choose(App.alert(), App.string(R.string.gallery));

		home = App.launch();
		clickRow((ListView) home.findViewById(R.id.listview_families), "Thornbury");
		Activity page = App.next();
		assertEquals(GalleryActivity.class, page.getClass());
		assertEquals("Thornbury", page.getIntent().getStringExtra("FamilyName"));
	}

	@Test
	public void exportGedcomSavesToAFolderOrSendsItWithThePhotos() throws Exception {
		Activity home = home();
		importFixture(home);
		back(opened("Thornbury"), home);

		File folder = new File(App.app().getCacheDir(), "exports");
		Activity export = export(home);
		((RadioGroup) export.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		((EditText) export.findViewById(R.id.etFolder)).setText(folder.getPath());
		((EditText) export.findViewById(R.id.etFile)).setText("out.ged");
		// The folder does not exist yet; confirming the alert lets the export go on, and the file
		// is then found in that folder.
		export.findViewById(R.id.button1).performClick();
		App.yes(App.waitForAlert(App.string(R.string.specified_folder_is_not_found)));
		// The saved toast is shown only after the export's result reaches the families screen.
		exported(home, export);
		App.waitFor("the saved toast", () -> App.string(R.string.gedcom_file_saved).equals(ShadowToast.getTextOfLatestToast()));
		String ged = new String(Files.readAllBytes(new File(folder, "out.ged").toPath()), "UTF-8");
		assertTrue(ged.contains("1 NAME John /Thornbury/"));
		assertTrue(ged.contains("1 CHIL @I3@"));
		// With photos unchecked, the photo is not written next to the exported file.
		assertFalse(new File(folder, "mary.jpg").exists());

		export = export(home);
		((CheckBox) export.findViewById(R.id.cbPhotos)).setChecked(true);
		// With photos checked and the folder left as it is, the export is e-mailed: two streams,
		// the .ged file first and a non-empty photo second.
		export.findViewById(R.id.button1).performClick();
		exported(home, export);
		App.waitFor("the e-mail", () -> shadowOf(App.app()).peekNextStartedActivity() != null);
		Intent email = App.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertTrue(files.get(0).getPath().endsWith(".ged"));
		assertTrue(new File(files.get(1).getPath()).length() > 0);
	}

	@Test
	public void languageIsStoredAndTheAppRestartsOnFamiliesInIt() {
		// Changing the language changes the JVM's default locale too; it is restored in finally so
		// later tests keep theirs.
		Locale before = Locale.getDefault();
		try {
			Activity home = home();
			App.menu(home, R.id.lang_item);
			App.choose(App.alert(), App.string(R.string.german));
			assertEquals("de", home.getSharedPreferences("FendeLix", 0).getString("localeLang", ""));
			// After the language is stored the app starts the families screen again, now in
			// German, as the title text and month name show.
			Activity restarted = App.next();
			assertEquals(FamiliesActivity.class, restarted.getClass());
			assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
			assertTrue(App.texts(restarted.getWindow().getDecorView()).contains("Meine Familien"));
			assertEquals("März", Utilities.getMonthShortName(restarted, 3, false));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void buyHelpShareAndRateSendTheirIntentsAndAboutShowsTheVersion() {
		Activity home = home();
		// The buy and help items open fixed web pages, read back as the intents' data strings.
		App.menu(home, R.id.buy_item);
		assertEquals("https://play.google.com/store/apps/details?id=com.fendelix.app", App.nextIntent().getDataString());
		App.menu(home, R.id.help_item);
		assertEquals("http://www.genealogy-help.example/help.htm", App.nextIntent().getDataString());

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fendelix.free"));
		// Without a registered handler, the share and rate intents would have no app to go to.
		shadowOf(App.app().getPackageManager()).addResolveInfoForIntent(share, app("com.example.mail"));
		shadowOf(App.app().getPackageManager()).addResolveInfoForIntent(rate, app("com.example.market"));
		App.menu(home, R.id.share_app_item);
		Intent shared = App.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.fendelix.free"));
		App.menu(home, R.id.rate_app_item);
		// Rating goes through a chooser as well; the inner intent's URI must be the one registered
		// above.
		assertEquals(rate.getData(), ((Intent) App.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		App.menu(home, R.id.about_item);
		Activity about = App.next();
		assertTrue(App.texts(about.getWindow().getDecorView()).contains("Version: 2.9"));
	}

	/** An installed app that takes the intent. */
	private static ResolveInfo app(String pkg) {
		// An activity with a package and class name is enough for the package manager to list it
		// as a handler of the intent.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		return info;
	}

	private void copy(File to) throws Exception {
		// Creates the subfolder first; Files.copy without REPLACE_EXISTING throws if the target
		// already exists.
		to.getParentFile().mkdirs();
		Files.copy(new File(mnt, "thornbury.ged").toPath(), to.toPath());
	}

	/**
	 * Exact text match; a missing row fails the test instead of returning a position.
	 */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (App.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		throw new AssertionError("no row '" + text + "'");
	}

	private static List<String> families(Activity home) {
		ListView list = home.findViewById(R.id.listview_families);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(App.texts(list.getAdapter().getView(i, null, list)).get(0));
		Collections.sort(names);
		return names;
	}

	private static Activity export(Activity home) {
		rowOptions(home, "Thornbury", App.string(R.string.export_gedcom));
		Activity export = App.next();
		assertEquals(GedcomExportActivity.class, export.getClass());
		return export;
	}

	/** Hands the export screen's result back to the families screen, as its finish does. */
	private static void exported(Activity home, Activity export) {
		// Robolectric does not pass a finished activity's result to its caller, so it is handed
		// over here, with the export's own start intent as the request.
		assertTrue(export.isFinishing());
		shadowOf(home).receiveResult(export.getIntent(), shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
		App.idle();
	}
}
