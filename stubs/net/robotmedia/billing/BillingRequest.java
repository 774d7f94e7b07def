/*
 * Stand-in for the in-app billing library (see BillingController): only the response code that the
 * stand-in answers with.
 */
package net.robotmedia.billing;

public class BillingRequest {

	public enum ResponseCode {
		RESULT_SERVICE_UNAVAILABLE
	}
}
