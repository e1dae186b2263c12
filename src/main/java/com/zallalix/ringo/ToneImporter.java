/*
 * Downloads a file from a URL on a background AsyncTask and then, on the main thread, either
 * reports where it was saved or previews it. doImport starts the task. doInBackground writes the
 * file into the cache directory for a temporary download, or into the ringtones or notifications
 * directory by type, and registers a non-temporary file in the media store. onPostExecute chooses
 * between failure, preview and confirmation, and toasts only appear when the caller asked for
 * them.
 */
package com.zallalix.ringo;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads a tone from the tone shop off the main thread. Type 1 is saved as a ringtone, type 2
 * as an SMS tone, and the saved file is added to the media store. A temporary download is only
 * played once as a preview and then deleted.
 */
public class ToneImporter {
	static final String TAG = "ToneImporter";

	static final int TYPE_RINGTONE = 1;
	static final int TYPE_SMS_TONE = 2;

	Context mContext;
	String mUrl;
	int mType;
	boolean mTellUser;
	boolean mIsTemp;

	ToneImporter(Context context, String url, int type, boolean tellUser, boolean isTemp) {
		mContext = context;
		mUrl = url;
		mType = type;
		mTellUser = tellUser;
		mIsTemp = isTemp;
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
	 * counts as unavailable.
	 */
	static boolean isPrimarySDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The mime type of an audio file name, or "" when the name is not an audio file's.
	 */
	static String mimeTypeForFile(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Matching is on the lowercased suffix, so "Song.MP3" gives audio/mpeg; both .m4a and .aac
		// map to audio/mp4.
		String name = fileName.toLowerCase(Locale.US);
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (name.endsWith(".m4a") || name.endsWith(".aac")) {
			return "audio/mp4";
		} else if (name.endsWith(".amr")) {
			return "audio/amr";
		} else if (name.endsWith(".mid") || name.endsWith(".midi")) {
			return "audio/midi";
		}
		return "";
	}

	void doImport() {
		new ImportTask().execute();
	}

	private class ImportTask extends AsyncTask<Void, Void, File> {

		@Override
		protected File doInBackground(Void... params) {
			// The file keeps the last path segment of the URL as its name, so a URL ending in
			// /tones/bell.ogg is saved as bell.ogg.
			String fileName = Uri.parse(mUrl).getLastPathSegment();
			File dir = mIsTemp ? mContext.getCacheDir()
					: new File((mType == TYPE_RINGTONE) ? Utils.ringtonesDirectory() : Utils.notificationsDirectory());
			File file = new File(dir, fileName);
			try {
				dir.mkdirs();
				InputStream in = new URL(mUrl).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int count;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				EPLog.e(TAG, "download of " + mUrl + " failed", e);
				// A partly written file is removed so that a failed download leaves nothing
				// behind, and onPostExecute sees null.
				file.delete();
				return null;
			}
			if (!mIsTemp) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The title is the name without its last extension, and the two flags make the
				// file a ringtone or an SMS (notification) tone according to mType.
				values.put(MediaStore.MediaColumns.TITLE, fileName.substring(0, fileName.lastIndexOf('.')));
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeForFile(fileName));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, mType == TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, mType == TYPE_SMS_TONE);
				// getContentUriForPath picks the internal or external audio table from the file's
				// path.
				mContext.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				tellUser("The tone could not be downloaded.");
			} else if (mIsTemp) {
				playOnceAndDelete(file);
			} else {
				tellUser("Saved " + file.getName() + ((mType == TYPE_RINGTONE) ? " with your ringtones." : " with your SMS tones."));
			}
		}
	}

	private void tellUser(String text) {
		if (mTellUser) {
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
	}

	private void playOnceAndDelete(final File file) {
		// The completion listener is set before start so the file is deleted only after the
		// preview finishes; on any setup error the player is released and the file deleted at
		// once.
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				file.delete();
			}
		});
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			EPLog.e(TAG, "preview of " + file + " failed", e);
			player.release();
			file.delete();
		}
	}
}
