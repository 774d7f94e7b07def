/*
 * Stand-in for the in-app billing library, which no package registry serves. There is no store
 * here: billing is reported supported, a purchase request buys nothing, and the only purchases are
 * those held in the stand-in's own "billing_standin" preferences file, which nothing but a test
 * writes (item id -> true).
 */
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillingController {

	private static final String STORE = "billing_standin";

	private static final Set<AbstractBillingObserver> observers = new LinkedHashSet<AbstractBillingObserver>();

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : snapshot()) {
			observer.onBillingChecked(true);
		}
	}

	public static boolean isPurchased(Context context, String itemId) {
		return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(itemId, false);
	}

	/** Reports every purchase held to the observers, then marks their transactions restored. */
	public static void restoreTransactions(Context context) {
		Map<String, ?> held = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll();
		for (AbstractBillingObserver observer : snapshot()) {
			for (Map.Entry<String, ?> purchase : held.entrySet()) {
				if (Boolean.TRUE.equals(purchase.getValue())) {
					observer.onPurchaseStateChanged(purchase.getKey(), PurchaseState.PURCHASED);
				}
			}
			observer.onTransactionsRestored();
		}
	}

	/** No store can sell here: every request is answered that no purchase was made. */
	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (AbstractBillingObserver observer : snapshot()) {
			observer.onRequestPurchaseResponse(itemId, ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	private static AbstractBillingObserver[] snapshot() {
		return observers.toArray(new AbstractBillingObserver[0]);
	}
}
