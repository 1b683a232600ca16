/*
 * Lets the user pick an avatar from a grid of images and persists the choice. onCreate loads the
 * user, reads grid metrics, and builds rows of ImageViews, each with an id equal to its avatar's
 * list index. initOrModifyImageView draws each view as a background layer under the inset avatar.
 * It switches the background level by whether the view's id matches the user's selected index, and
 * it records the matching view in selectedAvatar. A click updates the user, then repaints the new
 * and old views. onPause saves the user, tracks the chosen index and re-registers a Normal set-top
 * box.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.util.ArrayList;

public class AvatarSelectorActivity extends Activity {

	private static String TAG = AvatarSelectorActivity.class.getName();
	
	private int noOfCols;
	private int iconW;
	private int iconH;
	private int iconMargin;
	private int horizontalMargin;
	
	private LinearLayout gridLayout;
	private ArrayList<Integer> avatars;
	private StbSelector stbSelector;
	private Resources resources;

	ImageView selectedAvatar;
	private User user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			UserAdapter userAdapter = IptvApplication.getInjector().getInstance(UserAdapter.class);
			// initGrid reads this user, so it must be loaded before the grid is built.
			user =  userAdapter.get(null);

			setContentView(R.layout.avatar_view);
			// initScaling must run before initGrid, which uses its column count and margins.
			initScaling();
			initTitle();
			initGrid();

			stbSelector = IptvApplication.getInjector().getInstance( StbSelector.class);

		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		UserAdapter userAdapter =IptvApplication.getInjector().getInstance(UserAdapter.class);
		userAdapter.save(user);

		IStb stb = stbSelector.getSelectedStb();
		AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Avatar", "Id", user.getSelectedAvatarIndex());

		// Only boxes of type Normal are registered again after the change.
		if(stb.getType() == Stb.Type.Normal) {
			stb.register();
		}

	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(R.string.avatar_title);
		ImageView rightImage = (ImageView) findViewById(R.id.rightImage);
		rightImage.setVisibility(android.view.View.GONE);
	}

	private void initScaling() {
		GridMetricsHelper gridMetricsHelper = IptvApplication.getInjector().getInstance(GridMetricsHelper.class);
		noOfCols = gridMetricsHelper.getNoOfCols(this);
		iconW = gridMetricsHelper.getIconW(this);
		iconH = gridMetricsHelper.getIconH(this);
		iconMargin = gridMetricsHelper.getIconMargin(this);
		horizontalMargin = gridMetricsHelper.getRightMargin(this);
	}

	private void initGrid() {

		TextView noProgram = (TextView) findViewById(R.id.textView);
		noProgram.setVisibility(TextView.GONE);

		gridLayout = (LinearLayout) findViewById(R.id.mainViewId);

		
		avatars = user.getAvatarsAsResources();		
		resources = getResources();
		
		LinearLayout row;
		boolean firstRow = true;
		// i is advanced only by the inner loop. Each row takes up to noOfCols avatars, e.g. 7
		// avatars with 3 columns give rows of 3, 3 and 1.
		for(int i=0 ; i< avatars.size(); ) {
			row = new LinearLayout(this);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(ll);
			int marginLeft;
			int marginTop;
			int marginRight;
			int marginBottom;

			for(int j=0; j< noOfCols && i < avatars.size(); j++, i++) {
				// The first column gets the outer left margin and the last column gets the outer
				// right margin. With a single column the j==0 branch wins, so its right margin
				// stays iconMargin.
				if(j==0) {
					marginLeft = horizontalMargin;
					marginRight = iconMargin;
					marginTop = iconMargin;
					marginBottom = iconMargin;

				} 
				else    if (j == noOfCols-1) {
					marginLeft = iconMargin;
					marginRight = horizontalMargin;
					marginTop = iconMargin;
					marginBottom = iconMargin;
				}
				else {
					marginLeft = iconMargin;
					marginRight = iconMargin;
					marginTop = iconMargin;
					marginBottom = iconMargin;
				}

				if(firstRow) {
					marginTop = iconMargin * 2;
				}

				Integer avatarId = avatars.get(i);

				ImageView iv = new ImageView(this);
				// The index doubles as the view id. That id is compared with the user's selected
				// index and is stored as that index on a click.
				iv.setId(i);

				initOrModifyImageView(avatarId, iv);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						ImageView im = (ImageView) v;

						int id = im.getId();

						// selectedAvatar was set while the grid was built, when a view matched the
						// user's stored index.
						if(id == selectedAvatar.getId()){
							// We clicked the currently selected avatar, do nothing
						} else {
							// We clicked another avatar, change the image
							
							// Remember the currently selected avatar view
							ImageView oldAvatar = selectedAvatar;
							
							// Set the new avatar in the user
							user.setSelectedAvatarIndex(id);
							
							// Reset the new and old images
							initOrModifyImageView(id, im);
							// The old view now no longer matches the index, so it is drawn
							// unselected. Both views already hold a drawable, so the avatarId
							// argument is not read.
							initOrModifyImageView(oldAvatar.getId(),  oldAvatar);
						}
					}
				});

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconW,iconH);
				layoutParams.setMargins(marginLeft,marginTop,marginRight, marginBottom);
				iv.setLayoutParams(layoutParams);
				row.addView(iv);

			}

			firstRow = false;
			gridLayout.addView(row);

		}
	}

	private void initOrModifyImageView(Integer avatarId, ImageView iv) {
		boolean selected = iv.getId() == user.getSelectedAvatarIndex();
		
		Drawable existingDrawable = iv.getDrawable();
		Drawable platta = null;

		// On later calls the view holds the LayerDrawable built below, and layer 0 is the
		// background.
		if(existingDrawable != null){
			
			
			// existing drawable is a LayerDrawable
			LayerDrawable layer;
			layer = (LayerDrawable) existingDrawable;
			platta = layer.getDrawable(0);

			
		} else {
			// create the LayerDrawable
			Drawable[] layers = new Drawable[2];

			Drawable avatar = resources.getDrawable(avatarId);
			// Inset by 6 pixels on each side so the background shows around the avatar.
			layers[1] = new InsetDrawable(avatar,6); 
					
			platta = resources.getDrawable(R.drawable.platta);
			layers[0] = platta;
			LayerDrawable layer = new LayerDrawable(layers);
			iv.setImageDrawable(layer);
			
		}

		// The selected view's background uses level 0 and all others use level 1.
		platta.setLevel(selected?0:1);

		// Only a selected repaint updates selectedAvatar; repainting the old view leaves it
		// pointing at the new one.
		if(selected){
			selectedAvatar = iv;
		}
	}
}
