/*
 * Lists the known set-top boxes: visible ones first and, unless hidden through the menu,
 * out-of-reach ones after them, or a single message when there is nothing to show. Every rebuild
 * goes through updateStbList, which clears the layout and stbsEntry and creates one StbListEntry
 * per box. It runs on create, on the menu toggle and, posted through rewriteList, on selection and
 * discoverer events and on selection changes reported by an entry. onResume forces a discovery,
 * and an entry's open request starts StbDetailsActivity for that box.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.Discover;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbDiscoverer;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.event.StbDiscovererEvent;
import com.pelrero.iptv.zappa.common.model.IStb;

import java.util.ArrayList;

public class StbInventoryActivity extends BaseActivity implements StbListEntry.StbSelectedListener {
	
	private static final String TAG = "com.pelrero.iptv.zappa.common.view.StbInventoryActivity";
	LinearLayout listLayout;
	/**
	 * Entries in the same order as their rows. The list is rebuilt from scratch on each update, so
	 * it never holds entries for rows that were removed.
	 */
	ArrayList<StbListEntry> stbsEntry = new ArrayList<StbListEntry>();	
	private MenuItem showOfflineMenuItem;
	private static final int MENUITEM_SCAN_STB_ID = 0;
	private static final int MENUITEM_SHOW_OFFLINE_STB_ID = 1;
	
	/**
	 * Posting this to handler makes event callbacks run the rebuild later, instead of inside the
	 * caller's stack.
	 */
	final Runnable rewriteList = new Runnable() {
		public void run() {
			updateStbList();
		}
	};
	/**
	 * Starts true, so out-of-reach boxes are listed until the menu item hides them.
	 */
	private boolean showOfflineStb = true;
	final Runnable updateSelected = new Runnable() {
		public void run() {
			for (int i=0; i< stbsEntry.size(); ++i) {
				stbsEntry.get(i).updateSelected();
			}
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = StbInventoryActivity.TAG;

		AnalyticsUtils.getInstance(this).trackPageView("/StbInventory");
		setContentView(R.layout.discoverer_view);

		listLayout = (LinearLayout) findViewById(R.id.mainViewId);

		TextView t = (TextView) findViewById(R.id.titleText);
		t.setText(R.string.common_select_box);
		
		updateStbList();

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Discovery is forced on every resume; its events arrive in onEvent and rebuild the list.
		stbManager.doDiscover(Discover.Enforce);	
	}

	private void updateStbList() {
		// Views and entries are cleared together so the rows and stbsEntry stay in step.
		listLayout.removeAllViews();
		stbsEntry.clear();

		// The message is shown only when nothing would be listed. For example, with 0 visible and
		// 3 out-of-reach boxes, the 3 are listed while showOfflineStb is true, and the message
		// appears once it is false.
		if (stbManager.getNoOfVisibleStbs() == 0 && (!showOfflineStb || stbManager.getNoOfStbsOutOfReach() == 0)) {
			TextView textView = new TextView(this);
			textView.setTextAppearance(getApplicationContext(), R.style.TitleTextAppearence);

			// Being offline takes priority. The text then depends on whether any box is already
			// selected; otherwise the discoverer state picks between "discovering" and "none in
			// range".
			if(!IptvApplication.getInjector().getInstance(OnlineSensor.class).isOnline()) {
				if (stbManager.getSelectedStbs().size() > 0) {
					textView.setText(String.format("%s\n\n%s",
									getString(R.string.channels_no_network_selected_stb),
									getString(R.string.start_wifi_off_body)));
				} else {
					textView.setText(String.format("%s\n\n%s",
									getString(R.string.channels_no_network_no_selected_stb),
									getString(R.string.start_wifi_off_body)));
				}
			} else if (stbManager.getDiscovererMode() == StbDiscoverer.DiscovererState.INITIAL) {
				textView.setText(R.string.common_discover_stbs);
			} else {
				textView.setText(R.string.common_no_stb_in_range);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			listLayout.addView(textView, params);
		} else {
			// Insert visible stbs to layout
			String[] visibleList = stbManager.getVisibleStbs();
			// Both arrays hold box addresses, resolved through stbManager.getStb; out-of-reach
			// boxes are added only after all visible ones.
			String[] notVisibleList = stbManager.getNotVisibleStbs();
			
			for (int i = 0; i < visibleList.length; ++i) {
				IStb stb = stbManager.getStb(visibleList[i]);
				// This activity registers as each entry's listener, so taps reach onOpen or
				// onSelectedChanged below.
				StbListEntry entry = new StbListEntry(stb, getApplicationContext(), stbSelector);
				entry.setOnSelectedListener(this);
				listLayout.addView(entry.getView(listLayout));
				View ruler = new View(this);
				ruler.setBackgroundResource(R.drawable.gradient_divider);
				// Each row is followed by a 2-pixel full-width divider.
				listLayout.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
				stbsEntry.add(entry);				
			}
			if (showOfflineStb) {
				// Insert stbs out of reach to layout
				for (int i = 0; i < notVisibleList.length; ++i) {
					IStb stb = stbManager.getStb(notVisibleList[i]);
					StbListEntry entry = new StbListEntry(stb, getApplicationContext(), stbSelector);
					entry.setOnSelectedListener(this);
					listLayout.addView(entry.getView(listLayout));
					View ruler = new View(this);
					ruler.setBackgroundResource(R.drawable.gradient_divider);
					listLayout.addView(ruler, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 2));
					stbsEntry.add(entry);
				}
			}

		}
	}
	
	
	@Override
	public void onEvent(IEvent event) {
		super.onEvent(event);
		// visible is kept by the base class. Events that arrive while it is false are dropped, and
		// the onResume discovery then brings the list up to date.
		if (visible) {
			if (event instanceof SelectedStbEvent) {				
				handler.post(rewriteList);
				// Selection events also report the current number of visible boxes to analytics.
				AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Mode", "Normal", stbManager.getNoOfVisibleStbs());
			} else if (event instanceof StbDiscovererEvent) {
				handler.post(rewriteList);
			}
		} else {
			Log.d(TAG, "Not visible, ignoring");
		}
	}

	@Override
	public void onOpen(IStb stb) {
		Intent i = new Intent(this, StbDetailsActivity.class);
		// The box address is passed under "mac", the key StbDetailsActivity reads to look the box
		// up again.
		i.putExtra("mac", stb.getData().getAddress());
		startActivity(i);
	}

	@Override
	public void onSelectedChanged(IStb stb) {
		// A selection change made in a row rebuilds the whole list instead of updating one row.
		handler.post(rewriteList);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(MENUITEM_SCAN_STB_ID, MENUITEM_SCAN_STB_ID, 0,
				R.string.menu_discover_stbs).setIcon(R.drawable.ic_menu_refresh);
		// The title names the action the next tap performs: "hide" while offline boxes are shown,
		// "show all" while they are hidden.
		showOfflineMenuItem = menu.add(MENUITEM_SHOW_OFFLINE_STB_ID, MENUITEM_SHOW_OFFLINE_STB_ID, 0, showOfflineStb ? R.string.menu_inventory_hide_hidden : R.string.menu_inventory_show_all).setIcon(R.drawable.ic_menu_view);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true is returned for every item, including ones handled only by the base class.
		super.onOptionsItemSelected(item);
	
		if (item.getItemId() == MENUITEM_SCAN_STB_ID) {
			stbManager.doDiscover(Discover.Enforce);
		}else if (item.getItemId() == MENUITEM_SHOW_OFFLINE_STB_ID) {
			// Flipping the flag and rebuilding applies the new filter at once; the menu title is
			// changed to match.
			showOfflineStb = !showOfflineStb;
			if (showOfflineStb) {
				showOfflineMenuItem.setTitle(R.string.menu_inventory_hide_hidden);
				updateStbList();
			} else {
				showOfflineMenuItem.setTitle(R.string.menu_inventory_show_all);				
				updateStbList();
			}
		}
		
		return true;
	}
}
