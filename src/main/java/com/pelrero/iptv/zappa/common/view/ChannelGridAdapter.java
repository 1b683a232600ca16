/*
 * Shows the channel list as a grid inside a ListView, where each list row is a horizontal
 * LinearLayout of noOfCols cells. initMap takes the channel ids from ProgramGuideManager and maps
 * each id to its flat index, where flat index = row * noOfCols + col. initScaling picks the column
 * count and icon size from the screen width. getView builds or reuses row views and fills each
 * cell with a channel icon. Selection is tracked by flat index, and ChannelImageHelper does the
 * highlighting. Cell clicks are passed to the listener with the row and the channel id.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Channel;
import com.pelrero.iptv.zappa.common.programguide.ChannelListHandler;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelGridAdapter extends ArrayAdapter<Integer> {
	private static String TAG = ChannelGridAdapter.class.getName();
	/**
	 * Flat channel id list. The channel at row r, column c sits at index r * noOfCols + c.
	 */
	private ArrayList<Integer> channels;
	private HashMap<Integer, Integer> channelIdToIndex;
	/**
	 * Flat index of the highlighted cell, or -1 when nothing is selected.
	 */
	private int selectedIndex;
	private int iconW;
	private int iconH;
	private int iconMargin;
	private int horizontalMargin;
	/**
	 * Replaced by initScaling in the constructor before any row is built.
	 */
	private int noOfCols = 4;
	private int width;
	/**
	 * Space around each icon inside its cell. initScaling lowers it to 3 on narrow screens.
	 */
	private int borderMargin = 5;
	
	private ProgramGuideManager programGuideManager;
	private ListView listView;
	private ChannelListHandler channelListHandler;
	AdapterView.OnItemClickListener listener = null;
	private ChannelImageHelper channelImageHelper;
	
	public ChannelGridAdapter(Context context, int resource, int textViewResourceId, ProgramGuideManager programGuideManager, ChannelImageHelper channelImageHelper, ListView listView) {
		super(context, resource, textViewResourceId);
		this.channelImageHelper = channelImageHelper;
		this.programGuideManager = programGuideManager;
		this.channelListHandler = programGuideManager.getChannelListHandler();
		this.listView = listView;
		// The map is built before scaling and selection. getCount and getView depend on channels.
		initMap();
		initScaling();
		setSelected(null, -1);
	}

	@Override
	public int getCount() {
		// Rounds up, so a last partial row shows too: 10 channels in 4 columns gives 3 rows.
		int count = (channels.size() + noOfCols - 1) / noOfCols;
		return count;
	}
	
	@Override
	public Integer getItem(int position) {
		// The list items are rows, so the row number serves as both item and id.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps a channel id to its list row, for example flat index 9 with 4 columns gives row 2. An
	 * unknown id gives -1.
	 */
	@Override
	public int getPosition(Integer channelId) {
		Integer row = -1;
		Integer index = channelIdToIndex.get(channelId);
		if (index != null) {
			if (index > 0) {
				row = index / noOfCols;
			} else if (index == 0) {
				row = 0;
			}
		}
		Log.d(TAG, "getPosition() channelId=" + channelId + " index=" + index + " row=" + row);
		return row;
	}

    @SuppressWarnings("unchecked")
	@Override
    public View getView(int row, View convertView, ViewGroup parent) {
		LinearLayout rowView = (LinearLayout) convertView;
        // New rows get their cell wrappers stored in the row's tag. Recycled rows reuse those
        // wrappers, so the column count must not change once rows exist. The first column gets
        // horizontalMargin on its left, the last column gets it on its right, and inner sides get
        // iconMargin.
        if (rowView == null) {
            rowView = new LinearLayout(getContext());
            AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowView.setLayoutParams(rowParams);
            ArrayList<LinearLayout> wrapperViews = new ArrayList<LinearLayout>(noOfCols);
            rowView.setTag(wrapperViews);
			for (int col = 0; col < noOfCols; col++) {
				int marginLeft, marginRight, marginTop, marginBottom;
				if (col == 0) { 
					marginLeft = horizontalMargin;
					marginRight = iconMargin;
					marginTop = iconMargin;
					marginBottom = iconMargin;
				} else if (col == noOfCols - 1) {
					marginLeft = iconMargin;
					marginRight = horizontalMargin; 
					marginTop = iconMargin;
					marginBottom = iconMargin;
				} else { 
					marginLeft = iconMargin; 
					marginRight = iconMargin;
					marginTop = iconMargin;
					marginBottom = iconMargin;
				}
				
		        LinearLayout wrapper = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.channel_grid_item, null);
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				wrapper.setLayoutParams(layoutParams);
				wrapper.setId(col+1);
				wrapper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the channel id set by the binding loop below. The listener
						// gets a null parent, the row from getPosition and the channel id as the
						// id.
						Integer channelId = (Integer)v.getTag();
						if (listener != null) {
							listener.onItemClick(null, v, getPosition(channelId), channelId);
						}
					}
				});
				ImageView image = (ImageView)wrapper.findViewById(R.id.image);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconW, iconH);
                imageParams.setMargins(borderMargin, borderMargin, borderMargin, borderMargin); 
		        image.setLayoutParams(imageParams);
				wrapperViews.add(col, wrapper);
				rowView.addView(wrapper);
			}
        }

		// The active channel's cell is highlighted and recorded as the selection while its row is
		// bound.
		Integer activeChannel = channelListHandler.getActiveChannel();
		String chid = "";
		for (int col = 0; col < noOfCols; col++) {
			// Example: with 4 columns and 10 channels, row 2 covers indices 8 to 11. Indices 10
			// and 11 are past the list, so their cells are hidden.
			int index = row * noOfCols + col;
			int channelId = -1;
			if (index < channels.size()) {
				channelId = channels.get(index);
			}
			ArrayList<LinearLayout> wrapperViews = (ArrayList<LinearLayout>)rowView.getTag();
			LinearLayout wrapper = wrapperViews.get(col);
			ImageView image = (ImageView)wrapper.findViewById(R.id.image);
			if (channelId > -1) {
				Channel channel = programGuideManager.getChannel(channelId);
				wrapper.setTag(channelId);
				image.setImageDrawable(channelImageHelper.createChannelImage(channel));
				image.setVisibility(View.VISIBLE);
				wrapper.setVisibility(View.VISIBLE);
				// activeChannel is unboxed here to compare it with the int id.
				if (activeChannel == channelId) {
					channelImageHelper.modifyChannelViewSelectedState(wrapper, true);
					setSelected(wrapper, index);
					chid += " **" + channelId + "**";
				} else {
				    channelImageHelper.modifyChannelViewSelectedState(wrapper, false);
					chid += " " + channelId;
				}
			} else {
			    // A hidden cell keeps the tag from its last binding.
			    wrapper.setVisibility(View.GONE);
			}
		}
		if (Log.debugOn())
		    Log.d(TAG, "getView() row=" + row + " ch=" + chid);
		return rowView;
    }

	/**
	 * Pass true when the channel list itself changed, so the index map is rebuilt. false only
	 * redraws, for example after the active channel changes.
	 */
	public void notifyDataSetChanged(boolean channelList) {
		Log.d(TAG, "notifyDataSetChanged()");
		if (channelList)
		    initMap(); // only re-init if channel list is modified
		super.notifyDataSetChanged();
	}

	/**
	 * Clears the old highlight first, then highlights this view and records the flat index found
	 * from its channel tag.
	 */
	public void selectView(View view) {
		clearSelected();
		if (view != null) {
			Integer channel = (Integer)view.getTag();
		    channelImageHelper.modifyChannelViewSelectedState(view, true);
			setSelected(view, channelIdToIndex.get(channel));
			Log.d(TAG,"selectView() selectedIndex=" + selectedIndex + " channel=" + channel);
		} else {
			Log.d(TAG,"selectView() view is NULL");
		}
		Log.d(TAG,"EXIT selectView()");
	}
	
	private void setSelected(View view, Integer index) {
		Log.d(TAG, "selectedIndex=" + index + " ch=" + (view == null ? "null" : (view.getTag() + " " + view)));
		selectedIndex = index;
	}

	public void clearSelected() {
		// Only a cell that is on screen can be cleared. Otherwise selectedIndex keeps its value.
		View view = getViewFromIndex(selectedIndex);
		if (view != null) {
			Log.d(TAG, "clearSelected() selectedIndex=" + selectedIndex);
		    channelImageHelper.modifyChannelViewSelectedState(view, false);
	        setSelected(null, -1);
		} else {
			Log.d(TAG, "clearSelected() not cleared: null? " + (view == null ? true : false));
		}
	}

	/**
	 * Off-screen rows have no child view in the ListView, so only visible channels can be selected
	 * this way.
	 */
	public void selectChannel(Integer channelId) {
		// A channel that is not in the map selects nothing.
		Integer index = channelIdToIndex.get(channelId);
		if (index != null && isIndexVisible(index)) {
			View view = getViewFromIndex(index);
			selectView(view);
		}
	}
	
	@SuppressWarnings("unchecked")
	private View getViewFromIndex(int index) {
		View imageView = null;
		int row = -1;
		if (index > 0) {
			row = index / noOfCols;
		} else if (index == 0) {
			row = 0;
		}
		if (isIndexVisible(index)) {
			try {
				View rowView = listView.getChildAt(row - listView.getFirstVisiblePosition());
		    	ArrayList<View> imageViews = (ArrayList<View>)rowView.getTag();
		    	imageView = imageViews.get(index%noOfCols);
			} catch (Exception e) {
			    Log.e(TAG, "Got exception", e);
			}
		}
		return imageView;
	}
	
	/**
	 * Compares the index with the flat index of the first cell of the first visible row and the
	 * last cell of the last visible row. With 4 columns and rows 2 to 5 visible, that range is 8
	 * to 23.
	 */
	private boolean isIndexVisible(int x) {
		int first = listView.getFirstVisiblePosition() * noOfCols;
		int last = (listView.getLastVisiblePosition() + 1) * noOfCols - 1;
		Log.d(TAG, "isIndexVisible() first=" + first + " x=" + x + " last=" + last);
		return (x >= first && x <= last ? true : false);
	}
	
	public int getTopMargin() {
		// Twice the spacing between icons.
		return iconMargin * 2;
	}

    private void initScaling() {
    	DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    	// The branches below overwrite this column count. For example, exactly 320 pixels ends
    	// with 4 columns.
    	noOfCols = (displayMetrics.widthPixels > 320 ? 4 : 3);
    	
        width = displayMetrics.widthPixels;
        if (displayMetrics.widthPixels < 320) {
            noOfCols = 3;
            borderMargin = 3;
        } else if (displayMetrics.widthPixels <= 720) {
            noOfCols = 4;
        } else {
            noOfCols = 5;
        }
        // Example at 720 px: 4 columns with borderMargin 5 leave 720 - 40 = 680.
        width -= borderMargin * 2 * noOfCols;  // minus two sides margin (borderMargin) for each col  

    	// Each column takes 6 units, 5 for the icon and 1 split into half-unit margins, plus one
    	// spare unit. The division is integer division: 680 / 25 = 27, which gives iconMargin 13
    	// and an icon size of 135.
    	double unit = width / (6*noOfCols + 1);
    	iconMargin = (int)(unit / 2d);
    	iconW = iconH = (int)(unit * 5d);
    	
    	int used = noOfCols * iconW + (noOfCols-1) * 2 * iconMargin;
    	// Centres the grid. In the example, used = 4*135 + 3*2*13 = 618, so each side gets (680 -
    	// 618) / 2 = 31.
    	horizontalMargin = (width - used)/2;
    }
    
	private void initMap() {
		// If an id appears twice in the list, the later index overwrites the earlier one in the
		// map.
		channels = programGuideManager.getChannelList();
		channelIdToIndex = new HashMap<Integer, Integer>();
		for (int index = 0; index < channels.size(); index++) {
			int channelId = channels.get(index);
			channelIdToIndex.put(channelId, index);
		}
	}

	/**
	 * The cell click handlers read this field when clicked, so setting it later still applies to
	 * rows already built.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
}
