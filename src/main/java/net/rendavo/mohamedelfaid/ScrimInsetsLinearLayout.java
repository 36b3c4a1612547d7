/*
 * A LinearLayout that paints a drawable over the edge bands described by the system window insets
 * it receives. The drawable is read from the first attribute of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows keeps a copy of the insets, turns drawing on only when a drawable
 * exists, and schedules a redraw. draw then paints the four bands over the children. Attach and
 * detach set and clear the drawable's callback.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that draws a scrim on the insets of the system windows.
 */

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrim;
	private Rect insets;
	/**
	 * Reused for every band so that draw allocates nothing.
	 */
	private Rect tempBounds = new Rect();
	@SuppressWarnings("unused")
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Reads index 0 of the styleable it shares with ScrimInsetsFrameLayout; the drawable stays
	 * null if the attribute is absent.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray == null) {
			return;
		}
		scrim = typedArray.getDrawable(0);
		typedArray.recycle();
		// Nothing to draw until insets have been received.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are drawn first, so the scrim covers them.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the bands on the visible edges while the content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top...
			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Bottom...
			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Left...
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side bands span only the space between the top and bottom insets, so the corners
			// are not painted twice. Example: height 800, top 24, bottom 48 gives a left band from
			// y=24 to y=752.
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Right...
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Undoes the translation before the method returns.
			canvas.restoreToCount(sc);
		}

	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy, so later changes to the passed Rect do not move the bands.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // Consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Lets an animated or state-changing drawable ask this view to redraw; the callback is
			// cleared on detach so the drawable no longer refers to the view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback that can be registered with {@link ScrimInsetsLinearLayout#setOnInsetsCallback(OnInsetsCallback)}; it declares no methods.
	 */
	public interface OnInsetsCallback {
	}
}
