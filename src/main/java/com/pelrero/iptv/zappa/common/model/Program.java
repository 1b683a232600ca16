/*
 * One program guide entry parsed from JSON. The source decides the field names and units: STB
 * entries use title and times in seconds, other sources use name and times in milliseconds. valid
 * becomes true only if every field was read, so callers should check isValid before using the
 * values. The string helpers format times as HH:mm in the default time zone.
 */
package com.pelrero.iptv.zappa.common.model;

import com.pelrero.iptv.zappa.common.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Program
{
	private final static String TAG = Program.class.getCanonicalName();
	private long id;
	private String title;
	private long start;
	private long stop = 0;
	boolean valid = false;
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static enum Source
	{
		STB, REST, NULL
	}


	public Program(JSONObject program, Source source)
	{
		try {
			if (source == Source.STB) {
				// The cast binds before the multiply: 1325446200.7 becomes 1325446200, then
				// 1325446200000, so fractions of a second are dropped.
				start = (long) program.getDouble("startTime") * 1000;
				stop = (long) program.getDouble("endTime") * 1000;
				title = program.getString("title");
			} else {
				start = (long) program.getDouble("startTime");
				stop = (long) program.getDouble("endTime");
				title = program.getString("name");
			}
			id = (long) program.getDouble("id");
			// Set only when every field was read.
			valid = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}


	public long getId()
	{
		return id;
	}


	public String getName()
	{
		return title;
	}


	public long getStart()
	{
		return start;
	}


	public long getStop()
	{
		return stop;
	}


	public boolean isValid()
	{
		return valid;
	}


	/**
	 * The prefix uses this object's id, while the times and name come from the argument, e.g.
	 * "ch:7 20:00-21:00-News ".
	 */
	public String programToString(Program program)
	{
		String str = "ch:"+id+" ";
		Date resultdate = new Date(program.getStart());
		str += timeFormat.format(resultdate) + "-";
		resultdate = new Date(program.getStop());
		str += timeFormat.format(resultdate) + "-";
		str += program.getName();
		str += " ";

		return str;
	}

	/**
	 * A null program gives an empty string.
	 */
	public String getProgramAsString(Program program)
	{
		String result = "";
		
		if(program != null){
			Date d = new Date(program.getStart());
			result = timeFormat.format(d) + " " + program.getName();
		}
		return result;
	}

}
