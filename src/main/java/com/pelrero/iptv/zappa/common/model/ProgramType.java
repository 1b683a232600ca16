/*
 * Program kinds. Undefined means not yet derived, and None means unrecognised.
 */
package com.pelrero.iptv.zappa.common.model;

public enum ProgramType
{
	Undefined,
	None,
	Multicast,
	Vod,
	Svod,
	ppv,
	pvr,
	timeshift,
	unicast,
	play,
	startover,
	npvr
}
