/*
 * Spinner subclass whose three constructors pass their arguments straight to Spinner; the one- and
 * two-argument forms also call initialise, which has an empty body.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class EpSpinner extends Spinner {

	public EpSpinner(Context context) {
			super(context);
			initialise(context);
		}
	
	public EpSpinner(Context context, AttributeSet attrs) {
			super(context, attrs);
			initialise(context);
	}
	
	public EpSpinner(Context context, AttributeSet attrs, int defStyle) {
			super(context,attrs,defStyle);

	}
	
	private void initialise(Context con) {
		
	}
}
