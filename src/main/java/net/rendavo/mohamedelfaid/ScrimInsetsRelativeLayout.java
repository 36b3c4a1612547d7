/*
 * A RelativeLayout that paints a drawable over the edge bands described by the system window
 * insets it receives. The drawable comes from index 0 of the ScrimInsetsFrameLayout styleable.
 * Each fitSystemWindows call stores a copy of the insets, turns drawing on only if a drawable is
 * set, and posts a redraw. draw then paints the top, bottom, left and right bands over the
 * children, and the drawable's callback is bound only while the view is attached.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} that draws a scrim on the insets of the system windows.
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrim;
	private Rect insets;
	/**
	 * A single Rect reused for all four bands, so nothing is allocated per frame.
	 */
	private Rect tempBounds = new Rect();
	@SuppressWarnings("unused")
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// The styleable is shared with ScrimInsetsFrameLayout; a missing attribute leaves scrim
		// null, and no bands are ever drawn.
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
		// The children are painted before the scrim, which puts the scrim on top.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Undoes the canvas scroll offset, so the bands stay on the visible edges.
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
			// Side bands run from insets.top to height - insets.bottom; with height 600, top 24
			// and bottom 0, that is y=24 to y=600.
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Right...
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Restores the canvas to its state before the translation.
			canvas.restoreToCount(sc);
		}

	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Later insets replace earlier ones; the copy keeps the bands apart from the caller's
		// Rect.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // Consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// The drawable can invalidate this view only while it is attached; the detach step
			// clears the callback again.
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
	 * Callback that can be registered with {@link ScrimInsetsRelativeLayout#setOnInsetsCallback(OnInsetsCallback)}; it declares no methods.
	 */
	public interface OnInsetsCallback {
	}
}
