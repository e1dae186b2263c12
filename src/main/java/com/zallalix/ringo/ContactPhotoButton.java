/*
 * Shows a contact's photo in the editor and opens an image picker when tapped; setting the person
 * loads the photo at once.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

/**
 * The contact editor's photo. A click picks a new picture; the editor's onActivityResult crops
 * and stores it.
 */
public class ContactPhotoButton extends ContactPhotoView implements View.OnClickListener {

	public ContactPhotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setPersonId(long personId) {
		setPersonIdImmediately(personId);
	}

	public boolean hasContactPicture() {
		// Tells whether the last fetch found a photo.
		return mHasPhoto;
	}

	public void pickPicture() {
		// The view's context must be an Activity; its onActivityResult gets the image under
		// request code Utils.PICK_IMAGE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		((Activity) getContext()).startActivityForResult(intent, Utils.PICK_IMAGE);
	}

	@Override
	public void onClick(View v) {
		pickPicture();
	}
}
