package com.quabefen.spacecat.game.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that shows a value from 0 to 1 by drawing a drawable over the view's area, inside its
 * padding, cut to the value's share of the width. Direction 0 fills from the left, direction 1
 * from the right. The value may be set from any thread.
 */
public class IndicatorView extends View {

	public static final int DIRECTION_FROM_LEFT = 0;
	public static final int DIRECTION_FROM_RIGHT = 1;

	private int mDirection = DIRECTION_FROM_LEFT;
	private Drawable mDrawable;
	private volatile float mValue = 1.0f;

	public IndicatorView(Context context) {
		super(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDirectionAndDrawable(int direction, int drawableResId) {
		mDirection = direction;
		mDrawable = getResources().getDrawable(drawableResId);
		postInvalidate();
	}

	/**
	 * Values outside 0..1 are clamped. Only a change redraws the bar.
	 */
	public void onUpdateValue(float value) {
		value = Math.max(0.0f, Math.min(1.0f, value));
		if (value != mValue) {
			mValue = value;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable == null) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		int filled = Math.round((right - left) * mValue);

		mDrawable.setBounds(left, top, right, bottom);
		canvas.save();
		if (mDirection == DIRECTION_FROM_RIGHT) {
			canvas.clipRect(right - filled, top, right, bottom);
		} else {
			canvas.clipRect(left, top, left + filled, bottom);
		}
		mDrawable.draw(canvas);
		canvas.restore();
	}
}
