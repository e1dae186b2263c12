/*
 * Holds one phone number read from a contact, fixed when the object is built.
 */
package com.zallalix.ringo;

/**
 * A contact as ContactAccessor.loadContact reads it.
 */
public class ContactInfo {
	private final String mPhoneNumber;

	ContactInfo(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	/**
	 * The contact's first phone number as stored, or null when it has none.
	 */
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
