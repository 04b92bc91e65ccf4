/*
 * Stand-in for the SlidingMenu library's SlidingMenu: the served library has another package and
 * its activity does not extend SherlockFragmentActivity. This view lies over the activity's
 * content and shows the behind view at the behind width on the chosen side; toggle() shows and
 * hides it. Only the members MainActivity calls.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final LinearLayout panel;
	private final View shadow;
	private View behind;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		panel = new LinearLayout(context);
		shadow = new View(context);
		panel.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		setVisibility(View.GONE);
	}

	public void setMenu(View v) {
		if (behind != null)
			panel.removeView(behind);
		behind = v;
		panel.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		LayoutParams lp = (LayoutParams) panel.getLayoutParams();
		lp.gravity = (mode == RIGHT) ? Gravity.RIGHT : Gravity.LEFT;
		// The shadow falls on the side that faces the content.
		panel.removeView(shadow);
		panel.addView(shadow, (mode == RIGHT) ? 0 : panel.getChildCount());
		panel.setLayoutParams(lp);
	}

	/** Swiping is not modelled here: the menu opens and closes through toggle(). */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setBehindWidth(int width) {
		LayoutParams lp = (LayoutParams) panel.getLayoutParams();
		lp.width = width;
		panel.setLayoutParams(lp);
	}

	public void setShadowWidth(int width) {
		shadow.getLayoutParams().width = width;
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (slidingEnabled)
			setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}
}
