/*
 * Runs the reporting loop on its own thread, started by the constructor once the UDP connector is
 * set up. From stand_by it moves straight to progress_send. It then takes messages from the shared
 * MsgQueue and passes them to UpperConnector.send. Only a true result, which send gives just for a
 * finish message that is acknowledged or has used up its retries, moves it to state_finish.
 * state_finish then shuts down by closing the socket and interrupting the thread.
 */
package com.melrobex.socket.logic;

import com.melrobex.log4j.LoggingUtil;
import com.melrobex.socket.data.MsgQueue;
import com.melrobex.socket.data.UpperMsg;
import com.melrobex.socket.network.UpperConnector;

import java.util.concurrent.BlockingQueue;

public class UpperStateMach implements Runnable {

    /**
     * Volatile so the loop condition sees the flag written by shutdown, which also ends the wait
     * of an interrupted take or sleep.
     */
    private volatile boolean isShutdown;
    private EnumUpperSm curState = EnumUpperSm.state_stand_by;
    private UpperConnector connector;
    private BlockingQueue<UpperMsg> queue = MsgQueue.getQueue();
    private final Thread currentThread;

    public UpperStateMach(String sendAddr, int sendPort) {
        isShutdown = false;
        connector = new UpperConnector();
        connector.setReceiveSocket();
        connector.setSendAddr(sendAddr);
        connector.setSendPort(sendPort);
        currentThread = new Thread(this);
        // The thread starts only after connector, address and port are set, because run uses them
        // at once.
        currentThread.start();
    }

    private void shutdown(){
        if(!isShutdown) {
            isShutdown = true;
            LoggingUtil.info("SOCKET", "*Upper test* midware shutdown");
            connector.shutdown();
            // The interrupt breaks a pending sleep or take; the catch below then stays silent
            // because isShutdown is already true.
            currentThread.interrupt();
        }
    }
    @Override
    public void run() {
        while(!isShutdown) {
            try {
                switch (curState) {
                    case state_error:
                        LoggingUtil.warn("Midware error occurs with upper");
                        shutdown();
                        break;
                    case state_stand_by:
                        curState = EnumUpperSm.state_progress_send;
                        break;

                    case state_progress_send:
                        // Checking size before take means an empty queue costs a one-second sleep
                        // rather than an indefinite block, so the loop keeps re-checking
                        // isShutdown.
                        if (queue.size() > 0) {
                            // check until all progress finished and finish info sent successfully
                            if (connector.send(queue.take())) {
                                curState = EnumUpperSm.state_finish;
                            }
                        } else {
                            Thread.sleep(1000);
                        }
                        break;
                    case state_finish:
                        shutdown();
                        break;
                    default:
                        LoggingUtil.warn("Unknown state: " + curState);
                }
            }catch (InterruptedException e){
                // An interrupt that arrives without shutdown is only logged, and the loop carries
                // on in the same state.
                if (!isShutdown) { // in case when shutdown upper midware
                    LoggingUtil.warn("Error occurs when get msg");
                }
            }
        }

        LoggingUtil.info("SOCKET", "Upper statematchine finish");
    }
}
