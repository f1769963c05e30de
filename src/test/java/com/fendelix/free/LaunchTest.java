/*
 * Launches the app from its launcher entry and checks that the first screen is the Families
 * screen, titled My families, with the welcome dialog showing on this first run.
 */
package com.fendelix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensMyFamiliesWithWelcomeOnFirstRun() {
		Activity home = App.launch();
		assertEquals(FamiliesActivity.class, home.getClass());
		assertTrue(App.texts(home.getWindow().getDecorView()).contains(App.string(R.string.my_families)));
		AlertDialog welcome = App.waitForAlert(App.string(R.string.welcome_to_fendelix));
		assertTrue(welcome.isShowing());
	}
}
