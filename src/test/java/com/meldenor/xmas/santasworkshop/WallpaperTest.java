/*
 * Checks the BokehRainbowWallpaper engine under Robolectric by driving it as the system would and
 * inspecting frames, fields and sounds. start() builds the service and one engine on a surface of
 * the size the service computed, and makes it pro on request by first storing kemopetrol as sauna.
 * frame() draws one frame into a bitmap, played() reads the service's private sound pools by
 * reflection, and countdown() draws with a Canvas that records each text and its size. Tests move
 * the simulated clock through the main looper's shadow to exercise the timed loop.
 */
package com.meldenor.xmas.santasworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	private static final String TAP = "android.wallpaper.tap";
	/**
	 * The colour the tests expect at the centre of a present that has not been touched.
	 */
	private static final int PRESENT_RED = 0xFFC62828;

	private BokehRainbowWallpaper service;

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	/** Starts the service and an engine on a surface of the display's size, as the picker does. */
	private BokehRainbowWallpaper.BokehEngine start(boolean pro) {
		if (pro) {
			// Written before the service is created, so the engine starts in pro mode.
			settings().edit().putString("kemopetrol", "sauna").commit();
		}
		service = Robolectric.setupService(BokehRainbowWallpaper.class);
		BokehRainbowWallpaper.BokehEngine engine = (BokehRainbowWallpaper.BokehEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, service.newWidth, service.newHeight);
		return engine;
	}

	private static Present presentAt(BokehRainbowWallpaper.BokehEngine engine, float x) {
		// Meant for an engine that has not yet been made visible, when the new present is the only
		// one and iterator().next() is sure to return it.
		engine.createRandomPresent();
		Present present = engine.presents.iterator().next();
		present.x = x;
		return present;
	}

	private Bitmap frame(BokehRainbowWallpaper.BokehEngine engine) {
		Bitmap frame = Bitmap.createBitmap(service.newWidth, service.newHeight, Bitmap.Config.ARGB_8888);
		engine.draw(new Canvas(frame));
		return frame;
	}

	/** Whether any sound of the list was played on the named pool of the service. */
	private boolean played(String pool, List<Integer> sounds) throws Exception {
		Field field = BokehRainbowWallpaper.class.getDeclaredField(pool);
		field.setAccessible(true);
		for (int sound : sounds) {
			// Each sound id in the list is checked against the pool's shadow, and one played id is
			// enough.
			if (shadowOf((SoundPool) field.get(service)).wasResourcePlayed(sound)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startLoadsSpritesSizedFromTheDisplayHeightAndSounds() {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		int height = service.newHeight;
		assertEquals(4, service.leftElfList.size());
		assertEquals(4, service.rightElfList.size());
		Bitmap left = service.leftElfList.get(0);
		Bitmap right = service.rightElfList.get(0);
		// Elf sprites are half the display height wide, e.g. 400 px on a display 800 px high.
		assertEquals((int) (height * .5), left.getWidth());
		int y = left.getHeight() / 2;
		// The right-facing sprite mirrors the left one: column 2 from the left edge matches column
		// width - 1 - 2 = width - 3 of the other.
		assertEquals(left.getPixel(2, y), right.getPixel(right.getWidth() - 3, y));
		assertEquals(Color.TRANSPARENT, right.getPixel(2, y) & 0xFF000000);
		assertEquals(16, service.presentList.size());
		assertEquals(61, service.oPresentList.size());
		// Presents and the buy-me sprite are 16 percent of the height, and the belt is 3 percent.
		assertEquals((int) (height * .16), service.presentList.get(0).getHeight());
		assertEquals((int) (height * .16), service.mBuyMe.getHeight());
		assertEquals((int) (height * .03), service.mBelt.getHeight());
		assertEquals(2, service.soundList.size());
		assertEquals(6, service.soundListExcite.size());
		assertEquals(10, service.soundListXmas.size());
		assertEquals(Calendar.DECEMBER, service.target.get(Calendar.MONTH));
		assertEquals(25, service.target.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void loopRunsWhileVisibleAtThePaceOfIterationSpeed() {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		engine.onVisibilityChanged(true);
		// Becoming visible runs one iteration at once, which adds the first elf and present.
		assertEquals(1, engine.iterationCount);
		assertEquals(1, engine.elfs.size());
		Present present = engine.presents.iterator().next();
		float x = present.x;

		// default 25 frames per second: a pause of 40 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Ten more iterations fit into 400 ms at 40 ms each, giving 11, and the present moves 2 px
		// each time: 10 × 2 = 20.
		assertEquals(11, engine.iterationCount);
		assertEquals(x + 20, present.x, 0);

		settings().edit().putInt("iterationSpeed", 10).commit();
		// At 10 per second the pause is 100 ms, but the iteration already posted still uses 40 ms.
		// Runs at 440, 540 … 1340 ms give 10 more, so the count reaches 21.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(21, engine.iterationCount);

		engine.onVisibilityChanged(false);
		// Hiding removes the pending iteration, so no further frames run however far the clock
		// moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(21, engine.iterationCount);

		// elves enter from either side and walk onto the screen
		for (int i = 0; i < 20; i++) {
			engine.createRandomElf();
		}
		for (Elf elf : engine.elfs) {
			float before = elf.x;
			elf.tick(0);
			// Direction 0 moves right, and any other value moves left.
			assertTrue(elf.direction == 0 ? elf.x > before : elf.x < before);
		}
	}

	@Test
	public void frameShowsSceneryBeltPresentsBuymeAndProElves() {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		int size = service.adjustedDimHeight;
		Present present = presentAt(engine, 40);
		Bitmap frame = frame(engine);
		int height = service.newHeight;
		assertEquals(0xFF90CAF9, frame.getPixel(5, 5));
		// Three fixed scenery colours: the top-left corner, a point just under two thirds of the
		// height at the right edge, and the bottom row.
		assertEquals(0xFF424242, frame.getPixel(service.newWidth - 5, (int) (height * .66f) + 2));
		assertEquals(0xFF6D4C41, frame.getPixel(5, height - 2));
		assertEquals(PRESENT_RED, frame.getPixel(40 + size / 2, (int) present.y + size / 2));

		present.touched = true;
		frame = frame(engine);
		// Touching changes the colour at the present's centre, while a pixel near its corner keeps
		// the untouched red.
		assertEquals(0xFF1565C0, frame.getPixel(40 + size / 2, (int) present.y + size / 2));
		assertEquals(PRESENT_RED, frame.getPixel(41, (int) present.y + 1));

		// not pro: no elves; pro: elves walk behind the belt and presents
		engine.createRandomElf();
		Elf elf = engine.elfs.iterator().next();
		elf.x = 0;
		int elfMiddle = (int) elf.y + service.leftElfList.get(0).getHeight() / 2;
		// Without pro, the elf's spot shows the same colour as the top-left background.
		assertEquals(0xFF90CAF9, frame(engine).getPixel(10, elfMiddle));
		service.mPro = true;
		int elfPixel = frame(engine).getPixel(10, elfMiddle);
		// With pro, the elf appears there, and its pixel is clearly greener than red.
		assertTrue(Color.green(elfPixel) > Color.red(elfPixel) + 60);
	}

	@Test
	public void proTapOnAPresentOpensItAndTapBesidePlaysMerryXmas() throws Exception {
		BokehRainbowWallpaper.BokehEngine engine = start(true);
		// A pixel offset of -30 shifts the scene: the present at x 100 is drawn from 70, so the
		// tap at 75 lands 5 px inside it, like the tap at 105 in the unshifted test.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -30, 0);
		Present present = presentAt(engine, 100);
		engine.onCommand(TAP, 75, (int) present.y + 5, 0, null, false);
		assertTrue(present.opened);
		assertTrue(service.oPresentList.contains(present.bitmap));
		assertTrue(played("soundPool", service.soundList));
		assertTrue(played("soundPoolExcite", service.soundListExcite));
		assertFalse(played("soundPoolXmas", service.soundListXmas));

		// A tap that hits no present plays one of the Christmas sounds.
		engine.onCommand(TAP, 5, 5, 0, null, false);
		assertTrue(played("soundPoolXmas", service.soundListXmas));
	}

	@Test
	public void tapWithoutProOpensNothingAndMayMarkThePresentTouched() throws Exception {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		Present present = presentAt(engine, 100);
		Bitmap closed = present.bitmap;
		// The test treats touching as uncertain on any one tap, so it repeats the tap up to 200
		// times until the present is marked.
		for (int i = 0; i < 200 && !present.touched; i++) {
			engine.onCommand(TAP, 105, (int) present.y + 5, 0, null, false);
		}
		assertTrue(present.touched);
		assertFalse(present.opened);
		assertEquals(closed, present.bitmap);
		engine.onCommand(TAP, 5, 5, 0, null, false);
		assertFalse(played("soundPool", service.soundList));
		assertFalse(played("soundPoolXmas", service.soundListXmas));
	}

	@Test
	public void dropPlaysMerryXmasOnlyWhenPro() throws Exception {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		engine.onCommand("android.home.drop", 5, 5, 0, null, false);
		assertFalse(played("soundPoolXmas", service.soundListXmas));
		service.mPro = true;
		engine.onCommand("android.home.drop", 5, 5, 0, null, false);
		assertTrue(played("soundPoolXmas", service.soundListXmas));
	}

	@Test
	public void rotationClearsTheSprites() {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		engine.onVisibilityChanged(true);
		assertFalse(engine.presents.isEmpty());
		RuntimeEnvironment.setQualifiers("+land");
		// Landscape qualifiers and a swapped width and height make the engine see a rotation,
		// after which all elves and presents are gone and the active count is 0.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, service.newHeight, service.newWidth);
		assertEquals(1, service.mOrientation);
		assertTrue(engine.elfs.isEmpty());
		assertTrue(engine.presents.isEmpty());
		assertEquals(0, engine.activePresents);
	}

	@Test
	public void preferenceChangesReachARunningEngine() {
		BokehRainbowWallpaper.BokehEngine engine = start(false);
		Object back = service.backIs;
		settings().edit().putString("mBackground", "1").commit();
		// Changing mBackground replaces the background object in the running service.
		assertNotSame(back, service.backIs);
		settings().edit().putString("kemopetrol", "other").commit();
		// A kemopetrol value of "other" turns pro off, and "sauna" turns it back on.
		assertFalse(service.mPro);
		settings().edit().putString("kemopetrol", "sauna").commit();
		assertTrue(service.mPro);
	}

	/** Draws a frame with the countdown target the given number of days after today. */
	private List<String> countdown(BokehRainbowWallpaper.BokehEngine engine, int days, final List<Float> sizes) {
		Calendar target = GregorianCalendar.getInstance();
		target.set(Calendar.HOUR_OF_DAY, 0);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.SECOND, 0);
		// Midnight plus 1 ms today, moved by the given number of days.
		target.set(Calendar.MILLISECOND, 1);
		target.add(Calendar.DAY_OF_MONTH, days);
		service.target = target;
		final List<String> texts = new ArrayList<String>();
		Bitmap frame = Bitmap.createBitmap(service.newWidth, service.newHeight, Bitmap.Config.ARGB_8888);
		// The anonymous Canvas records every drawText call; sizes is shared across calls, so it
		// keeps growing.
		engine.draw(new Canvas(frame) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				sizes.add(paint.getTextSize());
				super.drawText(text, x, y, paint);
			}
		});
		return texts;
	}

	@Test
	public void countdownWordingSizeAndNextYear() {
		BokehRainbowWallpaper.BokehEngine engine = start(true);
		settings().edit().putInt("countdownFontSize", 44).commit();
		List<Float> sizes = new ArrayList<Float>();
		List<String> texts = countdown(engine, 3, sizes);
		assertEquals(5, texts.size());
		// The countdown is the fifth text drawn, and its size of 44 comes from countdownFontSize.
		assertEquals("3 days until Christmas!", texts.get(4));
		assertEquals(44f, sizes.get(4), 0);
		assertEquals("1 day until Christmas!", countdown(engine, 1, sizes).get(0));
		assertEquals("Merry Christmas!", countdown(engine, 0, sizes).get(0));

		countdown(engine, -1, sizes);
		// A target that has already passed rolls over to 25 December of the next year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, service.target.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, service.target.get(Calendar.MONTH));
		assertEquals(25, service.target.get(Calendar.DAY_OF_MONTH));

		// a day that moves the clocks forward is an hour short; the count stays whole days
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String id : new String[] {"Europe/Berlin", "Australia/Sydney"}) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				long now = System.currentTimeMillis();
				for (int days = 1; days < 364; days++) {
					// Finds the first day whose UTC offset is larger than today's, that is, after
					// the clocks go forward; counting to the day after it must still give whole
					// days.
					if (TimeZone.getDefault().getOffset(now + days * 86400000L) > TimeZone.getDefault().getOffset(now)) {
						assertEquals((days + 1) + " days until Christmas!", countdown(engine, days + 1, sizes).get(0));
						break;
					}
				}
			}
		} finally {
			// The default zone is put back even if an assertion fails, so later tests run in the
			// original zone.
			TimeZone.setDefault(zone);
		}

		service.mPro = false;
		// Without pro, no countdown text is drawn.
		assertTrue(countdown(engine, 3, sizes).isEmpty());
	}
}
