/*
 * Lays out children relative to each other and, once system insets are reported, paints a styled
 * drawable over the inset margin along every edge. fitSystemWindows copies the insets, turns
 * drawing on only if a drawable exists, schedules a redraw and tells an optional listener. draw
 * then paints the four strips on top of the children.
 */
package com.beltetra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout which fits insets and allows drawing a scrim on areas behind transparent status and 
 * navigation bars.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	
	/**
	 * Index 0 of the ScrimInsetsFrameLayout styleable shared by all three layouts; null when
	 * unset, and then nothing is painted.
	 */
	private Drawable scrimDrawable;
	/**
	 * Stays null until fitSystemWindows runs, keeping draw from painting without known insets.
	 */
	private Rect insets;
	/**
	 * Reused for each of the four strips so that drawing allocates nothing.
	 */
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initAttributes(context, attributeSet, defStyle);
	}
	
	private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(
				attributeSet,
				ResourceIds.StyleableIds.ScrimInsetsFrameLayout, 
				defStyle, 
				0
		);
		if (typedArray == null) {
			return;
		}
		scrimDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		// Drawing stays disabled until fitSystemWindows has checked for a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			
			// Translating by the scroll offset keeps the strips fixed to the visible bounds while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// The side strips cover only the height between the top and bottom strips, so corners
			// are not painted twice. Example: in a 1080x1920 view with a right inset of 84, the
			// right strip spans x 996 to 1080.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so that later changes to the caller's Rect cannot alter what is drawn.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		if (insetsCallback != null) {
			insetsCallback.onInsetsChanged(this.insets);
		}
		// Returning true consumes the insets, so they are not passed down to the children.
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable request redraws of this view; it is cleared on detach so the
			// drawable no longer holds the view.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
	
	public interface OnInsetsCallback {
		void onInsetsChanged(Rect insets);
	}
}
