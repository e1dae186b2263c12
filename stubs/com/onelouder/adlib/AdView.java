package com.onelouder.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Stand-in for the ad library's AdView, which no registry serves. It fetches and shows no ads:
 * it is an empty view that takes the calls the app makes.
 */
public class AdView extends View {

	public interface AdViewListener {
		void onSetTargetParams(AdView view, HashMap<String, String> params);

		void onAdRequested(AdView adview);

		void onAdReceived(AdView adview);

		void onAdRequestFailed(AdView adview, int errorcode, String errormessage);

		boolean onAdClicked(AdView adview, String url);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setProductInfo(Context context, String productName) {
	}

	/**
	 * No ad is ever requested, so the listener is never called.
	 */
	public void setListener(AdViewListener listener) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
