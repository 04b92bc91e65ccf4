/*
 * Builds a tab bar from five fixed layout slots and tells the hosting activity when the user
 * switches tabs. onCreate sets the slot ids and marks no tab as active. onCreateView fills the
 * first tabCount slots from StaticConfig's tab info and hides the rest. A click maps the slot id
 * back to its position, and setActiveTab dims the old tab and highlights the new one. The slot id
 * and view lists are static, so every instance shares them.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevex.shamanapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabBarFragment extends SherlockFragment implements View.OnClickListener {
	int _activeTab;
	
	private static List<Integer> _tabIds = new ArrayList<Integer>();
	private static List<LinearLayout> _tabViews = new ArrayList<LinearLayout>();
	
	MyOnTabChangeListener parent;
	/**
	 * Read once when the fragment object is constructed. A count above five still shows only the
	 * five slots.
	 */
	int tabCount = StaticConfig.getTabCount();
	
	public interface MyOnTabChangeListener {
		public void onTabChanged(ConfigInfo.Tab _newTab);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final int sdk = android.os.Build.VERSION.SDK_INT;
		
		View ret = inflater.inflate(R.layout.tabbar_frag_layout, container, false);
		// Rebuilt for each new view so that _tabViews index i holds the view for tab position i,
		// which setActiveTab and onClick rely on.
		_tabViews = new ArrayList<LinearLayout>();

		int count = 0;
		for (int x: _tabIds) {
			LinearLayout tempLay = (LinearLayout)ret.findViewById(x);
			if (count < tabCount)
			{
				_tabViews.add(tempLay);
				tempLay.setOnClickListener(this);
				
				ConfigInfo.Tab tInfo = StaticConfig.getTabInfoAtPosition(count);
				((ImageView)tempLay.findViewById(R.id.tab_icon)).setImageResource(tInfo.getDrawableIconResourceID());
				((TextView)tempLay.findViewById(R.id.tab_title)).setText(tInfo.getTitle());
				((TextView)tempLay.findViewById(R.id.tab_title)).setSelected(true);
				
				if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					tempLay.setAlpha(0.4f);
				}

				tempLay.setVisibility(View.VISIBLE);
			}
			else
				tempLay.setVisibility(View.GONE);

			count++;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		int x = getTabIndex(v.getId());
		// Clicking the tab that is already active does nothing, so the listener hears only real
		// changes.
		if (_activeTab != x) {
			setActiveTab(x);
			parent.onTabChanged(StaticConfig.getTabInfoAtPosition(_activeTab));
		}
	}
	
	// Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Throws ClassCastException if the activity does not implement MyOnTabChangeListener.
    	parent = (MyOnTabChangeListener) activity;
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    _activeTab = -1;
	    _tabIds = Arrays.asList(R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5);
	}
	
	@SuppressLint("NewApi")
	public void setActiveTab(int tabIndex) {
		
		final int sdk = android.os.Build.VERSION.SDK_INT;
		
		if (_activeTab != -1) {
			LinearLayout tempLay = _tabViews.get(_activeTab);
			tempLay.setSelected(false);
			if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				tempLay.setAlpha(0.4f);
			}
			((TextView)tempLay.findViewById(R.id.tab_title)).setSelected(true);
		}
		
		_activeTab = tabIndex;
		_tabViews.get(tabIndex).setSelected(true);
		if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			_tabViews.get(tabIndex).setAlpha(1.0f);
		}
	}
	
	private int getTabIndex(int tabId) {
		return _tabIds.indexOf(tabId);
	}
}
