/*
 * An ImageButton offering the constructors for code and for layout inflation, with nothing added.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class EpImageButton extends ImageButton
{
	public EpImageButton(Context context) {
		super(context);
	}
	public EpImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
