/*
 * Drives the launcher-started activity through Robolectric's lifecycle up to window focus. It then
 * draws the decor view into a bitmap using native graphics and writes that bitmap out as a PNG.
 */
package jp.co.norvirel.nightvisionlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does, prints its clock and saves its screen: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Window focus is delivered last, after the activity is visible, so any setup it triggers
		// is finished before the screen is drawn.
		NightVisionLight activity = Robolectric.buildActivity(NightVisionLight.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))
				.create().start().resume().visible().windowFocusChanged(true).get();
		System.out.println(((TextView) activity.findViewById(R.id.textView1)).getText());
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The relative path resolves against the working directory; 100 is the quality argument,
		// which lossless PNG ignores.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
