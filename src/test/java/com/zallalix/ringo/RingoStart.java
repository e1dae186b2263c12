/*
 * Builds the ringo activity, then for each of the three tab tags rebuilds that tab's activity from
 * the intent its tab spec records, waits with Hosts.settle, draws the window's decor view into an
 * ARGB bitmap and writes it as a PNG named after the tag, printing the tab label and file path.
 */
package com.zallalix.ringo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches Ringo under Robolectric, with the host stand-ins holding
 * sample contacts and tones, opens each tab and saves a picture of it to target/screens.
 * Robolectric records the tabs rather than drawing them, so each tab's activity is started from
 * its tab's intent. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RingoStart {

	@Test
	public void start() throws Exception {
		Hosts.install().sample().tonesInUse();
		TabHost tabs = Robolectric.buildActivity(ringo.class).setup().get().getTabHost();
		File screens = new File("target/screens");
		screens.mkdirs();
		for (String tag : new String[] { "defaults", "contacts", "tones" }) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tag);
			// The class is read from the intent's component name and checked with asSubclass, so a
			// tab that is not an Activity fails here with ClassCastException.
			Class<? extends Activity> tab = Class.forName(shadowOf(spec).getContentAsIntent().getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(tab, shadowOf(spec).getContentAsIntent()).setup().get();
			// Hosts.settle is called between setup and drawing, so whatever it waits for has
			// finished before the picture is taken.
			Hosts.settle();
			View screen = activity.getWindow().getDecorView();
			// The decor view's size comes from the w360dp-h640dp qualifiers, and NATIVE graphics
			// mode makes draw produce real pixels; a zero width or height would make createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File(screens, tag + ".png");
			FileOutputStream out = new FileOutputStream(file);
			// The quality argument of 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Tab " + shadowOf(spec).getIndicatorLabel() + ": " + file);
		}
	}
}
