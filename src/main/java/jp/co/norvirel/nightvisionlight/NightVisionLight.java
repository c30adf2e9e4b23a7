/*
 * Shows a full-screen flat-colored image whose red level and window backlight follow a vertical
 * finger drag, with a button that swaps between a red-only fill and a warmer mix adding green and
 * blue. Faint icons and the clock text switch artwork and color when brightness crosses one half.
 * Brightness and color choice live in private SharedPreferences; they are loaded in onCreate and
 * written on pause and at the end of each drag. A Timer thread drives a once-a-second clock
 * refresh but posts each update to the UI thread. On first run a home-screen shortcut is requested
 * through a launcher broadcast.
 */
package jp.co.norvirel.nightvisionlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NightVisionLight extends Activity {

	private boolean isTablet;
	/**
	 * 0 fills with red only; any other value adds green and blue in fixed ratios to red (see
	 * applyBrightness). Stored under RedColor.
	 */
	int colorIndex;
	private final int colorSteps = 4, colorLevels = 3;
     
	private Timer timer;
	private TextView clockText;
	private ImageView screenImage,logoImage,brightnessIcon;
	private ImageButton colorButton;
	/**
	 * touchStartY anchors the current drag; the size defaults hold only until onCreate measures
	 * the display.
	 */
	private int touchStartY, lastTouchY, screenWidth = 480, screenHeight = 320;
	
	private WindowManager.LayoutParams windowParams;

	/**
	 * brightness is the committed level in 0..1; pendingBrightness follows the finger during a
	 * drag and is copied into brightness on lift.
	 */
	private float brightness = 0.5f, pendingBrightness = 0.5f;
	/**
	 * redMode is true once the dim-level artwork is applied, so updateIcons swaps images only when
	 * brightness crosses 0.5 in the opposite direction.
	 */
	private boolean redMode, showShortcut;

	private GestureDetector gestureDetector = null;

	private void toggleColor(){
		// With colorLevels at 3 the reset fires at 2, so colorIndex alternates between 0 and 1.
		colorIndex++; if(colorIndex >= colorLevels-1){ colorIndex = 0; }
		Bitmap image = applyBrightness(brightness);
		screenImage.setImageBitmap(image);
		updateIcons(brightness);
	}

	private void loadSettings(){
		SharedPreferences pref = this.getSharedPreferences("NightVisionLight",MODE_PRIVATE);
		brightness = pendingBrightness = pref.getFloat("Brightness", 0.5f);
		colorIndex = pref.getInt("RedColor", 0);
		// Shokai defaults to true and saveSettings always stores false, so the shortcut is
		// requested only on launches before the first save.
		showShortcut = pref.getBoolean("Shokai", true);
	}
	
	private void saveSettings(){
		SharedPreferences pref = this.getSharedPreferences("NightVisionLight",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("Brightness",  brightness);
		editor.putInt("RedColor", colorIndex);
		editor.putBoolean("Shokai", false);
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	private boolean isTablet() {
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Pixels divided by densityDpi give rough inches; 1280x800 at 160 dpi gives 8 by 5, a
		// diagonal near 9.4, above the 6.5 cutoff.
		float w = metrics.widthPixels/(float)metrics.densityDpi;
		float h = metrics.heightPixels/(float)metrics.densityDpi;
		float s = (float)Math.sqrt(w*w+h*h);
		
		Context context = this.getApplicationContext();
		 
	        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 
	                Configuration.SCREENLAYOUT_SIZE_LARGE && s > 6.5f) {
	          return true; 
	        }
	 
	        // An xlarge layout qualifies on density alone, with no diagonal check.
	        if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	                Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
	 
	          int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
	 
	          if (densityDpi == DisplayMetrics.DENSITY_MEDIUM 
	                  || densityDpi == DisplayMetrics.DENSITY_HIGH
	                  || densityDpi == DisplayMetrics.DENSITY_MEDIUM 
	                  || densityDpi == DisplayMetrics.DENSITY_TV
	                  || densityDpi == DisplayMetrics.DENSITY_XHIGH
	                  ) {
	            return true;
	          }
	        }
	 
	        return false;
	}
	
	private void createShortcut(Context context) {
		Intent shortcutIntent = new Intent(this, NightVisionLight.class);
		shortcutIntent.setClassName(context,
				this.getClass().getName());
		String appName = getString(R.string.app_name);
		installShortcut(context, shortcutIntent, appName,R.mipmap.nightvision_ic);
	}

	private void installShortcut(Context context, Intent shortcutIntent,
			String shortcutName,int iconID) {
		Intent addIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// Asks the launcher not to add a second icon for the same intent.
		addIntent.putExtra("duplicate", false);

		addIntent.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(
				context,iconID));
		
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		context.sendBroadcast(addIntent);
	}

	private Bitmap applyBrightness(float brightness){

		Bitmap map = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		
		float level = 255.0f*brightness;
		// Red is 255 times brightness; the mixed color takes 0.79 and 0.58 of that for green and
		// blue, so brightness 0.5 gives red 127, green 100, blue 73.
		map.eraseColor(Color.argb(255,(int)level,(colorIndex==0)?0:(int)(level*(0.79f)),(colorIndex!=0)?(int)(level*(0.58f)):0));
		
		Canvas canvas = new Canvas(map);

		// The floor affects only the window backlight and comes after the fill, so brightness 0
		// yields a black image with backlight 0.1.
		if(brightness < 0.1f){ brightness = 0.1f; }
		
		windowParams.screenBrightness = brightness;
		this.getWindow().setAttributes(windowParams);
		
		return map;
		
	}
	
	private void hideSystemUi() {
		this.getWindow().getDecorView().setSystemUiVisibility(
			 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			| View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}


	private void updateIcons(float brightness){

		if(redMode && brightness > 0.5f){
			logoImage.setImageResource(R.drawable.norvirel_logo100x25_0a);
			brightnessIcon.setImageResource(R.drawable.brightness0b);
			clockText.setTextColor(Color.argb(120,100, 0, 0));
			colorButton.setImageResource(R.drawable.color_rd_256);
			colorButton.setAlpha(0.5f);
			redMode = false;
		}else if(!redMode && brightness < 0.5f){
			logoImage.setImageResource(R.drawable.norvirel_logo100x25_1a);
			brightnessIcon.setImageResource(R.drawable.brightness1b);
			clockText.setTextColor(Color.argb(120,200, 0, 0));
			colorButton.setImageResource(R.drawable.color_rl_256);
			colorButton.setAlpha(0.5f);
			redMode = true;
		}
	}

	private void updateClock(){
		// The Timer thread calls this, and views may only be touched on the UI thread, so the
		// update is posted there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				DateFormat format = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
				clockText.setText(format.format(Calendar.getInstance().getTime()));

			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isTablet = isTablet(); 

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		hideSystemUi();

		setContentView(isTablet ? R.layout.night_vision_light_tablet : R.layout.night_vision_light);
		Display disp = getWindowManager().getDefaultDisplay();
		Point dispSize = new Point();
		disp.getSize(dispSize);

		screenWidth = dispSize.x;
		screenHeight = dispSize.y;

		screenImage = findViewById(R.id.imageView1);
		clockText = findViewById(R.id.textView1);
		clockText.setTextColor(Color.argb(120,200, 0, 0));
		clockText.setTextSize(30);
		
		DateFormat format = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
		clockText.setText(format.format(Calendar.getInstance().getTime()));

			logoImage = findViewById(R.id.imageView2); 
			logoImage.setImageAlpha(100);
			brightnessIcon = findViewById(R.id.imageView3); 
			brightnessIcon.setImageAlpha(70);
		
		// Fetched before the first applyBrightness call, which writes screenBrightness into these
		// params.
		windowParams = getWindow().getAttributes();
		
		loadSettings();
		
		colorButton  = findViewById(R.id.imageButton1);
		colorButton.setAlpha(0.5f);
		colorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleColor();
			}
		});

		Bitmap image = applyBrightness(brightness);
		screenImage.setImageBitmap(image);

		// Starting redMode opposite to the needed state forces updateIcons to apply the matching
		// artwork now; at exactly 0.5 neither branch runs and the layout's images stay.
		redMode = brightness > 0.5f;
		updateIcons(brightness);
		
		if(showShortcut){
			createShortcut(this);
		}
		
		timer = new Timer("StarChartUpdate");
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateClock();
			}
		}, 1000, 1000);

	}


	@Override
	protected void onPause() {
		super.onPause();
		saveSettings();
		// A cancelled Timer cannot schedule again, which is why onResume builds a new one.
		timer.cancel();			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// stop the timer started in onCreate so only one keeps running
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer("StarChartUpdate");
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateClock();
			}
		}, 1000, 1000);
	}

	@Override
    public boolean onTouchEvent( final MotionEvent event ) {
				
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			touchStartY = (int) event.getY();
		}
		else if ( event.getAction() == MotionEvent.ACTION_MOVE ) {

			lastTouchY = (int) event.getY();
			// Upward drag raises the level, 400 pixels spanning the full range: brightness 0.5
			// with the finger 100 px above the start gives 0.75.
			pendingBrightness = brightness + (-( lastTouchY - touchStartY ) / 400.0f);
			
			if(pendingBrightness < 0.0f){
				pendingBrightness = 0.0f;
				// Moves the anchor so the current finger position maps exactly to 0; with
				// brightness 0.5 the start becomes 200 px above the finger, so reversing direction
				// responds at once instead of first undoing the overshoot.
				touchStartY = (int) (lastTouchY - (0-brightness)*(-400));
			}
			if(pendingBrightness > 1.0f){
				pendingBrightness = 1.0f;
				// Same re-anchoring for the top: the start is set 400*(1-brightness) px below the
				// finger, making the formula yield exactly 1.
				touchStartY = (int) (lastTouchY - (1-brightness)*(-400));
			}

			Bitmap image = applyBrightness(pendingBrightness);
			screenImage.setImageBitmap(image);

			updateIcons(pendingBrightness);

		}
		else if ( event.getAction() == MotionEvent.ACTION_UP ) {
			// Only now does the drag result become the committed level that later redraws and
			// saves use.
			brightness = pendingBrightness;

			saveSettings();

		}

		// Returning false on every action still lets later move and up events arrive here, since
		// the Activity is the final handler.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Display disp = getWindowManager().getDefaultDisplay();
		Point dispSize = new Point(0,0);
		// getRealSize includes the system bar areas hidden by immersive mode, unlike getSize in
		// onCreate, so the redraw covers the whole panel.
		disp.getRealSize(dispSize);
		//画面の横幅、縦幅を取得する

		screenWidth = dispSize.x;
		screenHeight = dispSize.y;
		Bitmap image = applyBrightness(brightness);
		screenImage.setImageBitmap(image);
	}
}
