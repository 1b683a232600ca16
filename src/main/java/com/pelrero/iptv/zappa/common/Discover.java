package com.pelrero.iptv.zappa.common;

/**
 * What a caller wants of discovery: Start replays a deferred Enforce, Stop turns it off and
 * Enforce starts a new round.
 */
public enum Discover {
	Start, Stop, Enforce
}
