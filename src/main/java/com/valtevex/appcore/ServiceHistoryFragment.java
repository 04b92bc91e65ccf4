package com.valtevex.appcore;

/**
 * The car file's service history.
 */
public class ServiceHistoryFragment extends MyFragment {
}
