package com.fendelix.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: drives the app as a device would, from the launcher on. */
final class App {
	private App() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity and follows it to the screen it hands on to. */
	static Activity launch() {
		installSigned();
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(launcher);
		return next();
	}

	/** A device's package is always signed; Robolectric's has no signature until it is given one. */
	static void installSigned() {
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		if (info.signatures == null)
			info.signatures = new Signature[] { new Signature("308201a2") };
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(c, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent of the next activity started, or null. */
	static Intent nextIntent() {
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Builds and shows the next activity started. */
	static Activity next() {
		Intent intent = nextIntent();
		if (intent == null)
			throw new AssertionError("no activity was started");
		return start(intent);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on the app's own threads included). */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static AlertDialog alert() {
		Dialog d = dialog();
		return (d instanceof AlertDialog) ? (AlertDialog) d : null;
	}

	/** Waits for a showing alert whose title or message contains the text. */
	static AlertDialog waitForAlert(final String text) {
		waitFor("dialog '" + text + "'", () -> {
			AlertDialog a = alert();
			return a != null && a.isShowing() && texts(a.getWindow().getDecorView()).toString().contains(text);
		});
		return alert();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void yes(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks the row of a list dialog (an options menu) whose text contains the title. */
	static void choose(AlertDialog dialog, String title) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).toString().contains(title)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no item '" + title + "' in " + texts(dialog.getWindow().getDecorView()));
	}

	/** Opens the title bar's options dialog and clicks the item. */
	static void options(Activity activity, String title) {
		activity.findViewById(R.id.title_options).performClick();
		idle();
		choose(alert(), title);
	}

	static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	static String string(int id, Object... args) {
		return app().getString(id, args);
	}

	/** Every shown text of the view tree. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
