/*
 * Builds a settings screen as a vertical list of inflated rows, each followed by a 2-pixel
 * divider. The rows let the user pick the set-top box, edit the device name, avatar and remote
 * skin, toggle demo mode, wipe user data and read version information. A row click either opens
 * another activity or shows one of the managed dialogs built in onCreateDialog, and their handlers
 * save the shared User through the UserAdapter. The box label is recomputed by initBoxName on
 * resume, after demo-mode changes and, while the screen is visible, on box events posted to the
 * main-thread handler. onPause reports a demo-mode change against the value captured in onCreate.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.Discover;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbDiscoverer;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.StbDiscovererEvent;
import com.pelrero.iptv.zappa.common.event.StbUpdatedEvent;
import com.pelrero.iptv.zappa.common.model.DataStorageSQlite;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

public class SettingsActivity extends BaseActivity {
  /**
   * Also copied into the inherited self field in onCreate, so that field carries this tag.
   */
  private static final String TAG = "com.pelrero.iptv.zappa.common.view.SettingsView";

  /**
   * Dialog ids are passed to showDialog and matched again in onCreateDialog, so each must stay
   * distinct.
   */
  static final private int DIALOG_NAME = 1;

  static final private int DIALOG_ABOUT = 3;
  
  static final private int DIALOG_CLEAR_DATA = 4;

  static final private int DIALOG_DEMO_OFF = 5;

  // menu items and their ids

  static final private int MENUITEM_CLEAR_ID = 0;

  /**
   * Menu ids are chained from MENUITEM_CLEAR_ID; only the diagnostics id is ever added to the menu
   * here.
   */
  static final private int MENUITEM_ABOUT_ID = MENUITEM_CLEAR_ID + 1;

  static final private int MENUITEM_DIAGNOSTICS_OR_FEEDBACK_ID = MENUITEM_ABOUT_ID + 1;

  /**
   * Loaded once in onCreate; the name dialog, the reset dialog and updateDemoMode mutate it, and
   * the first and last of these save it through adapter.
   */
  private User user;

  private ImageView avatarIcon;

  private TextView avatarName;

  private ImageView aboutIcon;

  private TextView aboutText;

  private ImageView skinIconView;

  private UserAdapter adapter;

  private ImageView demoCheckBox;

  private ImageView resetIcon;

  private TextView boxName;

  /**
   * Snapshot of the user's demo mode taken in onCreate; onPause compares the live value against it
   * to decide whether to send an analytics event.
   */
  private boolean demoMode;

  private boolean diagnostics;
  
  /**
   * Created together with the activity on the main thread, so runnables posted from onEvent run on
   * that thread where views may be touched.
   */
  final Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    AnalyticsUtils.getInstance(this).trackPageView("/Settings");
    self = TAG;
    
    // set the view
    this.setContentView(R.layout.settings_view);

    // get a handle to the user
    this.user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);
    // The same injected adapter is kept in a field so that the dialogs and updateDemoMode can save
    // the user loaded above.
    this.adapter = IptvApplication.getInjector().getInstance(UserAdapter.class);

    // keep track of the last status for demo mode & diagnostics
    this.demoMode = this.user.getDemoMode();
    // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a missing
    // property or any other value hides the diagnostics menu item.
    this.diagnostics = Boolean.parseBoolean(IptvApplication.instance().getProperties().getProperty("diagnostics", "false"));

    // the main layout containing list items
    LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);

    // set the title
    TextView title = (TextView) this.findViewById(R.id.titleText);
    title.setText(R.string.settings_title);

    // select box
    initSelectBox(mainLayout);
    // Rows are appended in call order, so the call sequence here is the on-screen order: box,
    // name, avatar, skin, demo, reset, about, each followed by a ruler.
    insertRuler(mainLayout);

    // set name and avatar
    initAvatarName(mainLayout);
    insertRuler(mainLayout);
    initAvatarIcon(mainLayout);
    insertRuler(mainLayout);

    // remote control skin
    initRemoteControlSkin(mainLayout);
    insertRuler(mainLayout);

    // initialize demo mode
    initDemoMode(mainLayout);
    insertRuler(mainLayout);

    // initialize reset of user data
    initReset(mainLayout);
    insertRuler(mainLayout);

    // initialize about text
    initAbout(mainLayout);
    insertRuler(mainLayout);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // set resource
    this.avatarIcon.setImageResource(this.user.getSelectedAvatar());
    // Re-read from the user on each resume, so any avatar or skin change made while this screen
    // was paused is shown on return.
    this.skinIconView.setImageResource(this.user.getSkinIconAsResource());
    
    // set box name
    this.initBoxName();
  }

  /**
   * Appends a full-width divider exactly 2 pixels high, drawn with the gradient divider drawable.
   */
  private void insertRuler(LinearLayout mainLayout) {
    View ruler = new View(this);
    ruler.setBackgroundResource(R.drawable.gradient_divider);
    mainLayout.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
  }

  private void initDemoMode(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    // Inflating against mainLayout with attachToRoot false gives the row the parent's layout
    // params without attaching it; addView at the end attaches it.
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_checkbox, mainLayout, false);

    // configure to put in list
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.settings_demo_title);
    TextView secondLine = (TextView) item.findViewById(R.id.secondLine);
    secondLine.setText(R.string.settings_demo_text); 
    // set check box
    demoCheckBox = (ImageView) item.findViewById(R.id.image);
    demoCheckBox.setVisibility(View.VISIBLE);
    // The check image mirrors the stored demo mode at build time; updateDemoMode keeps it in step
    // afterwards.
    if (this.user.getDemoMode()) {
      demoCheckBox.setImageResource(R.drawable.check);
    } else {
      demoCheckBox.setImageResource(R.drawable.uncheck);
    }

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles from the stored user value, not from the image, and updateDemoMode then redraws
        // the image from the new value.
        updateDemoMode(!user.getDemoMode());
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }
  
  private void initRemoteControlSkin(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);

    // configure to put in list
    this.skinIconView = (ImageView) item.findViewById(R.id.image);
    this.skinIconView.setVisibility(View.VISIBLE);
    this.skinIconView.setImageResource(this.user.getSkinIconAsResource());
    
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.common_select_remote);

    // second line is invisible
    TextView secondLine = (TextView) item.findViewById(R.id.secondLine);
    // Only the first line is used, so the empty second line is removed from layout rather than
    // left as blank space.
    secondLine.setVisibility(View.GONE);

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingsActivity.this, RcuSkinSelectorActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initAvatarIcon(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);

    // configure to put in list
    this.avatarIcon = (ImageView) item.findViewById(R.id.image);
    this.avatarIcon.setVisibility(View.VISIBLE);
    this.avatarIcon.setImageResource(this.user.getSelectedAvatar());
    
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.settings_avatar);

    // second line is invisible
    TextView secondLine = (TextView) item.findViewById(R.id.secondLine);
    secondLine.setVisibility(View.GONE);

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingsActivity.this, AvatarSelectorActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initAvatarName(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);

    // configure to put in list
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.settings_mobile_name);
    // second line
    this.avatarName = (TextView) item.findViewById(R.id.secondLine);
    // avatarName is kept in a field because the name dialog both prefills from it and writes the
    // saved name back into it.
    this.avatarName.setText(this.user.getName());

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsActivity.this.showDialog(DIALOG_NAME);
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initReset(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);

    // configure to put in list
    this.aboutIcon = (ImageView) item.findViewById(R.id.image);
    this.aboutIcon.setVisibility(View.VISIBLE);
    this.aboutIcon.setImageResource(R.drawable.ic_menu_close_clear_cancel);
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.menu_reset_user_data);

    // second line is invisible
    TextView secondLine = (TextView) item.findViewById(R.id.secondLine);
    secondLine.setVisibility(View.GONE);

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsActivity.this.showDialog(DIALOG_CLEAR_DATA);
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initAbout(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    LinearLayout item = (LinearLayout) inflater.inflate(R.layout.listitem_two_rows_long, mainLayout, false);

    // configure to put in list
    String aboutMessage = this.getString(R.string.about_version);
    // If reading package info or formatting throws, the error is logged and the row keeps only the
    // plain version label assigned just above.
    try {
      PackageInfo packageInfo = IptvApplication.instance().getPackageInfo();
      aboutMessage = String.format("%s %s (%s)", this.getString(R.string.about_version), packageInfo.versionName,
          packageInfo.versionCode);
      aboutMessage += "\n\n";
      aboutMessage += getString(R.string.about_data_collection);
      aboutMessage += "\n\n";
      // The feedback text is formatted with an empty string, so its placeholder is filled with
      // nothing.
      aboutMessage += String.format(getString(R.string.settings_feedback_info1), "");
      aboutMessage += "\n\n";
      aboutMessage += this.getString(R.string.about_copyright);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
    // set first line in layout
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.settings_about);
    // set second line
    this.aboutText = (TextView) item.findViewById(R.id.secondLine);
    this.aboutText.setText(aboutMessage);

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initSelectBox(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.listitem_two_rows_and_icon, mainLayout, false);

    // configure to put in list
    TextView text = (TextView) item.findViewById(R.id.firstLine);
    text.setText(R.string.common_select_box);
    // second line
    this.boxName = (TextView) item.findViewById(R.id.secondLine);
    // Sets the label immediately so the row is not blank before the first resume or box event.
    this.initBoxName();

    // set on click listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // While the inherited stb is a demo box, choosing a box first asks to leave demo mode
        // through DIALOG_DEMO_OFF instead of opening the inventory.
        if (SettingsActivity.this.stb.getType() == Stb.Type.Demo) {
          SettingsActivity.this.showDialog(DIALOG_DEMO_OFF);
        } else {
          Intent intent = new Intent(SettingsActivity.this, StbInventoryActivity.class);
          SettingsActivity.this.startActivity(intent);
        }
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  private void initBoxName() {
    // A Normal box shows its stored description and a Demo box shows the demo label; any other
    // type means there is no usable box, and the chain below picks the reason.
    if (this.stb.getType() == Stb.Type.Normal) {
      this.boxName.setText(this.stbSelector.getSelectedStb().getData().getDescription());
    } else if (this.stb.getType() == Stb.Type.Demo) {
      this.boxName.setText(R.string.settings_demo_mode);
    } else {
      // maybe the user has selected a box that is not currently in range
      if (this.stbManager.getDiscovererMode() == StbDiscoverer.DiscovererState.INITIAL) {
        // Discovery still being in its initial state takes precedence over every selection check.
        this.boxName.setText(R.string.common_discover_stbs);
      } else if (this.stbManager.getSelectedStbs().size() > 0) {
        // Boxes are selected, but the current stb is neither Normal nor Demo, so the selection is
        // reported as not found.
        this.boxName.setText(R.string.common_selected_stb_not_found);
      } else if (this.stbManager.getNoOfVisibleStbs() == 0) {
        // Nothing is selected at this point; zero visible boxes gives the no-box-found text, while
        // visible but unselected boxes fall through to the no-selection text.
        this.boxName.setText(R.string.common_no_stb_found);
      } else if (this.stbManager.getSelectedStbs().size() == 0) {
        this.boxName.setText(R.string.common_no_stb_selected);
      } else {
        this.boxName.setText(R.string.common_no_stb_in_range);
      }
    }
  }

  private void initDebug(LinearLayout mainLayout) {
    // pick up the template
    LayoutInflater inflater = LayoutInflater.from(this);
    LinearLayout item = (LinearLayout) inflater.inflate(R.layout.listitem_plain, mainLayout, false);

    // set on click listener, used to dump the state
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "===========================================================================");
        Log.d(TAG, "===========================================================================");
        EventBroker broker = IptvApplication.getInjector().getInstance(EventBroker.class);
        broker.publish(new DebugEvent(), true);
        Log.d(TAG, "===========================================================================");
        Log.d(TAG, "===========================================================================");
      }
    });

    // add to the main layout
    mainLayout.addView(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Diagnostics is offered only when the "diagnostics" property is true.
    if (this.diagnostics) {
      menu.add(0, MENUITEM_DIAGNOSTICS_OR_FEEDBACK_ID, 0, R.string.menu_item_diagnostics);
    }
    // Returning true lets Android show the menu even when it is empty because diagnostics is off.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    if (item.getItemId() == MENUITEM_DIAGNOSTICS_OR_FEEDBACK_ID) {
      startActivity(new Intent(this, DiagnosticsActivity.class));
    }
    // Returns true for every item, so every selection counts as handled here.
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // True only when the live demo mode differs from the snapshot taken in onCreate.
    if (this.user.getDemoMode() != this.demoMode) {
      if (user.getDemoMode()) {
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Type", "Demo", 0);
      } else {
        // For a switch to normal mode, the event value is the number of currently visible boxes; a
        // switch to demo sends 0.
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Type", "Normal", this.stbManager.getNoOfVisibleStbs());
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Stays null for any id not handled below.
    Dialog result = null;

    if (id == DIALOG_NAME) {
      LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View textEntryView = factory.inflate(R.layout.text_entry_plain, null);
      final EditText text = ((EditText) textEntryView.findViewById(R.id.editText));
      // Prefilled from the displayed name when Android first builds this managed dialog; later
      // showDialog calls reuse the same dialog instance.
      text.setText(SettingsActivity.this.avatarName.getText());
      result = new CustomDialog.Builder(SettingsActivity.this).setTitle(R.string.settings_mobile_name).setContentView(
          textEntryView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // user clicked the positive button
          String value = text.getText().toString();
          SettingsActivity.this.avatarName.setText(value);
          SettingsActivity.this.user.setName(value);
          // The name is saved right away, not deferred to onPause, so it persists even if the
          // activity is then killed.
          SettingsActivity.this.adapter.save(SettingsActivity.this.user);
          
          Log.d(TAG, "Got text: " + value);
          // Only the length of the new name is sent to analytics, not the name itself.
          AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Name", "Updated", value.length());

          // Only a Normal box gets register() after a rename; Demo and other types are skipped.
          if (SettingsActivity.this.stb.getType() == Stb.Type.Normal) {
            SettingsActivity.this.stb.register();
          }
        }
      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          
        }
      }).create();
    } else if (id == DIALOG_CLEAR_DATA) {
      // On OK, state is wiped in this order: database, user, stb manager, then the "Preferences"
      // shared preferences; after that SplashActivity is started and the application is asked to
      // restart.
      result = new CustomDialog.Builder(this).setTitle(R.string.menu_reset_user_data).setMessage(R.string.reset_user_data_text).setIcon(R.drawable.ic_dialog_alert)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // user clicked the positive button
              
              // delete from the database
              IptvApplication.getInjector().getInstance(DataStorageSQlite.class).delete();
              
              // reset the user
              SettingsActivity.this.user.reset();
              
              // reset the stb manager
              stbManager.reset();
              
              // delete preferences
              SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
              SharedPreferences.Editor editor = settings.edit();
              editor.clear();
              // commit writes synchronously, so the cleared preferences are stored before the
              // restart is requested.
              editor.commit();
              
              // go to splash screen
              Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
              // NEW_TASK plus CLEAR_TOP starts the splash with a fresh navigation state, removing
              // any activities stacked above an existing splash instance.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              SettingsActivity.this.startActivity(intent);
              
              // request a restart of the application since we cleared all state
              IptvApplication.instance().requestRestart();
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // user clicked the negative button
            }
          }).create();
    } else if (id == DIALOG_DEMO_OFF) {
      result = new CustomDialog.Builder(this).setTitle(R.string.settings_demo_mode).setMessage(R.string.settings_deactivate_demo_mode).setIcon(R.drawable.ic_dialog_info).setPositiveButton(
          R.string.ok, new DialogInterface.OnClickListener() {
            // Leaving demo through this dialog also triggers the forced discovery in
            // updateDemoMode.
            public void onClick(DialogInterface dialog, int whichButton) {
              // user clicked ok
              updateDemoMode(false);
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // do nothing
        }
      }).create();

    }
    return result;
  }

  /**
   * Switches the selector first, forces discovery when leaving demo, stores and saves the flag on
   * the user, and only then refreshes the box label and check image so both show the new state.
   */
  private void updateDemoMode(boolean demoMode) {
    // set the new mode
    this.stbSelector.demoMode(demoMode);

    if (!demoMode) { // probe first if not demo mode
      // Leaving demo mode forces a new discovery so real boxes can be found; turning demo on skips
      // discovery.
      this.stbManager.doDiscover(Discover.Enforce);
    }

    // store in user
    this.user.setDemoMode(demoMode);
    this.adapter.save(this.user);

    // update the label with the current stb
    this.initBoxName();
    // update image
    this.demoCheckBox.setImageResource(demoMode ? R.drawable.check : R.drawable.uncheck);
  }

  @Override
  public void onEvent(IEvent event) {
    super.onEvent(event);
    // Events that arrive while the screen is hidden are dropped; onResume calls initBoxName, which
    // makes up for any that were missed.
    if (this.visible) {
      if (event instanceof StbUpdatedEvent) {
        // Posting to the handler moves the label update onto the main thread, whichever thread
        // delivered the event.
        this.handler.post(this.updateBoxName);
      } else if (event instanceof StbDiscovererEvent) {
        // The cast assumes the payload of a StbDiscovererEvent is a DiscovererState; the value is
        // only logged before the same refresh as above.
        StbDiscoverer.DiscovererState state = (StbDiscoverer.DiscovererState) event.get();
        Log.d(TAG, "Got event: " + state);
        this.handler.post(this.updateBoxName);
      }
    } else {
      Log.d(TAG, "Not visible, ignoring");
    }
  }

  /**
   * One shared runnable serves both event types, so no new object is created per event.
   */
  private Runnable updateBoxName = new Runnable() {
    @Override
    public void run() {
      SettingsActivity.this.initBoxName();
    }
  };
}
