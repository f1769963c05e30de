/*
 * Robolectric tests of the family database in FamilyDbSource and of two helpers that read from it
 * or format its output. The tests cover how a child is linked to a member and to a couple, and
 * what is left when the couple's family is removed. They also check the order a name is stored in
 * and its display formats, the upgrade of a version-1 database as it opens, and where
 * ProfileActivity.findInfoPosition places a dated or undated info. Each database test opens its
 * own FamilyDbSource through open() and closes it at the end.
 */
package com.fendelix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Rules the member jobs rest on: relations in the family tables, names format, dates. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDbSourceTest {
	/**
	 * Built with setup() so it is a running activity; it serves as the Context for every database,
	 * for the ProgressDialog and for findInfoPosition.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	FamilyDbSource open() {
		// Every test that goes through open() uses the same database name, "Rules"; open() must be
		// called before any query.
		FamilyDbSource db = new FamilyDbSource(activity, "Rules");
		db.open();
		return db;
	}

	void add(FamilyDbSource db, String id, String name, boolean female) {
		// Fills the remaining arguments with an empty string, an empty list and two false flags;
		// the names test sets the last flag to true and then reads the name back family-first.
		db.insertMemberNew(id, name, female, "", new ArrayList<String>(), false, false);
	}

	@Test
	public void coupleChildIsListedOnceAndStaysWithMemberWhenSpouseRemoved() {
		FamilyDbSource db = open();
		add(db, "F", "Adam /Lee/", false);
		add(db, "M", "Eve /Lee/", true);
		add(db, "C", "Cain /Lee/", false);
		// C is linked first to F alone and then to the F and M couple; the asserts expect C only
		// once in F's list, so the second link must not add a duplicate.
		db.addChild(true, "F", "", "C", "", false);
		db.addChild(true, "F", "M", "C", "", false);
		assertEquals(Arrays.asList("C"), db.getMemberChildrenIds("F", false));
		assertEquals(Arrays.asList("C"), db.getMemberChildrenIds("M", true));
		assertEquals("M", db.getMemberMother("C").getId());

		// Removing the F–M family keeps C as F's child but clears C's mother and the couple's
		// spouse link.
		db.removeFamily(true, "F", "M", false);
		assertEquals(Arrays.asList("C"), db.getMemberChildrenIds("F", false));
		assertEquals(Collections.emptyList(), db.getMemberChildrenIds("M", true));
		assertEquals("F", db.getMemberFather("C").getId());
		assertNull(db.getMemberMother("C"));
		assertTrue(db.getMemberSpouses("F", false, false).isEmpty());
		db.close();
	}

	@Test
	public void namesAreStoredInTheListOrderAndShownInEachFormat() {
		FamilyDbSource db = open();
		// With the last flag true the stored name reads "/Smith/ John", the family name first,
		// while "Cher", added with it false, has no slashes at all.
		db.insertMemberNew("J", "John /Smith/", false, "", new ArrayList<String>(), false, true);
		add(db, "C", "Cher", true);
		assertEquals("/Smith/ John", db.getMemberName("J"));
		// Rewrites every stored name given-first, so J reads "John /Smith/" afterwards; the call
		// needs a ProgressDialog built on the activity.
		db.updateMembersNames(false, new ProgressDialog(activity));
		assertEquals("John /Smith/", db.getMemberName("J"));
		db.close();

		// Slashes mark the family name: "given family" drops them ("John Smith"), "family, given"
		// puts it first with a comma, and "FAMILY" writes it in capitals; a name with no slashes
		// such as "Cher" comes back unchanged.
		assertEquals("John Smith", Utilities.formatName("/Smith/ John", "given family"));
		assertEquals("Smith, John", Utilities.formatName("John /Smith/", "family, given"));
		assertEquals("SMITH John", Utilities.formatName("John /Smith/", "FAMILY given"));
		assertEquals("Cher", Utilities.formatName("Cher", "family, given"));
	}

	/** A family kept by the first version is brought up to date as it opens, before anything reads it. */
	@Test
	public void oldFamilyIsMigratedAsItOpens() {
		// The databases folder may not exist yet, and openOrCreateDatabase needs its parent
		// directory.
		activity.getDatabasePath("Old.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("Old.db"), null);
		old.execSQL("create table individuals (_id text primary key, name text not null, gender integer, birth text, death text,"
				+ " buried text, religion text, education text, occupation text, note text, photos text, father text, mother text)");
		old.execSQL("create table families (father text, mother text, children text, primary key (father, mother))");
		// The version-1 schema keeps birth as one text, here "1900\nLondon"; after the upgrade the
		// member's birthDate is only "1900".
		old.execSQL("insert into individuals (_id, name, gender, birth) values ('A', 'Ann /Lee/', 1, '1900\nLondon')");
		// Version 1 is what makes FamilyDbSource.open() upgrade the tables before getMember reads
		// them.
		old.setVersion(1);
		old.close();

		FamilyDbSource db = new FamilyDbSource(activity, "Old");
		db.open();
		assertEquals("1900", db.getMember("A").birthDate);
		db.close();
	}

	@Test
	public void infosSortByDateWithUndatedLast() {
		// The list holds a dated info (60) and an undated one (250); "1940" goes first (0), "6 JUN
		// 1950" goes after "5 JUN 1950" (1), and undated infos go after the dated ones in order of
		// their number: 220 before 250 (1), 280 at the end (2).
		ArrayList<Pair<String, Integer>> shown = new ArrayList<>(Arrays.asList(new Pair<>("5 JUN 1950", 60), new Pair<>("", 250)));
		assertEquals(0, ProfileActivity.findInfoPosition(activity, shown, new Pair<>("1940", 70)));
		assertEquals(1, ProfileActivity.findInfoPosition(activity, shown, new Pair<>("6 JUN 1950", 70)));
		assertEquals(1, ProfileActivity.findInfoPosition(activity, shown, new Pair<>("", 220)));
		assertEquals(2, ProfileActivity.findInfoPosition(activity, shown, new Pair<>("", 280)));
	}
}
