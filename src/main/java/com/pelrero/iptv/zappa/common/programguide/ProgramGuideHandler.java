/*
 * Keeps one ProgramGuide per channel id in a map, fills it from JSON program listings, and answers
 * lookups and status queries for the other programguide classes. There are two parse paths. The
 * first takes a single-channel string body, tags its programs STB and skips the channel when its
 * stored guide already has the same changeset. The second takes a bulk REST document and
 * overwrites every channel it lists. Both keep only valid programs and set next-update time and
 * status the same way. setIncomplete stores NotKnown placeholders that getStateNotKnown later
 * reports.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.model.Program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideHandler {
	private static String TAG = "com.pelrero.iptv.zappa.common.programguide.ProgramGuideHandler";
	/**
	 * Id returned by parseProgramGuide when no channel id was read; it is also the id of the
	 * shared empty guide.
	 */
	private int emptyId = -1;

	private HashMap<Integer, ProgramGuide> allProgramGuides = new HashMap<Integer, ProgramGuide>();
	/**
	 * One shared guide is handed out for every unknown channel, so get never returns null and all
	 * such callers see the same instance.
	 */
	private ProgramGuide emptyGuide = new ProgramGuide(emptyId, new ArrayList<Program>(), 0l);
	private ChannelListHandler channelListHandler;

	public ProgramGuideHandler(ChannelListHandler channelListHandler){
		this.channelListHandler=channelListHandler;
	}

	/**
	 * Falls back to emptyGuide, e.g. get(99) with nothing stored for 99 returns the guide with id
	 * -1 and changeset 0.
	 */
	public ProgramGuide get(Integer id) {
		ProgramGuide result = allProgramGuides.get(id);
		if(result==null){
			result = emptyGuide;
		}
		return result;
	}

	public int getProgramGuideSize(){
		return allProgramGuides.size();
	}
	
	/**
	 * Returns -1 when the body is empty or parsing fails before the id is read. A failure after
	 * that point still returns the id but stores nothing new.
	 */
	public Integer parseProgramGuide(String body, long changeset) {
		Integer channelId = emptyId;
		try {
			if (body.length()>0) {
				JSONObject channel = new JSONObject(body);
				channelId = (int) channel.getDouble("id");
				ProgramGuide current = allProgramGuides.get(channelId);
				// A stored guide with the same changeset is left untouched, so repeated deliveries
				// of one changeset are parsed once.
				if (current==null || current.getChangeset() != changeset) {
					JSONObject programsMetaData = channel.getJSONObject("programs");
					ArrayList<Program> newPrograms = new ArrayList<Program>();
						JSONArray json = programsMetaData.getJSONArray("programs");
						for(int j=0;j<json.length();j++){
							JSONObject p = json.getJSONObject(j);
							Program program = new Program(p,Program.Source.STB);
							if(program.isValid()){
								newPrograms.add(program);
							}
						}
					ProgramGuide programGuide = new ProgramGuide(channelId, newPrograms, changeset);
					// With at least two programs, the next update is the stop of the
					// second-to-last program; with three programs that is the one at index 1.
					// Fewer than two valid programs gives EmptyFromStart with next update 0.
					if(newPrograms.size()>1){
						Program program = newPrograms.get(newPrograms.size()-2);
						programGuide.setNextUpdate(program.getStop());
						programGuide.setStatus(ProgramGuide.ProgramStatus.Ok);
					}else{
						programGuide.setNextUpdate(0);
						programGuide.setStatus(ProgramGuide.ProgramStatus.EmptyFromStart);
					}
					allProgramGuides.put(channelId, programGuide);
				}
			} 
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse epg", e);
		}
		return channelId;
	}

	
	/**
	 * Only positive ids that already have a stored guide can be reported, and duplicate input ids
	 * collapse in the set.
	 */
	public HashSet<Integer> getObsoleteChangeset(ArrayList<Integer> channels, long changeset) {
		HashSet<Integer> result = new HashSet<Integer>();
		for (Integer channelId : channels) {
			if (channelId>0) {
				ProgramGuide programGuide =allProgramGuides.get(channelId);
				if (programGuide!=null && programGuide.getChangeset() != changeset) {
					result.add(channelId);
				}
			}		
		}
		return result;
	}

	public HashSet<Integer> getStateNotKnown(ArrayList<Integer> channels) {
		HashSet<Integer> result = new HashSet<Integer>();
		for (Integer channelId : channels) {
			if (channelId>0) {
				ProgramGuide programGuide =allProgramGuides.get(channelId);
				if (programGuide!=null && programGuide.getStatus()==ProgramGuide.ProgramStatus.NotKnown) {
					result.add(channelId);
				}
			}		
		}
		return result;
	}


	/**
	 * Overwrites each pending id's guide with a placeholder built with a null program list.
	 * getStateNotKnown reports it until a parsed guide replaces it.
	 */
	public void setIncomplete(long changeset, Set<Integer> pending) {
		for (Integer channelId : pending) {
			ProgramGuide programGuide = new ProgramGuide(channelId, null, changeset);
			programGuide.setStatus(ProgramGuide.ProgramStatus.NotKnown);
			allProgramGuides.put(channelId,programGuide);
		}
	}

	public void debug() {
		for (ProgramGuide programGuide : allProgramGuides.values()) {
			Log.d(TAG, "*** " + programGuide.getMetaDataAsString());
		}
	}

	/**
	 * Stores every listed channel regardless of changeset. A JSONException ends the loop, keeping
	 * channels already stored; other exceptions are not caught here.
	 */
	public void parseProgramGuide(JSONObject epg, long changeset) {
		try {
			JSONArray channels = epg.getJSONArray("liveChannels");
			Log.d(TAG, "No of channels: " + channels.length());
			for (int j=0;j<channels.length();j++) {
				JSONObject channel = channels.getJSONObject(j);
				int channelId = (int) channel.getDouble("id");
				JSONObject programsMetaData = channel.getJSONObject("programs");
				ArrayList<Program> newPrograms = new ArrayList<Program>();
					JSONArray json = programsMetaData.getJSONArray("programs");
					for(int i=0;i<json.length();i++){
						JSONObject p = json.getJSONObject(i);
						Program program = new Program(p,Program.Source.REST);
						if(program.isValid()){
							newPrograms.add(program);
						}
					}
				ProgramGuide programGuide = new ProgramGuide(channelId, newPrograms, changeset);
				if(newPrograms.size()>1){
					Program program = newPrograms.get(newPrograms.size()-2);
					programGuide.setNextUpdate(program.getStop());
					programGuide.setStatus(ProgramGuide.ProgramStatus.Ok);
				}else{
					programGuide.setNextUpdate(0);
					programGuide.setStatus(ProgramGuide.ProgramStatus.EmptyFromStart);
				}
				allProgramGuides.put(channelId, programGuide);
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
	}

	private void debugLog(int noOfPrograms, ArrayList<Program> newPrograms, ProgramGuide programGuide){
		Log.d(TAG, "-----------------------------------------------------");
		Log.d(TAG, "#"+noOfPrograms+"chId=" + programGuide.getId()+" noOfPrograms="+newPrograms.size());
		for(int i=0;i<newPrograms.size();i++){
			Program p = newPrograms.get(i);
			Log.d(TAG," "+p.programToString(p));
		}
		Log.d(TAG, "-----------------------------------------------------");
	}
}
