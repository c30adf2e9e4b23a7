/*
 * Launches the activity from the launcher intent under Robolectric and drives it with synthetic
 * touches and clicks. It reads back the light bitmap's first pixel, window brightness,
 * preferences, drawable ids, clock text and broadcasts. Relaunch tears the activity down, so later
 * checks see only stored state. Drags change the level by 0.25 per 100 pixels within 0 to 1, and
 * the red channel equals level × 255, truncated.
 */
package jp.co.norvirel.nightvisionlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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

	private void relaunch() {
		// The full pause, stop and destroy sequence means the next launch must rebuild its state
		// from what was stored.
		controller.pause().stop().destroy();
		launch();
	}

	private Bitmap light() {
		ImageView view = activity.findViewById(R.id.imageView1);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private int pixel() {
		// Drops the alpha byte so results compare as 0xRRGGBB; full-brightness red reads 0xff0000.
		return light().getPixel(0, 0) & 0xffffff;
	}

	private void touch(int action, int y) {
		// Times are zero and x is fixed, so only action and y vary; y grows downward, so a smaller
		// y is a drag up.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	private float backlight() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private float saved() {
		// Mode 0 is private access; the -1 default marks a key never written.
		return app.getSharedPreferences("NightVisionLight", 0).getFloat("Brightness", -1);
	}

	private int icon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String clock() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void launchShowsRedLightAndClock() {
		launch();
		assertTrue(clock().matches(CLOCK));
		// The default level of 0.5 gives 0.5 × 255 = 127.5, truncated to 127, which is 0x7f.
		assertEquals(0x7f0000, pixel());
		assertEquals(0.5f, backlight(), 0);
	}

	@Test
	public void dragUpBrightensAndSavesOnRelease() {
		launch();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, 200);
		// Moving up 100 pixels adds 0.25, and 0.75 × 255 = 191.25 shows as 0xbf.
		assertEquals(0xbf0000, pixel());
		assertEquals(0.75f, backlight(), 0);
		touch(MotionEvent.ACTION_UP, 200);
		assertEquals(0.75f, saved(), 0);
	}

	@Test
	public void dragHoldsAtLimitsAndSwapsIcons() {
		launch();
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 500);
		// Moving down 400 pixels would take 0.5 below zero, so the level stops at 0 while the
		// window backlight keeps a floor of 0.1.
		assertEquals(0, pixel());
		assertEquals(0.1f, backlight(), 0);
		assertEquals(R.drawable.norvirel_logo100x25_1a, icon(R.id.imageView2));
		assertEquals(R.drawable.brightness1b, icon(R.id.imageView3));
		assertEquals(R.drawable.color_rl_256, icon(R.id.imageButton1));
		touch(MotionEvent.ACTION_MOVE, 460);
		// Counting restarts from the limit, not from the touch-down point: 40 pixels up adds 0.1,
		// giving red 25 (0x19) although y is still below the start.
		assertEquals(0x190000, pixel());
		touch(MotionEvent.ACTION_MOVE, -1000);
		assertEquals(0xff0000, pixel());
		assertEquals(R.drawable.norvirel_logo100x25_0a, icon(R.id.imageView2));
		assertEquals(R.drawable.brightness0b, icon(R.id.imageView3));
		assertEquals(R.drawable.color_rd_256, icon(R.id.imageButton1));
		touch(MotionEvent.ACTION_UP, -1000);
		assertEquals(1f, saved(), 0);
	}

	@Test
	public void tapKeepsLoadedBrightness() {
		launch();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, 260);
		touch(MotionEvent.ACTION_UP, 260);
		relaunch();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_UP, 300);
		// The relaunch loaded 0.6 (40 pixels up from 0.5), and a tap with no move stores it
		// unchanged.
		assertEquals(0.6f, saved(), 0);
		activity.findViewById(R.id.imageButton1).performClick();
		// White at 0.5 is 0x7f6449, and its red channel still follows the level: 0.6 × 255 = 153.
		assertEquals(153, Color.red(pixel()));
	}

	@Test
	public void colorButtonSwitchesRedAndWhite() {
		launch();
		activity.findViewById(R.id.imageButton1).performClick();
		assertEquals(0x7f6449, pixel());
		activity.findViewById(R.id.imageButton1).performClick();
		assertEquals(0x7f0000, pixel());
	}

	@Test
	public void clockTicksOnlyWhileResumed() throws InterruptedException {
		launch();
		assertTrue(clockAfterSecond().matches(CLOCK));
		controller.pause();
		assertEquals("", clockAfterSecond());
		controller.resume();
		assertTrue(clockAfterSecond().matches(CLOCK));
	}

	private String clockAfterSecond() throws InterruptedException {
		// Running pending main-looper work first keeps an earlier update from landing after the
		// text is blanked.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.textView1)).setText("");
		// Because the text is blanked first, a non-empty clock can only come from an update during
		// this real wait of over a second; while paused it stays empty.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		return clock();
	}

	@Test
	public void settingsSavedOnPauseAreUsedOnNextLaunch() {
		launch();
		activity.findViewById(R.id.imageButton1).performClick();
		relaunch();
		assertEquals(0x7f6449, pixel());
	}

	@Test
	public void shortcutOnFirstLaunchOnly() {
		launch();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.mipmap.nightvision_ic), icon.resourceName);
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(NightVisionLight.class.getName(), start.getComponent().getClassName());
		relaunch();
		// The broadcast list keeps counting across the relaunch, so a size of 1 means the second
		// launch sent nothing.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void focusRebuildsLightAtRealSize() {
		launch();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRealWidth(400);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRealHeight(700);
		// Real size is set before focus is delivered, since the light is rebuilt at the display's
		// real size on focus.
		controller.windowFocusChanged(true);
		assertEquals(400, light().getWidth());
		assertEquals(700, light().getHeight());
	}

	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void largeScreenOpensTabletLayout() throws Exception {
		launch();
		// isTablet is private, hence the reflection; the result is checked under the xlarge
		// landscape qualifier.
		java.lang.reflect.Method isTablet = NightVisionLight.class.getDeclaredMethod("isTablet");
		isTablet.setAccessible(true);
		assertEquals(true, isTablet.invoke(activity));
		assertEquals(0x7f0000, pixel());
	}
}
