package com.pelrero.iptv.zappa.common;

import com.google.inject.ImplementedBy;
import com.pelrero.iptv.zappa.common.model.IStb;

import java.util.List;

/**
 * Keeps the known set-top boxes, which of them are in range, and drives their discovery.
 */
@ImplementedBy(StbManager.class)
public interface IStbManager {

	StbDiscoverer.DiscovererState getDiscovererMode();

	void reset();

	void doDiscover(Discover wanted);

	List<IStb> getSelectedStbs();

	IStb getStb(String address);

	String[] getNotVisibleStbs();

	String[] getVisibleStbs();

	int getNoOfStbsOutOfReach();

	int getNoOfVisibleStbs();

	String[] getAllStbs();

	boolean isVisible(String mac);
}
