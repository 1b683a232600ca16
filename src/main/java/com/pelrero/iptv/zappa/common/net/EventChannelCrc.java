package com.pelrero.iptv.zappa.common.net;

import java.util.zip.CRC32;

/**
 * The CRC32 that each event channel message carries over its text.
 */
public class EventChannelCrc extends CRC32 {
}
