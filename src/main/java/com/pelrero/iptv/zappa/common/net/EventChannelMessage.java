/*
 * Encodes a command as a byte packet: a fixed 4-byte header, a 4-byte big-endian checksum from
 * EventChannelCrc, then the text "&mac&cmd&seq" in the platform default charset. Example: mac
 * "ab", cmd 3 and seq 7 give the 7-byte text "&ab&3&7" and a 15-byte packet.
 */
package com.pelrero.iptv.zappa.common.net;

import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;

public class EventChannelMessage {
     
    byte[] result;
    String str; 
    byte[] header = {0x0, 0x0, 0x0, 0x1};
    private EventChannelCrc crc32 = new EventChannelCrc();
    
    byte[] getData(BaseCmd msg) {
        return getData(msg.mac, msg.cmd, msg.seq);
    }
    byte[] getData(String mac, int cmd, int seq) {
       str = "&" + mac + "&" + cmd + "&" + seq; 
       crc32.reset();
       byte[] bar = str.getBytes();
       crc32.reset();
       crc32.update(bar,0,bar.length);
       long crc = crc32.getValue();

       result = new byte[header.length+4+bar.length];
       result[0] = header[0];
       result[1] = header[1];
       result[2] = header[2];
       result[3] = header[3];
       result[4] = (byte) ((crc & 0xFF000000) >> 24);
       result[5] = (byte) ((crc & 0x00FF0000) >> 16);
       result[6] = (byte) ((crc & 0x0000FF00) >> 8);
       result[7] = (byte) (crc & 0x000000FF);
       for (int i = 0; i < bar.length; i++)
         result[i+8]= bar[i];
       return result;
    }

}
