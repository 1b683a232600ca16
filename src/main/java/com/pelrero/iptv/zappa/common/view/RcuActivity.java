/*
 * Full-screen remote control: a skin view fills the layout, with a hidden glow image for each key
 * and a power button on top, placed by scaling skin coordinates to the screen width. Every touch
 * goes to the base gesture detector and to normal dispatch; on touch down, a posted runnable asks
 * the skin view which key is under the finger and lights that key's glow image, and touch up hides
 * all lit glows. A confirmed single tap sends the active key to the set-top box, or toggles
 * standby for key value 100, and a long press on the text key opens a message dialog. The power
 * button image follows the box's type, standby and online state, refreshed on resume and on
 * power-state events.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.StbUpdatedEvent;
import com.pelrero.iptv.zappa.common.model.Key;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.util.ArrayList;

public class RcuActivity extends BaseActivity {
	private static final String TAG = "com.pelrero.iptv.zappa.common.view.RcuActivity";
	private static final int MENUITEM_CHANNEL_LIST_ID = 0;
	private static final int MENUITEM_SETTINGS_ID = 1;

	private RcuKeyHandler keyHandler;

	private RelativeLayout remoteLayout;
	private ScrollView scrollView;
	private FullScreenRcuView rcuView;
	private User user;

	/**
	 * Zero until the first onResume, which fetches it once; used to compute the scroll offset.
	 */
	private int height;

	/**
	 * Pixels per skin unit for positions, e.g. a screen twice RCU_WIDTH wide gives 2.0.
	 */
	private Float screenScale;

	/**
	 * Same ratio divided by density, so a screen twice RCU_WIDTH wide at density 2.0 gives 1.0.
	 */
	private Float imageScale;

	private RelativeLayout.LayoutParams params;

	private RcuKeyImageView powerButton;

	private TextView textView;

	private RcuKeyHandler.Key activeKey;

	/**
	 * Glow images lit by onDown; emptied on touch up and in onPause.
	 */
	private ArrayList<View> glow = new ArrayList<View>();

	final Handler handler = new Handler();

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean touch = false;
		// Fed every event before dispatch so tap and long-press callbacks fire.
		gdt.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch = true;
			break;
		case MotionEvent.ACTION_UP:
			while (glow.size() > 0) {
				glow.get(0).setVisibility(View.INVISIBLE);
				glow.remove(0);
			}
			break;
		}

		boolean ret = super.dispatchTouchEvent(ev);

		// Posted so onDown runs after the event has been dispatched to the views.
		if (touch)
			handler.post(updateButton);

		return ret;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		animationHelper.setOnResume(Animation.TO_RIGHT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "XX Enter onCreate=" + Debug.getNativeHeapAllocatedSize());
		Log.logHeap();

		self = TAG;

		keyHandler = new RcuKeyHandler(this);
		setContentView(R.layout.rcu_view);
		enableOnTouchListener(true);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		scrollView = (ScrollView) findViewById(R.id.remoteLayoutScroll);

		// Identify Screen size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		remoteLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		// Calculate according to size on real device
		screenScale = (float) dm.widthPixels / FullScreenRcuView.RCU_WIDTH;
		imageScale = (float) dm.widthPixels / FullScreenRcuView.RCU_WIDTH
				/ dm.density;

		user = IptvApplication.getInjector().getInstance(UserAdapter.class)
				.get(null);

		// Background is defined first
		initRemoteBackground(remoteLayout);

		// Status bar
		initStatus(remoteLayout);

		// Button overlays
		initButtons(remoteLayout, screenScale, imageScale);
		initPowerButton(remoteLayout, screenScale, imageScale);

		remoteLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Long press on the message key opens the text dialog
				if (activeKey.getValue() == Key.TEXT) {
					// onCreateDialog ignores the id and always builds the message dialog.
					showDialog(DIALOG_TEXT);
				}
				return false;
			}
		});

		Log.d(TAG, "XX Exot onCreate=" + Debug.getNativeHeapAllocatedSize());
	}

	protected static final int DIALOG_TEXT = 0;

	/**
	 * A message is sent only to a box of type Normal and only when the text is not empty; Cancel
	 * just closes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View textEntryView = factory.inflate(R.layout.text_entry_plain, null);
		final EditText text = (EditText) textEntryView
				.findViewById(R.id.editText);

		return new CustomDialog.Builder(this)
				.setTitle(R.string.send_message)
				.setContentView(textEntryView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String tmp = text.getText().toString();

								if (stb.getType() == Stb.Type.Normal
										&& tmp.length() > 0)
									stb.sendMessage(tmp);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing.
							}
						}).create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENUITEM_CHANNEL_LIST_ID, 0, R.string.menu_channellist)
				.setIcon(R.drawable.menu_list);
		menu.add(0, MENUITEM_SETTINGS_ID, 0, R.string.menu_settings).setIcon(
				R.drawable.ic_menu_preferences);
		return true;
	}

	/**
	 * A key value of -1 means no key; other values double as the view ids set in initButtons, so
	 * findViewById finds that key's glow image.
	 */
	public void onDown() {
		ImageView img = null;

		activeKey = rcuView.getKey();

		if (activeKey.getValue() != -1)
			img = (ImageView) findViewById(activeKey.getValue());

		if (img != null) {
			glow.add(img);
			img.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onEvent(final IEvent event) {
		super.onEvent(event);

		// Events are ignored while the screen is not visible, and any exception is swallowed.
		if (visible) {
			try {
				if (event instanceof StbUpdatedEvent) {
					StbUpdatedEvent.What what = (StbUpdatedEvent.What) event
							.get();

					Log.d(TAG, "Got event: " + what + " stb=" + stb.getType());
					if (what == StbUpdatedEvent.What.PowerState) {
						// Posted so the image change runs on the handler's thread.
						handler.post(new Runnable() {
							public void run() {
								updatePowerButton();
							}
						});
					}
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == MENUITEM_CHANNEL_LIST_ID) {
			openChannelView();
		} else if (item.getItemId() == MENUITEM_SETTINGS_ID) {
			animationHelper.setOnResume(Animation.NONE);

			Intent settingsActivity = new Intent(this, SettingsActivity.class);
			startActivity(settingsActivity);
		}

		return true;
	}

	/**
	 * Always returns false. Key 5 is sent as sendKey(5); key 100 requests the opposite of the
	 * current standby state; values above 100 do nothing.
	 */
	@Override
	public boolean onSingleTapConfirmed() {
		int key = activeKey.getValue();
		boolean ret = false;

		// Values below 100 are sent as keys, 100 is the power key
		if (key != -1) {
			if (key < 100)
				stb.sendKey(key);
			else if (key == 100)
				stb.standbyRequest(!stb.getStandby());
		}

		return ret;
	}

	/**
	 * Places the view at absolute pixel margins from the top-left corner and starts it invisible;
	 * the shared params field is replaced on every call.
	 */
	private void addImageToLayout(RelativeLayout mainLayout,
			RcuKeyImageView button, int gy, int gx) {

		mainLayout.addView(button);
		button.setScale(imageScale);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.topMargin = gy;
		params.leftMargin = gx;
		button.setVisibility(View.INVISIBLE);
		button.setLayoutParams(params);
	}

	/**
	 * Runs only while rcuView exists; removes every view from the layout and drops the power
	 * button background.
	 */
	private void clearMainView() {
		if (rcuView != null) {
			rcuView.clear();

			// Prepare for new main view
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
			layout.removeAllViews();

			rcuView = null;
			System.gc();

			powerButton.setBackgroundDrawable(null);
		}
	}

	/**
	 * The key's type string picks the image, and any unknown type gets the number image. Skin
	 * coordinates are scaled to pixels, e.g. gx 100 at scale 1.5 gives a 150 pixel margin.
	 */
	private void initButtons(RelativeLayout mainLayout, Float UIScaling,
			Float imageScaling) {
		RcuKeyImageView button;
		RcuKeyHandler rcuKeys = rcuView.getKeyHandler();
		ArrayList<RcuKeyHandler.Key> keys = rcuKeys.getKeys();
		RcuKeyHandler.Key key;
		String type;

		for (int i = 0; i < keys.size(); i++) {
			key = keys.get(i);
			type = key.getType();
			button = new RcuKeyImageView(this);

			if (type.compareTo("back") == 0)
				button.setImageResource(R.drawable.rcu_back);
			else if (type.compareTo("info") == 0)
				button.setImageResource(R.drawable.rcu_info);
			else if (type.compareTo("menu") == 0)
				button.setImageResource(R.drawable.rcu_menu);
			else if (type.compareTo("tv") == 0)
				button.setImageResource(R.drawable.rcu_tvexit);
			else if (type.compareTo("col") == 0)
				button.setImageResource(R.drawable.rcu_color);
			else if (type.compareTo("up") == 0)
				button.setImageResource(R.drawable.rcu_up);
			else if (type.compareTo("down") == 0)
				button.setImageResource(R.drawable.rcu_down);
			else if (type.compareTo("left") == 0)
				button.setImageResource(R.drawable.rcu_left);
			else if (type.compareTo("right") == 0)
				button.setImageResource(R.drawable.rcu_right);
			else if (type.compareTo("ok") == 0)
				button.setImageResource(R.drawable.rcu_ok);
			else if (type.compareTo("ff") == 0)
				button.setImageResource(R.drawable.rcu_play);
			else
				button.setImageResource(R.drawable.rcu_number);

			button.setId(key.getValue());
			button.setName(key.getName());

			int gy = (int) (key.getGy() * UIScaling);
			int gx = (int) (key.getGx() * UIScaling);
			addImageToLayout(mainLayout, button, gy, gx);
		}
	}

	/**
	 * Fixed skin position 365,48; unlike key glows it stays visible, showing the offline image
	 * until updatePowerButton runs.
	 */
	private void initPowerButton(RelativeLayout mainLayout, Float UIScaling,
			Float imageScaling) {
		final int RCU_OFFSET_POWER_X = 365;
		final int RCU_OFFSET_POWER_Y = 48;
		int gy;
		int gx;

		gy = (int) (RCU_OFFSET_POWER_Y * UIScaling);
		gx = (int) (RCU_OFFSET_POWER_X * UIScaling);

		powerButton = new RcuKeyImageView(this);
		powerButton.setImageResource(R.drawable.rcu_offline);
		addImageToLayout(mainLayout, powerButton, gy, gx);
		powerButton.setVisibility(View.VISIBLE);
	}

	private void initRemoteBackground(RelativeLayout mainLayout) {
		rcuView = new FullScreenRcuView(this, user.getSelectedSkin(),
				keyHandler);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		rcuView.setLayoutParams(params);

		mainLayout.addView(rcuView);
	}

	/**
	 * Placed at 15 pixel margins from the top-left, with extra right padding of 60.
	 */
	private void initStatus(RelativeLayout mainLayout) {
		textView = new TextView(this);
		textView.setTextAppearance(getApplicationContext(),
				android.R.style.TextAppearance_Medium);
		textView.setPadding(15, 15, 60, 15);
		updateStatus();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.topMargin = 15;
		params.leftMargin = 15;
		mainLayout.addView(textView, params);
	}

	private void openChannelView() {
		animationHelper.setOnResume(Animation.TO_RIGHT);

		Intent channelListActivity = new Intent(this, ChannelViewActivity.class);
		// Brings an already running channel list forward rather than starting another one.
		channelListActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(channelListActivity);
	}

	/**
	 * Any other type leaves the text unchanged.
	 */
	private void updateStatus() {
		Stb.Type type = stb.getType();

		if (type == Stb.Type.Normal) {
			textView.setText(stb.getData().getDescription());
		} else if (type == Stb.Type.Demo) {
			textView.setText(R.string.settings_demo_mode);
		} else if (type == Stb.Type.Null) {
			textView.setText(R.string.common_no_stb_selected);
		}
	}

	final Runnable updateButton = new Runnable() {
		public void run() {
			onDown();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearMainView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		while (glow.size() > 0) {
			glow.get(0).setVisibility(View.INVISIBLE);
			glow.remove(0);
		}

		Log.logHeap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "XX Enter onResume=" + Debug.getNativeHeapAllocatedSize());

		// Skin and status are reapplied each time the screen returns.
		rcuView.setSkin(user.getSelectedSkin());
		updateStatus();
		glow.clear();

		if (height == 0)
			height = IptvApplication.getInjector()
					.getInstance(GridMetricsHelper.class).getHeight(this);

		updatePowerButton();

		// Posted so the scroll runs after the layout pass; a failure is only logged.
		scrollView.post(new Runnable() {
			public void run() {
				try {
					int offset = rcuView.getOffset(height);
					scrollView.scrollTo(0, offset);
				} catch (Exception e) {
					Log.e(TAG, "Got exception: ", e);
				}
			}
		});

		if (stb.getType() == Stb.Type.Demo) {
			Toast.makeText(this, R.string.common_demo_mode_toast,
					Toast.LENGTH_SHORT).show();
		}

		// Records the page as "/Rcu/lilac" for the lilac skin and "/Rcu/grey" for any other skin.
		AnalyticsUtils.getInstance(this).trackPageView(
				"/Rcu/"
						+ (user.getSelectedSkinIndex() == User.RCU_LILAC_SKIN ? "lilac" : "grey"));

		Log.d(TAG, "XX Exit onResume=" + Debug.getNativeHeapAllocatedSize());
	}

	/**
	 * The on or off image is shown only for a Normal box while online; every other case shows the
	 * offline image.
	 */
	private void updatePowerButton() {
		Stb.Type type = this.stb.getType();

		if (type == Stb.Type.Normal
				&& IptvApplication.getInjector()
						.getInstance(OnlineSensor.class).isOnline()) {
			if (this.stb.getStandby()) {
				powerButton.setImageResource(R.drawable.rcu_off);
			} else {
				powerButton.setImageResource(R.drawable.rcu_on);
			}
		} else {
			powerButton.setImageResource(R.drawable.rcu_offline);
		}
	}

	/**
	 * Opening the channel list is the rightward navigation; returning true reports it handled.
	 */
	@Override
	protected boolean openActivityToRight() {
		openChannelView();
		return true;
	}

}
