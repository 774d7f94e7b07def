/*
 * Stand-in for the in-app billing library (see BillingController): an observer of billing events
 * that remembers whether its transactions were restored.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.model.Transaction.PurchaseState;

public abstract class AbstractBillingObserver {

	private boolean transactionsRestored;

	public AbstractBillingObserver(Activity activity) {
	}

	public boolean isTransactionsRestored() {
		return transactionsRestored;
	}

	public void onTransactionsRestored() {
		transactionsRestored = true;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, ResponseCode response);
}
