package com.fendelix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The Families screen's jobs, driven from the launcher on (shared/jobs.md 1-18). */
@RunWith(RobolectricTestRunner.class)
public class FamiliesJobsTest {
	/** Where a device keeps its files: FamiliesScanActivity scans the real /mnt. */
	private File mnt;

	@Before
	public void makeGedcom() throws Exception {
		mnt = Files.createTempDirectory(new File("/mnt").toPath(), "fendelix-t5-").toFile();
		try (InputStream in = getClass().getResourceAsStream("/thornbury.ged")) {
			Files.copy(in, new File(mnt, "thornbury.ged").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(mnt, "mary.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@After
	public void removeGedcom() {
		Utilities.removeDirectory(mnt);
	}

	/** Launches on a fresh install and closes the welcome dialog with Back. */
	private static Activity home() {
		Activity home = App.launch();
		App.waitForAlert(App.string(R.string.welcome_to_fendelix)).cancel();
		return home;
	}

	/** Clicks the list row whose texts contain the text. */
	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (App.texts(row).toString().contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				App.idle();
				return;
			}
		}
		throw new AssertionError("no row '" + text + "'");
	}

	private static boolean listed(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (App.texts(list.getAdapter().getView(i, null, list)).toString().contains(text))
				return true;
		return false;
	}

	/** Waits for the app to start the activity and builds it. */
	private static Activity next(Class<? extends Activity> expected) {
		App.waitFor(expected.getSimpleName(), () -> {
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
		App.waitFor("the scanned files", () -> listed(files, mnt.getPath()));
		clickRow(files, mnt.getPath());
		return scan;
	}

	/** Waits for the import to open the family's members page. */
	private static Activity opened(String family) {
		Activity members = next(MembersActivity.class);
		assertEquals(family, members.getIntent().getStringExtra("FamilyName"));
		return members;
	}

	/** Back from the screen on top to the families screen, which resumes. */
	private static void back(Activity top, Activity home) {
		top.finish();
		((Instrumentation) ReflectionHelpers.getField(home, "mInstrumentation")).callActivityOnResume(home);
		App.idle();
	}

	/** A family row's options icon, then the item. */
	private static void rowOptions(Activity home, String family, String item) {
		ListView list = home.findViewById(R.id.listview_families);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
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
		((EditText) dialog.findViewById(R.id.etRenameInput)).setText(name);
		App.yes(dialog);
	}

	private static void refused(String title, int message) {
		AlertDialog error = App.waitForAlert(title);
		assertTrue(App.texts(error.getWindow().getDecorView()).contains(App.string(message)));
		error.cancel();
	}

	/** Fresh install: takes the welcome's sample, declines the offer to import, creates "Hollis". */
	private static Activity sampleAndHollis() {
		Stubs.start();
		Activity home = App.launch();
		App.yes(App.waitForAlert(App.string(R.string.welcome_to_fendelix)));
		App.press(App.waitForAlert(App.string(R.string.gedcom_files)), DialogInterface.BUTTON_NEGATIVE);
		name("Hollis");
		opened("Hollis");
		return home;
	}

	@Test
	public void firstRunOffersTheGedcomFilesThenListsFamiliesThatOpenOnTheirDefaultPage() {
		Activity home = App.launch();
		App.press(App.waitForAlert(App.string(R.string.welcome_to_fendelix)), DialogInterface.BUTTON_NEGATIVE);
		App.yes(App.waitForAlert(App.string(R.string.msg_there_are_gedcom)));
		Activity scan = App.next();
		assertEquals(FamiliesScanActivity.class, scan.getClass());
		ListView files = scan.findViewById(R.id.listview_scanned_files);
		App.waitFor("the scanned files", () -> listed(files, mnt.getPath()));
		clickRow(files, mnt.getPath());
		opened("Thornbury");

		home = App.launch();
		ListView list = home.findViewById(R.id.listview_families);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("[Thornbury, 3 Members, 1 Photos]", App.texts(row).toString());
		clickRow(list, "Thornbury");
		assertEquals("Thornbury", App.next().getIntent().getStringExtra("FamilyName"));
	}

	@Test
	public void newFamilyRefusesEmptyAndTakenNamesAndOpensOnMembers() {
		Stubs.start();
		Activity home = App.launch();
		App.yes(App.waitForAlert(App.string(R.string.welcome_to_fendelix)));
		App.press(App.waitForAlert(App.string(R.string.gedcom_files)), DialogInterface.BUTTON_NEGATIVE);
		name("");
		refused(App.string(R.string.family_addition_failed), R.string.no_family_name_specified);
		App.options(home, App.string(R.string.new_family));
		name("kennedy (sample)");
		refused(App.string(R.string.family_addition_failed), R.string.there_is_already_a_family);
		App.options(home, App.string(R.string.new_family));
		name("hollis");
		Activity members = opened("Hollis");
		assertTrue(new File(home.getFilesDir(), "Hollis").isDirectory());

		back(members, home);
		App.options(home, App.string(R.string.new_family));
		App.waitForAlert(App.string(R.string.free_version));
	}

	@Test
	public void importGedcomFromTheScannedFiles() {
		Activity home = home();
		Activity scan = importFixture(home);
		Activity members = opened("Thornbury");
		assertTrue(scan.isFinishing());
		FamilyDbSource db = new FamilyDbSource(App.app(), "Thornbury");
		db.open();
		assertEquals(3, db.getAllMembersCount());
		assertEquals(1, db.getAllFamiliesCount());
		db.close();

		back(members, home);
		App.options(home, App.string(R.string.import_gedcom_file));
		App.waitForAlert(App.string(R.string.free_version));
	}
}
