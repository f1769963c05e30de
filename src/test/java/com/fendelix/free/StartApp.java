package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host (not a test; surefire leaves it out): starts the stubs server, boots the app
 * as a device does (the Application, then the manifest's launcher activity), prints the texts of the
 * first screen and of its dialog, and saves a PNG of it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Stubs.start();
		Activity screen = App.launch();
		App.waitFor("the first screen", () -> App.dialog() != null);
		View content = screen.getWindow().getDecorView();
		System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + App.texts(content));
		Dialog dialog = App.dialog();
		View dialogView = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : null;
		if (dialogView != null)
			System.out.println("Dialog: " + App.texts(dialogView));

		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		content.draw(canvas);
		if (dialogView != null) {
			canvas.drawColor(0x88000000);
			canvas.translate((content.getWidth() - dialogView.getWidth()) / 2f, (content.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
