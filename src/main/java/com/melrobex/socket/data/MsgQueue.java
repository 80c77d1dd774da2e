/*
 * Holds one process-wide LinkedBlockingQueue, limited to 100 UpperMsg objects, shared by message
 * producers and the UDP sender.
 */
package com.melrobex.socket.data;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MsgQueue {

    private MsgQueue(){}

    private static final BlockingQueue<UpperMsg> queue = new LinkedBlockingQueue<>(100);

    public static BlockingQueue<UpperMsg> getQueue(){
        return queue;
    }
}
