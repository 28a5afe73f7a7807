/*
 * Text view that always reports itself focused and passes on only gains of focus, so TextView
 * behaviour that depends on focus, such as marquee scrolling, keeps running while other views hold
 * focus.
 */
package com.fenvetor.radioadultcontemporary;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context) { super(context); }
	
	public ScrollingTextView(Context context, AttributeSet attrs) { super(context, attrs); }
	
	public ScrollingTextView(
			Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean isFocused() { return true; }
	
	@Override
	protected void onFocusChanged(
			boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// A focus loss is never forwarded, so TextView never sees it and never stops focus-driven
		// behaviour; window focus is treated the same way below.
		if (focused) { super.onFocusChanged(focused, direction, previouslyFocusedRect); }
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		if (focused) { super.onWindowFocusChanged(focused); }
	}
}
