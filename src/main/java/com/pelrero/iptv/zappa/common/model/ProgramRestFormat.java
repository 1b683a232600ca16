/*
 * Empty class with no fields or methods.
 */
package com.pelrero.iptv.zappa.common.model;

public class ProgramRestFormat
{
	
}
