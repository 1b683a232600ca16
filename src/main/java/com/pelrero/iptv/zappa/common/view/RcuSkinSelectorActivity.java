/*
 * Shows the two remote-control skins as images, highlights the one stored in the user's settings,
 * and lets a tap switch between them. onCreate loads the user, sizes the images on extra-large
 * screens, sets the highlight and records the starting skin index. The click listeners change the
 * index on the shared user object and redraw. onPause saves the user and sends an analytics event
 * only when the index differs from the one recorded at creation.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

public class RcuSkinSelectorActivity extends Activity {

	/**
	 * Used in onPause to persist the user once the skin has changed.
	 */
	UserAdapter adapter;
	/**
	 * This is the skin index captured at the end of onCreate, the baseline that onPause compares
	 * against.
	 */
	int oldSelected;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcu_skin_selector);
        
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.common_select_remote);
        
		// The listeners and onPause all read and change this one object, so the choice lives here
		// until it is saved.
		user = IptvApplication.getInjector().getInstance(UserAdapter.class)
			.get(null);
        adapter = IptvApplication.getInjector().getInstance(UserAdapter.class);
        greyRcu = (ImageView) mainLayout.findViewById(R.id.rcu_grey);
        lilacRcu = (ImageView) mainLayout.findViewById(R.id.rcu_lilac);
        
        // Adjust size for extra large screens
         
    	int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);      	 
             	 
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
             	  
			// Sixty pixels come off the display height, then 10% margins go at top and bottom:
			// with heightPixels 800, screenHeight is 740, offsetY 74 and availableHeight 592.
			int screenHeight = metrics.heightPixels - 60;
             	  
			int offsetY = (int) (screenHeight * 0.1);
			int availableHeight = screenHeight - 2 * offsetY;
			       
			// The scale comes from the grey image's height alone and applies to both images, so
			// they keep their relative sizes; a 400-pixel-high drawable here gives 1.48.
			float scale = ((float)availableHeight / (float)greyRcu.getDrawable().getIntrinsicHeight());
             	  
			// scale rcu images
             	  
			LinearLayout.LayoutParams paramsGrey = (LinearLayout.LayoutParams) greyRcu.getLayoutParams();
             	
			paramsGrey.width = (int)((float)greyRcu.getDrawable().getIntrinsicWidth() * scale);
			paramsGrey.height = (int)((float)greyRcu.getDrawable().getIntrinsicHeight() * scale);
             	 
			greyRcu.setLayoutParams(paramsGrey);
             	  
			LinearLayout.LayoutParams paramsLilac = (LinearLayout.LayoutParams) lilacRcu.getLayoutParams();
             	
			paramsLilac.width = (int)((float)lilacRcu.getDrawable().getIntrinsicWidth() * scale);
			paramsLilac.height = (int)((float)lilacRcu.getDrawable().getIntrinsicHeight() * scale);
             	 
			lilacRcu.setLayoutParams(paramsLilac);
             	  
			LinearLayout rcuLayout = (LinearLayout) findViewById(R.id.rcu_layout);
			// The top padding is 20 pixels less than the bottom padding.
			rcuLayout.setPadding(0, offsetY - 20, 0, offsetY);
        }

        // This must come after both image views are looked up, because it sets their images.
        updateSelected();
        
        // Tapping the remote that is already chosen changes nothing.
        greyRcu.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                // If the index is neither skin constant, this listener and the lilac one both
                // ignore taps.
                if (user.getSelectedSkinIndex() == User.RCU_LILAC_SKIN) {
                    user.setSelectedSkinIndex(User.RCU_GREY_SKIN);
                    updateSelected();
                }
            }
        });
        
        lilacRcu.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                if (user.getSelectedSkinIndex() == User.RCU_GREY_SKIN) {
                    user.setSelectedSkinIndex(User.RCU_LILAC_SKIN);
                    updateSelected();
                }
            }
        });

         // This runs before any tap can change the index, so it holds the index as loaded.
         oldSelected = user.getSelectedSkinIndex();      
         
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Switching away and back before pausing leaves the index equal to oldSelected, so nothing
        // is saved or tracked.
        if (oldSelected != user.getSelectedSkinIndex()) {
        	// Save value
    		adapter.save(user);
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent(
					"Settings", "Skin", "Id", user.getSelectedSkinIndex());
        }
    }

	/**
	 * Any index other than lilac, an unknown one included, shows grey as selected.
	 */
	private void updateSelected() {
        if (user.getSelectedSkinIndex() == User.RCU_LILAC_SKIN) {
            greyRcu.setImageResource(R.drawable.rcu_grey_menu);
            lilacRcu.setImageResource(R.drawable.rcu_lilac_menu_sel);
        } else {
            greyRcu.setImageResource(R.drawable.rcu_grey_menu_sel);
            lilacRcu.setImageResource(R.drawable.rcu_lilac_menu);
        }
    }
    
    /**
     * These are assigned in onCreate and used by the listeners and updateSelected, so they must be
     * set before any click or redraw.
     */
    User user;
    private ImageView greyRcu;
    private ImageView lilacRcu;
    
}
