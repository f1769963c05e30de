/*
 * Checks the GEDCOM rules on a Robolectric activity. setUp copies the bundled thornbury.ged into
 * the activity's cache folder. Each test imports that file, or a file it writes itself, into a
 * named family. stored() then reads the family back from its database as one text line per member,
 * family and event, so a whole family can be compared with a single assertEquals. The export test
 * runs import, then export, then a second import under another name, and requires both stored
 * forms to match. The family-name test calls createFamily on the same file three times, so the
 * order of those calls matters.
 */
package com.fendelix.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the Families jobs rest on: GEDCOM import and export, family names. */
@RunWith(RobolectricTestRunner.class)
public class GedcomRulesTest {
	/** thornbury.ged as stored: names surname first, the note record in place of its reference, the child linked. */
	static final List<String> THORNBURY = Arrays.asList(
			"I1 /Thornbury/ John M child of +",
			"  60 |12 MAR 1950|Boston|",
			"  250 Served in the navy|||",
			"I2 /Jones/ Mary F child of +",
			"  60 |3 JUN 1952||",
			"I3 /Thornbury/ Tom M child of I1+I2",
			"  220 Baker|||",
			"family I1+I2: I3",
			"  270 |1 MAY 1975|Salem|");

	/**
	 * A fresh activity from setUp; it serves as the Context for every import, export and database
	 * open in the tests.
	 */
	private Activity activity;
	private File ged;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The file name matters: familyNamesAreCapitalisedAndMadeUnique expects the family name
		// that createFamily derives from this file.
		ged = new File(activity.getCacheDir(), "thornbury.ged");
		try (InputStream in = getClass().getResourceAsStream("/thornbury.ged")) {
			// Files.copy with no options throws if the target already exists, so this relies on
			// the cache folder not yet holding the file.
			Files.copy(in, ged.toPath());
		}
	}

	/** Every member (name, sex, parents) with its events, then every family with its events, as stored. */
	static List<String> stored(Activity activity, String family) {
		// Opens the family's own database by name, so two imported families, such as Thornbury and
		// Copy, can be read and compared apart.
		FamilyDbSource db = new FamilyDbSource(activity, family);
		db.open();
		List<String> out = new ArrayList<String>();
		// Ordering by _id keeps the line order stable, so lists read from two imports can match
		// line for line.
		Cursor members = db.database.query("individuals", new String[] { "_id", "name", "gender", "father", "mother" },
				null, null, null, null, "_id");
		for (members.moveToFirst(); !members.isAfterLast(); members.moveToNext()) {
			// A gender of 1 prints F and any other value prints M. Null parents print as empty, so
			// a member with no parents reads "child of +".
			out.add(members.getString(0) + " " + members.getString(1) + " " + (members.getInt(2) == 1 ? "F" : "M")
					+ " child of " + text(members.getString(3)) + "+" + text(members.getString(4)));
			// Each member's events follow directly under its own line, indented by infos, so a
			// misplaced event changes the list.
			infos(db.getMemberInfos(members.getString(0)), out);
		}
		members.close();
		Cursor families = db.getAllFamilies();
		for (families.moveToFirst(); !families.isAfterLast(); families.moveToNext()) {
			// A family line joins its two parent ids with "+" and then lists the third column, as
			// in "family I1+I2: I3".
			out.add("family " + families.getString(0) + "+" + families.getString(1) + ": " + families.getString(2));
			// The true argument and the two parent ids select this family's events; they are
			// printed under the family line in the same format as member events.
			infos(db.getFamilyInfos(true, families.getString(0), families.getString(1)), out);
		}
		families.close();
		db.close();
		return out;
	}

	/**
	 * Appends one line per info row and closes the cursor, so callers must not use it afterwards.
	 */
	private static void infos(Cursor infos, List<String> out) {
		for (infos.moveToFirst(); !infos.isAfterLast(); infos.moveToNext())
			out.add("  " + infos.getInt(1) + " " + text(infos.getString(3)) + "|" + text(infos.getString(4)) + "|"
					+ text(infos.getString(5)) + "|" + text(infos.getString(6)));
		infos.close();
	}

	private static String text(String value) {
		// Turns SQL nulls into empty text, so a missing value and an empty one print the same.
		return value == null ? "" : value;
	}

	@Test
	public void importStoresMembersFamiliesEventsAndNotes() {
		Utilities.importFamily(activity, ged.getPath(), "Thornbury", null, "", false);
		// The whole stored family must equal THORNBURY line for line, which includes order,
		// genders, parent links and every event.
		assertEquals(THORNBURY, stored(activity, "Thornbury"));
	}

	@Test
	public void exportedGedcomImportsBackToTheSameFamily() throws Exception {
		Utilities.importFamily(activity, ged.getPath(), "Thornbury", null, "", false);
		// Filled on the main looper by the handler below, one entry per message; the wait after
		// the export ends as soon as it holds anything.
		final List<Integer> done = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done.add(msg.arg1);
			}
		};
		File folder = activity.getCacheDir();
		// Writes out.ged into the same cache folder, with the note and encoding label given, and
		// reports progress through the handler.
		Utilities.exportGedcomProgress(activity, handler, "Thornbury", "out.ged", folder.getPath(), "A note", "Unicode (UTF-8)", false);
		App.waitFor("the export", () -> !done.isEmpty());
		// Exactly one message must have arrived, and its arg1 must be the value listed.
		assertEquals(Arrays.asList(14), done);
		Utilities.importFamily(activity, new File(folder, "out.ged").getPath(), "Copy", null, "", false);
		// Reading the copy back must give the same lines as the source, which shows the export
		// keeps everything that stored() reads.
		assertEquals(stored(activity, "Thornbury"), stored(activity, "Copy"));
	}

	@Test
	public void eachEventKeepsItsOwnMediaFile() throws Exception {
		File media = new File(activity.getCacheDir(), "lee.ged");
		// A hand-written GEDCOM in which birth and death each carry their own OBJE with a FILE, so
		// a mix-up between the two media would show.
		Files.write(media.toPath(), Arrays.asList("0 HEAD", "0 @I1@ INDI", "1 NAME Ann /Lee/", "1 BIRT", "2 OBJE",
				"3 FILE birth.jpg", "1 DEAT", "2 OBJE", "3 FILE death.jpg", "0 TRLR"));
		Utilities.importFamily(activity, media.getPath(), "Lee", null, "", false);
		FamilyDbSource db = new FamilyDbSource(activity, "Lee");
		db.open();
		List<String> files = new ArrayList<String>();
		// The object ids come back in an order that must put the birth file before the death file
		// for the assertion to pass.
		for (String id : db.getMemberObjectsId("I1"))
			files.add(db.getObjectFile(id));
		db.close();
		assertEquals(Arrays.asList("birth.jpg", "death.jpg"), files);
	}

	@Test
	public void familyNamesAreCapitalisedAndMadeUnique() {
		String folder = activity.getCacheDir().getPath();
		// The first call on thornbury.ged gives the capitalised name Thornbury, paired with the
		// folder the file is in.
		assertEquals(new Pair<String, String>("Thornbury", folder), Utilities.createFamily(activity, ged.getPath()));
		// A second call on the same file finds Thornbury taken and appends II; the third call
		// below then gets III.
		assertEquals("Thornbury II", Utilities.createFamily(activity, ged.getPath()).first);
		assertEquals("Thornbury III", Utilities.createFamily(activity, ged.getPath()).first);
		// A slash in a family name is replaced by an underscore.
		assertEquals("A_b", Utilities.fixFamilyName("A/b"));
	}
}
