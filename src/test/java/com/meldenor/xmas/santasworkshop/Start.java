/*
 * Runs the live wallpaper and the settings screen the way the system would, and prints what
 * happens. The engine animates for four simulated seconds, and each present lying wholly on screen
 * is tapped at its centre. A frame is then saved as a PNG, and each top-level preference is listed
 * with its enabled state.
 */
package com.meldenor.xmas.santasworkshop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android would (see README); not part of the test run, and it
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		BokehRainbowWallpaper service = Robolectric.setupService(BokehRainbowWallpaper.class);
		BokehRainbowWallpaper.BokehEngine engine = (BokehRainbowWallpaper.BokehEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, service.newWidth, service.newHeight);
		engine.onVisibilityChanged(true);
		// Idling advances the simulated clock and runs each iteration posted within that time; at
		// the default speed that is the first one plus one per 40 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		System.out.println("After 4 s: " + engine.iterationCount + " iterations, "
				+ engine.elfs.size() + " elves, " + engine.presents.size() + " presents");
		for (Present present : engine.presents) {
			// Keeps only presents wholly inside the width, taking adjustedDimHeight as their size;
			// the tap goes to the centre, e.g. x 100 and size 160 give 180.
			if (present.x > 0 && present.x < service.newWidth - service.adjustedDimHeight) {
				int x = (int) present.x + service.adjustedDimHeight / 2;
				int y = (int) present.y + service.adjustedDimHeight / 2;
				engine.onCommand("android.wallpaper.tap", x, y, 0, null, false);
				System.out.println("Tapped present " + present.id + " at " + x + "," + y
						+ ": opened=" + present.opened + ", touched=" + present.touched);
			}
		}
		// Hiding removes the pending iteration, so the loop stops before the frame is drawn by
		// hand.
		engine.onVisibilityChanged(false);

		// There is no window surface in Robolectric, so the frame is drawn into a bitmap.
		Bitmap frame = Bitmap.createBitmap(service.newWidth, service.newHeight, Bitmap.Config.ARGB_8888);
		engine.draw(new Canvas(frame));
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Frame " + service.newWidth + "x" + service.newHeight + " written to target/wallpaper.png");

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		System.out.println("Settings:");
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			System.out.println("  " + preference.getKey() + " \"" + preference.getTitle() + "\" "
					+ (preference.isEnabled() ? "enabled" : "disabled"));
		}
	}
}
