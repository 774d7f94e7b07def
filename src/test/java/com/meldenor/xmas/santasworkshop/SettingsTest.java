/*
 * Drives the Settings preference activity under Robolectric and checks what it stores in the
 * shared "settings" file. Each test opens Settings through open(), which records the controller so
 * that closeAll can destroy it afterwards. Pro comes either from the kemopetrol key set to "sauna"
 * before opening, or from an owned purchase that BillingController reads from its own preferences
 * file and reports during restoreTransactions. Purchase requests never buy anything, so for goPro
 * the test can only check which item it asks for.
 */
package com.meldenor.xmas.santasworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String PRO_ITEM = "com.meldenor.xmas.santasworkshop.pro";
	private static final String[] PRO_OPTIONS = { "mElf", "iterationSpeed", "mTap", "mDrop",
			"countColor", "showCountdown", "countdownFontSize", "mOpen", "mOpenSound" };

	/**
	 * Holds every controller opened in the current test, including one reopened from a restart
	 * intent, so that closeAll destroys them all.
	 */
	private final List<ActivityController<Settings>> opened = new ArrayList<ActivityController<Settings>>();

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	private Settings open(Intent intent) {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	private Settings open() {
		return open(new Intent(RuntimeEnvironment.getApplication(), Settings.class));
	}

	@After
	public void closeAll() {
		for (ActivityController<Settings> controller : opened) {
			controller.destroy();
		}
	}

	@Test
	public void withoutProTheProOptionsAreDisabled() {
		Settings settings = open();
		// This is the same file that settings() reads and that the wallpaper engine loads as its
		// config.
		assertEquals("settings", settings.getPreferenceManager().getSharedPreferencesName());
		for (String key : PRO_OPTIONS) {
			assertFalse(key, settings.findPreference(key).isEnabled());
		}
		assertTrue(settings.findPreference("goPro").isEnabled());
		assertTrue(settings.findPreference("mPresent").isEnabled());
		// 30 is already stored right after opening because SeekBarPreference persists its initial
		// value.
		assertEquals(30, settings().getInt("countdownFontSize", 0));
	}

	@Test
	public void withProStoredGoProAndNagAreGone() {
		settings().edit().putString("kemopetrol", "sauna").commit();
		Settings settings = open();
		assertNull(settings.findPreference("goPro"));
		assertNull(settings.findPreference("mNag"));
		for (String key : PRO_OPTIONS) {
			assertTrue(key, settings.findPreference(key).isEnabled());
		}
	}

	private ColorPickerDialog pickColor(Settings settings) {
		settings.onPreferenceClick(settings.findPreference("countColor"));
		return (ColorPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static SeekBar slider(ColorPickerDialog dialog, int index) {
		// Child 0 of the picker column is the row of colour panels, so slider index 0 (alpha) is
		// child 1.
		return (SeekBar) ((ViewGroup) dialog.findViewById(R.id.color_picker_view)).getChildAt(index + 1);
	}

	@Test
	public void countColorDialogOpensAtTheStoredColourOkStoresCancelLeaves() {
		settings().edit().putString("kemopetrol", "sauna").commit();
		Settings settings = open();
		ColorPickerDialog dialog = pickColor(settings);
		assertEquals(Color.WHITE, dialog.getColor());
		assertEquals(View.VISIBLE, slider(dialog, 0).getVisibility());
		// Starting from white 0xFFFFFFFF, alpha becomes 0x80 and green 0x10, which gives
		// 0x80FF10FF.
		slider(dialog, 0).setProgress(0x80);
		slider(dialog, 2).setProgress(0x10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click is delivered through a main-looper message, so the looper is
		// idled before the file is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0x80FF10FF, settings().getInt("countColor", 0));

		dialog = pickColor(settings);
		assertEquals(0x80FF10FF, dialog.getColor());
		slider(dialog, 3).setProgress(0);
		// Blue is zeroed only in the dialog, and cancelling must leave the stored colour as it
		// was.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0x80FF10FF, settings().getInt("countColor", 0));
	}

	@Test
	public void fontSizeSeekBarStoresAnInt() {
		Settings settings = open();
		View view = settings.findPreference("countdownFontSize").getView(null, settings.getListView());
		((SeekBar) view.findViewById(R.id.seekBarPrefBar)).setProgress(40);
		// The stored value is progress plus the preference's minimum: 40 + 10 = 50.
		assertEquals(50, settings().getInt("countdownFontSize", 0));
	}

	@Test
	public void openingUnpaidRestoresOnceAndStaysNotPro() throws Exception {
		Settings settings = open();
		Field observer = Settings.class.getDeclaredField("mBillingObserver");
		observer.setAccessible(true);
		// restoreTransactions marks the observer restored after reporting purchases. With none
		// held, nothing is reported, so the activity neither stores pro nor finishes.
		assertTrue(((AbstractBillingObserver) observer.get(settings)).isTransactionsRestored());
		assertFalse(settings.isFinishing());
		assertFalse(settings().contains("kemopetrol"));
	}

	@Test
	public void goProAsksForTheProItemAndBuysNothing() {
		Settings settings = open();
		final List<String> requested = new ArrayList<String>();
		AbstractBillingObserver observer = new AbstractBillingObserver(settings) {
			public void onBillingChecked(boolean supported) {
			}

			public void onPurchaseStateChanged(String itemId, PurchaseState state) {
			}

			public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
				requested.add(itemId);
			}
		};
		// BillingController keeps its observers in a static set, so the test observer is
		// registered only around the click and removed again afterwards.
		BillingController.registerObserver(observer);
		settings.onPreferenceClick(settings.findPreference("goPro"));
		BillingController.unregisterObserver(observer);
		assertEquals(PRO_ITEM, requested.get(0));
		assertFalse(settings().contains("kemopetrol"));
		assertFalse(BillingController.isPurchased(settings, PRO_ITEM));
	}

	@Test
	public void ownedPurchaseStoresProRestartsIntoTheProLayoutAndTurnsTheEnginePro() {
		// The engine is created before Settings opens, so the test can check that storing pro
		// reaches an engine that is already running.
		BokehRainbowWallpaper service = Robolectric.setupService(BokehRainbowWallpaper.class);
		BokehRainbowWallpaper.BokehEngine engine = (BokehRainbowWallpaper.BokehEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// the stand-in's store: only a test puts a purchase there
		RuntimeEnvironment.getApplication().getSharedPreferences("billing_standin", 0).edit()
				.putBoolean(PRO_ITEM, true).commit();

		// Opening Settings restores transactions, which reports the purchase written above;
		// Settings is then expected to store kemopetrol as sauna, finish and start itself again.
		Settings settings = open();
		assertEquals("sauna", settings().getString("kemopetrol", ""));
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.class.getName(), restart.getComponent().getClassName());
		assertNull(open(restart).findPreference("goPro"));
		assertTrue(service.mPro);
	}

	@Test
	public void billingNotSupportedShowsTheWarning() {
		Settings settings = open();
		// Called directly because checkBillingSupported in BillingController always reports
		// support.
		settings.onBillingChecked(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		assertEquals(settings.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
	}
}
