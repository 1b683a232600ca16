/*
 * Timeout callback interface, implemented by ProgramGuideFetchService.
 */
package com.pelrero.iptv.zappa.common.programguide;

public interface IProgramGuideFetchSessionListener {
    void onTimeout();
}
