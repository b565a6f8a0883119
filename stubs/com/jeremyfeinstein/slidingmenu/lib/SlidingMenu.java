/*
 * Stand-in for the SlidingMenu UI library (not served by any reachable registry), with the
 * members the app calls. It takes over the activity's content, holds the menu layout on its left
 * side, with a shadow at the menu's edge and an offset of content left showing, and shows or
 * hides the menu. There is no dragging: the menu opens and closes at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final LinearLayout behind;
	private final FrameLayout menuFrame;
	private final View shadow;
	private View content;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		behind = new LinearLayout(context);
		menuFrame = new FrameLayout(context);
		shadow = new View(context);
		// The menu frame takes all width the shadow leaves; the shadow is 0 wide until
		// setShadowWidthRes.
		behind.addView(menuFrame, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		// Starts hidden; isMenuShowing reads only this visibility.
		behind.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Only the left menu is held. */
	public void setMode(int mode) {
	}

	/** The menu opens by showMenu() alone; there is no touch to set up. */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
		// Relies on the shadow already being added in the constructor, which gives it layout
		// params.
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	/** The width of content that stays in sight beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		((LayoutParams) behind.getLayoutParams()).rightMargin =
				getResources().getDimensionPixelSize(resId);
	}

	/** How much the content dims while the menu is open, from 0 to 1. */
	public void setFadeDegree(float degree) {
		// Only stored; showMenu applies it, so a change while open shows at the next opening.
		fadeDegree = degree;
	}

	/** Moves the activity's content view into this menu, and this menu into its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		// Must run after setContentView: with no content child, content stays null and showMenu
		// throws NullPointerException.
		content = parent.getChildAt(0);
		parent.removeView(content);
		// Content goes under the menu layer, so the open menu covers it in place; unlike the
		// library, nothing slides.
		addView(content, 0);
		parent.addView(this);
	}

	public void setMenu(int layoutResId) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
	}

	public void showMenu() {
		behind.setVisibility(VISIBLE);
		// A degree of 0 leaves the content fully opaque; 1 hides it.
		content.setAlpha(1 - fadeDegree);
	}

	public void showContent() {
		behind.setVisibility(GONE);
		content.setAlpha(1);
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}
}
