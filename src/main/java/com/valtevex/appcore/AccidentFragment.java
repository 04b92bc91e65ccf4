package com.valtevex.appcore;

/**
 * The accident tab: the emergency contact.
 */
public class AccidentFragment extends MyFragment {
}
