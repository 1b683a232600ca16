/*
 * Base activity that the app's screens build on. onCreate fetches shared services from the
 * application injector, reads the HockeyApp settings from the app properties and takes the current
 * selection from StbSelector. onResume subscribes to the event broker, marks the activity visible,
 * starts the selected Stb's register thread and applies a slide transition. onPause marks it
 * invisible and onStop unsubscribes, so events reach the activity only between onResume and
 * onStop. Touches can be routed through an optional gesture detector, and leaving the app or
 * backing out of the task root calls goOffline on the selected Stb.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.inject.Injector;
import com.pelrero.iptv.zappa.common.AppVisibleSensor;
import com.pelrero.iptv.zappa.common.IStbManager;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.FinishRequest;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class BaseActivity extends Activity implements IEventListener {
	
	private static final String TAG = "com.pelrero.iptv.zappa.common.view.RemoteBaseActivity";
	/**
	 * Set true in onResume and false in onPause, and read through isVisible.
	 */
	protected boolean visible;
	protected IStbManager stbManager;
	private AppVisibleSensor bgDetector; 
	protected IStb stb;
	protected StbSelector stbSelector;
	protected AnimationHelper animationHelper;
	private EventBroker eventBroker;
	private boolean isHockeyAppEnabled = false;
	/**
	 * Stays null until onCreate reads the properties, so it also works as the guard for that
	 * one-time read. A missing "app_id" gives an empty string, which turns off both update and
	 * crash registration.
	 */
	private String appId = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(getTag(), "onDestroy");
    	// With stb cleared, the null checks in onUserLeaveHint and onBackPressed skip goOffline.
    	stb = null;
    }
    
    @Override
    protected void onStop() {
        Log.d(getTag(), "onStop");
    	super.onStop();
    	// Pairs with listenToEvents(true) in onResume, so the listener is added and removed once
    	// per resume/stop cycle.
    	listenToEvents(false);
	}
    
	/**
	 * Used as the prefix for getTag, which appends ".Base".
	 */
	protected String self = "";
	
	public BaseActivity() {
		self = "com.pelrero.iptv.zappa.common.view.RemoteBaseActivity";
	}

    private void animateToLeft() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void animateToRight() {
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    private void noAnimation() {
        overridePendingTransition(0, 0);
    }

    final Handler handler = new Handler();
    private boolean inited = false; 
    
	@Override
	protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.d(getTag(), "onCreate");
		// The service fields must be set before onResume and onPause run, because both use them
		// without null checks.
		if (!inited) {
			inited = true;
			Injector injector = IptvApplication.getInjector();
	        stbManager = injector.getInstance(IStbManager.class);
	        stbSelector = injector.getInstance(StbSelector.class);
	        bgDetector = injector.getInstance(AppVisibleSensor.class);
	        animationHelper = injector.getInstance(AnimationHelper.class);
	        eventBroker = injector.getInstance(EventBroker.class);
		}
		
		if (appId == null) {
			// Boolean.parseBoolean returns true only for "true", in any letter case. So a missing
			// or other "pilot" value leaves HockeyApp off.
			isHockeyAppEnabled = Boolean.parseBoolean(IptvApplication.instance().getProperties().getProperty("pilot", "false"));
			appId = IptvApplication.instance().getProperties().getProperty("app_id", "");
	        Log.d(TAG, "Hockeyapp: enabled=" + isHockeyAppEnabled + " version==3.0.2");
	        checkForUpdates();
		}
        // Sets stb already in onCreate, before onResume reads it again.
        stb = stbSelector.getSelectedStb();
	}
	
	/**
	 * Adds or removes this activity for the same nine event ids. The two lists must stay in step,
	 * or an id would keep delivering events after onStop.
	 */
	private void listenToEvents(boolean listen) {
    	if (listen) {
            eventBroker.addListener(this, EventId.NowPlayingEvent);
            eventBroker.addListener(this, EventId.StbUpdatedEvent);
            
            eventBroker.addListener(this, EventId.SelectedStbEvent);
            eventBroker.addListener(this, EventId.StbDiscovererEvent);
            eventBroker.addListener(this, EventId.OnlineEvent);
            eventBroker.addListener(this, EventId.FinishRequest);
            eventBroker.addListener(this, EventId.AppVisibleEvent);
            eventBroker.addListener(this, EventId.ProgramGuideUpdated);
            eventBroker.addListener(this, EventId.ChannelListUpdated);
		} else {
	        eventBroker.removeListener(this, EventId.NowPlayingEvent);
	        eventBroker.removeListener(this, EventId.StbUpdatedEvent);
	        
	        eventBroker.removeListener(this, EventId.SelectedStbEvent);
	        eventBroker.removeListener(this, EventId.StbDiscovererEvent);
	        eventBroker.removeListener(this, EventId.OnlineEvent);
	        eventBroker.removeListener(this, EventId.FinishRequest);
	        eventBroker.removeListener(this, EventId.AppVisibleEvent);
	        eventBroker.removeListener(this, EventId.ProgramGuideUpdated);
	        eventBroker.removeListener(this, EventId.ChannelListUpdated);
    	}
    }

    @Override
    public void onEvent(IEvent event) {
    	// A SelectedStbEvent re-reads the selection and a FinishRequest closes the activity. Every
    	// other subscribed event is only logged here.
    	if (event instanceof SelectedStbEvent) {
    		updateSelectedStb();
    	} else if (event instanceof FinishRequest) {
    		finish();
    	} else {
    		Log.d(getTag(), "Got event: " + event);
    	}
    }
    
    private String getTag() {
    	return self + ".Base";
    }

    private void updateSelectedStb() {
    	stb = stbSelector.getSelectedStb();
    	// stb is used without a null check, so getSelectedStb must return a value whenever this
    	// runs.
    	Log.d(getTag(), "updateSelectedStb " + stb.getData().getCode() + " " + stb.getType());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(getTag(), "Enter onPause");
        visible = false;
        bgDetector.activityVisible(false);
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(getTag(), "Enter onResume");
        // The subscription comes before the selection is read, so a SelectedStbEvent sent during
        // the rest of onResume still triggers updateSelectedStb.
        listenToEvents(true);
        stb = stbSelector.getSelectedStb();
        visible = true;
        bgDetector.activityVisible(true);
        updateSelectedStb();
        ((Stb)stb).startRegisterThread();
        // TO_LEFT and TO_RIGHT pick matching slide animations. Any other value passes 0,0 to
        // overridePendingTransition, which means no transition.
        int animation = animationHelper.getOnResume();
        if (animation == Animation.TO_LEFT) {
            animateToLeft();
        } else if (animation == Animation.TO_RIGHT) {
            animateToRight();
        } else {
            noAnimation();
        }
        // Crash registration runs on every resume, under the same pilot/app_id condition as update
        // registration.
        checkForCrashes();
    }
	
    protected GestureDetector gdt = null;

    /**
     * true attaches a detector backed by BaseActivityGestureListener. false drops it, so
     * dispatchTouchEvent falls back to normal dispatch.
     */
    protected void enableOnTouchListener(boolean value) {
    	if (value)
    		gdt = new GestureDetector(new BaseActivityGestureListener(this));
    	else
    		gdt = null;
    }
    
    /**
     * Default of false. Subclasses override this and openActivityToRight.
     */
    protected boolean openActivityToLeft() {
        return false;
    }

    protected boolean openActivityToRight() {
        return false;
    }
    

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean processed = false;
        // The detector sees each event first, and the normal view dispatch runs only when the
        // detector reports the event unhandled.
        if (gdt != null)
        	processed = gdt.onTouchEvent(ev);
        if (!processed) {
        	processed = super.dispatchTouchEvent(ev);
        }
        return processed;
    }

    public boolean onSingleTapConfirmed() {
    	return false;
    }

	public boolean isVisible() {
		return visible;
	}

	private void checkForUpdates() {
		// Registration needs both pilot enabled and a non-empty app id.
		if (isHockeyAppEnabled && appId.length() > 0)
			UpdateManager.register(this, appId);
	}
	
	private void checkForCrashes() {
		if (isHockeyAppEnabled && appId.length() > 0)
			CrashManager.register(this, appId);
	}

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves through Home or a similar action, and takes the selected Stb
        // offline.
        if (stb != null) {
            ((Stb)stb).goOffline();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Read before super.onBackPressed, which may finish the activity. goOffline then runs only
        // when backing out of the task's root activity.
        boolean isTaskRoot = isTaskRoot();
        super.onBackPressed();        
        if (isTaskRoot) {
            if (stb != null) {
                ((Stb)stb).goOffline();
            }
        }
    }
}
