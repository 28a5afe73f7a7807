/*
 * Relative layout that paints a scrim drawable over the system window inset areas after drawing
 * its children, using insets saved from fitSystemWindows. The drawable comes from index 0 of the
 * ScrimInsetsFrameLayout styleable; nothing extra is drawn until both insets and a drawable are
 * present.
 */
package com.fenvetor.radioadultcontemporary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
	private OnInsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect tempRect = new Rect();
	private Rect insets;
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int styleAttr)
	{
		super(context, attrs, styleAttr);
		init(context, attrs, styleAttr);
	}
	
	private void init(Context context, AttributeSet attrs, int styleAttr)
	{
		// Reads the drawable from the ScrimInsetsFrameLayout styleable and recycles the array;
		// drawing is disabled until insets are known.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, styleAttr, 0);
		if (a == null) { return; }
		scrimDrawable = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null)
		{
			int sc = canvas.save();
			// Offsets the scroll so the bands sit on the view's edges rather than moving with
			// scrolled content; restoreToCount reverses this.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Right
			tempRect.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is kept so that changes to the caller's Rect do not alter drawing; returning true
		// marks the insets consumed, and a redraw is posted for the next animation frame.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Drawable redraw requests reach this view only while it is attached; detaching clears the
		// callback so the drawable drops its reference to the view.
		if (scrimDrawable != null) { scrimDrawable.setCallback(this); }
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null) { scrimDrawable.setCallback(null); }
	}
	
	public void setOnInsetsCallback(OnInsetsCallback callback)
	{
		this.insetsCallback = callback;
	}

	public interface OnInsetsCallback {}
	
}
