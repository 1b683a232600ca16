/*
 * Shows the channel lineup as a grid, as a list, or as a text status message, picked from the
 * set-top box type, the network state and whether any channels are loaded. onEvent filters
 * incoming events and posts each one it keeps to the handler as an OnEventHandler. That handler's
 * run works out the layout again with calculateChannelViewLayout and applies it through
 * updateChannelView. The user's grid or list choice is held in selectedLayout. onResume reads it
 * from shared preferences, and onPause writes it back only when it differs from what was read.
 * Tapping a channel records channelId and asks the box to switch; later NowPlaying events move the
 * selection to the channel that is actually playing.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.ChannelIconServiceProxy;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbDiscoverer;
import com.pelrero.iptv.zappa.common.event.ChannelListUpdated;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;
import com.pelrero.iptv.zappa.common.event.ProgramGuideUpdatedEvent;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.event.StbDiscovererEvent;
import com.pelrero.iptv.zappa.common.model.NowPlaying;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager;

import java.util.Timer;

public class ChannelViewActivity extends BaseActivity {

  	private static final String TAG = "com.pelrero.iptv.zappa.common.view.ChannelViewActivity";

	public enum Reason { None, ChannelList, Epg, NullStb, StbSelected, Online, Resume, Layout }
	
	/**
	 * Layout is the user's stored preference, while ChannelViewLayout is what is really on screen;
	 * Init matches no real layout, so the first updateChannelView after onResume always counts as
	 * a change.
	 */
	enum Layout { GRID, LIST };
	enum ChannelViewLayout { Text, Grid, List, Init };
	private RelativeLayout footerView;
    private InfoView infoView;
    private ChannelViewLayout currentLayout;
    /**
     * X threshold in pixels for the right-hand area of the title bar. It is computed on the first
     * touch and then cached; 0 means not computed yet.
     */
    private int boundary = 0;
    private ListView listView;
    private TextView textLayout = null;
    private ChannelImageHelper channelImagesHelper;
    private ChannelListAdapter channelListAdapter = null;
    private ChannelGridAdapter channelGridAdapter = null;
    private NowPlaying nowPlaying;
    private ProgramGuideManager programGuideManager;
	private OnlineSensor sensor = null;
	/**
	 * -1 means no channel is known yet; scrollToSelected fills it in from the box's now-playing
	 * channel.
	 */
	private int channelId = -1;
	private Resources resources;
	private Timer selectedChannelTimer;
	private Layout selectedLayout = Layout.GRID;
	/**
	 * The layout value read from preferences in onResume; onPause compares against it so an
	 * unchanged choice is not written again.
	 */
	private Layout savedLayout;
	

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	final private static int DIALOG_VIEW = 2;
	
	/**
	 * A Demo box always gets the user's grid or list, even offline. Otherwise being offline gives
	 * Text. A Normal box with at least one channel gets the user's layout, and any other case
	 * gives Text. Example: online, Normal box, 0 channels, GRID chosen: the size check fails, so
	 * the result is Text.
	 */
	public ChannelViewLayout calculateChannelViewLayout() {
		ChannelViewLayout result = ChannelViewLayout.Text;
		
		if (stb.getType() == Stb.Type.Demo) {
			result = selectedLayout == Layout.GRID ? ChannelViewLayout.Grid : ChannelViewLayout.List;
		} else if (!sensor.isOnline()) {
			result = ChannelViewLayout.Text;			
		} else if (stb.getType() == Stb.Type.Normal) {
			if (programGuideManager.getChannelList().size() > 0) {
				if (selectedLayout == Layout.GRID)
					result = ChannelViewLayout.Grid;
				else
					result = ChannelViewLayout.List;
			} else {
				result = ChannelViewLayout.Text;
			}
		} else {
			result = ChannelViewLayout.Text;
		}
		return result;
	}
	
	/**
	 * channelId is set before changeChannel, so a later NowPlaying event for this same channel
	 * counts as no change and does not reselect the row.
	 */
	private void handleChannelClick(int clickedChannelId) {
		Log.d(TAG,"handleChannelClick, new channel=" + clickedChannelId + " current=" + channelId);
		channelId = clickedChannelId;
		stb.changeChannel(clickedChannelId);
	}
	
	/**
	 * Does nothing in Text layout. In grid or list it asks the active adapter for the row holding
	 * channelId and scrolls the shared ListView there.
	 */
	private void scrollToSelected() {
		if (channelId < 0) {
			channelId = stb.getNowPlaying().getChannel();
		}
		if (currentLayout == ChannelViewLayout.Grid)
			listView.setSelection(channelGridAdapter.getPosition(channelId));
		else if (currentLayout == ChannelViewLayout.List)
			listView.setSelection(channelListAdapter.getPosition(channelId));
	}


	private void initChannelListView() {
		
		// The list adapter replaces whatever adapter the ListView held before, and it gets its own
		// divider and selector.
		listView.setAdapter(channelListAdapter);
		listView.setDivider(getResources().getDrawable(R.drawable.gradient_divider));
		listView.setDividerHeight(2);
		listView.setSelector(getResources().getDrawable(R.drawable.channel_list_selector));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// This is only called when user clicks on channel
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				channelListAdapter.selectView(view);
				// The row id reported by the adapter is used directly as the channel id.
				handleChannelClick((int)id);
				Log.d(TAG, "Clicked! index=" + index + " id=" + id);
			}
		});
	}
	
	
	private void initChannelGridView() {

		// In grid mode clicks come through the adapter's own listener rather than the ListView's.
		channelGridAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int row, long id) {
				Log.d(TAG,"Clicked! row=" + row + " id=" + id);
				channelGridAdapter.selectView(v);
				handleChannelClick((int)id);
			}
		});
	
		listView.setSelector(getResources().getDrawable(R.drawable.channel_grid_selector));
		listView.setAdapter(channelGridAdapter);
		listView.setDividerHeight(0);
		// Clears the ListView listener left over from list mode, so a tap is not handled twice.
		listView.setOnItemClickListener(null);
	}
	
	
	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(R.string.channel_title);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titleHomeId);
        titleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean result = false;
        		int action = event.getAction(); 
        		Log.d(TAG, "MotionEvent" + action);

        		// Only ACTION_DOWN is consumed. A press in the right-hand area opens the grid/list
        		// dialog, and a press anywhere else scrolls back to the current channel.
        		if (action == MotionEvent.ACTION_DOWN) {
        			if (rightHalf(v, (int)event.getX())) {
        				Log.d(TAG, "Will open list-grid selector");
        		    	showDialog(DIALOG_VIEW);
        			} else {
        				scrollToSelected();
        			}
        			result = true;
        		} 
        		return result;  				
            }
            
            private boolean rightHalf(View v, int x) {
            	boolean result = false;
            	if (boundary == 0) {
            		// The threshold is width minus 1.5 times height. Example: width 480 and height
            		// 60 give 390, so only x > 390 counts. A result of 0 or less means no tap ever
            		// counts, and a 0 is worked out again on the next touch.
            		boundary = (int)(v.getMeasuredWidth() - (1.5 * v.getMeasuredHeight()));
            	}
            	if (boundary > 0 && x > boundary) {
            		result = true;
            	}
            	return result;
            }
        });
	}
		
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the animation to use on the next resume after the back navigation has been started.
		animationHelper.setOnResume(Animation.TO_LEFT);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		self = TAG;
		// Starts empty and is replaced only by NowPlaying events whose channel is above 0.
		nowPlaying = new NowPlaying();
		programGuideManager = IptvApplication.getInjector().getInstance(ProgramGuideManager.class);
		channelImagesHelper = new ChannelImageHelper(this, IptvApplication.getInjector().getInstance(ChannelIconServiceProxy.class));

		setContentView(R.layout.main_channel_view);

		listView = (ListView) findViewById(R.id.listView);
		// Both adapters are created once and share the same ListView; updateChannelView decides
		// which of them the view holds.
		channelGridAdapter = new ChannelGridAdapter(this, 0, 0, programGuideManager, channelImagesHelper, listView);
		channelListAdapter = new ChannelListAdapter(this, R.layout.channel_list_item, R.id.textView, programGuideManager, channelImagesHelper, listView);
		resources = getResources();
		
		// Uses the same view id that updateTextView treats as its main message line.
		textLayout = (TextView) findViewById(R.id.textView);
	
        footerView = (RelativeLayout) findViewById(R.id.channelListFooter);
        // Makes the footer background partly transparent: 200 out of 255.
        footerView.getBackground().setAlpha(200);		
        
        // init info view
        infoView = new InfoView((RelativeLayout) findViewById(R.id.infoLayout), resources, programGuideManager, channelImagesHelper);

		initTitle();

		// The sensor is fetched from the injector only if none is set yet.
		if (sensor == null) {
			sensor = IptvApplication.getInjector().getInstance(OnlineSensor.class);
		}
		enableOnTouchListener(true);
	}

     @Override
    protected Dialog onCreateDialog(int id) {
        // Index 0 is grid and 1 is list, which matches how the click listener below maps
        // whichButton.
        int checkedItem = selectedLayout == Layout.GRID ? 0 : 1;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Layout newLayout;
            	// Any index other than 0 is taken as LIST.
            	if (whichButton == 0) {
            		newLayout = Layout.GRID;
            	} else {
            		newLayout = Layout.LIST;
            	}
            	dialog.dismiss();
            	// Redraws only when the choice really changes; the new value is saved later in
            	// onPause.
            	if (newLayout != selectedLayout) {
            		selectedLayout = newLayout;
            		updateChannelView(calculateChannelViewLayout(), true);
            	}
            }
        };

    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
		Dialog dialog = builder.setTitle(R.string.dialog_view_title)
			.setIcon(R.drawable.ic_menu_more)
			.setSingleChoiceItems(R.array.dialog_view_array, checkedItem, listener)
			.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			})
			.create();
        return dialog;
    }

   	@Override
 	public void onEvent(IEvent event) {
       	super.onEvent(event);
        Log.d(TAG, (visible ? "Gor event" : "Not visible, ignoring event") + " :" + event);
    	// Events are ignored while the activity is not visible. In List layout, Middle
    	// program-guide updates are dropped, but First and Last still pass so the footer can show
    	// and hide. Views are changed only from the posted runnable.
    	if (visible) {
    		// In list layout, intermediate program guide updates are skipped
			if (currentLayout == ChannelViewLayout.List && event instanceof ProgramGuideUpdatedEvent) {
    			Log.d(TAG, "Program guide updated " + event.get());
    			if (event.get() != ProgramGuideUpdatedEvent.State.Middle) {
        			handler.post(new OnEventHandler(event, this));
        		}
    		} else {
    			handler.post(new OnEventHandler(event, this));
    		}
    	}
	}
 
 	@Override
 	protected void onPause() {
 		super.onPause();
 		Log.d(TAG, "XX enter=" + Debug.getNativeHeapAllocatedSize());

 		// Stops any pending selection timer so it does not fire while paused.
 		if (selectedChannelTimer != null)
 			selectedChannelTimer.cancel();
 		
 		infoView.hide();
 		
		// Skips the write when the layout matches what onResume read; commit writes synchronously.
		if (savedLayout != selectedLayout) {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("layout", selectedLayout == Layout.GRID ? "grid" : "list");
			editor.commit();
		}
		
 		Log.d(TAG, "XX exit=" + Debug.getNativeHeapAllocatedSize());
 		Log.logHeap();
 	}
 	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Enter onResume");

		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		// Falls back to grid when nothing is stored; any stored value other than "grid" means
		// LIST.
		String layout = settings.getString("layout", "grid");
		if (layout.compareTo("grid")  == 0) {
			savedLayout = selectedLayout = Layout.GRID;
		} else {
			savedLayout = selectedLayout = Layout.LIST;
		}
		
    	infoView.hide();
    	
		// The footer stays hidden until a First program-guide event shows it.
		footerView.setVisibility(View.GONE);

		// Forces updateChannelView to treat the layout as changed, so visibility and adapters are
		// set up again on every resume.
		currentLayout = ChannelViewLayout.Init;
		updateChannelView(calculateChannelViewLayout(), true);

		if (stb.getType() == Stb.Type.Demo) {
			Toast.makeText(this, R.string.common_demo_mode_toast, Toast.LENGTH_SHORT).show();
		}
		
		Log.d(TAG, "Exit onResume");
		AnalyticsUtils.getInstance(this).trackPageView("/Channels/"+(selectedLayout == Layout.GRID ? "grid" : "list"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected boolean openActivityToLeft() {
		openRcuActivity();
		return true;
	}
	
	private void openRcuActivity() {
  		animationHelper.setOnResume(Animation.TO_LEFT);
 		Intent intent = new Intent(this, RcuActivity.class);
 		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  		startActivity(intent);  			
	}
	
	/**
	 * When the wanted layout differs, it swaps the text and list visibility and installs the
	 * matching adapter. It then always refreshes the content: Text calls updateTextView, while
	 * grid and list notify their adapter with dataSetChanged. The info panel is redrawn only on a
	 * change. Example: going from Text to Grid hides the text, installs the grid adapter, notifies
	 * it and shows nowPlaying.
	 */
	public void updateChannelView(ChannelViewLayout wantedLayout, boolean dataSetChanged) {
		Log.d(TAG, "updateChannelView " + wantedLayout);

		boolean changed =  wantedLayout != currentLayout;
		if (changed) {
			currentLayout = wantedLayout;
	   		if (wantedLayout == ChannelViewLayout.Text) {
				textLayout.setVisibility(View.VISIBLE);
	    		listView.setVisibility(View.GONE);	
	    		infoView.hide();
	   		} else {
	    		textLayout.setVisibility(View.GONE);
	    		listView.setVisibility(View.VISIBLE);
	    		
				if (currentLayout == ChannelViewLayout.Grid) {
					initChannelGridView();
				} else if (currentLayout == ChannelViewLayout.List) {
					initChannelListView();
				}
	   		}
		}

		if (currentLayout == ChannelViewLayout.Text) {
			updateTextView();
		} else {
	    	if (currentLayout == ChannelViewLayout.Grid) {
	    		channelGridAdapter.notifyDataSetChanged(dataSetChanged);
	    	} else if (currentLayout == ChannelViewLayout.List) {
	    		channelListAdapter.notifyDataSetChanged(dataSetChanged);
	    	}
	    	if (changed) {
	    		infoView.updateInfo(true, nowPlaying);
	    	}
	    }		
	}
   
	/**
	 * Offline, the message depends only on whether any box is selected. Online, it shows discovery
	 * in progress, one of three no-box messages for a Null box, or "fetching channels". Unused
	 * lines are set to INVISIBLE, so they keep their space.
	 */
	private void updateTextView()  {
		TextView text = (TextView) findViewById(R.id.textView);
		TextView text2 = (TextView) findViewById(R.id.textView2);
		TextView text3 = (TextView) findViewById(R.id.textView3);
	
		if (!sensor.isOnline()) {
			text2.setVisibility(View.INVISIBLE);
			text3.setVisibility(View.INVISIBLE);
			if (stbManager.getSelectedStbs().size() > 0) {
				text.setText(String.format("%s\n\n%s", getString(R.string.channels_no_network_selected_stb), getString(R.string.start_wifi_off_body)));		
			} else {
			  	text.setText(String.format("%s\n\n%s", getString(R.string.channels_no_network_no_selected_stb), getString(R.string.start_wifi_off_body)));
			}
		} else {
			if (IptvApplication.instance().country == IptvApplication.Country.se) {
			}
			if (stbManager.getDiscovererMode() == StbDiscoverer.DiscovererState.INITIAL) {
				text.setText(R.string.common_discover_stbs);
				text2.setVisibility(View.INVISIBLE);
				text3.setVisibility(View.INVISIBLE);
			} else if (stb.getType() == Stb.Type.Null) {
				if (stbManager.getSelectedStbs().size() > 0) {
					text.setText(getString(R.string.common_selected_stb_not_found));
					text2.setText(getString(R.string.channels_network_selected_stb_gone));
					text2.setVisibility(View.VISIBLE);
					text3.setText(getString(R.string.channels_network_smart));
					text3.setVisibility(View.VISIBLE);
				} else if (stbManager.getNoOfVisibleStbs() == 0) {
					text.setText(getString(R.string.common_no_stb_found));
					text2.setText(getString(R.string.channels_network_no_stb));
					text2.setVisibility(View.VISIBLE);
					text3.setText(getString(R.string.channels_network_smart));
					text3.setVisibility(View.VISIBLE);
				} else {
					text.setText(getString(R.string.common_no_stb_selected));
					text2.setText(getString(R.string.channels_select_stb));
					text2.setVisibility(View.VISIBLE);
					text3.setText(getString(R.string.channels_network_smart));
					text3.setVisibility(View.VISIBLE);
				}
			} else {
				text.setText(R.string.channels_fetching_channels);
				text2.setVisibility(View.INVISIBLE);
				text3.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Item ids used in onOptionsItemSelected; any other id falls through to the debug branch.
	 */
	private final static int MENUITEM_RCU_ID  = 0;
	private final static int MENUITEM_SETTINGS_ID = 1;

	@Override   
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem rcuMenuItem = menu.add(0, MENUITEM_RCU_ID,  0, R.string.menu_remote).setIcon(R.drawable.menu_remote);
		rcuMenuItem.setEnabled(true);
		menu.add(0, MENUITEM_SETTINGS_ID,  0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
        return true;
	}  
	
	@Override   
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == MENUITEM_RCU_ID) {
			openRcuActivity();
		} else if (item.getItemId() == MENUITEM_SETTINGS_ID) {
			animationHelper.setOnResume(Animation.NONE);
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {			
			Log.d(TAG,"===========================================================================");
			Log.d(TAG,"===========================================================================");

			EventBroker broker = IptvApplication.getInjector().getInstance(EventBroker.class);
			// Broadcasts a DebugEvent through the shared broker, between log separator lines.
			broker.publish(new DebugEvent(), true);
			
			Log.d(TAG,"===========================================================================");
			Log.d(TAG,"===========================================================================");
		}
		return true;
	}

	/**
	 * Carries one event to the handler. run reads and updates the enclosing activity's fields
	 * directly.
	 */
	class OnEventHandler implements Runnable {
	 	private String TAG = "com.pelrero.iptv.zappa.common.view.ChannelViewActivity.OnEventHandler";

	 	IEvent<?> event;
		ChannelViewActivity channelListActivity;

		public OnEventHandler(IEvent<?> event, ChannelViewActivity channelListActivity) {
			this.event = event;
			this.channelListActivity = channelListActivity;
		}
		
		public void run() {
			try {
               	Log.d(TAG, "run - event:" + event);
               	if (event instanceof ChannelListUpdated) {
               		// A new channel list may turn Text into grid or list, so the layout is worked
               		// out again and the data reloaded.
               		updateChannelView(calculateChannelViewLayout(), true);
               	} else if (event instanceof ProgramGuideUpdatedEvent) {
					ProgramGuideUpdatedEvent.State state = ((ProgramGuideUpdatedEvent)event).get();
					// First shows the loading footer. Last hides it and, in List layout, refreshes
					// the list once, since onEvent dropped the Middle updates.
					if (state == ProgramGuideUpdatedEvent.State.First) {
						footerView.setVisibility(View.VISIBLE);
					} else if (state == ProgramGuideUpdatedEvent.State.Last) {
						if (currentLayout == ChannelViewLayout.List)
							channelListAdapter.notifyDataSetChanged(true);
						footerView.setVisibility(View.GONE);
					}
               	} else if (event instanceof NowPlayingEvent) {
               		NowPlaying np = (NowPlaying)event.get();
               		int newChannelId = np.getChannel();
               		// The adapter selection moves only when the playing channel differs from
               		// channelId.
               		if (newChannelId != channelId) {
               			channelId = newChannelId;
						Log.d(TAG,"Got event: NowPlaying, channel=" + newChannelId);
               			if (currentLayout == ChannelViewLayout.Grid)
                       		channelGridAdapter.selectChannel(newChannelId);
               			else if (currentLayout == ChannelViewLayout.List)
                       		channelListAdapter.selectChannel(newChannelId);
               		}
               		// A channel id of 0 or less leaves the previous nowPlaying and info panel in
               		// place.
               		if (newChannelId > 0) {
                		nowPlaying = np;
                		infoView.updateInfo(true, np);
               		}
               	} else if (event instanceof OnlineEvent) {
                    OnlineSensor.State state = ((OnlineEvent)event).get();
                    // ONLINE and OFFLINE redraw here, so going offline shows the offline text.
                    if (state == OnlineSensor.State.ONLINE || state == OnlineSensor.State.OFFLINE) {
               			updateChannelView(calculateChannelViewLayout(), false);
               		}
               	} else if (event instanceof StbDiscovererEvent) {
               		StbDiscoverer.DiscovererState state = (StbDiscoverer.DiscovererState) event.get();
              		// Only the INITIAL and OFF discovery states trigger a redraw, because
              		// updateTextView's message depends on INITIAL.
              		if (state == StbDiscoverer.DiscovererState.INITIAL || state == StbDiscoverer.DiscovererState.OFF) {
	                   	updateChannelView(calculateChannelViewLayout(), false);
                	}
    			} else if (event instanceof SelectedStbEvent) {
                   	// A new selected box can change the box type, so the layout is worked out
                   	// again with a full data reload.
                   	updateChannelView(calculateChannelViewLayout(), true);
               	}
				
            } catch(Exception e) {
            	// Any exception while handling one event is logged and swallowed, so it does not
            	// escape the posted runnable.
            	Log.d(TAG, "Failed with exception: " + e.toString());
            }
		}
	}
}
