/*
 * Exercises getting and picking tones: a local HttpServer is set as the JVM's HTTP proxy, so every
 * http request the app makes is answered with "tone " plus the request path, and link taps are fed
 * straight to the GetRingtones WebView client. Tests check where a tap goes, what file and media
 * store row a download leaves, that a preview file is removed after playing, and what the app's
 * own picker lists and returns. setUp and tearDown set and clear the proxy system properties,
 * which every test in the JVM shares.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TonesTest {
	Application app = RuntimeEnvironment.getApplication();
	Hosts hosts;
	/**
	 * Bound to port 0 on loopback, so the system picks a free port, which setUp reads back for the
	 * proxy setting.
	 */
	HttpServer shop;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
		// The tone shop, on this machine: it is the proxy for every HTTP request.
		shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths under /tones/ are served; the body lets a test compare a saved file's bytes
		// with the path it came from.
		shop.createContext("/tones/", exchange -> {
			byte[] tone = ("tone " + exchange.getRequestURI().getPath()).getBytes();
			exchange.sendResponseHeaders(200, tone.length);
			OutputStream out = exchange.getResponseBody();
			out.write(tone);
			out.close();
		});
		shop.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(shop.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		// Cleared so later tests in the same JVM do not send HTTP through this server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		shop.stop(0);
	}

	/**
	 * Builds a shop URL; through the proxy it reaches the local server whatever the host name.
	 */
	private String link(String file, String query) {
		return "http://tone-shop.example/tones/" + file + query;
	}

	/**
	 * Calls the page's WebViewClient as the WebView would on a link tap; true means the app
	 * handled the URL itself instead of loading it.
	 */
	private boolean tap(GetRingtones page, String url) {
		WebView web = (WebView) page.findViewById(R.id.webview);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/**
	 * Finds media store rows by title, returning the file path and the notification flag.
	 */
	private Cursor mediaRow(String title) {
		return app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_NOTIFICATION },
				MediaStore.MediaColumns.TITLE + "=?", new String[] { title }, null);
	}

	@Test
	public void aToneLinkIsDownloadedSavedAndAddedToTheMediaStore() throws Exception {
		GetRingtones page = Robolectric.buildActivity(GetRingtones.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("https://tone-shop.example/ringotones/android.php?android=1&userng=1&version=1.0"
				+ "&distributor=http%3A%2F%2Fvendor.example&trial=1", shadowOf(web).getLastLoadedUrl());

		// A link with download=1&sms=1 is handled by the app off the main thread, so settle waits
		// for the toast before checking the media row, the file under notificationsDirectory with
		// the served bytes, and the notification flag set to 1.
		assertTrue(tap(page, link("Bell.mp3", "?download=1&sms=1")));
		Hosts.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Saved Bell.mp3 with your SMS tones.", ShadowToast.getTextOfLatestToast());
		Cursor saved = mediaRow("Bell");
		assertTrue(saved.moveToFirst());
		File file = new File(saved.getString(0));
		assertEquals(new File(Utils.notificationsDirectory(), "Bell.mp3"), file);
		assertEquals("tone /tones/Bell.mp3", new String(java.nio.file.Files.readAllBytes(file.toPath())));
		assertEquals(1, saved.getInt(1));
		saved.close();

		// A shop link without a download query is loaded in the WebView itself.
		tap(page, "http://tone-shop.example/ringotones/more.php");
		assertEquals("http://tone-shop.example/ringotones/more.php", shadowOf(web).getLastLoadedUrl());

		// Another site opens in the browser, and its tones are not saved.
		String elsewhere = "http://elsewhere.example/tones/Horn.mp3?download=1&sms=1";
		assertTrue(tap(page, elsewhere));
		assertEquals(Uri.parse(elsewhere), shadowOf(page).getNextStartedActivity().getData());
		assertEquals("http://tone-shop.example/ringotones/more.php", shadowOf(web).getLastLoadedUrl());
		// Downloads run one after another, so a Horn download would be saved before this one.
		tap(page, link("Chirp.mp3", "?download=1&sms=1"));
		Hosts.settle(() -> "Saved Chirp.mp3 with your SMS tones.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(mediaRow("Chirp").moveToFirst());
		assertFalse(mediaRow("Horn").moveToFirst());
	}

	@Test
	public void aPreviewLinkIsPlayedOnceAndNotKept() throws Exception {
		GetRingtones page = Robolectric.buildActivity(GetRingtones.class).setup().get();
		// A link with no query is a preview: it goes to the cache directory and never into the
		// media store.
		tap(page, link("Whistle.ogg", ""));
		File preview = new File(app.getCacheDir(), "Whistle.ogg");
		assertTrue(Hosts.settle(preview::exists));
		// The file exists while it downloads: the main thread runs until the preview has played.
		Hosts.settle(() -> {
			// Each check advances the main looper two seconds so playback can finish and the file
			// be removed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return !preview.exists();
		});
		assertFalse(preview.exists());
		assertFalse(mediaRow("Whistle").moveToFirst());
	}

	@Test
	public void withoutExternalStorageGetTonesSaysSoAndCloses() {
		// Checked on create: without external storage the page shows a toast and finishes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GetRingtones page = Robolectric.buildActivity(GetRingtones.class).setup().get();
		assertEquals("You need an SD card to get tones", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void withPickMusicOwnedTheOwnPickerOffersRecentAndStoredTones() {
		// With the pick music SKU owned, the picker button opens the app's PickRingtone; a recent
		// tone is added first so it appears in the list.
		Prefs.setSku(app, Prefs.SKU_PICK_MUSIC, true);
		RecentTonesProvider.addRecentTone(app, hosts.beep, RingtoneManager.TYPE_NOTIFICATION);
		DefaultTabControls defaults = Robolectric.buildActivity(DefaultTabControls.class).setup().get();
		defaults.findViewById(R.id.DefaultRingToneControls).findViewById(R.id.PickerButton).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(defaults).getNextStartedActivityForResult();
		assertEquals(PickRingtone.class.getName(), pick.intent.getComponent().getClassName());

		PickRingtone picker = Robolectric.buildActivity(PickRingtone.class, pick.intent).setup().get();
		ListView rows = picker.getListView();
		// Rows are Silent, then recent tones, then stored tones, so Beep appears twice; row 4,
		// Morning Ring, starts checked.
		String[] expected = { "Silent", "Beep", "Beep", "Chime", "Morning Ring" };
		assertEquals(expected.length, rows.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], rows.getItemAtPosition(i));
		}
		assertEquals(4, rows.getCheckedItemPosition());

		// Row 3 returns RESULT_OK; handing that result back to the defaults tab sets the system
		// default ringtone to that tone.
		shadowOf(rows).performItemClick(3);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(defaults).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(hosts.chime, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		picker = Robolectric.buildActivity(PickRingtone.class, pick.intent).setup().get();
		// Row 0, Silent, returns a result with no picked URI extra.
		shadowOf(picker.getListView()).performItemClick(0);
		assertNull(shadowOf(picker).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
	}
}
