/*
 * Hosts one fragment in content_frame under a custom action bar view. onCreate installs that view
 * and, on first creation only, reads the Launcher from the extra and shows its fragment; after
 * recreation the fragment manager restores the fragment itself. Fragments ask for replacements and
 * tab changes through the ParentActivity callbacks, and camera results are forwarded to the
 * fragment shown. ContentWithTabsActivity builds on setTitleText and showFragment.
 */
package com.valtevex.appcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevex.shamanapp.R;

/**
 * Shows the fragment of the launcher in the fragmentLauncher extra, under a custom action bar
 * whose title the screens set. ContentWithTabsActivity adds the tab bar to it.
 */
public class ContentOnlyFragActivity extends SherlockFragmentActivity implements MyFragment.ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate: the fragments it restores read the title view in onAttach.
		getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.actionbar_content, null));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		// The savedInstanceState check keeps a recreated activity from adding a second fragment
		// over the restored one.
		if (getIntent().hasExtra("fragmentLauncher") && savedInstanceState == null) {
			ConfigInfo.Launcher launcher = (ConfigInfo.Launcher) getIntent().getSerializableExtra("fragmentLauncher");
			setTitleText(launcher.getLabel());
			showFragment(MyFragment.withInitExtra(Fragment.instantiate(this, launcher.getAssociatedFragment().getName()),
					launcher.getExtraFragmentInitValue()), false);
		}
	}

	protected void setTitleText(String title) {
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(title);
	}

	/**
	 * replace removes whatever is in the frame; with addToBackStack true, Back returns to the
	 * previous fragment.
	 */
	protected void showFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onFragmentReplaceRequest(Fragment fragment, boolean addToBackStack) {
		showFragment(fragment, addToBackStack);
	}

	/** Without a tab bar here, the tab opens in ContentWithTabsActivity. */
	@Override
	public void onTabChangeRequest(int tabPosition) {
		startActivity(new Intent(this, ContentWithTabsActivity.class).putExtra("tabIndex", tabPosition));
	}

	/** Screens start the camera from the activity, so its result goes to the screen shown. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the fragment in content_frame receives the forwarded result; if the frame is empty
		// the result is dropped.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (shown != null)
			shown.onActivityResult(requestCode, resultCode, data);
	}
}
