/*
 * Shows the app's preference screen, backed by the "settings" preferences file, and ties it to
 * in-app billing for the pro item. onCreate registers a billing observer whose callbacks forward
 * to this activity, then asks whether billing is supported; when it is, past transactions are
 * restored. Once the pro item is purchased, updateOwnedItems stores "sauna" under "kemopetrol" and
 * restarts the activity. On the rebuilt screen the purchase entries are removed, while without
 * that value the pro options stay disabled.
 */
package com.meldenor.xmas.santasworkshop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

public class Settings extends PreferenceActivity implements
		OnPreferenceClickListener, OnSharedPreferenceChangeListener {

	private AbstractBillingObserver mBillingObserver;
	SharedPreferences prefs;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			// Any other id produces no dialog.
			dialog = null;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The back key cannot cancel this dialog; the OK button has no listener and only dismisses
		// it.
		builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	/**
	 * Reached through the observer when the billing check started in onCreate returns. Earlier
	 * purchases are restored only when billing is supported; otherwise the warning dialog is
	 * shown.
	 */
	public void onBillingChecked(boolean supported) {
		if (supported) {
			restoreTransactions();
		} else {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}

	private Preference mDialogPreference;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forwards the three billing callbacks to this activity's methods of the same names. It is
		// kept in a field so onDestroy can unregister it.
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				Settings.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId,
					PurchaseState state) {
				Settings.this.onPurchaseStateChanged(itemId, state);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId,
					ResponseCode response) {
				Settings.this.onRequestPurchaseResponse(itemId, response);
			}
		};

		// Read here for the pro flag. The preference manager is pointed at the same file below, so
		// the screen reads and writes it too.
		prefs = getSharedPreferences("settings", MODE_PRIVATE);

		// Register the observer to purchases updates
		BillingController.registerObserver(mBillingObserver);

		// Check if in app billing is supported.
		BillingController.checkBillingSupported(this);

		// Runs before the preferences are inflated. If the pro item is already purchased but the
		// flag is not yet set, this finishes and restarts the activity.
		updateOwnedItems();

		// Must come before addPreferencesFromResource so the inflated preferences bind to the
		// "settings" file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("settings");

		addPreferencesFromResource(R.xml.prefs);

		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// onPreferenceClick handles this entry by opening a color picker instead of a stock
		// editor.
		this.mDialogPreference = this.findPreference("countColor");
		this.mDialogPreference.setOnPreferenceClickListener(this);

		// Pro users get no purchase entries; others get the pro options disabled
if (prefs.getString("kemopetrol","").equals("sauna")){
	PreferenceScreen preferenceScreen = getPreferenceScreen();
	Preference mPref = (Preference) findPreference("goPro");
	preferenceScreen.removePreference( mPref );
	Preference mnag = (Preference) findPreference("mNag");
	preferenceScreen.removePreference( mnag );
	
}
else {
		// The goPro entry gets a click listener only here, because pro users have it removed
		// above.
		mProPref = this.findPreference("goPro");
		mProPref.setOnPreferenceClickListener(this);

		mElfPref = this.findPreference("mElf");
		mSpeedPref = this.findPreference("iterationSpeed");

		mElfPref.setEnabled(false);
		mSpeedPref.setEnabled(false);
		mTapPref = this.findPreference("mTap");
		mDropPref = this.findPreference("mDrop");
		mCountColorPref = this.findPreference("countColor");
		mCountPref = this.findPreference("showCountdown");
		mCountSizePref = this.findPreference("countdownFontSize");
		mTapPref.setEnabled(false);
		mDropPref.setEnabled(false);
		mCountColorPref.setEnabled(false);
		mCountPref.setEnabled(false);
		mCountSizePref.setEnabled(false);
		mShowPresentsPref = this.findPreference("mOpen");
		mOpenSoundPref = this.findPreference("mOpenSound");
		mShowPresentsPref.setEnabled(false);
		mOpenSoundPref.setEnabled(false);
}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters both listeners registered in onCreate so neither outlives the activity.
		BillingController.unregisterObserver(mBillingObserver);
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private Preference mProPref, mElfPref, mSpeedPref, mTapPref, mDropPref,
			mCountPref, mCountColorPref, mCountSizePref, mShowPresentsPref,
			mOpenSoundPref;

	/**
	 * Any purchase state change rechecks ownership of the pro item, whatever item id arrives.
	 */
	public void onPurchaseStateChanged(String itemId, PurchaseState state) {
		updateOwnedItems();
	}

	public void onRequestPurchaseResponse(String itemId, ResponseCode response) {

	}

	private void restoreTransactions() {
		// The observer records whether transactions were already restored, so they are requested
		// only once.
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
		}
	}

	private void updateOwnedItems() {
		if (BillingController
				.isPurchased(
						this,
						"com.meldenor.xmas.santasworkshop.pro")) {

			SharedPreferences prefs = getSharedPreferences("settings",
					MODE_PRIVATE);
			// Restart the screen so the pro layout is shown
			if (!prefs.getString("kemopetrol","").equals("sauna")) {
				// The flag check keeps this restart to one: after the commit below, later calls
				// find "sauna" and only rewrite the flag.
				Intent i = getIntent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				startActivity(i);
			}
			
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("kemopetrol", "sauna");

			editor.commit();
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	public boolean onPreferenceClick(Preference preference) {
		// The key decides the action. Keys other than countColor and goPro do nothing, and every
		// click is reported as handled.
		String id = preference.getKey();
		if (id.equals("countColor")) {
			final SharedPreferences prefs = getSharedPreferences("settings",
					MODE_PRIVATE);
			final ColorPickerDialog d = new ColorPickerDialog(this,
					prefs.getInt("countColor", Color.WHITE));
			d.setAlphaSliderVisible(true);
			d.setButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = prefs.edit();

					// Only Ok stores the picked color, alpha included since the slider is shown.
					// Cancel leaves the stored value unchanged.
					editor.putInt("countColor", d.getColor());

					editor.commit();

				}
			});
			d.setButton2("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			d.show();
		} else if (id.equals("goPro")) {
			// Starts the purchase flow for the pro item. State changes come back through the
			// observer, and onPurchaseStateChanged then rechecks ownership.
			BillingController.requestPurchase(this,
					"com.meldenor.xmas.santasworkshop.pro", true);
		}
		return true;
	}
}
