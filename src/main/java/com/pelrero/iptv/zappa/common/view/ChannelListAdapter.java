/*
 * Shows the program guide's channel list in a ListView, one row per channel with its image, name
 * and the ongoing and next program. The adapter's items are channel ids read from the
 * ProgramGuideManager, and a sparse map from id to row position is rebuilt only by the constructor
 * and by notifyDataSetChanged(true). The highlighted row is tracked in selectedIndex. getView
 * marks the handler's active channel while binding rows, and selectChannel, selectView and
 * clearSelected toggle the highlight directly on row views that are on screen. A row is tied back
 * to its channel through the id stored as the tag of its image wrapper.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Channel;
import com.pelrero.iptv.zappa.common.model.Program;
import com.pelrero.iptv.zappa.common.programguide.ChannelListHandler;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuide;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager;

import java.util.ArrayList;

public class ChannelListAdapter extends ArrayAdapter<Integer> {

    private static String TAG = "com.pelrero.iptv.zappa.common.view.ChannelListAdapter";

    private ChannelListHandler channelListHandler;
    private ChannelImageHelper channelImageHelper;
    private ProgramGuideManager programGuideManager;
    private ArrayList<Integer> channels;
    /**
     * Maps a channel id to its position in channels. It must be rebuilt whenever channels is
     * replaced, or getPosition and selectChannel return positions from the old list.
     */
    private SparseArray<Integer> channelIdToIndex;
    private ListView listView;
    /**
     * Position of the highlighted row. It starts at 0 and is -1 after clearSelected.
     */
    private int selectedIndex;

    public ChannelListAdapter(Context context, int resource, int textViewResourceId,
            ProgramGuideManager programGuideManager, ChannelImageHelper channelImageHelper,
            ListView listView) {

        super(context, resource, textViewResourceId);
        this.channelImageHelper = channelImageHelper;
        this.programGuideManager = programGuideManager;
        this.channelListHandler = programGuideManager.getChannelListHandler();
        this.listView = listView;
        initMap();

    }

    /**
     * For a channel list [7, 3, 12] the map holds 7→0, 3→1 and 12→2. If an id appears twice, the
     * later position replaces the earlier one.
     */
    private void initMap() {
        this.channels = programGuideManager.getChannelList();
        channelIdToIndex = new SparseArray<Integer>();
        for (int i = 0;i < channels.size();i++) {
            channelIdToIndex.put(channels.get(i),i);
        }
    }

    /**
     * Passing true re-reads the channel list from the manager and rebuilds the map before the rows
     * refresh. Passing false only redraws the rows from the current list.
     */
    public void notifyDataSetChanged(boolean changedGroup) {
        if (changedGroup) {
            initMap();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Integer getItem(int position) {
        return channels.get(position);
    }

    @Override
    public int getPosition(Integer item) {
        Integer position = channelIdToIndex.get(item);
        // Ids that are not in the list give -1, which is the value ArrayAdapter uses for an item
        // it cannot find.
        return (position != null ? position : -1);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the channel id itself, the same value that getItem returns.
        return channels.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = null;
        ImageView iv = null;
        int stage = 0;
        Channel channel = null;
        boolean gotView = false;
        // The cast of a recycled view assumes it was inflated from channel_list_item.
        RelativeLayout rl = (RelativeLayout) convertView;
        if (rl != null)
            gotView = true;
        if (rl == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rl = (RelativeLayout) inflater
                    .inflate(R.layout.channel_list_item, null);
        }

        try {
            channel = programGuideManager.getChannel(channels.get(position));
            int channelId = (int) channel.getId();

            LinearLayout imageWrapper = (LinearLayout) rl.findViewById(R.id.image_wrapper);
            // The tag holds the channel id, so that selectView can turn a row view back into its
            // position.
            imageWrapper.setTag(channelId);

            tv = (TextView) rl.findViewById(R.id.firstLine);
            iv = (ImageView) rl.findViewById(R.id.image);
            iv.setImageDrawable(channelImageHelper.createChannelImage(channel));
            tv.setText(channel.getName());

            ProgramGuide programGuide = programGuideManager.getProgramGuide(channelId);
            updateProgramInfo(rl, programGuide);

            // Selected channel view?
            if (channelListHandler.getActiveChannel() == channelId) {
                // Both branches are needed because a recycled row may still carry the highlight of
                // the channel it showed before. selectedIndex follows the active channel as rows
                // are bound.
                channelImageHelper.modifyChannelViewSelectedState(imageWrapper, true);
                selectedIndex = position;
            } else {
                channelImageHelper.modifyChannelViewSelectedState(imageWrapper, false);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the row is still returned, possibly
            // half-filled or still showing a previous channel's contents.
            Log.e(
                    TAG,
                    "got exception " + gotView + (channel == null) + " "
                            + (iv == null) + " " + (tv == null) + " " + (stage == 0), e);
        }
        return rl;
    }

    public void selectView(View view) {
        // The old highlight is cleared first, so that at most one visible row stays marked.
        clearSelected();
        if (view != null) {
            LinearLayout imageWrapper = (LinearLayout) view.findViewById(R.id.image_wrapper);            
            if (imageWrapper != null) {
                channelImageHelper.modifyChannelViewSelectedState(imageWrapper, true);
                int channelId = (Integer) imageWrapper.getTag();
                // The tagged channel id is turned back into a list position through the id map.
                selectedIndex = channelIdToIndex.get(channelId);
                Log.d(TAG,"select() selectedIndex=" + selectedIndex);
            } else {
                Log.d(TAG, "updateSelected() imageView is NULL");
            }
        } else {
            Log.d(TAG, "updateSelected() layout is NULL");
        }
    }    

    public void clearSelected() {
        // The private getView returns only rows on screen. If the old row has scrolled away, no
        // view is changed, but selectedIndex is still reset.
        View view = getView(selectedIndex);
        if (view != null) {
            LinearLayout imageWrapper = (LinearLayout) view.findViewById(R.id.image_wrapper);
            if (imageWrapper != null) {
                channelImageHelper.modifyChannelViewSelectedState(imageWrapper, false);
                Log.d(TAG,"clearSelected() selectedIndex=" + selectedIndex);
            } else {
                Log.d(TAG, "updateSelected() imageView is NULL");
            }
        }
        selectedIndex = -1;
    }    

    public void selectChannel(int channelId) {
        Integer index = channelIdToIndex.get(channelId);
        // If the row is off screen or the channel is not in the list this is null, and selectView
        // then only clears the old selection.
        View view = index == null ? null : getView(index);
        selectView(view);
    }

    // Returns the row view only if it is currently visible in the list
    private View getView(int index) {
        // ListView children cover only the visible rows, so a list position is turned into a child
        // index relative to the first visible one. With first = 10 and index = 13 this returns
        // child 3. Any index outside first..last gives null.
        View v = null;
        try {
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();
            
            if (index >= first && index <= last) {
                v = listView.getChildAt(index - first);
            }
           } catch (Exception e) {
               Log.e(TAG,"Got exception",e);
        }
       return v;
    }
    /**
     * With Ok status, the second line shows the ongoing program and the third line the next one,
     * and each falls back to its own no-program text. Any other status shows the no-info text and
     * empties the third line.
     */
    public void updateProgramInfo(RelativeLayout rl, ProgramGuide pg) {
        ProgramGuide.ProgramStatus status = pg.getStatus();
        if (status == ProgramGuide.ProgramStatus.Ok) {
            Program program = pg.getProgram(ProgramGuide.Which.Ongoing);
            TextView tv = (TextView) rl.findViewById(R.id.secondLine);
            if (program != null) {
                // getProgramAsString takes the program it is called on as its argument.
                tv.setText(program.getProgramAsString(program));
            } else {
                tv.setText(R.string.no_ongoing_program);
            }
            tv = (TextView) rl.findViewById(R.id.thirdLine);
            program = pg.getProgram(ProgramGuide.Which.Next);
            if (program != null) {
                tv.setText(program.getProgramAsString(program));
            } else {
                tv.setText(R.string.no_program_info);
            }
        } else {
            TextView tv = (TextView) rl.findViewById(R.id.secondLine);
            tv.setText(R.string.no_program_info);
            tv = (TextView) rl.findViewById(R.id.thirdLine);
            tv.setText("");
        }
    }
}
