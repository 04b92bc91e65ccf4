/*
 * Shows the messages tab and rebuilds it on every onResume. The chat rows get their unread counts
 * from DatabaseHelper, and the message file is read, reversed to newest first and shown. Every
 * message is then marked read in the file. Tapping a chat row, or starting with the redirect
 * value, asks the ParentActivity to replace this screen with a ChatAdvisorFragment whose init
 * extra is the chosen role.
 */
package com.valtevex.appcore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import db.DatabaseHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The messages tab: the chats with the service advisor and the CEO with their unread counts, and
 * the messages, newest first. Showing the messages marks them read. Init value 333 opens the
 * advisor chat at once.
 */
public class MessagesListFragment extends MyFragment implements View.OnClickListener {

	public static final int REDIRECT_TO_ADVISOR_CHAT = 333;

	TextView advisorRow, ceoRow;
	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate must run first because it sets initExtraInt, and parentActivity is
		// already set because onAttach comes before onCreate.
		if (initExtraInt == REDIRECT_TO_ADVISOR_CHAT)
			openChat(ChatAdvisorFragment.ROLE_ADVISOR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_messages, container, false);
		advisorRow = (TextView) v.findViewById(R.id.chat_advisor_row);
		ceoRow = (TextView) v.findViewById(R.id.chat_ceo_row);
		list = (ListView) v.findViewById(R.id.list);
		advisorRow.setOnClickListener(this);
		ceoRow.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBarTitleView.setText("Messages");
		DatabaseHelper db = new DatabaseHelper(getActivity());
		advisorRow.setText("Live Quote: chat with your Service Advisor" + unread(db, ChatAdvisorFragment.ROLE_ADVISOR));
		ceoRow.setText("Chat with the CEO" + unread(db, ChatAdvisorFragment.ROLE_CEO));
		// Arrays.asList gives a fixed-size list, but reverse only swaps elements, so it works on
		// it.
		List<Messages> msgs = Arrays.asList(MessagesData.getMessagesFromFile(getActivity()));
		Collections.reverse(msgs);
		list.setAdapter(new MessageAdapter(msgs));
		// Marking happens after the file was read, so a new message counts as unread until the
		// first time this tab resumes after it arrives.
		MessagesData.markAllRead(getActivity());
	}

	private static String unread(DatabaseHelper db, int role) {
		int n = db.getUnreadCountForRole(role);
		// For example, 3 unread messages give " (3 new)", and 0 adds nothing after the row title.
		return (n > 0) ? " (" + n + " new)" : "";
	}

	private void openChat(int role) {
		parentActivity.onFragmentReplaceRequest(withInitExtra(new ChatAdvisorFragment(), role), true);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the CEO row opens the advisor chat.
		openChat(v.getId() == R.id.chat_ceo_row ? ChatAdvisorFragment.ROLE_CEO : ChatAdvisorFragment.ROLE_ADVISOR);
	}

	private class MessageAdapter extends ArrayAdapter<Messages> {

		MessageAdapter(List<Messages> msgs) {
			super(getActivity(), R.layout.row_message, msgs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every field below is set on each call, so a recycled row keeps nothing from its
			// previous message.
			View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(
					R.layout.row_message, parent, false);
			final Messages m = getItem(position);
			((TextView) row.findViewById(R.id.msg_subject)).setText(m.getSubject());
			((TextView) row.findViewById(R.id.msg_date)).setText(m.getDate());
			((TextView) row.findViewById(R.id.msg_text)).setText(m.getText());
			// showImage hides the image view when the trimmed name names no decodable file.
			showImage((ImageView) row.findViewById(R.id.msg_image), getContext().getFileStreamPath(m.getImage().trim()));
			View call = row.findViewById(R.id.msg_call);
			// The listener is attached on every row, but it can only be reached when cfa_type is 1
			// and the button is visible.
			call.setVisibility(m.getCfaType() == 1 ? View.VISIBLE : View.GONE);
			call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m.getCfaDetails())));
				}
			});
			return row;
		}
	}
}
