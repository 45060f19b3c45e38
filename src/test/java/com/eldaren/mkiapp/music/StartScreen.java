/*
 * Runs one player screen from start to finish, apart from the normal tests. It opens the screen,
 * plays the first track, prints the title and track list, and renders the window to a PNG.
 */
package com.eldaren.mkiapp.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): runs the player screen named by -Dscreen under Robolectric, with
 * ServiceHost running the services it starts and the tracks served on 127.0.0.1:8089 from outside.
 * It taps the first track, prints what the screen shows and saves it to target/&lt;screen&gt;.png.
 * Its name keeps it out of the test run; -Dtest=StartScreen selects it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audioplayer_1579563837_4a1488b5e1");
		ServiceHost host = new ServiceHost();
		// The name is looked up in this test's package. It must name an AudioplayerActivity
		// subclass, or asSubclass throws ClassCastException.
		AudioplayerActivity screen = Screens.open(Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(AudioplayerActivity.class), host).get();
		String path = Screens.play(screen, 0, host);
		System.out.println(screen.getTitle());
		for (int n = 0; n < Screens.tracks(screen).getChildCount(); n++) {
			System.out.println("  " + Screens.title(screen, n));
		}
		System.out.println("Playing " + Screens.title(screen, 0) + " from " + path);
		View view = screen.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480 by 800 px, matching the bitmap,
		// so the drawing fills it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels into the bitmap.
		view.draw(new Canvas(bitmap));
		// FileOutputStream does not create target/, so that directory must already exist. PNG is
		// lossless, so the quality value 100 has no effect.
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + name + ".png");
	}
}
