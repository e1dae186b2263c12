/*
 * Draws a colour square on top of the spinner's normal content; setColor changes the colour and
 * repaints.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A spinner that shows the chosen LED colour as a square at its right-hand end.
 */
public class EpLedSpinner extends EpSpinner {
	private final Paint mColourPaint = new Paint();

	public EpLedSpinner(Context context) {
		super(context);
	}

	public EpLedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int argb) {
		mColourPaint.setColor(argb);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int side = getHeight() / 2;
		int right = getWidth() - getPaddingRight() - side;
		// The square's side is half the height, centred vertically, and it ends one side short of
		// the right padding: height 40, width 200 and right padding 10 give a square from x 150 to
		// 170, y 10 to 30.
		canvas.drawRect(right - side, side / 2, right, side / 2 + side, mColourPaint);
	}
}
