/*
 * Pairs a message sender with its subject, both set by the constructor and read back through
 * getters.
 */
package com.zallalix.ringo;

class MmsMessage {
	
	String mSender;
	String mSubject;
	
	MmsMessage(String sender, String subject) {
		mSender = sender;
		mSubject = subject;
	}
	
	String getSender() {
		return mSender;
	}

	String getSubject() {
		return mSubject;
	}

}
