/*
 * Holds one channel's time-ordered program list and a status telling whether the list was never
 * loaded, loaded empty, loaded, or emptied by purging. getProgram picks a program by its place
 * relative to the current time. purgeEpg drops programs that ended before a cut-off and moves
 * status to Empty when none remain. The changeset given at construction and the nextUpdate time
 * are only stored for callers.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.model.Program;

import java.util.ArrayList;

public class ProgramGuide {

    private static String TAG = "com.pelrero.iptv.zappa.common.programguide.ProgramGuide";
    private Integer id;
    private ArrayList<Program> programs;
    private ProgramStatus status;
    private long changeset, nextUpdate = 0;

    /**
     * NotKnown: built without a list. EmptyFromStart: built with an empty list. Ok: has programs.
     * Empty: purgeEpg removed the last one.
     */
    public static enum ProgramStatus {
        NotKnown,
        EmptyFromStart,
        Ok,
        Empty
    }

    public static enum Which {
        Ongoing,
        Next,
        Last,
        SecondLast,
    }

    public ProgramGuide(Integer id, long changeset) {
        init(id, null, changeset);
    }

    public ProgramGuide(Integer id, ArrayList<Program> programs, long changeset) {
        init(id, programs, changeset);
    }

    /**
     * A non-null list is kept as passed, not copied, so the caller's later changes show here.
     */
    private void init(Integer id, ArrayList<Program> programs, long changeset) {
        this.id = id;
        this.changeset = changeset;
        if (programs == null) {
            this.status = ProgramStatus.NotKnown;
            this.programs = new ArrayList<Program>();
        } else {
            this.programs = programs;
            this.status =  this.programs.size() > 0 ? ProgramStatus.Ok : ProgramStatus.EmptyFromStart;
        }
        Log.v(TAG, "inited: " + this.getMetaDataAsString());
    }

    public int getId() {
        return id;
    }

    /**
     * Looks only at the first one or two entries, assuming time order. Ongoing returns the first
     * program if its start has passed, else null; Next returns the second if the first has started
     * and a second exists, otherwise the first.
     */
    public Program getProgram(Which which) {
        boolean isOngoing = false;
        Program retVal = null;
        int pSize = programs.size();

        if (pSize > 0) {
            retVal = programs.get(0);
            if (retVal.getStart() < System.currentTimeMillis()) {
                isOngoing = true;
            }

            if (which == Which.Ongoing) {
                if (!isOngoing) {
                    retVal = null;
                }
            } else if (which == Which.Next) {
                if (isOngoing) {
                    if (pSize > 1) {
                        retVal = programs.get(1);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Counts the leading run of programs whose stop is before expDate, then removes them from the
     * front. For example, stops 10, 20 and 30 with expDate 25 remove two and keep 30. Only lists
     * with status Ok are purged, and the scan ends at the first program not yet stopped.
     */
    public boolean purgeEpg(Long expDate) {
        boolean purged = false;

        if (status == ProgramStatus.Ok) {
            int programIndex = 0;
            int pSize = programs.size();

            while (programIndex < pSize) {
                Program program = programs.get(programIndex);
                if (program.getStop() < expDate) {
                    programIndex++;
                    purged = true;
                } else {
                    break;
                }
            }

            if (purged) {
                while (programIndex > 0) {
                    programIndex--;
                    programs.remove(programIndex);
                }
            }
            if (programs.isEmpty()) {
                this.status = ProgramStatus.Empty;
            }
        }

        return purged;
    }

    /**
     * True only after purging emptied a loaded list, not for NotKnown or EmptyFromStart.
     */
    public boolean hasExpired() {
        return status == ProgramStatus.Empty;
    }

    public void setNextUpdate(long nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setStatus(ProgramStatus progStat) {
        status = progStat;
    }

    public long getNextUpdate() {
        return nextUpdate;
    }

    public ProgramStatus getStatus() {
        return status;
    }

    public String getMetaDataAsString() {
        return new StringBuilder().append("id: ")
                .append(id)
                .append(" status: ")
                .append(status)
                .append(" size:")
                .append(programs.size())
                .append(" changeset: ")
                .append(changeset)
                .toString();
    }

    public long getChangeset() {
        return changeset;
    }

    public boolean hasPrograms() {
        return (programs.size() > 0 && status == ProgramStatus.Ok) ? true : false;
    }
}
