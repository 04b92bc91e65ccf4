/*
 * Shows one car document, chosen by the init extra that newInstance stores. The document's base
 * name comes from the car data file. populate looks for <name>.jpg in the thumbs folder and
 * <name>.pdf in the documents folder, both under the public Documents directory, and reads the
 * matching expiry key. Setting a date opens the date picker with a request code for the document
 * type. The result goes to MyCarBaseFragment.processSendResult, and populate redraws the screen
 * when that reports a change.
 */
package com.valtevex.appcore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevex.shamanapp.R;

import java.io.File;

/**
 * The insurance (234) or PUC (567) document of the car: its thumbnail, its PDF and its expiry
 * date, which can be set here.
 */
public class MyCarDocumentsFragment extends MyFragment implements View.OnClickListener,
		MyPickerDialogFrag.onSendResultListener {

	public static final int DOC_INSURANCE = 234;
	public static final int DOC_PUC = 567;

	ImageView thumbView;
	TextView noteView, expiryView;
	View openButton;

	public static MyCarDocumentsFragment newInstance(int docType) {
		return withInitExtra(new MyCarDocumentsFragment(), docType);
	}

	private static File dir(String name) {
		// Creates the folder, with any missing parents, when it does not exist yet, and returns
		// the path either way.
		File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}

	/** The documents' PDFs. */
	public static File getFilesDir() {
		return dir("/Accessbox/Documents");
	}

	/** The documents' thumbnails. */
	public static File getFileThumbsDir() {
		return dir("/Accessbox/Documents/Thumbs");
	}

	private boolean isInsurance() {
		// Any other value, including 0 from missing arguments, is treated as the PUC document.
		return initExtraInt == DOC_INSURANCE;
	}

	private String documentName() {
		return new MyJSONData(getActivity(), MyJSONData.TYPE_CAR).fetchData(isInsurance() ? "insurance_document_name"
				: "puc_document_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_documents, container, false);
		thumbView = (ImageView) v.findViewById(R.id.doc_thumb);
		noteView = (TextView) v.findViewById(R.id.doc_note);
		expiryView = (TextView) v.findViewById(R.id.doc_expiry);
		openButton = v.findViewById(R.id.doc_open);
		openButton.setOnClickListener(this);
		v.findViewById(R.id.doc_set_date).setOnClickListener(this);
		// Can be set here because onAttach, which fills actionBarTitleView, runs before
		// onCreateView.
		actionBarTitleView.setText(isInsurance() ? "Insurance" : "PUC");
		populate();
		return v;
	}

	private void populate() {
		String name = documentName();
		// The note shows only when no thumbnail could be shown, so exactly one of the two is
		// visible.
		boolean hasThumb = showImage(thumbView, new File(getFileThumbsDir(), name + ".jpg"));
		noteView.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
		// isFile also rules out a directory with that name.
		openButton.setVisibility(new File(getFilesDir(), name + ".pdf").isFile() ? View.VISIBLE : View.GONE);
		String expiry = new MyJSONData(getActivity(), MyJSONData.TYPE_CAR).fetchData(isInsurance() ? "insurance_expiry" : "puc_expiry");
		// An empty stored date shows the not-set text, and any other value goes through
		// MyJSONData.formatFileDateToDisplay.
		expiryView.setText(expiry.equals("") ? "Expiry date not set" : "Expires on "
				+ MyJSONData.formatFileDateToDisplay(expiry));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.doc_open) {
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
					Uri.fromFile(new File(getFilesDir(), documentName() + ".pdf")), "application/pdf");
			try {
				startActivity(view);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), "Please install a PDF reader and try again!", Toast.LENGTH_LONG).show();
			}
		} else {
			// Every click other than doc_open opens the date picker, and in this layout only
			// doc_set_date reaches here.
			showPicker(MyPickerDialogFrag.TYPE_DATE_PICKER, isInsurance() ? MyCarBaseFragment.REQUEST_CODE_INSURANCE_SET_DATE
					: MyCarBaseFragment.REQUEST_CODE_PUC_SET_DATE);
		}
	}

	@Override
	public void onSendResult(String value, int requestCode) {
		// The own data file is passed along with the picked value, and populate runs only when
		// processSendResult returns true.
		if (MyCarBaseFragment.processSendResult(getActivity(), value, requestCode, new MyJSONData(getActivity(), MyJSONData.TYPE_OWN)))
			populate();
	}
}
