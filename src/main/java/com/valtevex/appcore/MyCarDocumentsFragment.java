package com.valtevex.appcore;

import android.os.Environment;

import java.io.File;

/**
 * The insurance (234) or PUC (567) document of the car.
 */
public class MyCarDocumentsFragment extends MyFragment {

	public static final int DOC_INSURANCE = 234;
	public static final int DOC_PUC = 567;

	public static MyCarDocumentsFragment newInstance(int docType) {
		return withInitExtra(new MyCarDocumentsFragment(), docType);
	}

	private static File dir(String name) {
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
}
