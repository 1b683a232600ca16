/*
 * Sends commands over the multicast socket with sequence numbers and resends them when no
 * acknowledgement arrives. send stamps a command and queues it in sendBuffer. doProcess, run by
 * the ProcessorThread given to setProcessor, first purges ackBuffer and then moves queued commands
 * into it and onto the socket. get is the acknowledgement path: it marks the matching entry in
 * ackBuffer as acked, so the next purge removes it. At most 4 commands wait for acknowledgement at
 * once, and up to 8 wait to be sent.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.IWorkerItem;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.ProcessorThread;
import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;
import com.pelrero.iptv.zappa.common.net.msg.CmdId;

import java.util.Date;

public class EventChannelClient implements IWorkerItem {
    private static final String TAG = "com.pelrero.iptv.zappa.common.net.EventChannelClient"; 
    int seqNumber = 0;
    private MessageQueue sendBuffer = new MessageQueue(8);
    private MessageQueue ackBuffer = new MessageQueue(4);
    private BaseCmd nullMsg = new BaseCmd("", CmdId.NULL_ID, false);
    private ProcessorThread processor = null;
    private boolean broadcast = false;
    private int lost = 0;

    private EventChannelMessage eventChannelMsg = new EventChannelMessage();

    private MulticastSocketHelper socketHelper;
    
    @Inject
    public EventChannelClient(MulticastSocketHelper socketHelper) {
      this.socketHelper = socketHelper;
    }

    public int send(BaseCmd value) {
        value.timestamp = new Date().getTime();
        value.seq = seqNumber;
        value.ack = false;
        // Sequence numbers run from 0 to 14 and wrap, so after 14 the next command gets 0.
        seqNumber = (seqNumber+1)%15;
        // When sendBuffer already holds 8 commands, store overwrites the oldest unsent one.
        sendBuffer.store(value);     
        if (processor != null) 
          processor.wakeUp();
        // Callers can keep this number to match the later acknowledgement passed to get.
        return value.seq;
    }
    
    private void processSendQueue() {
        while (!ackBuffer.isFull() && !sendBuffer.isEmpty()) {
            BaseCmd msg = sendBuffer.read();
            // queued for ack waiting before it is sent, so a quick box finds it
            ackBuffer.store(msg);
            try {
                byte[] message = eventChannelMsg.getData(msg);
                Log.d(TAG, "send: mac=" + msg.mac + " cmd=" + msg.cmd + " seq=" + msg.seq);
                socketHelper.send(message);
            } catch (Exception e) {
              Log.e(TAG, "Got exception", e);
            }
        }
    }
    
    private void purgeAckBuffer(Long now) {
        int items = ackBuffer.getLength();
        boolean more = true;
        // Only the head is examined each round, because entries were stamped in send order. The
        // walk stops at the first unacked entry younger than 5000 ms, and items bounds it to the
        // entries present at the start.
        while (items > 0 && more) {
            BaseCmd result = ackBuffer.get(0);
            long diff = now.longValue() - result.timestamp;
            if (result.ack) {
                // purge it! 
                ackBuffer.read();
                // and mark flow as ok 
                lost = 0;
            } else {
                // Example: a command stamped at 1000 and still unacked at now 6001 has diff 5001,
                // so it is dropped from ackBuffer and resent if its resend() allows.
                if (diff > 5000) {
                  if (!broadcast) {
                    Log.d(TAG, "purgeAckBuffer - not ackect! : mac=" + result.mac + " cmd=" + result.cmd + " seq="+result.seq+ " diff="+diff);
                    lost++;
                    // The counter is only logged and reset after eleven consecutive losses; an
                    // acked entry resets it to zero.
                    if (lost > 10) {
                        Log.d(TAG, "purgeAckBuffer fatal packet loss detected");
                        lost = 0;
                    }
                  }
                  if (result.resend()) {
                    // resend it
                    Log.d(TAG, "Will resend="+result.cmd);
                    // send restamps the same object with a new seq and ack false and queues it
                    // again; the read below removes it from ackBuffer.
                    send(result);
                  }
                  ackBuffer.read();
                } else {
                    more = false;
                }   
            }
            items--;
        }
    }
    
    /**
     * Linear search of the outstanding commands; the shared nullMsg instance is returned when no
     * entry matches.
     */
    public BaseCmd get(int cmd, int seq) {
        boolean found = false;
        BaseCmd result = null;
        for (int offset = 0;offset<ackBuffer.getLength();offset++) {
            result = ackBuffer.get(offset);
            if (result.cmd == cmd && result.seq == seq) {
                // mark this as acked!
                Log.d(TAG, "get() mac=" + result.mac + " cmd=" + result.cmd + " seq=" + result.seq);
                result.ack = true;
                found = true;
                break;
            }
        }
        if (!found) {
           Log.d(TAG, "get() did not find msg: " + cmd + " seq: " + seq + ". Using NULL len=" + ackBuffer.getLength());
           result = nullMsg;
        }
        return result;
    }
    
    @Override
    public void doProcess(Long now) {
        // Purging first frees slots in ackBuffer, so processSendQueue can send more in the same
        // pass.
        purgeAckBuffer(now);
        processSendQueue();     
    }

    @Override
    public void setProcessor(ProcessorThread housekeeper) {
        processor = housekeeper;
    }
    
    public void isBroadcast(boolean b) {
        broadcast  = b;
    }

    public void debug() {
        Log.d(TAG, "*** lost=" + lost);
        Log.d(TAG, "*** ackBuffer=" + ackBuffer.getLength());
        Log.d(TAG, "*** sendBuffer=" + sendBuffer.getLength());
    }

}
