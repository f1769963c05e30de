package com.fendelix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.app.SearchManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

	/** From the launcher: "No" to the welcome, then the fixture opened from a file viewer, which imports it. */
	static MembersActivity importFamily() throws Exception {
		App.launch();
		App.press(App.waitForAlert(App.string(R.string.welcome_to_fendelix)), AlertDialog.BUTTON_NEGATIVE);
		File ged = new File(App.app().getCacheDir(), "smith.ged");
		try (InputStream in = MemberJobsTest.class.getResourceAsStream("/members-fixture.ged")) {
			Files.copy(in, ged.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ged)).setClass(App.app(), ForwardActivity.class);
		App.start(view);
		App.start(App.nextIntent());
		final Intent[] next = new Intent[1];
		App.waitFor("members page", () -> (next[0] = App.nextIntent()) != null);
		MembersActivity members = (MembersActivity) App.start(next[0]);
		ListView list = members.getListView();
		App.waitFor("members listed", () -> list.getCount() == 5);
		return members;
	}

	/** Position of the list row showing the text. */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (App.texts(list.getChildAt(i)).contains(text))
				return i;
		throw new AssertionError("no row '" + text + "' in " + App.texts(list));
	}

	static void type(Activity activity, String text) {
		KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (KeyEvent e : keys.getEvents(text.toCharArray()))
			activity.dispatchKeyEvent(e);
	}

	@Test
	public void membersListShowsDatesPhotosFiltersAndOpensProfile() throws Exception {
		MembersActivity members = importFamily();
		ListView list = members.getListView();
		View john = list.getChildAt(row(list, "Smith, John"));
		assertTrue(App.texts(john).contains("12 MAR 1950"));
		assertNotNull(((ImageView) john.findViewById(R.id.icon)).getDrawable());

		list.requestFocus();
		type(members, "smi");
		App.waitFor("typed filter", () -> list.getCount() == 3);
		assertFalse(App.texts(list).toString().contains("Brown"));

		int tom = row(list, "Smith, Tom");
		list.performItemClick(list.getChildAt(tom), tom, list.getItemIdAtPosition(tom));
		Activity profile = App.next();
		assertEquals(ProfileActivity.class, profile.getClass());
		assertEquals("Tom Smith", ((TextView) profile.findViewById(R.id.id_label_profile_name)).getText().toString());

		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(App.app(), MembersActivity.class)
				.putExtra("FamilyName", members.getIntent().getStringExtra("FamilyName")).putExtra(SearchManager.QUERY, "Jones");
		MembersActivity found = (MembersActivity) App.start(search);
		App.waitFor("search matches", () -> found.getListView().getCount() == 1);
		assertTrue(App.texts(found.getListView()).contains("Jones, Mary"));
	}
}
