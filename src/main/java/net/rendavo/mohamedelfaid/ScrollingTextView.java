/*
 * Reports itself as always focused, so text scrolling that TextView runs only while focused, such
 * as a marquee, keeps going when another view holds focus. Focus-loss calls from the view and from
 * the window are dropped, and only gains reach TextView.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView which scrolls and never loses focus
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Passing on only gains means TextView never handles losing focus, so scrolling is not
		// stopped.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
