/*
 * An immutable value for one chat table row, returned by DatabaseHelper.selectForRole and read by
 * ChatAdvisorFragment's list adapter. The constructor stores its arguments as given, with no
 * checks.
 */
package com.valtevex.appcore;

/**
 * One row of the chat table. Roles: 1 the user, -1 the CEO, -2 the service advisor. Type 0 is
 * text, type 1 a photo whose file name is the message. Delivery: 1 sent, 0 sending, below 0 queued
 * or failed.
 */
public class ChatMessages {

	/**
	 * All fields are final, so a change in delivery state shows only once the row is read again,
	 * as refresh does.
	 */
	private final int uid, senderId, receiverId, messageType, deliveryFlag;
	private final String message, timestamp, city;
	private final boolean read;

	public ChatMessages(int uid, int senderId, int receiverId, int messageType, String message, String timestamp,
			boolean read, int deliveryFlag, String city) {
		this.uid = uid;
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.messageType = messageType;
		this.message = message;
		this.timestamp = timestamp;
		this.read = read;
		this.deliveryFlag = deliveryFlag;
		this.city = city;
	}

	public int getUid() {
		return uid;
	}

	public int getSenderId() {
		return senderId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public int getMessageType() {
		return messageType;
	}

	public String getMessage() {
		return message;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isRead() {
		return read;
	}

	public int getDeliveryFlag() {
		return deliveryFlag;
	}

	public String getCity() {
		return city;
	}
}
