/*
 * Stand-in for the in-app billing library (see BillingController): only the purchase state that
 * the stand-in reports.
 */
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		PURCHASED
	}
}
