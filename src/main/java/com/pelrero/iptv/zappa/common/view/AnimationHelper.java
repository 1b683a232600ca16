package com.pelrero.iptv.zappa.common.view;

import com.google.inject.Singleton;

/**
 * Holds the transition, one of the Animation values, that the next resumed screen plays.
 */
@Singleton
public class AnimationHelper {
	private int onResume = Animation.NONE;

	public void setOnResume(int animation) {
		onResume = animation;
	}

	/**
	 * The transition is played once; later resumes get NONE until a new one is set.
	 */
	public int getOnResume() {
		int result = onResume;
		onResume = Animation.NONE;
		return result;
	}
}
