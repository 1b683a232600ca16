/*
 * Shows a diagnostics report and offers to mail it. Each onResume rebuilds the report from scratch
 * in the shared diagnostics buffer: app version, network state, the demo flag, set-top box
 * details, the visible and not-visible box codes, and then filtered logcat lines. The text goes
 * into the logText view, and the send menu item mails the text from the latest rebuild. The user
 * and online sensor come from the application's injector in onCreate, while stb and stbManager are
 * inherited from BaseActivity.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.AnalyticsUtils;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbData;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Displays set-top box data and the app's recent log.
 */
public class DiagnosticsActivity extends BaseActivity {

  private static final String TAG = "com.pelrero.iptv.zappa.common.view.DiagnosticsActivity";
  /**
   * Item id of the send-log menu entry, matched again in onOptionsItemSelected.
   */
  private static final int MENUITEM_EMAIL_ID = 0;

  /**
   * Rebuilt on each onResume and read by the email action, so the mailed text matches what was
   * last shown.
   */
  private StringBuilder diagnostics;

  private OnlineSensor sensor;
  private User user;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    self = TAG;
    
    AnalyticsUtils.getInstance(this).trackPageView("/Settings");

    setContentView(R.layout.diagnostics_view);
    
    user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);
    sensor = IptvApplication.getInjector().getInstance(OnlineSensor.class);
    TextView title = (TextView) findViewById(R.id.titleText);
    title.setText(R.string.diagnostics_title);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    
    Log.d(TAG, "Test programatically read log");
        
    // A new buffer each time keeps reports from piling up over repeated resumes. The box section
    // must run first, because its error path replaces the buffer.
    diagnostics = new StringBuilder();
    appendStbData();
    appendLog();
    TextView tv = (TextView) findViewById(R.id.logText);
    tv.setText(diagnostics.toString());
  }

  /**
   * Any exception drops the partial report and leaves only a failure note with the exception
   * message, and appendLog still appends to that note afterwards.
   */
  private void appendStbData() {
    try {
      String version = "";
      PackageInfo packageInfo = IptvApplication.instance().getPackageInfo();
      version = version + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
      diagnostics.append("Version: " + version + "\n");
      diagnostics.append("Online: " + sensor.isOnline() + "\n");
      // The address is fetched only while online; when offline, the line ends empty.
      diagnostics.append("Address: " + (sensor.isOnline() ? sensor.getIpAddress() : "") + "\n");
      diagnostics.append("Demo mode selected: " + user.getDemoMode() + "\n");
      // Only a Normal box gets its code and software versions listed; any other type prints just
      // its type.
      if (stb.getType() == Stb.Type.Normal) {
        diagnostics.append("Stb. code: " + stb.getData().getCode() + "\n");
        diagnostics.append("Stb. GUI: " + stb.getData().getSoftware(StbData.Software.GUI) + "\n");
        diagnostics.append("Stb. Image: " + stb.getData().getSoftware(StbData.Software.Image) + "\n");
        diagnostics.append("Stb. Plugin: " + stb.getData().getSoftware(StbData.Software.Plugin)
            + "\n");
      } else {
        diagnostics.append("Stb. type: " + stb.getType() + "\n");
      }
      // Each name is looked up again in the manager to print that box's code, followed by a space.
      // An empty array gives a count of 0 and a blank line.
      String stbArray[] = stbManager.getVisibleStbs();
      diagnostics.append("\nVisible: " + stbArray.length + "\n");
      for (int i = 0; i < stbArray.length; i++) {
        diagnostics.append(stbManager.getStb(stbArray[i]).getData().getCode() + " ");
      }
      diagnostics.append("\n");
      stbArray = stbManager.getNotVisibleStbs();
      diagnostics.append("\nNot visible: " + stbArray.length + "\n");
      for (int i = 0; i < stbArray.length; i++) {
        diagnostics.append(stbManager.getStb(stbArray[i]).getData().getCode() + " ");
      }
      diagnostics.append("\n");

    } catch (Exception e) {
      Log.e(TAG, "failed to read log");
      diagnostics = new StringBuilder();
      diagnostics.append("Failed to read log\n");
      diagnostics.append(e.getMessage());
    }
  }

  private void appendLog() {
    Process process = null;
    try {
      // logcat -d dumps and exits instead of following, -t 1500 limits output to the last 1500
      // lines, and -v time adds timestamps. Only lines containing the package name are kept, which
      // covers lines whose tag is one of these full class names.
      process = Runtime.getRuntime().exec("logcat -v time -d -t 1500");
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process
          .getInputStream()));
      String line = "";
      while ((line = bufferedReader.readLine()) != null) {
        if (line.indexOf("com.pelrero.iptv.zappa.common") > -1) {
          diagnostics.append(line + "\n");
        }
      }

    } catch (Exception e) {
      // A read failure adds a separator and a note after whatever was gathered, so lines read
      // before the error are kept.
      Log.e(TAG, "failed to read log");
      diagnostics.append("..................\n\n");
      diagnostics.append("Failed to read log\n");
      diagnostics.append(e.getMessage());
    } finally {
      // Ends the process and closes its streams, read to the end or not.
      if (process != null)
        process.destroy();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Returning true lets the menu with this single send item be shown.
    menu.add(Menu.NONE, MENUITEM_EMAIL_ID, Menu.NONE, R.string.menu_item_send_log).setIcon(R.drawable.ic_menu_send);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      // Mails the current report as plain text through a chooser. The recipient comes from the
      // diag_mail application property, with a built-in fallback.
      case MENUITEM_EMAIL_ID: {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { IptvApplication.instance().getProperties().getProperty(
            "diag_mail", "diagnostics@mail.example") });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Zappa Log");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, diagnostics.toString());
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        break;
      }
    }
    // true is returned for every item, whether it is the send item or not.
    return true;
  }

}
