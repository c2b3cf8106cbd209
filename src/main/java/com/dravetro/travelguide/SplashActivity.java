/*
 * Shows a full-screen splash screen, makes sure the application-wide setup has run, and then moves
 * on to MainActivity once the content data is ready. onCreate sets the layout and looks up the
 * controls view. onPostCreate then uses one shared handler to hide the controls at 100 ms, hide
 * the system bars 300 ms after that, and start InitTask 300 ms after onPostCreate. InitTask either
 * finds DataManager already initialised or asks it to update entries. Its onComplete opens
 * MainActivity on success or just closes the splash on failure.
 */
package com.dravetro.travelguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class SplashActivity extends Activity
{
    private static final boolean SHOULD_STOP_IN_SPLASH_SCREEN = false;
    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;
    /**
     * Each touch through mDelayHideTouchListener pushes the pending hide back by this many
     * milliseconds.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap between hiding the controls and hiding the system bars; it is also the delay before
     * InitTask starts.
     */
    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * Handler shared by every delayed action here; delayedHide removes only mHideRunnable from it,
     * so the other posted runnables are never cancelled.
     */
    private final Handler mHideHandler = new Handler();
    private View mControlsView;

    /**
     * Second hide stage: hide() posts it after the controls are already gone.
     */
    private final Runnable mHidePart2Runnable = new Runnable()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // STABLE plus LAYOUT_HIDE_NAVIGATION keep the layout from jumping as the bars go;
            // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
            mControlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Set true in onCreate and false by hide().
     */
    private boolean mVisible;
    private final Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false lets the touched view still handle the event itself.
            if (AUTO_HIDE)
                delayedHide(AUTO_HIDE_DELAY_MILLIS);

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(!TourGuidesApplication.hasInit())
            TourGuidesApplication.init(getApplicationContext());

        // requestWindowFeature must come before setContentView, so both window changes precede the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_spash);

        mVisible = true;
        // Both hide runnables dereference mControlsView, so it must be assigned here before any
        // hide can run.
        mControlsView = findViewById(R.id.fullscreen_content_controls);

        mControlsView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view) { toggle(); }
        });
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The controls go at 100 ms and the system bars at 400 ms.
        delayedHide(100);

        // init
        mHideHandler.postDelayed(new Runnable()
        {
            @Override public void run() { new InitTask().execute(); }

        }, UI_ANIMATION_DELAY);
    }

    /**
     * toggle only ever hides; nothing here shows the controls again.
     */
    private void toggle() { hide(); }

    private void hide() {
        // Hide UI first
        mControlsView.setVisibility(View.GONE);
        mVisible = false;

        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    private void delayedHide(int delayMillis) {
        // Removing before posting keeps at most one pending hide, so repeated calls reset the
        // timer instead of stacking.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Navigation is driven by onComplete, not by the Boolean result, which nothing here reads.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean>
    {
        protected Boolean doInBackground(Void... params) {
            try {
                DataManager datamanager = DataManager.get(SplashActivity.this);

                // Data already present: finish at once with success.
                if(datamanager.isInitialised()){

                    onComplete(true);

                    return true;
                }

                // init content
                datamanager.updateEntries(SplashActivity.this,
                        new Runnable(){
                            @Override
                            public void run() {
                                onComplete(true);
                            }
                        });

            }catch (Exception e) { onComplete(false); }

            return false;
        }

        /**
         * finish() keeps the splash off the back stack; overridePendingTransition(0, 0) removes
         * the switch animation.
         */
        protected void onComplete(boolean success){
            if(success){
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }else finish();
        }
    }
}
