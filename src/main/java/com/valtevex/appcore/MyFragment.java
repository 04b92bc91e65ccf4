/*
 * Gives every screen the shared wiring it needs. onAttach takes the host as ParentActivity, along
 * with the analytics tracker and the action bar title view, so subclasses may use them from
 * onCreate on. onCreate reads the init extra that withInitExtra put into the arguments. showImage
 * and showPicker are shared helpers for image files and picker dialogs.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valtevex.shamanapp.R;

import java.io.File;

/**
 * Base of the app's screens. The host activity implements ParentActivity and has the custom action
 * bar whose title the screen sets. initExtraInt comes from the arguments under KEY_INIT_EXTRA_INT
 * (0 without them).
 */
public class MyFragment extends SherlockFragment {

	public static final String KEY_INIT_EXTRA_INT = "initExtraInt";

	public interface ParentActivity {
		void onFragmentReplaceRequest(Fragment fragment, boolean addToBackStack);

		void onTabChangeRequest(int tabPosition);
	}

	protected int initExtraInt;
	protected ParentActivity parentActivity;
	protected Tracker tracker;
	protected TextView actionBarTitleView;

	/** Gives the fragment the initExtraInt it starts with. */
	public static <T extends Fragment> T withInitExtra(T fragment, int initExtraInt) {
		// setArguments replaces any arguments the fragment had, and it must be called before the
		// fragment is added.
		Bundle args = new Bundle();
		args.putInt(KEY_INIT_EXTRA_INT, initExtraInt);
		fragment.setArguments(args);
		return fragment;
	}

	/** Shows the image file in the view, or hides the view when there is no such file. */
	static boolean showImage(ImageView view, File file) {
		// decodeFile gives null for a file it cannot decode, which hides the view just as a
		// missing file does.
		Bitmap image = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
		// Setting null also clears a bitmap that a recycled list row may still be showing.
		view.setImageBitmap(image);
		view.setVisibility(image != null ? View.VISIBLE : View.GONE);
		return image != null;
	}

	/** Opens a MyPickerDialogFrag whose result comes back to this screen's onSendResult. */
	protected void showPicker(int pickerType, int requestCode) {
		MyPickerDialogFrag picker = MyPickerDialogFrag.newInstance(pickerType);
		picker.setTargetFragment(this, requestCode);
		// The tag includes the request code, for example picker29, so pickers for different
		// requests get different tags.
		picker.show(getFragmentManager(), "picker" + requestCode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws a ClassCastException when the host activity does not implement
		// ParentActivity.
		parentActivity = (ParentActivity) activity;
		tracker = EasyTracker.getInstance(activity);
		// The host's action bar must already have a custom view. If that view lacks
		// actionbar_title, the field stays null and later setText calls in subclasses fail.
		actionBarTitleView = (TextView) ((SherlockFragmentActivity) activity).getSupportActionBar().getCustomView()
				.findViewById(R.id.actionbar_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, initExtraInt keeps its default of 0.
		if (getArguments() != null)
			initExtraInt = getArguments().getInt(KEY_INIT_EXTRA_INT, 0);
	}
}
