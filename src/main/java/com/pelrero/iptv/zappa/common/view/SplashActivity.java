/*
 * Entry screen that decides where the app starts. If the current time is past a fixed expiry
 * moment, it only shows a dialog whose OK button finishes the activity. A returning user on a
 * repeat launch goes straight on. Otherwise it sizes the splash images to the screen and waits
 * about two seconds on a background thread. The next screen is StartActivity while the user's
 * first-use flag is set, otherwise ChannelViewActivity.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SplashActivity extends Activity{
  
  private static final String TAG = "com.pelrero.iptv.zappa.common.view.SplashActivity";
  
  /**
   * The only dialog id, matched in onCreateDialog.
   */
  private static final int EXPIRED_DIALOG = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Log.d(TAG, "SplashActivity onCreate=" + Debug.getNativeHeapAllocatedSize());
    
    AnalyticsUtils.getInstance(this).trackPageView("/Splash");

    User user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);
    // Expiry is checked first; when it applies, no content view is set and no navigation happens.
    if (hasExpired()) {
      showDialog(EXPIRED_DIALOG);
    } else if(!IptvApplication.isFirstLaunch() && !user.getFirstUse() ){
      showNextView();      
    } else {
      initSplash();
      showSplash();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void initSplash() {
    // Clears the application's first-launch flag, so a later pass through onCreate for a user past
    // first use goes straight to the next view.
    IptvApplication.setFirstLaunch(false);
    setContentView(R.layout.splash_view);
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      
      int hTotal = metrics.heightPixels;
      int w = metrics.widthPixels;
      
      // Top and bottom bands each take 15% of the screen height and the gradient takes the rest;
      // for example, height 800 gives 120, 120 and 560.
      int hBottom = (int)(hTotal * 0.15);
      int hTop = hBottom;
      int hGradient = hTotal - (hTop+hBottom);
      
      ImageView topView = (ImageView) findViewById(R.id.splash_bg_top);
      RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
      topParams.width = w;
      topParams.height = hTop;
      topView.setLayoutParams(topParams);
      
      ImageView gradientView = (ImageView) findViewById(R.id.splash_bg_gradient);
      RelativeLayout.LayoutParams gradientParams = (RelativeLayout.LayoutParams) gradientView.getLayoutParams();
      gradientParams.width = w;
      gradientParams.height = hGradient;
      gradientView.setLayoutParams(gradientParams);

      ImageView bottomView = (ImageView) findViewById(R.id.splash_bg_bottom);
      RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
      bottomParams.width = w;
      bottomParams.height = hBottom;
      bottomView.setLayoutParams(bottomParams);
      
      ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
      RelativeLayout.LayoutParams splashParams = (RelativeLayout.LayoutParams) splashImage.getLayoutParams();
      
      // Scales the image to the full screen width with its aspect ratio kept; for example, a
      // 320x200 drawable on a 480-wide screen gets scale 1.5 and becomes 480x300.
      float scale = ((float)w) / splashImage.getDrawable().getIntrinsicWidth();
      splashParams.width = (int)(splashImage.getDrawable().getIntrinsicWidth() * scale);
      splashParams.height = (int)(splashImage.getDrawable().getIntrinsicHeight() * scale);
      splashImage.setLayoutParams(splashParams); 
      
      ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
      // Small screens hide the progress bar; other screens size it as a square of 6% of the
      // height, for example 48 pixels on an 800-pixel screen.
      if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
        progressBar.setVisibility(View.GONE);
      } else {
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressParams.width = (int) (0.06*hTotal);
        progressParams.height = (int) (0.06*hTotal);
        progressBar.setLayoutParams(progressParams);
      }
  }

  private boolean hasExpired() {
    // Compares the current time with a fixed expiry calendar; after() is true only when strictly
    // past it.
    Calendar today = Calendar.getInstance();
    Calendar expires = new GregorianCalendar(2031, 11, 30);
    return today.after(expires);
  }

  private void showNextView() {
    // The user is loaded again so the first-use flag is read at navigation time.
    User user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);
    Intent intent;
    if (user.getFirstUse()) {
      intent = new Intent(SplashActivity.this, StartActivity.class);
    } else {
      intent = new Intent(SplashActivity.this, ChannelViewActivity.class);
      // CLEAR_TOP removes activities above an existing channel view, and the resume animation is
      // set to none for this entry.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      IptvApplication.getInjector().getInstance(AnimationHelper.class).setOnResume(Animation.NONE);
    }
    SplashActivity.this.startActivity(intent);
  }
  
  private void showSplash() {
    Thread splashTread = new Thread() {
      private boolean _active = true;
      // Splash length in milliseconds, counted in 100 ms steps below, so 20 sleeps at most.
      private int _splashTime = 2000;

      @Override
      public void run() {
          try {
              int waited = 0;
              // Stops when the counted time reaches _splashTime or _active turns false; an
              // interrupt ends the wait early.
              while (_active && (waited < _splashTime)) {
                  sleep(100);
                  if (_active) {
                      waited += 100;
                  }
              }
          } catch (InterruptedException e) {
              // do nothing
          } finally {
            // Placed in finally so navigation happens even when the sleep is interrupted.
            showNextView();
          }
      }
    };
    splashTread.start();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Stays null for any id other than EXPIRED_DIALOG.
    Dialog result = null;
    if (id == EXPIRED_DIALOG) {
      result = new CustomDialog.Builder(this).setTitle(R.string.demo_expired_title).setMessage(
          R.string.demo_expired_body).setIcon(R.drawable.ic_dialog_info).setNeutralButton(
          R.string.ok, new DialogInterface.OnClickListener() {
            // OK closes the splash through exit(), which finishes this activity without navigating
            // on.
            public void onClick(DialogInterface dialog, int whichButton) {
              // user clicked on ok
              SplashActivity.this.exit();
            }
          }).create();
    }
    return result;
  }

  private void exit() {
    finish();
  }
}
