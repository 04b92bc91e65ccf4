/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, built on
 * SherlockFragmentActivity as MainActivity needs (getSupportActionBar, Sherlock Menu). The behind
 * view goes into a SlidingMenu laid over the content view.
 */
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null)
			slidingMenu = new SlidingMenu(this);
		return slidingMenu;
	}

	public void setBehindContentView(View v) {
		getSlidingMenu().setMenu(v);
		if (slidingMenu.getParent() == null)
			addContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
