/*
 * Builds a themed dialog from R.layout.dialog through a fluent Builder. The setters only store a
 * title, an icon, a message, up to three buttons, and either a single-choice list or a custom body
 * view, and create() turns these into a CustomDialog. create() applies them in a fixed order:
 * window feature first, then title, buttons and body. It logs and swallows any exception, so the
 * caller may get null or a partly filled dialog. The click listeners it installs read the
 * Builder's fields when clicked, not when installed, so a Builder stays tied to every dialog it
 * made.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;

public class CustomDialog extends Dialog {
	
	public static class Builder {
		
		private static String TAG = "com.pelrero.iptv.zappa.common.view.CustomDialog.Builder";
		
		private Context context;
		private Resources resources;
		private LayoutInflater inflater;
		private CustomDialog dialog;
		
		/**
		 * -1 means no icon, so no left-icon window feature is requested and the title image is
		 * left as the layout defines it.
		 */
		private int icon = -1;
		private String title;
		/**
		 * singleChoiceItems holds a string-array resource id, with -1 meaning no list. index is
		 * the checked row and starts at 0, not -1, because only singleChoiceItems has the
		 * initializer. Clicks on the list move index to the row just turned on.
		 */
		private int index, singleChoiceItems = -1;
		private String positiveButtonText;
		private String negativeButtonText;
		private String neutralButtonText;
		private String message;
		private View contentView;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnClickListener neutralButtonClickListener;
		private DialogInterface.OnClickListener singleChoiceItemsClickListener;
		
		/**
		 * Resources and the inflater are taken once from the context, and every create() reuses
		 * them.
		 */
		public Builder(Context context) {
			this.context = context;
			resources = context.getResources();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Makes a new dialog on each call and keeps it in the dialog field. requestWindowFeature
		 * must run before any content is added, because Android throws if a feature is requested
		 * after content exists. Errors are logged and swallowed: if the constructor fails the
		 * result is null, otherwise the dialog is returned in whatever state it reached.
		 */
		public CustomDialog create() {
			dialog = null;
			try {
				dialog = new CustomDialog(context, R.style.Dialog);
				
				if (icon != -1) {
					try {
					    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);					    
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}					
				}
				
				View layout = inflater.inflate(R.layout.dialog, null);
				dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				initTitle(layout);
				initButtons(dialog, layout);
				initBody(dialog, layout);
				dialog.setContentView(layout);				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return dialog;
		}
		
		public Builder setContentView(View v) {
	        contentView = v;
	        return this;
	    }
		
		public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }
		
		public Builder setMessage(int message) {
	        // getText returns a CharSequence, and the cast requires the resource's text to be a
	        // String.
	        this.message = (String) context.getText(message);
	        return this;
	    }
		
		public Builder setMessage(String message) {
	        this.message = message;
	        return this;
	    }
		
		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
	        this.negativeButtonText = (String) context.getText(negativeButtonText);
	        this.negativeButtonClickListener = listener;
	        return this;
	    }
		
		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
	        this.negativeButtonText = negativeButtonText;
	        this.negativeButtonClickListener = listener;
	        return this;
	    }
		
		public Builder setNeutralButton(int neutralButtonText, DialogInterface.OnClickListener onClickListener) {
			this.neutralButtonText = (String) context.getText(neutralButtonText);
			this.neutralButtonClickListener = onClickListener;
			return this;
		}
		
		public Builder setNeutralButton(String neutralButtonText, DialogInterface.OnClickListener onClickListener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = onClickListener;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
	        this.positiveButtonText = (String) context.getText(positiveButtonText);
	        this.positiveButtonClickListener = listener;
	        return this;
	    }
		
		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
	        this.positiveButtonText = positiveButtonText;
	        this.positiveButtonClickListener = listener;
	        return this;
	    }
		
		/**
		 * itemsId must be a string-array resource. checkedIndex picks the row drawn as on, and a
		 * value outside the array leaves every row off. Without a listener the rows are shown but
		 * clicks change nothing.
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedIndex, DialogInterface.OnClickListener onClickListener) {
			this.singleChoiceItems = itemsId;
			this.singleChoiceItemsClickListener = onClickListener; 
			this.index = checkedIndex;
			return this;
		}
		
		public Builder setTitle(int title) {
	        this.title = (String) context.getText(title);
	        return this;
	    }		
		
		public Builder setTitle(String title) {
	        this.title = title;
	        return this;
	    }
		
		/**
		 * The message view is shown only when a message is set. The list takes precedence over
		 * contentView, which replaces the bodyContainer's children only when no list was set.
		 */
		private void initBody(final CustomDialog dialog, View layout) {
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else {
				layout.findViewById(R.id.message).setVisibility(LinearLayout.GONE);
			}
			if (singleChoiceItems > -1) {
				String[] options = resources.getStringArray(singleChoiceItems);
				final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
				RelativeLayout row = null;
				for (int i=0; i<options.length; i++) {
				    row = (RelativeLayout) inflater.inflate(R.layout.radio_button, radioGroup, false);
				    ((TextView) row.findViewById(R.id.radioText)).setText(options[i]);
				    ImageView imageView = (ImageView) row.findViewById(R.id.radioImage);
				    imageView.setImageResource(i == index ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
				    // The row id is its position, so a clicked view's id is the option index
				    // passed to the listener, and radioGroup.findViewById(index) finds the row
				    // checked before.
				    row.setId(i);
				    row.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View clickedView) {
							if (singleChoiceItemsClickListener != null) {
								int clickedId = clickedView.getId();
								// Clicking the already checked row does nothing. Otherwise the old
								// row is turned off, the new one on, index moves, and the listener
								// gets the dialog and the new position; for example, with row 0
								// checked, clicking row 2 calls onClick(dialog, 2). The dialog
								// stays open.
								if (clickedId != index) {									
									View selectedView = radioGroup.findViewById(index);
									// no row is selected when the checked index is outside the options
									if (selectedView != null) {
										((ImageView) selectedView.findViewById(R.id.radioImage)).setImageResource(R.drawable.btn_radio_off);
									}
									((ImageView) clickedView.findViewById(R.id.radioImage)).setImageResource(R.drawable.btn_radio_on);									
									index = clickedId;									
									singleChoiceItemsClickListener.onClick(dialog, clickedId);
								}
							}							
						}
					});
				    radioGroup.addView(row);
				}
				// Only the last row's divider is hidden, so dividers separate rows but none trails
				// the list.
				row.findViewById(R.id.radioDivider).setVisibility(LinearLayout.GONE);				
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.bodyContainer)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.bodyContainer)).addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		
		/**
		 * A button is shown only when its text is set. If it has a listener, a click calls it with
		 * BUTTON1 (positive), BUTTON3 (neutral) or BUTTON2 (negative) and then dismisses the
		 * dialog. A button with text but no listener gets no click handler here.
		 */
		private void initButtons(final CustomDialog dialog, View layout) {
			// With no button text at all, the button container is hidden.
			if (positiveButtonText == null && neutralButtonText == null && negativeButtonText == null) {
				layout.findViewById(R.id.buttonContainer).setVisibility(LinearLayout.GONE);
			} else {
				if (positiveButtonText != null) {
					Button button = ((Button) layout.findViewById(R.id.positiveButton));
					button.setText(positiveButtonText);
					if (positiveButtonClickListener != null) {
						button.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON1);
								dialog.dismiss();
							}
						});
					}
				} else {
					layout.findViewById(R.id.positiveButton).setVisibility(LinearLayout.GONE);
				}
				if (neutralButtonText != null) {
					Button button = ((Button) layout.findViewById(R.id.neutralButton));
					button.setText(neutralButtonText);
					if (neutralButtonClickListener != null) {
						button.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON3);
								dialog.dismiss();
							}
						});
					}
					if (negativeButtonText == null && positiveButtonText == null) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
						// Only a lone neutral button gets 50-pixel margins on both sides, written
						// into its existing LayoutParams.
						layoutParams.rightMargin = 50;
						layoutParams.leftMargin = 50;
					}
				} else {
					layout.findViewById(R.id.neutralButton).setVisibility(LinearLayout.GONE);
				}
				if (negativeButtonText != null) {
					Button button = ((Button) layout.findViewById(R.id.negativeButton));
					button.setText(negativeButtonText);
					if (negativeButtonClickListener != null) {
						button.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON2);
								dialog.dismiss();
							}
						});
					}
				} else {
					layout.findViewById(R.id.negativeButton).setVisibility(LinearLayout.GONE);
				}
			}
		}
		
		/**
		 * The title text is set even when none was given. The icon resource goes into titleImage
		 * only when one was set.
		 */
		private void initTitle(View layout) {
			TextView textView = ((TextView) layout.findViewById(R.id.title));
			textView.setText(title);
			
			if (icon != -1) {
				ImageView imageView = ((ImageView) layout.findViewById(R.id.titleImage));
				imageView.setImageResource(icon);
			}
		}
	}
	
	public CustomDialog(Context context) {
		super(context);
	}
	
	/**
	 * create() uses this constructor with R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}
	
}
