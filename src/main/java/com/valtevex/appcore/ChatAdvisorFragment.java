package com.valtevex.appcore;

import android.os.Environment;

import java.io.File;

/**
 * The chat with the service advisor (role -2, the default) or the CEO (role -1, initExtraInt -1).
 */
public class ChatAdvisorFragment extends MyFragment {

	public static final int ROLE_CEO = -1;
	public static final int ROLE_ADVISOR = -2;

	/** Where live quote photos are kept; queued photo rows name a file in it. */
	public static File getAlbumDir() {
		File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"/Accessbox/LiveQuote");
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}
}
