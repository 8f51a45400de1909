/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent picks the
 * label and public folder from the type, copyTrack writes the file and finds its MIME type,
 * addToMediaStore registers it, and RingtoneManager makes the returned content URI that type's
 * default. Any IOException or RuntimeException on the way ends in report with ERROR instead of
 * RINGTONE_SET. report both broadcasts locally and posts a toast through a main-thread Handler.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies it
 * (a bundled asset, or a remote file it downloads) into the shared Ringtones, Notifications or
 * Alarms folder, adds it to the media store and sets it as that type's default. It then broadcasts
 * RINGTONE_SET, or ERROR when any step fails, locally, and tells the user in a toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";

	public static final String EXTRA_AUDIO_ITEM = "com.torbeto.cakmad.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.torbeto.cakmad.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.torbeto.cakmad.SetRingtoneService.RINGTONE_TYPE";

	public static final String ACTION_RINGTONE_SET = "com.torbeto.cakmad.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.torbeto.cakmad.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means ringtone, and any value other than notification or alarm also
		// takes the default branch, so the Ringtones folder and label.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String label;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				label = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}

		// The uri stands in when the title is null or empty, so messages and the media-store title
		// are not blank; item must be in the intent, since this line is outside the try.
		String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

		try {
			// The name comes from the track's own name, so setting the same track again writes
			// over the earlier copy in that folder.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName(item));
			// The copy must come first: addToMediaStore reads the file's length for SIZE, and the
			// URI it returns is what becomes the default.
			String mimeType = copyTrack(item, folder, file);
			Uri uri = addToMediaStore(file, title, item.artist, mimeType, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			report(ACTION_RINGTONE_SET, getString(R.string.ringtone_set, title, label));

		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions are caught too, for example a ClassCastException when the uri
			// opens a non-HTTP connection, so every failure inside the try ends in ERROR.
			Log.e(TAG, "Unable to set " + title + " as the " + label, e);
			report(ACTION_ERROR, getString(R.string.unable_to_set_ringtone, title, label));
		}
	}

	private static String fileName(AudioItem item) {
		if (item.isAsset()) {
			return new File(item.uri).getName();
		}

		return Uri.parse(item.uri).getLastPathSegment();
	}

	/**
	 * Copies the asset folder/uri, or the file the uri downloads, to the given file, and returns the
	 * track's MIME type (null when unknown).
	 */
	private String copyTrack(AudioItem item, String folder, File file) throws IOException {
		InputStream in;
		String mimeType;

		// Asset tracks are read from the package's assets under folder; the MIME type is guessed
		// from the target file's extension and is null for one the JDK's table does not know.
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
			mimeType = URLConnection.guessContentTypeFromName(file.getName());

		} else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// getResponseCode sends the request; any status but 200, other 2xx codes included,
			// disconnects and throws, so nothing is written and the caller reports ERROR.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}

			in = connection.getInputStream();
			// The server's Content-Type wins over the extension guess, and goes into the media
			// store as given, parameters included.
			mimeType = connection.getContentType();
			if (mimeType == null) {
				mimeType = URLConnection.guessContentTypeFromName(file.getName());
			}
		}

		// The public folder is made if missing; the result is not checked, so a folder that cannot
		// be made shows up as the FileNotFoundException from FileOutputStream below.
		file.getParentFile().mkdirs();

		// Binding in to input lets try-with-resources close the asset or HTTP stream as well as
		// the file, even when a read or write throws.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}

		return mimeType;
	}

	private Uri addToMediaStore(File file, String title, String artist, String mimeType, int type)
		throws IOException {
		ContentValues values = new ContentValues();
		// The row points at the copy by absolute path, and SIZE is read now, after the copy, so it
		// holds the full length.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		if (artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
		}
		// Exactly one of the three flags is true for types 1, 2 and 4, and IS_MUSIC is false so
		// the tone is not marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// insert returns null when the provider does not take the row; that becomes an IOException
		// so it follows the same ERROR path as a failed copy.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}

		return uri;
	}

	private void report(String action, final String message) {
		// The local broadcast carries only the action, no extras, and is sent before the toast is
		// queued.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));

		// onHandleIntent runs on a background worker thread, so the toast is posted to the main
		// looper; message is final so the Runnable can capture it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
