/*
 * Runs the start screen, where the user gets on Wi-Fi and picks a set-top box before the channel
 * view opens. When the "nda" property is set and no acceptance is saved, an NDA panel with a
 * checkbox is shown in place of the start panel. Once the start panel is built, a StateEvaluator
 * thread calls evaluateState on each trigger from events, resume or the discover timer. It moves
 * among Start, Discover, DemoMode and NormalMode, and it posts view refreshes to the main thread
 * through handler. The start button saves the user and box, then opens the channel view, in some
 * states after a dialog.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.Discover;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {
	/**
	 * Start checks connectivity and boxes again, Discover waits for one discovery round, and
	 * DemoMode and NormalMode are settled states shown by the views; the evaluator loop leaves
	 * Start on its own passes.
	 */
	private enum State {
		Start, Discover, DemoMode, NormalMode, Noop
	}

	/**
	 * Dialog ids given to showDialog and matched in onCreateDialog; an id with no branch there
	 * makes onCreateDialog return null.
	 */
	private static final int DIALOG_STB_DEMO_ON_WIFI_OFF = 3;
	private static final int DIALOG_STB_DEMO_ON_WIFI_ON = 4;
	private static final int DIALOG_START_DEMO_MODE = 5;
	private static final int DIALOG_WIFI_STATUS_OFF = 2;
	private static final int DIALOG_START_SEVERAL_STB = 6;

	private static final String TAG = "com.pelrero.iptv.zappa.common.view.StartActivity";

	private UserAdapter adapter; // updates db
	/**
	 * Written by the discover timer task on the Timer thread and read by stateDiscover on the
	 * evaluator thread; true means the five-second discovery wait ran out.
	 */
	private boolean discoverTimerElapsed = false;
	/**
	 * Non-null while a discovery wait is pending; stateDiscover reads null as the signal to
	 * enforce discovery and schedule a new timer.
	 */
	private Timer discoverTimer;
	private Button startButton;
	private User user; // is updated to db by adapter
	/**
	 * True when the NDA gate is off or the checkbox is ticked; it is saved to preferences only
	 * when the NDA button is pressed.
	 */
	private boolean ndaCleared;
	/**
	 * Counts taps on the start button and on both rows; startNextActivity reports it to analytics.
	 */
	private int noOfAlerts;
	private OnlineSensor onlineSensor;
	/**
	 * Holds isOnline from the previous evaluateState call, so DemoMode can detect a change from
	 * offline to online.
	 */
	private boolean online = false;
	private ProgressBar progress;
	/**
	 * Written only in evaluateState on the evaluator thread, but read by click handlers and view
	 * updates on the main thread.
	 */
	private State state = State.Start;
	/**
	 * Guards updateAllViews, because a posted update can run before initNormalStart has built the
	 * views or after it failed.
	 */
	private boolean viewCreated;
	private TextView stbSubTitle;
	private ImageView stbIcon;
	private ImageView wifiIcon;
	private TextView wifiSubtitle;
	/**
	 * Created in initNormalStart and null while the NDA panel is up; onEvent, onResume and onStop
	 * test for null to skip their work.
	 */
	StateEvaluator stateEvaluator;

	final Handler handler = new Handler();
	/**
	 * Posted by evaluateState, so it always runs on the main thread; an exception is logged rather
	 * than thrown.
	 */
	final Runnable update = new Runnable() {
		public void run() {
			try {
				updateAllViews();
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
	};

	/**
	 * Skapar vyn Starta upp
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		state = State.Start;
		self = TAG;
		discoverTimerElapsed = true;
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/Start");

		Log.d(TAG, "Enter onCreate");
		noOfAlerts = 0;
		viewCreated = false;

		setContentView(R.layout.start_view);

		SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The "nda" property decides whether the gate applies at all; when it is false the saved
		// preference is never read.
		if (Boolean.parseBoolean(IptvApplication.instance().getProperties().getProperty("nda", "false"))) { 
			ndaCleared = settings.getBoolean("nda", false);
		} else {
			ndaCleared = true;
		}

		// With the NDA panel shown, listener registration and the evaluator wait until the NDA
		// button is pressed.
		if (ndaCleared) {
			initNormalStart();
		} else {
			initNda();
		}

		Log.d(TAG, "Exit onCreate");
	}

	private void initNda() {
		LinearLayout startLayout = (LinearLayout) findViewById(R.id.startLayout);
		startLayout.setVisibility(View.GONE);
		LinearLayout ndaLayout = (LinearLayout) findViewById(R.id.ndaLayout);
		ndaLayout.setVisibility(View.VISIBLE);

		final Button ndaButton = (Button) findViewById(R.id.ndaButton);
		ndaButton.setEnabled(false);
		// initNormalStart must run before addEventListeners, because it creates stateEvaluator,
		// which addEventListeners triggers.
		ndaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initNormalStart();
				addEventListeners();
				SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// ndaCleared is true here, since the button is enabled only while the checkbox is
				// ticked.
				editor.putBoolean("nda", ndaCleared);
				editor.commit();
			}
		});

		TextView ok = (TextView) findViewById(R.id.ndaOkText);
		ok.setText(R.string.ndaok);
		TextView text = (TextView) findViewById(R.id.ndaMainText);
		text.setText(R.string.nda);
		final ImageView checkBox = (ImageView) findViewById(R.id.ndaCheckBox);
		checkBox.setImageResource(R.drawable.uncheck);
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button follows the checkbox, so it can be pressed only while ndaCleared is
				// true.
				ndaCleared = !ndaCleared;
				if (ndaCleared) {
					checkBox.setImageResource(R.drawable.check);
					ndaButton.setEnabled(true);
				} else {
					checkBox.setImageResource(R.drawable.uncheck);
					ndaButton.setEnabled(false);
				}
			}
		});
	}

	private void initNormalStart() {
		LinearLayout startLayout = (LinearLayout) findViewById(R.id.startLayout);
		startLayout.setVisibility(View.VISIBLE);
		LinearLayout ndaLayout = (LinearLayout) findViewById(R.id.ndaLayout);
		ndaLayout.setVisibility(View.GONE);

		try {

			// Using onlineSensor as the guard means the sensor, adapter and evaluator are made
			// once; the evaluator starts its thread in its constructor.
			if (onlineSensor == null) {
				onlineSensor = IptvApplication.getInjector().getInstance(OnlineSensor.class);
				adapter = IptvApplication.getInjector().getInstance(UserAdapter.class);
				stateEvaluator = new StateEvaluator();
			}

			// The user is loaded again on every call, and the start button later saves it through
			// adapter.
			user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);

			startButton = (Button) findViewById(R.id.startButton);

			TextView textTitle = (TextView) findViewById(R.id.textViewTitle);
			textTitle.setText(R.string.start_text_title);
			TextView textBody = (TextView) findViewById(R.id.textViewBody);

			IptvApplication.Country country = IptvApplication.instance().country;
			if (country == IptvApplication.Country.se) {
				textBody.setText(getString(R.string.start_text_body_se));
			} else {
				textBody.setText(getString(R.string.start_text_body));
			}

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

			// Rows are added in screen order, each with a divider before it; initStartButton only
			// sets up the button that already exists in the layout.
			insertRuler(mainLayout);
			initWiFiView(mainLayout);
			insertRuler(mainLayout);
			initStbView(mainLayout);
			insertRuler(mainLayout);
			initStartButton(mainLayout);

			viewCreated = true;
		} catch (Exception e) {
			// After an exception viewCreated stays false, so later posted updates leave the views
			// unchanged.
			Log.e(TAG, "Got exception. onCreate", e);
		}
	}

	@Override
	public void onEvent(IEvent event) {
		super.onEvent(event);

		// Events are dropped while the inherited visible flag is false, or before the evaluator
		// exists behind the NDA panel.
		if (!visible || stateEvaluator == null) {
			Log.d(TAG, "Not visible, ignoring");
			return;
		}
		Log.d(TAG, event + " visible stb's:" + stbManager.getNoOfVisibleStbs() + " type:" + stb.getType());

		if (event instanceof SelectedStbEvent) {
			Log.d(TAG, "onEvent - SelectedStbEvent");
			// A new selection forces a view refresh; a demo box then enforces discovery and a
			// normal box stops it.
			stateEvaluator.doTriggerStateEvaluation(true);
			if (stb.getType() == Stb.Type.Demo) {
				stbManager.doDiscover(Discover.Enforce);
			} else if (stb.getType() == Stb.Type.Normal) {
				stbManager.doDiscover(Discover.Stop);
			}
		} else if (event instanceof OnlineEvent) {
			OnlineSensor.State state = ((OnlineEvent) event).get();
			// Every online state except ENTER_ONLINE triggers an evaluation that is not forced.
			if (state != OnlineSensor.State.ENTER_ONLINE) {
				stateEvaluator.doTriggerStateEvaluation(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume behind the NDA panel there is no evaluator yet, and the NDA button
		// registers the listeners itself.
		if (stateEvaluator != null) {
			addEventListeners();
		}
	}

	/**
	 * Pairs with the removal in onPause; the forced trigger refreshes the views and, after stop()
	 * has cleared the thread, starts a new one.
	 */
	private void addEventListeners() {
		EventBroker eventBroker = IptvApplication.getInjector().getInstance(EventBroker.class);
		eventBroker.addListener(this, EventId.OnlineEvent);
		eventBroker.addListener(this, EventId.SelectedStbEvent);
		stateEvaluator.doTriggerStateEvaluation(true);
	}

	private void initStartButton(LinearLayout mainLayout) {
		startButton.setText(R.string.start_button_text);
		// Disabled until mayEnableStartButton sees a box whose type is not Null.
		startButton.setEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noOfAlerts++;
				// persist in db for the future
				if (stb.getType() == Stb.Type.Normal) {
					stb.save(false);
				}

				user.setDemoMode(stb.getType() == Stb.Type.Demo ? true : false);
				user.setFirstUse(false);
				adapter.save(user);
				// In DemoMode a dialog explains demo mode first, and with more than one visible
				// box a settings dialog comes first; in both cases its OK button calls
				// startNextActivity.
				if (state == State.DemoMode) {
					showDialog(DIALOG_START_DEMO_MODE);
				} else {
					if (stbManager.getNoOfVisibleStbs() > 1) {
						showDialog(DIALOG_START_SEVERAL_STB);
					} else {
						startNextActivity();
					}
				}
			}
		});
	}

	private void initStbView(LinearLayout mainLayout) {
		// This row carries a progress bar that updateStbView shows in place of the icon during
		// Start and Discover.
		RelativeLayout spLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_start, mainLayout, false);
		TextView line1 = (TextView) spLayout.findViewById(R.id.firstLine);
		line1.setText(String.format("2. %s", getString(R.string.start_box_title)));
		stbSubTitle = (TextView) spLayout.findViewById(R.id.secondLine);
		stbIcon = (ImageView) spLayout.findViewById(R.id.image);
		stbIcon.setImageResource(R.drawable.tv_demo);
		stbIcon.setVisibility(View.VISIBLE);

		progress = (ProgressBar) spLayout.findViewById(R.id.progressBar);

		updateStbView();

		spLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noOfAlerts++;
				// In DemoMode a tap shows a dialog when offline, opens the inventory when boxes
				// are visible, or else shows a no-box dialog; NormalMode always opens the
				// inventory, and taps in Start or Discover do nothing.
				if (state == State.DemoMode) {
					if (!onlineSensor.isOnline()) {
						showDialog(DIALOG_STB_DEMO_ON_WIFI_OFF);
					} else if (stbManager.getNoOfVisibleStbs() > 0) {
						Intent spActivity = new Intent(StartActivity.this, StbInventoryActivity.class);
						startActivity(spActivity);
					} else {
						showDialog(DIALOG_STB_DEMO_ON_WIFI_ON);
					}
				} else if (state == State.NormalMode) {
					Intent spActivity = new Intent(StartActivity.this, StbInventoryActivity.class);
					startActivity(spActivity);
				}
			}
		});
		mainLayout.addView(spLayout);
	}

	private void initWiFiView(LinearLayout mainLayout) {
		RelativeLayout spLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);
		TextView line1 = (TextView) spLayout.findViewById(R.id.firstLine);
		line1.setText(String.format("1. %s", getString(R.string.start_wifi_title)));
		wifiSubtitle = (TextView) spLayout.findViewById(R.id.secondLine);
		wifiIcon = (ImageView) spLayout.findViewById(R.id.image);
		wifiIcon.setImageResource(R.drawable.wifi_off);
		wifiIcon.setVisibility(View.VISIBLE);

		updateWiFiView();

		spLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noOfAlerts++;
				// A tap shows a dialog only when offline; online taps are counted but have no
				// other effect.
				if (!onlineSensor.isOnline()) {
					showDialog(DIALOG_WIFI_STATUS_OFF);
				}
			}
		});
		mainLayout.addView(spLayout);
	}

	private void insertRuler(LinearLayout mainLayout) {
		// Divider
		View rulerView = new View(this);
		rulerView.setBackgroundResource(R.drawable.gradient_divider);
		// A divider two pixels high spanning the full width.
		mainLayout.addView(rulerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
	}

	/**
	 * This only ever enables the button; nothing but initStartButton disables it again.
	 */
	private void mayEnableStartButton() {
		if (stb.getType() != Stb.Type.Null) {
			startButton.setEnabled(true);
		}
	}

	private void selectStb() {
		// Takes the first visible box; both callers check that the count is above zero first. Demo
		// mode is switched off before the new box is marked selected.
		IStb wantedStb = stbManager.getStb(stbManager.getVisibleStbs()[0]);
		Log.d(TAG, "stateStart. we have stb's, will autoselect. " + wantedStb.getData().getCode() + ". Current stb is =" + stb.getType());
		if (stb.getType() == Stb.Type.Demo) {
			stbSelector.demoMode(false);
		}
		wantedStb.getData().setSelected(true);
		stbSelector.stbSelectedChanged(wantedStb);
	}

	private void startNextActivity() {
		if (user.getDemoMode()) {
			// A demo start reports online as 1 or 0, and a normal start reports how many boxes are
			// visible.
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Start", "Type", "Demo", onlineSensor.isOnline() ? 1 : 0);
		} else {
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Start", "Type", "Normal", stbManager.getNoOfVisibleStbs());
		}
		AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Start", "Alerts", "" + noOfAlerts, 0);
		// The start screen is finished and the channel view opened with CLEAR_TOP.
		finish();
		Intent intent = new Intent(StartActivity.this, ChannelViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Runs the evaluation loop on its own thread; triggers interrupt its sleep rather than calling
	 * evaluateState directly.
	 */
	class StateEvaluator implements Runnable {
		private static final String TAG = StartActivity.TAG + ".StateEvaluator";
		/**
		 * Counts triggers since the last evaluation; run evaluates only when it is positive and
		 * more than 500 ms have passed.
		 */
		private int evaluateCtr = 0;
		private boolean forceUpdate;
		private Thread thread = null;
		boolean isRunning = false;

		public StateEvaluator() {
			thread = new Thread(this);
			thread.start();
		}

		public void doTriggerStateEvaluation(boolean forceUpdate) {
			// The OR keeps a pending forced refresh from being lost when a trigger that is not
			// forced arrives before the thread runs.
			this.forceUpdate = forceUpdate || this.forceUpdate;
			// thread is null only after stop(), so a trigger then starts a new loop; otherwise the
			// interrupt wakes the sleeping one.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			} else {
				evaluateCtr++;
				thread.interrupt();
			}
		}

		public void run() {
			isRunning = true;
			long timestamp = 0;
			boolean again = false;
			while (isRunning) {
				try {
					long now = System.currentTimeMillis();
					// A first trigger always passes, since timestamp starts at 0. A trigger 300 ms
					// after an evaluation fails the check, so the loop sleeps until the next
					// interrupt or five seconds and serves the count then.
					if (again || (now - timestamp > 500 && evaluateCtr > 0)) {
						timestamp = now;
						evaluateCtr = 0;
						// evaluateState returns true when the state changed or a GUI update was
						// forced. The loop then skips the sleep and evaluates again at once, so a
						// chain such as Start to Discover to DemoMode settles without waiting for
						// new triggers.
						again = evaluateState(forceUpdate);
						forceUpdate = false;
					}
					if (!again) {
						waitForTrigger();
					}
				} catch (InterruptedException e) {
					// An interrupt is the wake-up signal, so the loop goes on and checks isRunning
					// again.
					Log.d(TAG, "Was interrupted..");
				}
			}
			Log.d(TAG, "Will exit");
		}

		public void stop() {
			// Clearing isRunning before the interrupt lets the woken loop exit instead of sleeping
			// again.
			isRunning = false;
			if (thread != null) {
				thread.interrupt();
				// The next trigger, as onResume gives, starts the thread again.
				thread = null;
			}
		}

		private synchronized void waitForTrigger() throws InterruptedException {
			// Waits five seconds at most; an interrupt from doTriggerStateEvaluation or stop ends
			// the wait early.
			Thread.sleep(5 * 1000);
		}

	}

	/**
	 * Evaluates state:
	 * 
	 * If wifi / demo mode
	 * startButton enabled
	 * statebox is wifi && demo
	 * wifi / nodemo
	 * startButton enabled
	 * statebox is wifi && activated (same as demo)
	 * nodemo / discover
	 * <ul>
	 *	<li>startButton is disabled
	 * statebox is wifi (or demo)
	 * state = demo
	 * <ul>
	 *	<li>start discover
	 *	<li>show discover
	 * 	<li>startButton is disabled
	 * 	<li>statebox is wifi
	 * 		<ul>
	 *			<li>Discover stb's
	 * 			<li>autoselect stb or
	 * 			<li>state = demo
	 * 		</ul>
	 * <li>autoselected stb
	 * <ul>
	 * 	<li>startButton is enabled=true
	 * 	<li>statebox is wifi
	 *  stateBox is stb name
	 * 	state is "activated"
	 * <li>Selected stb
	 *  <ul>
	 *  <li>startButton is enabled=true
	 * 	<li>statebox is wifi
	 *  stateBox is stb name
	 * 	state is "activated"
	 * </ul>
	 * state is "activated"
	 * </ul>
	 * @param forceUpdate
	 */

	private boolean evaluateState(boolean forceUpdate) {
		boolean updated = false;
		State newState = state;
		// The previous reading is kept so DemoMode can tell that the device has just come online.
		boolean oldOnline = online;
		online = onlineSensor.isOnline();

		Log.d(TAG, "Enter evaluate state. Online=" + online);

		try {
			if (state == State.Start) {
				newState = stateStart(online);
			} else if (state == State.DemoMode) {
				// DemoMode falls back to Start on a change to online, or when offline and the
				// selected box is no longer a demo box.
				if (online && oldOnline == false) {
					newState = State.Start; // got online, should check for
											// possible stb's
				} else if (!online && stb.getType() != Stb.Type.Demo) {
					newState = State.Start;
				}
			} else if (state == State.NormalMode) {
				// NormalMode falls back to Start when offline or when the selected box is no
				// longer normal.
				if (online == false || (online && stb.getType() != Stb.Type.Normal)) {
					newState = State.Start; // go back to set default state
				}
			} else if (state == State.Discover) {
				if (stb.getType() == Stb.Type.Normal) {
					newState = State.NormalMode; // overriden by the event
													// listener
				} else {
					newState = stateDiscover(online);
				}
			}

			// Returning true makes run evaluate again at once, so a forced refresh also costs one
			// more pass.
			if (newState != state || forceUpdate) {
				Log.d(TAG, "STATE CHANGE: old=" + state + " new=" + newState + "(force GUI update=" + forceUpdate + ")");
				updated = true;
				state = newState;

				// evaluateState runs on the evaluator thread, so view changes are posted to the
				// main thread through the handler.
				handler.post(update);

			}
		} catch (Exception e) {
			Log.e(TAG, "Got exception ", e);
		}
		return updated;
	}

	/**
	 * Online with visible boxes: a Null or demo box is replaced by selectStb and the state stays
	 * Start, while a normal box gives NormalMode; online with none gives Discover. Offline, a demo
	 * box gives DemoMode; otherwise demo mode is switched on and Start is kept for a later pass.
	 */
	private State stateStart(boolean online) {
		State newState = State.Start;
		Stb.Type type = stb.getType();

		if (online) { // GOT ONLINE
			if (type == Stb.Type.Demo) {
				stbSelector.demoMode(false);
			}

			if (stbManager.getNoOfVisibleStbs() > 0) {
				Log.d(TAG, "evaluateState. we have stb's");
				if (type == Stb.Type.Null || type == Stb.Type.Demo) {
					selectStb(); // selects stb will cause event fire to onEvent
									// (see above)
				} else {
					newState = State.NormalMode; // will be overriden as we are
													// using events
				}
			} else { // No stb's. Should discover.
				newState = State.Discover;
			}
		} else { // not online
			if (type == Stb.Type.Demo) {
				newState = State.DemoMode;
			} else {
				stbSelector.demoMode(true);
			}
		}
		return newState;
	}

	/**
	 * Runs on the main thread from the posted update; the WiFi row reads isOnline again rather
	 * than using the evaluator's value.
	 */
	private void updateAllViews() {
		if (viewCreated) {
			Log.d(TAG, "enter updateView");
			updateStbView();
			updateWiFiView();
			mayEnableStartButton();
		}
	}

	/**
	 * Example: online, no boxes, Null type, no timer. Discovery is enforced and a five-second
	 * timer is scheduled, with Discover kept. When the timer fires with no boxes found, demo mode
	 * is switched on and a trigger sent, and the next pass clears the timer and returns DemoMode
	 * if the box is now a demo box.
	 */
	private State stateDiscover(boolean online) {
		State newState = state;

		if (!online) {
			newState = State.Start;
		} else {
			// if we have found stb's with discover, but not autoselected
			if (stbManager.getNoOfVisibleStbs() > 0 && stb.getType() != Stb.Type.Normal) {
				selectStb();
			} else if (stb.getType() == Stb.Type.Normal) {
				newState = State.NormalMode; // will be overriden by
												// stb-selected event to trigger
												// this state
			} else {
				if (discoverTimer == null) {
					stbManager.doDiscover(Discover.Enforce);
					Log.d(TAG, "stateDiscover, will start timer");
					discoverTimer = new Timer();
					discoverTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Log.d(TAG, "stateDiscover, timer elapsed");
							try {
								// The task runs on the Timer thread, and any exception it raises
								// is dropped without logging.
								if (stbManager.getNoOfVisibleStbs() == 0) {
									stbSelector.demoMode(true);
								}
								discoverTimerElapsed = true;
								stateEvaluator.doTriggerStateEvaluation(false);
							}
							catch (Exception e){
							}
						}
					}, new Date(System.currentTimeMillis() + 5000)); // five seconds from now
					// The flag is cleared after scheduling; the task sets it no sooner than five
					// seconds later.
					discoverTimerElapsed = false;
				} else if (discoverTimerElapsed) { // set if it is elapsed
					discoverTimerElapsed = false;
					discoverTimer = null;
					if (stb.getType() == Stb.Type.Demo) {
						newState = State.DemoMode;
					} else if (stb.getType() == Stb.Type.Normal) {
						newState = State.NormalMode;
					} else {
						newState = State.Start;
					}
				}
			}
		}

		// cancel discover timer if we left discover state
		if (newState != State.Discover && discoverTimer != null) {
			discoverTimer.cancel();
			discoverTimerElapsed = false;
			discoverTimer = null;
		}
		return newState;
	}

	private void updateStbView() {
		int noOfStbs = stbManager.getNoOfVisibleStbs();
		String text;
		if (state == State.NormalMode) {
			stbIcon.setImageResource(R.drawable.tv);
			// More than one visible box picks a different string, and both strings are formatted
			// with the selected box's code.
			if (noOfStbs > 1) {
				text = String.format(getResources().getString(R.string.start_box_selected_more), stb.getData().getCode());
			} else {
				text = String.format(getResources().getString(R.string.start_box_selected_single), stb.getData().getCode());
			}
		} else if (state == State.DemoMode) {
			stbIcon.setImageResource(R.drawable.tv_demo);
			text = getResources().getString(R.string.start_demo_selected);
		} else if (state == State.Discover) {
			text = getResources().getString(R.string.common_discover_stbs);
		} else {
			text = getResources().getString(R.string.start_stb_selecting);
		}

		// Start and Discover show the progress bar in place of the box icon.
		if (state == State.Discover || state == State.Start) {
			stbIcon.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
		} else {
			stbIcon.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}

		stbSubTitle.setText(text);
	}

	private void updateWiFiView() {
		if (onlineSensor.isOnline()) {
			// The SSID reported by the sensor is filled into the status string.
			String wifiStatus = String.format(getString(R.string.start_wifi_on_status), onlineSensor.getSSID());
			wifiSubtitle.setText(wifiStatus);
			wifiIcon.setImageResource(R.drawable.wifi);
		} else {
			wifiIcon.setImageResource(R.drawable.wifi_off);
			wifiSubtitle.setText(R.string.start_wifi_off_status);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_STB_DEMO_ON_WIFI_OFF) {
			String message = String.format("%s\n\n%s %s", getString(R.string.start_box_demo_no_network), getString(R.string.start_test_zappa),
					getString(R.string.start_turn_off_demomode));
			CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this).setTitle(R.string.start_box_title).setMessage(message)
					.setIcon(R.drawable.ic_dialog_info).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dialog = dialogBuilder.create();
		} else if (id == DIALOG_STB_DEMO_ON_WIFI_ON) {
			String message = String.format("%s\n\n%s %s", getString(R.string.start_box_demo_no_stb), getString(R.string.start_test_zappa),
					getString(R.string.start_turn_off_demomode));
			CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this).setTitle(R.string.start_box_title).setMessage(message)
					.setIcon(R.drawable.ic_dialog_info).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dialog = dialogBuilder.create();
		} else if (id == DIALOG_WIFI_STATUS_OFF) {
			String message = String.format("%s\n\n%s", getString(R.string.start_wifi_off_status), getString(R.string.start_wifi_off_body));
			CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this).setTitle(R.string.start_wifi_title).setMessage(message)
					.setIcon(R.drawable.ic_dialog_info).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dialog = dialogBuilder.create();
		} else if (id == DIALOG_START_DEMO_MODE) {
			String message = String.format("%s %s", getString(R.string.start_demo_selected), getString(R.string.start_turn_off_demomode));
			CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this).setTitle(R.string.start_button_text).setMessage(message)
					.setIcon(R.drawable.ic_dialog_info).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startNextActivity();
						}
					});
			dialog = dialogBuilder.create();
		} else if (id == DIALOG_START_SEVERAL_STB) {
			CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this).setTitle(R.string.start_button_text)
					.setMessage(R.string.start_dialog_settings).setIcon(R.drawable.ic_dialog_info)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startNextActivity();
						}
					});
			dialog = dialogBuilder.create();
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are registered only after the normal start, so removal is tied to ndaCleared.
		if (ndaCleared) {
			EventBroker eventBroker = IptvApplication.getInjector().getInstance(EventBroker.class);
			eventBroker.removeListener(this, EventId.OnlineEvent);
			eventBroker.removeListener(this, EventId.SelectedStbEvent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (stateEvaluator != null) {
			// The evaluator exists only once the NDA is accepted and continued.
			stateEvaluator.stop();
		}
	}
}
// EOF
