/*
 * Shows a channel banner (logo, channel name, programme time and title) in the given layout while
 * a multicast programme plays, and hides it again three seconds later. updateInfo fills the banner
 * and starts a one-shot Timer; the timer's task posts the hiding back through a Handler. hide()
 * and a click on the layout both hide the banner at once. The showInfo mode is shared by all these
 * paths: the timer task only hides the banner while the mode is still Visible, and a mode of Off
 * stops updateInfo from showing it.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.res.Resources;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Channel;
import com.pelrero.iptv.zappa.common.model.NowPlaying;
import com.pelrero.iptv.zappa.common.model.ProgramType;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class InfoView {
	public enum ShowInfoMode {Hidden, Off, Visible}

	/**
	 * Created on the constructing thread; the Timer task runs on its own thread and posts its view
	 * changes here.
	 */
	private Handler handler = new Handler();
	private ShowInfoMode showInfo = ShowInfoMode.Hidden;
	private RelativeLayout infoLayout = null;
	private Timer infoViewTimer;
	private ProgramGuideManager programGuideManager;
	private Resources resources;
	private TextView firstLine;
	private TextView secondLine;
	private ImageView imageView;
	private ChannelImageHelper channelImageHelper;
	private static String TAG = "com.pelrero.iptv.zappa.common.view.InfoView";

	public InfoView(RelativeLayout infoLayout, Resources resources,
			ProgramGuideManager programGuideManager,
			ChannelImageHelper channelImageHelper) {
		this.infoLayout = infoLayout;
		this.programGuideManager = programGuideManager;
		this.resources = resources;
		this.channelImageHelper = channelImageHelper;

		// Alpha 200 of 255 leaves the banner background partly see-through.
		infoLayout.getBackground().setAlpha(200);
		infoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInfo = ShowInfoMode.Hidden;
				InfoView.this.infoLayout.setVisibility(View.GONE);
			}
		});

		imageView = (ImageView) infoLayout.findViewById(R.id.infoImage);
		firstLine = (TextView) infoLayout.findViewById(R.id.firstLine);
		secondLine = (TextView) infoLayout.findViewById(R.id.secondLine);
	}

	public void hide() {
		showInfo = ShowInfoMode.Hidden;
		infoLayout.setVisibility(View.GONE);
		cancelTimer();
	}

	/**
	 * Does nothing when the guide has no channel for the programme; any exception is logged and
	 * swallowed.
	 */
	public void updateInfo(boolean allowOn, NowPlaying nowPlaying) {
		try {
			Channel channel = programGuideManager.getChannel(nowPlaying
					.getChannel());
			boolean show = allowOn
					&& showInfo != ShowInfoMode.Off
					&& nowPlaying.getProgramType() == ProgramType.Multicast;

			if (channel != null) {
				// Drops any pending timeout first, so an older timer cannot hide a newer banner
				// before its full three seconds.
				cancelTimer();

				Log.d(TAG, "updateInfo show=" + allowOn
						+ " current state=" + showInfo);
				if (show) {
					infoLayout.setVisibility(View.VISIBLE);
					Log.d(TAG, "updateInfo, show info");

					showInfo = ShowInfoMode.Visible;
					infoViewTimer = new Timer();
					// Show channel view for 3s
					infoViewTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (showInfo == ShowInfoMode.Visible) {
								handler.post(new Runnable() {
									public void run() {
										showInfo = ShowInfoMode.Hidden;
										infoLayout.setVisibility(View.GONE);
										Log.d(TAG,
												"updateInfo, hide info after timeout");
									}
								});
							}
							infoViewTimer = null;
						}

					}, new Date(System.currentTimeMillis() + 3000));

					String line2 = "";
					firstLine.setText(channel.getName());
					imageView.setImageDrawable(channelImageHelper
							.createChannelImage(channel));

					// With a start time, the line becomes start-stop plus title, e.g. "20:00-21:00
					// News"; without a stop it is "20:00 News"; a start of -1 leaves only the
					// title, and an empty title shows the no-info string instead.
					if (nowPlaying.getTitle().length() > 0) {
						Time time = new Time();

						if (nowPlaying.getStart() > -1) {
							time.set(nowPlaying.getStart());
							line2 += time.format("%H:%M");

							if (nowPlaying.getStop() > -1) {
								time.set(nowPlaying.getStop());
								line2 += "-" + time.format("%H:%M");
							}

							line2 += " ";
						}
						line2 += nowPlaying.getTitle();
					}
					else
						line2 = resources.getString(R.string.no_program_info);
					secondLine.setText(line2);

				} else {
					Log.d(TAG, "updateInfo, hide info");
					showInfo = ShowInfoMode.Hidden;
					infoLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Got exception", e);
		}

	}

	/**
	 * Safe to call when no timer is pending.
	 */
	private void cancelTimer() {
		if (infoViewTimer != null) {
			infoViewTimer.cancel();
			infoViewTimer = null;
		}
	}
}
