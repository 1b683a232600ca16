/*
 * Shows one set-top box's settings, status and technical fields as a list of rows built in code,
 * and lets the user edit its description or toggle its selection. onCreate looks the box up by the
 * "mac" intent extra and then appends rows in a fixed order. Each helper inflates one row, fills
 * it from stbData and adds it to mainLayout. A new description is written and saved as soon as the
 * dialog's save button is pressed. The selection toggle is only kept in the selected field until
 * onBackPressed commits it to the box, the selector and storage.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbData;

public class StbDetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both are set once in onCreate, with stbData taken from stb, and are then read by every row
	 * builder, the rename dialog and onBackPressed.
	 */
	Stb stb;
	StbData stbData;
	
	private static final String TAG = "com.pelrero.iptv.zappa.common.view.StbDetailsView";		
	
	protected static final int DIALOG_NAME = 0;
	TextView textName;
	TextView title;
	/**
	 * Working copy of the box's selection: row clicks flip it, and it is compared with the stored
	 * value only when the user presses back.
	 */
	private boolean selected;
	/**
	 * Kept so the click listener can swap the check icon without searching the row again.
	 */
	private ImageView selectedImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = StbDetailsActivity.TAG;
		AnalyticsUtils.getInstance(this).trackPageView("/StbDetails");
		
		Intent intent = getIntent();
		String mac = intent.getStringExtra("mac");
		// The extra must name a box the manager knows, because the result is cast and dereferenced
		// on the next line without a check.
		stb = (Stb)stbManager.getStb(mac);
		stbData = stb.getData();
		
		// The content view has to be set before the findViewById calls below, which look up views
		// inside this layout.
		setContentView(R.layout.stb_details_view);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainViewId);
		title = (TextView) findViewById(R.id.titleText);
		title.setText(stbData.getDescription());
		
		// The order of these calls is the on-screen order: a header, then rows separated by
		// rulers, under three section headers.
		insertTextSeparator(mainLayout, R.string.details_settings);
		initDisplayName(mainLayout);
		insertRuler(mainLayout);
		initSelected(mainLayout); 
		insertTextSeparator(mainLayout, R.string.details_status);		
		initVisibility(mainLayout);
		insertTextSeparator(mainLayout, R.string.details_technincal);
		initType(mainLayout);
		insertRuler(mainLayout);
		initCode(mainLayout);
		insertRuler(mainLayout);
		initMac(mainLayout);
		insertRuler(mainLayout);
		initSoftwareGUI(mainLayout);
		insertRuler(mainLayout);
		initSoftwarePlugin(mainLayout);
		insertRuler(mainLayout);
		initSoftwareImage(mainLayout);
	}

	private void insertTextSeparator(LinearLayout mainLayout, int resourceId) {
		// Inflating against mainLayout with attachToRoot false gives the view the parent's layout
		// params, but leaves adding it to the addView call below.
		TextView separator = (TextView) LayoutInflater.from(this).inflate(R.layout.separator_text, mainLayout, false);
		separator.setText(resourceId);
		mainLayout.addView(separator);
	}
	
	private void initType(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_typ);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		second.setText(stbData.getType());
		mainLayout.addView(listItem);
	}
	
	private void initCode(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_code);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		second.setText(stbData.getCode());
		mainLayout.addView(listItem);
	}
		
	
	private void initMac(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_address);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		second.setText(stbData.getAddress());
		mainLayout.addView(listItem);
	}
	
	private void initSoftwareImage(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_software_image);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		String data= stbData.getSoftware(StbData.Software.Image);
		second.setText(data);
		mainLayout.addView(listItem);
	}
	
	private void initSoftwarePlugin(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_software_plugin);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		String data= stbData.getSoftware(StbData.Software.Plugin);
		second.setText(data);
		mainLayout.addView(listItem);
	}
	
	private void initSoftwareGUI(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_software_gui);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		String data= stbData.getSoftware(StbData.Software.GUI);
		second.setText(data);
		mainLayout.addView(listItem);
	}

	private void initVisibility(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(R.string.details_visibility);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		// A box in range shows a fixed text; otherwise the row shows how long ago the box was last
		// seen.
		if (stb.isVisible()) {
			second.setText(R.string.delails_in_range);
		} else {
			String lastSeen = "";
			String temp = "";
			// Elapsed whole seconds, split into days, hours, minutes and seconds by subtracting
			// each unit. For example, 90061 s gives 1 day, 3661 s left, 1 hour, 61 s left, then 1
			// minute and 1 second.
			long delta = (System.currentTimeMillis() - stbData.getLastSeen()) / 1000;
			int days = (int) (delta / 3600 / 24);
			delta = delta - days * 3600 * 24;
			int hours = (int) (delta / 3600);
			delta = delta - hours * 3600;
			int minutes = (int) (delta / 60);
			int seconds = (int) (delta - minutes * 60);
			// Show the two most significant non-zero units
			if (days > 0) {
				lastSeen = days + " " + getString(days > 1 ? R.string.delails_days : R.string.delails_day);
				if (hours > 0) {
					temp = hours + " " + getString(hours > 1 ? R.string.delails_hours : R.string.delails_hour);
				}
			} else if (hours > 0) {
				lastSeen = hours + " " + getString(hours > 1 ? R.string.delails_hours : R.string.delails_hour);
				if (minutes > 0) {
					temp = minutes + " " + getString(minutes > 1 ? R.string.delails_minutes : R.string.delails_minute);
				}
			} else if (minutes > 0) {
				lastSeen = minutes + " " + getString(minutes > 1 ? R.string.delails_minutes : R.string.delails_minute);
				if (seconds > 0) {
					temp = seconds + " " + getString(seconds > 1 ? R.string.delails_seconds : R.string.delails_second);
				}
			} else if (seconds > 0){
				lastSeen = seconds + " " + getString(seconds > 1 ? R.string.delails_seconds : R.string.delails_second);
			}
			String result;
			// Two units are joined with the localized "and" string; a single unit is used as it
			// is.
			if (temp.length() > 0)
				result = String.format("%s %s %s",lastSeen, getString(R.string.delails_and), temp);
			else
				result = lastSeen;
			
			Log.d(TAG, lastSeen);
			// The details_last_seen resource is used as a format pattern, with the built phrase as
			// its one argument.
			second.setText(String.format(getString(R.string.details_last_seen), result));
		}
		mainLayout.addView(listItem);
	}


	private void initSelected(LinearLayout mainLayout) {
		// Starts from the stored selection; from here on only the field and the icon change until
		// back is pressed.
		selected = stbData.getSelected();
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(
						R.layout.listitem_two_rows_checkbox, mainLayout, false);
		TextView first = (TextView) listItem.findViewById(R.id.firstLine);
		first.setText(selected ? R.string.details_selected_true : R.string.details_selected_false);
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		second.setText(R.string.details_change_selected);
		selectedImageView = (ImageView) listItem.findViewById(R.id.image);
		selectedImageView.setImageResource(selected ?  R.drawable.check : R.drawable.uncheck);
		selectedImageView.setVisibility(View.VISIBLE);
		
		mainLayout.addView(listItem);

		// Clicking flips only the local flag and the icon; nothing is written to the box or saved
		// here.
		listItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = !selected;
				selectedImageView.setImageResource(selected ?  R.drawable.check : R.drawable.uncheck);
			}
		});
	}

	private void initDisplayName(LinearLayout mainLayout) {
		RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.listitem_two_rows, mainLayout, false);
		// Kept in a field so the rename dialog's save button can update this row's text.
		textName = (TextView) listItem.findViewById(R.id.firstLine);
		textName.setText(stbData.getDescription());
		TextView second = (TextView) listItem.findViewById(R.id.secondLine);
		second.setText(R.string.details_change_name);
		
		listItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// showDialog leads Android to onCreateDialog, which builds the rename dialog.
				showDialog(DIALOG_NAME);
			}
		});
		mainLayout.addView(listItem);
	}

	private void insertRuler(LinearLayout mainLayout) {
		View ruler = new View(this);
		ruler.setBackgroundResource(R.drawable.gradient_divider);
		// A full-width divider with a fixed height of 2 pixels, since LayoutParams sizes are in
		// pixels.
		mainLayout.addView(ruler, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 2));
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Do nothing
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root because the view is handed to the dialog builder, not to a
		// parent in this layout.
		final View textEntryView = factory.inflate(R.layout.text_entry_plain, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.editText);
		editText.setText(stbData.getDescription());
		Dialog dialog = new CustomDialog.Builder(this)
			.setTitle(R.string.details_change_name)
			.setContentView(textEntryView)
			.setIcon(R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Editable editable = editText.getText();
						// Saving writes the description, refreshes both the name row and the title
						// from stbData, and saves the box at once.
						stbData.setDescription(editable.toString());
						textName.setText(stbData.getDescription());
						title.setText(stbData.getDescription());
						stb.save(false);		
						Log.d(TAG,"Got text: " + editable);
					}
				})
			.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			.create();
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		// The screen is closed first; the selection is then committed only if it differs from the
		// stored value. Toggling twice therefore causes no notification and no save.
		super.onBackPressed();
		
		if (selected != stb.getData().getSelected()) {
			stb.getData().setSelected(selected);
			stbSelector.stbSelectedChanged(stb);
			stb.save(false);
		}
	}
}
