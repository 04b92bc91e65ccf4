/*
 * Adds TabBarFragment to tabbar_frame and shows the current tab's fragment below it. showTab
 * records the index, sets the title, clears the back stack and shows the tab's fragment; taps on
 * the tab bar arrive through onTabChanged, and requests from fragments through onTabChangeRequest,
 * which also moves the highlight. currentTab is saved across recreation and marked on the tab bar
 * in onStart.
 */
package com.valtevex.appcore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valtevex.shamanapp.R;

/**
 * The tab bar and the fragment of the current tab. Extras: tabIndex, the tab to open, and
 * tabFragInitKey, the initExtraInt its fragment starts with.
 */
public class ContentWithTabsActivity extends ContentOnlyFragActivity implements TabBarFragment.MyOnTabChangeListener {

	TabBarFragment tabBar;
	int currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored tab bar and tab fragment stay; onStart marks the tab shown before.
			tabBar = (TabBarFragment) getSupportFragmentManager().findFragmentById(R.id.tabbar_frame);
			currentTab = savedInstanceState.getInt("tabIndex");
			return;
		}
		tabBar = new TabBarFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.tabbar_frame, tabBar).commit();
		// Without extras, tab 0 opens with initExtraInt 0.
		showTab(getIntent().getIntExtra("tabIndex", 0), getIntent().getIntExtra("tabFragInitKey", 0));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The tab bar's views exist from here on.
		tabBar.setActiveTab(currentTab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabIndex", currentTab);
	}

	private void showTab(int position, int initExtraInt) {
		currentTab = position;
		ConfigInfo.Tab tab = StaticConfig.getTabInfoAtPosition(position);
		setTitleText(tab.getTitle());
		// POP_BACK_STACK_INCLUSIVE with a null name pops the whole back stack, so Back does not
		// return to a fragment pushed under the previous tab.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showFragment(MyFragment.withInitExtra(Fragment.instantiate(this, tab.getFragmentClass().getName()),
				initExtraInt), false);
	}

	@Override
	public void onTabChanged(ConfigInfo.Tab newTab) {
		// The tab's position is looked up by its name, and tab bar taps always start the fragment
		// with initExtraInt 0.
		showTab(StaticConfig.getTabPositionFromName(newTab.getName()), 0);
	}

	@Override
	public void onTabChangeRequest(int tabPosition) {
		// The highlight is moved here because this request did not come from the tab bar, which
		// would otherwise keep showing the old tab.
		tabBar.setActiveTab(tabPosition);
		showTab(tabPosition, 0);
	}
}
