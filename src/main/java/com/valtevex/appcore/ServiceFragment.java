package com.valtevex.appcore;

/**
 * The service tab: the next service date, the service centre and the service hotline.
 */
public class ServiceFragment extends MyFragment {
}
