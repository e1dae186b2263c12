/*
 * Image view for a contact photo with a lazy mode: setPersonIdLazy shows the placeholder and marks
 * the fetch as pending, isDone reports whether it has run, and fetchPhoto loads the photo on the
 * calling thread.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A contact's photo. The lazy path shows the placeholder until fetchPhoto is called.
 */
public class ContactPhotoView extends ImageView {
	long mPersonId = -1;
	boolean mDone;
	boolean mHasPhoto;

	public ContactPhotoView(Context context) {
		super(context);
	}

	public ContactPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPersonIdLazy(long personId) {
		mPersonId = personId;
		mDone = false;
		mHasPhoto = false;
		setImageResource(R.drawable.no_photo);
	}

	public boolean isDone() {
		return mDone;
	}

	public void fetchPhoto() {
		// maxDimension 0 asks for the photo at its stored size; when there is no photo, the
		// placeholder goes back up.
		Bitmap bitmap = Utils.getContactPhoto(getContext(), mPersonId, 0);
		mHasPhoto = (bitmap != null);
		if (mHasPhoto) {
			setImageBitmap(bitmap);
		} else {
			setImageResource(R.drawable.no_photo);
		}
		mDone = true;
	}

	public void setPersonIdImmediately(long personId) {
		setPersonIdLazy(personId);
		fetchPhoto();
	}
}
