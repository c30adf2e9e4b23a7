package jp.co.norvirel.nightvisionlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NightVisionLightTest {
	private static final String CLOCK = "\\d\\d/\\d\\d \\d\\d:\\d\\d";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<NightVisionLight> controller;
	private NightVisionLight activity;

	/** Starts the app from the launcher's intent, as Android does. */
	private void launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(NightVisionLight.class, intent).setup();
		activity = controller.get();
	}

	private Bitmap light() {
		ImageView view = activity.findViewById(R.id.imageView1);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private int pixel() {
		return light().getPixel(0, 0) & 0xffffff;
	}

	private float backlight() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private String clock() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void launchShowsRedLightAndClock() {
		launch();
		assertTrue(clock().matches(CLOCK));
		assertEquals(0x7f0000, pixel());
		assertEquals(0.5f, backlight(), 0);
	}
}
