/*
 * Loads the payment page in a WebView built in code. The URL-encoded own_num from the own data
 * file is passed as the phone parameter.
 */
package com.valtevex.appcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Pay Now: the dealer's payment page for the user's number.
 */
public class PaymentFragment extends MyFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		web.setWebViewClient(new WebViewClient());
		actionBarTitleView.setText("Pay Now");
		try {
			web.loadUrl(StaticConfig.API_PAYMENT_PAGE + "?phone="
					+ URLEncoder.encode(new MyJSONData(getActivity(), MyJSONData.TYPE_OWN).fetchData("own_num"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return web;
	}
}
