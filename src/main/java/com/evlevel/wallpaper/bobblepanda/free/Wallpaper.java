/*
 * A live wallpaper that draws a swinging head with blinking eyes over a square background, with
 * falling leaf or snow sprites. The service owns one accelerometer listener, and its smoothed
 * change in acceleration (mAccel) is read by each engine's frame loop to start a timed bobbing
 * period. The bobbing and touch flags sit on the service, so every engine reads and writes the
 * same ones. Each engine loads its settings from a shared preferences file and sets prefsChanged,
 * so its next frame reloads the background and sprites. Size changes rescale the head and eyes,
 * and drawFrame reposts itself every 25 ms while the engine is visible.
 */
package com.evlevel.wallpaper.bobblepanda.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

public class Wallpaper extends WallpaperService {
    /**
     * Milliseconds the current bobbing period has run. A shake resets it to 0, and drawBackground
     * stops bobbing once it reaches bobblingTime.
     */
    public float bobblingElapsed;
    Display display;
    public String headSpeed;
    /**
     * Smoothed change in acceleration magnitude: each sensor event scales it by 0.9 and adds the
     * latest delta, and drawBackground treats any value above 6 as a shake.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    
    
    private SensorManager mSensorManager;
    public String numberOfLeavesString;
	
	boolean checksBattery = false;
	boolean checksSignal =false;
	boolean usesTouch = true;
	boolean doubleTap = true;
	
	/**
	 * Milliseconds added up by drawBackground frames and reset on each finger lift, so it only
	 * advances while frames are drawn. A lift within 300 ms of the previous one counts as a double
	 * tap.
	 */
	long timeSinceLastTap = 0;
	
    private final Handler mHandler = new Handler();
    
    float density = 1;
    
    /**
     * Length of one bobbing period in milliseconds: 10000 gives 10 seconds per shake.
     */
    public int bobblingTime = 10000;
    
    public boolean bobbling = false;
    
    public boolean shakeToBobble = true;
    public boolean showLeaves;
    
    
    
    // This is executed only once when starting the service
    public void onCreate() {
        super.onCreate();
        
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager
              .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
              SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        // Both readings start at standard gravity, so the first delta from a phone at rest is
        // close to zero instead of a jump from 0 to about 9.8.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        
        
        
        display.getMetrics(metrics);
        density = metrics.density;
    }

    public void onDestroy() {
        super.onDestroy();
        
        
    }
    
    public Handler getHandler(){
    	return mHandler;
        }

    /**
     * Each call makes a separate engine, for example one for the home screen and one for the
     * preview. Each has its own bitmaps and rotation, but they share the service's flags and
     * sensor listener.
     */
    public Engine onCreateEngine() {
        return new WallpaperEngine();
        }

    /**
     * Per-surface renderer: it loads and scales the bitmaps for its surface size, keeps the swing
     * and blink timers, and redraws from the main-thread Handler.
     */
    public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
    	private final Paint mPaint = new Paint();
        private long mStartTime;
        private float mOffset;
        /**
         * A value of -1 marks no current touch point. onTouchEvent resets both values to -1 on a
         * move and stores the coordinates on other actions.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;
        private float mCenterX;
        private float mCenterY;
        private boolean mVisible;
        private boolean showSnow;
        // Each engine (home screen and preview) keeps its own flag, so each reloads its bitmaps.
        public boolean prefsChanged;
        
        /**
         * RGB_565 has no alpha channel and uses 2 bytes per pixel, half the memory of ARGB_8888.
         * It is used only for the opaque background.
         */
        public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    	
        SharedPreferences preferences;
    	Resources res;
    	Bitmap background;
    	Bitmap head;
    	Bitmap eyes;
    	Bitmap eyesClosed;
    	Bitmap leaf;
    	
    	/**
    	 * The angle is in degrees, and rotationSpeed is degrees per millisecond. At Normal (0.02)
    	 * a 25 ms frame turns 0.5 degrees, so swinging from 0 to the 25 degree limit takes 1250
    	 * ms; direction is +1 or -1.
    	 */
    	float rotation = 0;
    	float rotationSpeed = 0.02f;
    	int direction = 1;
    	float maxRotation = 25f;
    	float minRotation = -25f;
    	
    	/**
    	 * Blink timing in milliseconds: blinkTime is the wait before the next blink, and
    	 * blinkAnimTime is how long the eyes stay closed.
    	 */
    	float blinkTime = 2000;
    	int blinkMaxTime = 8000;
    	int blinkMinTime = 2000;
    	float blinkTimeElapsed = 0;
    	float blinkAnimTime = 150;
    	float blinkAnimElapsed = 0;
    	boolean blinking = false;
    	
    	Random r = new Random();    	
    	boolean isLandscape = false;
    	Typeface typeFace;
    	float textWidth = 0;
    	float textHeight = 0;
    	
    	int screen_height = 0;
		int screen_width = 0;

    	/**
    	 * elapsedRealtime of the previous frame; 0 means no frame has been drawn yet.
    	 */
    	long last = 0;
    			
    	int leafNumber = 3;
    	
    	ArrayList<Particle> leavesBackground = new ArrayList<Particle>();
    	
    	WallpaperEngine() {
			// Create the Paint used to draw the bitmaps
	    	preferences = getSharedPreferences("wallpapersettings", MODE_PRIVATE);
	        final Paint paint = mPaint;
	        paint.setAntiAlias(true);
	        paint.setStrokeCap(Paint.Cap.ROUND);
	        paint.setStyle(Paint.Style.STROKE);
	
	        
			res = getResources();
	
	        // Retrieve the start time of the wallpaper
	        mStartTime = SystemClock.elapsedRealtime();
	        
	        // Calling the handler with a null key loads every setting once. It also sets
	        // prefsChanged, so the first frame reloads the background and sprites.
	        preferences.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(preferences, null);
        }
    	
    	/**
    	 * Needs leaf and the screen size to be set first, which onSurfaceChanged does. The sprite
    	 * starts at a random x and somewhere up to two leaf heights above the top edge. Speeds are
    	 * in pixels per millisecond, scaled by screen size over 1280: on a 1280-high screen the
    	 * fall speed is 0.1 to 0.2, so a sprite crosses the screen in 6.4 to 12.8 s.
    	 */
    	private Particle getNewParticle(){
    		Particle p = new Particle();
        	p.image = leaf;
        	p.position = new Vector2(r.nextFloat()*screen_width,r.nextFloat()* p.image.getHeight()*-2f);
        	p.speed = new Vector2((r.nextFloat()*0.2f -0.1f)*(screen_width/1280f),(r.nextFloat()*0.1f + 0.1f)*(screen_height/1280f));
        	p.rotationSpeed = r.nextFloat()*0.1f;
        	return p;
        }
    	
        private void addLeaf(){
        	leavesBackground.add(getNewParticle());
        }
        private void addLeaves(){
        	// Appends leafNumber sprites without clearing, so each caller clears the list first to
        	// keep the count at leafNumber.
        	for(int i=0;i< leafNumber;i++) addLeaf();
        }
        
        
        /*
         * Draws a drawable into a new bitmap of the given config
         */
        public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) { 
        	// The bitmap takes the drawable's intrinsic size, so no scaling happens here; callers
        	// scale the result afterwards.
        	int width = sprite.getIntrinsicWidth(); 
        	int height = sprite.getIntrinsicHeight(); 
        	Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig); 

        	Canvas canvas = new Canvas(bitmap); 
            sprite.setBounds(0, 0, width, height);
            sprite.draw(canvas);
            return bitmap;
        	}	
        	
        
        /*
         * Gets a Bitmap from a resource
         */
        private Bitmap decodeBitmap(int resourceId){
        	
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
    		// With inJustDecodeBounds set, this decode only fills the options with the image
    		// dimensions and returns no pixels.
    		options.inJustDecodeBounds = true;
     	    
    		Bitmap bm = BitmapFactory.decodeResource(res, resourceId, options);
    	    		
    		int scale = 1;
    	    
    	    
    	    // A sample size of 1 decodes at full resolution. inPurgeable lets older Android
    	    // versions reclaim the pixel memory under pressure.
    	    BitmapFactory.Options o = new BitmapFactory.Options();
     	    o.inSampleSize = scale;
     	    o.inPurgeable = true;
     	    
     	    bm = BitmapFactory.decodeResource(res, resourceId, o);

     	    
     	    return bm;
        }
       

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	// Every setting is re-read whatever key changed. showLeaves, shakeToBobble and
        	// doubleTap are fields of the service, so a change made through one engine affects all
        	// of them.
        	showLeaves = sharedPreferences.getBoolean("showLeavesPref",true);
            headSpeed = sharedPreferences.getString("headPref", "Normal");
            numberOfLeavesString = sharedPreferences.getString("leavesPref", "Few");
            shakeToBobble  = sharedPreferences.getBoolean("prefBobble", true);
            showSnow = sharedPreferences.getBoolean("prefSnow", false);
            doubleTap = sharedPreferences.getBoolean("prefTap", true);
            
            
            // Unknown values fall back to the Normal speed of 0.02, and any leaf value other than
            // Few or Many gives 6.
            if (headSpeed.equals("Fast")){
            	rotationSpeed = 0.03f;
            }else if (headSpeed.equals("Slow")){
            	rotationSpeed = 0.01f;
            }else{
            	rotationSpeed = 0.02f;
            }
            
            if (numberOfLeavesString.equals("Few")){
    			leafNumber = 3;
    		}else if (numberOfLeavesString.equals("Many")){
    			leafNumber = 10;
    		}else{
    			leafNumber = 6;
    		}
            
            // Bitmaps are not reloaded here but on this engine's next drawBackground call, after
            // the screen size is known.
            prefsChanged = true;
        }
        
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            
            if (Wallpaper.this.usesTouch) setTouchEventsEnabled(true);
            
        }

        
        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(drawRunnable);
            // The listener belongs to the service, so this stops sensor input for every engine; a
            // remaining engine registers it again the next time it becomes visible.
            mSensorManager.unregisterListener(mSensorListener);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
            	mSensorManager.registerListener(mSensorListener, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
                // Draws at once and restarts the 25 ms repost loop, which stops while mVisible is
                // false.
                drawFrame();
            } else {
                mHandler.removeCallbacks(drawRunnable);
                mSensorManager.unregisterListener(mSensorListener);
            }
            
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            screen_height = height;
    		screen_width = width;
    		// The scale base is the width in landscape and the height otherwise, that is the
    		// longer side. On a 720x1280 portrait screen the head becomes 736x1024 and each eye
    		// bitmap 498x395.
    		if (screen_width > screen_height) isLandscape = true;
    		else isLandscape = false;
    		
    		
    		head = decodeBitmap(R.drawable.head);
 		    
    		head = Bitmap.createScaledBitmap(head, (isLandscape ? (int) (screen_width*(0.575f)) : (int) (screen_height*(0.575f))), (isLandscape ? (int)  (screen_width*(0.8f)) : (int)  (screen_height*(0.8f))), true);
    		// Asks the runtime to collect the unscaled bitmap that was just replaced before the
    		// next large decode.
    		System.gc();
    		
 		    eyes = decodeBitmap(R.drawable.eyes);
 		    
 		    eyes = Bitmap.createScaledBitmap(eyes, (isLandscape ? (int) (screen_width*(0.3898f)) : (int) (screen_height*(0.3898f))), (isLandscape ? (int)  (screen_width*(0.3093f)) : (int)  (screen_height*(0.3093f))), true);
 		    System.gc();
 		    eyesClosed = decodeBitmap(R.drawable.eyes_closed);
 		    
 		    eyesClosed = Bitmap.createScaledBitmap(eyesClosed, (isLandscape ? (int) (screen_width*(0.3898f)) : (int) (screen_height*(0.3898f))), (isLandscape ? (int)  (screen_width*(0.3093f)) : (int)  (screen_height*(0.3093f))), true);
 		    System.gc();
    				
    		
    		// The leaf bitmap and screen size have changed, so the sprites are rebuilt from
    		// scratch.
    		updateBackground();
    		leavesBackground.clear();
    		addLeaves();
    		
    		try{
    			drawFrame();
    		}catch(Exception e){
    			
    		}
        }
        
        /**
         * The background is scaled to a square whose side is the longer screen side, so it covers
         * the screen in both orientations. The sprite bitmap is 10.31% of that side for leaves and
         * 3% for snow: at 1280, that is 131 px or 38 px.
         */
        public void updateBackground(){
        	if (!showSnow){
    			background = loadBitmap(res.getDrawable(R.drawable.background), FAST_BITMAP_CONFIG);
    		}else{
    			background = loadBitmap(res.getDrawable(R.drawable.background_snow), FAST_BITMAP_CONFIG);
    		}
        	
        	background = Bitmap.createScaledBitmap(background, (isLandscape ? screen_width : screen_height), (isLandscape ? screen_width : screen_height), true);
			System.gc();
		  
		    
		    if (!showSnow)
		    {
		    	leaf = decodeBitmap(R.drawable.leaf);
		
		    	leaf = Bitmap.createScaledBitmap(leaf, (isLandscape ? (int) (screen_width*(0.1031f)) : (int) (screen_height*(0.1031f))), (isLandscape ? (int)  (screen_width*(0.1031f)) : (int)  (screen_height*(0.1031f))), true);
    		}else{
    			leaf = decodeBitmap(R.drawable.snow);
		
		    	leaf = Bitmap.createScaledBitmap(leaf, (isLandscape ? (int) (screen_width*(0.03f)) : (int) (screen_height*(0.03f))), (isLandscape ? (int)  (screen_width*(0.03f)) : (int)  (screen_height*(0.03f))), true);
    		}
		    System.gc();
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            leavesBackground.clear();
            // After these recycles the bitmaps cannot be drawn again. The cleared mVisible flag
            // and the removed callback keep the loop from running until onSurfaceChanged reloads
            // them.
            background.recycle();
            eyesClosed.recycle();
            eyes.recycle();
            head.recycle();
            leaf.recycle();
            mSensorManager.unregisterListener(mSensorListener);
            mHandler.removeCallbacks(drawRunnable);
            
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	// On each finger lift, a gap under 300 ms opens the settings activity of the live
        	// wallpaper that is currently set. getWallpaperInfo returns null when the current
        	// wallpaper is not a live one, and then nothing opens.
        	if(doubleTap){
	        	if(event.getAction() == MotionEvent.ACTION_UP){
	        		if (timeSinceLastTap < 300){
	        			
	        			
	        			WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
	        			
	        			if (wallpaperInfo != null) {
	        			  
	        			  String settingsActivity = wallpaperInfo.getSettingsActivity();
	        			 
	        			  if (settingsActivity != null) {
	        			   
	        			    String packageName = wallpaperInfo.getPackageName();
	        			   
	        			    Intent intent = new Intent();
	        			   
	        			    ComponentName comp = new ComponentName(packageName, settingsActivity);
	        			   
	        			    intent.setComponent(comp);
	        			   
	        			    
	        			   
	        			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			   
	        			    startActivity(intent);
	        			   
	        			    } 
	        			  }
	        		}
	        		// Reset on every lift, so three quick taps give two launches only if each gap
	        		// stays under 300 ms.
	        		timeSinceLastTap = 0;
	        		
	        	}
            	
            }
        	if (event.getAction() == MotionEvent.ACTION_MOVE){
        		mTouchX = -1;
                mTouchY = -1;
            } else {
                mTouchX = event.getX();
                mTouchY = event.getY();
            }
            
            super.onTouchEvent(event);
     
        }

        
        
        void drawFrame() {
            // The canvas is unlocked in the finally block whenever it was locked, even if drawing
            // throws.
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawBackground(c);
                    
                }
            } catch (Exception e){
            	
            } finally {
                if (c != null) {
                	try{
                		holder.unlockCanvasAndPost(c);
                	}catch (Exception e){
            		}
                }
            }
            
            try{
            	// Removing the pending callback first keeps a single queued frame when drawFrame
            	// is also called from visibility or surface changes. The 25 ms delay caps drawing
            	// at about 40 frames per second.
            	mHandler.removeCallbacks(drawRunnable);
            	if (mVisible) {
            		mHandler.postDelayed(drawRunnable, 25);
            	}
            }catch (Exception e){
            	
            }
        }
        
        void drawBackground(Canvas c){
        	long now = SystemClock.elapsedRealtime();
        	long elapsed = (now - last);
        	// This adds the raw gap before the clamps below. The first frame therefore adds the
        	// whole uptime, and a pause longer than 1 s still counts fully toward the double-tap
        	// window.
        	Wallpaper.this.timeSinceLastTap +=elapsed;
        	
        	
        	// A zero step on the first frame and after gaps over one second stops the swing, blink
        	// and sprites from jumping after the wallpaper was hidden.
        	if (last == 0) elapsed = 0;
        	if (elapsed > 1000) elapsed = 0;
        	if (prefsChanged){
        		prefsChanged = false;
        		updateBackground();
        		leavesBackground.clear();
        		addLeaves();
        	}
        	// A shake starts bobbing, or restarts the 10 second period if bobbing is already on.
        	if (mAccel > 6f && Wallpaper.this.shakeToBobble) {
              Wallpaper.this.bobbling = true;
              Wallpaper.this.bobblingElapsed = 0;
            }
        	// With shaking turned off, bobbing is restarted on every frame, so it never times out.
        	if (!Wallpaper.this.shakeToBobble){
        		Wallpaper.this.bobbling = true;
                Wallpaper.this.bobblingElapsed = 0;
        		
        	}
        	
        	
        	// The angle changes only while bobbing; afterwards the head stays at its last angle.
        	if (Wallpaper.this.bobbling) rotation += rotationSpeed*elapsed*direction;
        	        	
        	blinkTimeElapsed += elapsed;
        	
        	if (blinking){
        		blinkAnimElapsed += elapsed;
            	if (blinkAnimElapsed > blinkAnimTime){
            		blinkAnimElapsed = 0;
            		blinking = false;
            	}
        	}
        	if (blinkTimeElapsed > blinkTime){
        		blinkTimeElapsed = 0;
        		// nextInt(6000) + 2000 gives a wait of 2000 to 7999 ms before the next blink.
        		blinkTime = r.nextInt(blinkMaxTime-blinkMinTime)+blinkMinTime;
        		blinking = true;
        	}
        	
        	// Any overshoot is clipped to the limit and the direction flips: at 24.8 degrees plus
        	// 0.5, the angle becomes 25 and then moves back down.
        	if (rotation > maxRotation) {
        		rotation = maxRotation;
        		direction = -direction;
        	}
        	
        	if (rotation < minRotation) {
        		rotation = minRotation;
        		direction = -direction;
        	}
        	
        	// In landscape the square is centred on both axes. In portrait it is centred
        	// horizontally and aligned to the top: on 720x1280, x = 360 - 640 = -280.
        	if (isLandscape) c.drawBitmap(background,screen_width/2-background.getWidth()/2,screen_height/2- background.getHeight()/2, mPaint);
    		else c.drawBitmap(background,screen_width/2-background.getWidth()/2, 0, mPaint);
        	
	        // Sprites are moved here but drawn after the head, so they appear in front of it.
	        if (Wallpaper.this.showLeaves){
	        	for (Particle p: leavesBackground){
	        		p.update(elapsed);
	        	}
	        }
        	
	        if (Wallpaper.this.bobbling){
	        	c.save();
	        	c.translate(screen_width/2, screen_height/2);
	        	c.rotate(rotation);
	        	// The pivot is the screen centre, and the bitmap's top sits 1/2.5 of its height
	        	// above it. The head therefore swings about a point 40% of the way down. The eyes
	        	// use the same offsets, so their top-left corner matches the head's.
	        	c.drawBitmap(head,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	if (!blinking) c.drawBitmap(eyes,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	else c.drawBitmap(eyesClosed,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	c.restore();
	        	Wallpaper.this.bobblingElapsed += elapsed;
	    
	        	if (Wallpaper.this.bobblingElapsed >= Wallpaper.this.bobblingTime){
	        		Wallpaper.this.bobbling = false;
	        	}
		    }else{
		    	c.save();
	        	c.translate(screen_width/2, screen_height/2);
	        	c.rotate(rotation);
	        	c.drawBitmap(head,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	if (!blinking) c.drawBitmap(eyes,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	else c.drawBitmap(eyesClosed,-head.getWidth()/2,-head.getHeight()/2.5f, mPaint);
	        	c.restore();
	        
		    }
	        
	        if (Wallpaper.this.showLeaves){
	        	Particle p;
	        	for (int i=0;i<leavesBackground.size();i++){
	        		p = leavesBackground.get(i);
	        		c.save();
		        	c.translate(p.position.x, p.position.y);
		        	c.rotate(p.rotation);
		        	c.drawBitmap(p.image, -p.image.getWidth()/2, -p.image.getHeight()/2, mPaint);
		        	c.restore();
		        	// A sprite that has left the screen is replaced at the same index, which keeps
		        	// the count at leafNumber.
		        	if (!p.isVisible) leavesBackground.set(i, getNewParticle());
		        		
	        	}
	        }
        	// Stored last so the next frame measures its step from this one.
        	last = now;
        	
        	
        }
        class Particle {
        	Vector2 position;
        	Vector2 speed;
        	float rotation;
        	float rotationSpeed;
        	Bitmap image;
        	boolean isVisible = true;
        	boolean background = false;
        	public void update(long elapsed){
        		position.x += speed.x * elapsed;
        		position.y += speed.y * elapsed;
        		rotation += rotationSpeed * elapsed;
        		// Both axes are tested against the longer screen side (the background square's
        		// side), with a 50 px margin.
        		if (position.y-50 > (isLandscape ? screen_width : screen_height)) isVisible = false;
        		if (position.x+50 < 0 || position.x-50 > (isLandscape ? screen_width : screen_height)) isVisible = false;
        	}
        }    
        
        class Vector2 {
        	float x;
        	float y;
        	public Vector2(float x, float y){
        		this.x = x;
        		this.y = y;
        	}
        }
        
        /**
         * The frame loop's callback, posted on the service Handler by drawFrame.
         */
        private final Runnable drawRunnable = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
    }    
    /**
     * Each event works out the acceleration magnitude and its change since the last event, then
     * smooths it. A jolt from 9.8 to 17 adds 7.2, which is above the shake threshold of 6. Falling
     * back gives a delta of -7.2, so mAccel becomes 0.9 × 7.2 - 7.2 = -0.72.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {

      public void onSensorChanged(SensorEvent se)
      {
        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];
        mAccelLast = mAccelCurrent;
        mAccelCurrent = (float)Math.sqrt(x * x + y * y + z * z);
        float delta = mAccelCurrent - mAccelLast;
        mAccel = (0.9f * mAccel + delta);
      }

      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
   
}
