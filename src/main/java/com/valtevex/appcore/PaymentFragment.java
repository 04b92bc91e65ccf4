package com.valtevex.appcore;

/**
 * The dealer's payment page for the user's number.
 */
public class PaymentFragment extends MyFragment {
}
