package market.billing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It takes no
 * money: every purchase is answered unpaid, unless a test's own call to setAnswersPaid(true) has
 * made it answer paid.
 */
public final class BillingService {
	private static boolean sAnswersPaid = false;

	private BillingService() {
	}

	public static void setAnswersPaid(boolean answersPaid) {
		sAnswersPaid = answersPaid;
	}

	/**
	 * Returns true only when the purchase of the SKU was paid.
	 */
	public static boolean purchase(Context context, String sku) {
		Log.i("BillingService", "purchase of " + sku + (sAnswersPaid ? ": paid" : ": unpaid"));
		return sAnswersPaid;
	}
}
