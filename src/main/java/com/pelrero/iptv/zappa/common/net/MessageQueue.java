/*
 * Fixed-capacity ring buffer of commands: read indexes the oldest entry, write the next free slot,
 * and items counts entries. Storing into a full queue overwrites the oldest entry instead of
 * failing.
 */
package com.pelrero.iptv.zappa.common.net;

import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;

public class MessageQueue {
    private BaseCmd[] data;
    private int read;
    private int write;
    private int items;
    
    public MessageQueue(Integer number) {
        data = new BaseCmd[number];
        read = 0;
        write = 0;
        items = 0;
    }
        
    public boolean isFull() {
        return items>=data.length;
    }

    public boolean isEmpty() {
        return items==0;
    }

    public int getLength() {
        return items;
    }    

    /**
     * Peeks at the entry offset places after the oldest without removing it; returns null when
     * offset is not below items.
     */
    public BaseCmd get(int offset) {
        int ptr = read;
        BaseCmd result = null;
        if (items>offset) {
            ptr = incPtr(ptr,offset);
            result = data[ptr];
        }
        return result;
    }
    
    /**
     * Wraps around the array; with capacity 4, pointer 3 plus 2 steps gives 1.
     */
    private int incPtr(int ptr, int steps) {
        ptr += steps;
        ptr = ptr % data.length;
        return ptr;
        
    }
    
    public BaseCmd read() {
        BaseCmd result = null;
        if (items>0) {
            synchronized (this) {
                items--;
                result = data[read];
                read = incPtr(read, 1);
             }
        }
        return result;
    }
    
    /**
     * Skipping as many items as are queued, or more, empties the queue and resets both pointers.
     */
    public void skip(int skipItems) {      
        synchronized (this) {
            if (items>skipItems) {
                read = incPtr(read,skipItems);
                items -= skipItems;
            } else {
                items = 0;
                read = write = 0;
            }
        }
    }
    
    public boolean store(BaseCmd value) {
        boolean result = false;
        data[write] = value;
        synchronized (this) {
            write = incPtr(write, 1);
            items++;
            // Overflow example: with capacity 4, read 0, write 0 and 4 items, storing writes slot
            // 0 and moves write to 1. items is then capped at 4 and read moves to 1, the new
            // oldest. The true result reports that an entry was lost.
            if (items>data.length) {
                items = data.length;
                read = write;
                result = true;
            }
        }
        return result;
    }
}
