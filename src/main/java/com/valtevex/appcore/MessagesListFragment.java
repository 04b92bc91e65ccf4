package com.valtevex.appcore;

/**
 * The messages tab: the messages and the two chat threads.
 */
public class MessagesListFragment extends MyFragment {
}
