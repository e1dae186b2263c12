/*
 * Shows each sellable feature with its ownership and a Buy button, and records a feature as owned
 * when BillingService.purchase reports success. onCreate inflates the layout and calls showSkus,
 * which rebuilds every row from Prefs. The shared click listener reads the SKU from the clicked
 * button's tag and calls showSkus again after a purchase, so the rows reflect it.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import market.billing.BillingService;

/**
 * Lists the features for sale, each with whether it is owned and a Buy button. A feature is
 * unlocked only when the store answers that it was paid for.
 */
public class PurchaseActivity extends Activity {
	/**
	 * SKUS and SKU_NAMES are matched by index, so an entry added to one needs its partner at the
	 * same position.
	 */
	static final String[] SKUS = { Prefs.SKU_ALL, Prefs.SKU_PICK_MUSIC, Prefs.SKU_VIBRATE, Prefs.SKU_LED,
			Prefs.SKU_ANNOUNCE, Prefs.SKU_NAG, Prefs.SKU_CONTACT_PRIORITY };
	static final String[] SKU_NAMES = { "All features", "Pick your own music", "Vibrate patterns", "LED colours",
			"Announce callers", "Repeat reminders", "Contact priority" };

	LinearLayout mSkuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setContentView(R.layout.purchase_activity);
		mSkuList = (LinearLayout) findViewById(R.id.SkuList);
		showSkus();
	}

	private void showSkus() {
		// Views are cleared first because showSkus runs again after each purchase.
		mSkuList.removeAllViews();
		for (int i = 0; i < SKUS.length; i++) {
			// Owning the all-features SKU marks every row owned and disables its button.
			boolean owned = Prefs.getSku(this, SKUS[i]) || Prefs.getSkuAll(this);
			TextView name = new TextView(this);
			name.setText(SKU_NAMES[i] + (owned ? ": owned" : ": not owned"));
			mSkuList.addView(name);
			Button buy = new Button(this);
			buy.setText(owned ? "Owned" : "Buy");
			buy.setEnabled(!owned);
			buy.setTag(SKUS[i]);
			buy.setOnClickListener(mBuyListener);
			mSkuList.addView(buy);
		}
	}

	View.OnClickListener mBuyListener = new View.OnClickListener() {
		public void onClick(View v) {
			String sku = (String) v.getTag();
			if (BillingService.purchase(PurchaseActivity.this, sku)) {
				Prefs.setSku(PurchaseActivity.this, sku, true);
				showSkus();
			} else {
				Toast.makeText(PurchaseActivity.this, "The purchase was not paid, so nothing was bought.", Toast.LENGTH_LONG).show();
			}
		}
	};
}
