/*
 * Static logging front end over log4j shared by the whole tool. info and debug put a tag, padded
 * to 16 characters, before the message. error logs, then builds an error UpperMsg from the lru and
 * type stored by init and offers it to the shared queue. It then waits 16 seconds and ends the
 * JVM, so init must run before error for those two fields to be filled.
 */
package com.melrobex.log4j;

import com.melrobex.socket.data.EnumUpperMsgType;
import com.melrobex.socket.data.MsgQueue;
import com.melrobex.socket.data.UpperMsg;
import com.melrobex.util.ByteUtil;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public final class LoggingUtil {
	private LoggingUtil() {
	}

	private static final String blank = "   ";

	private static Logger logger = Logger.getLogger(LoggingUtil.class);

	

	private static BlockingQueue<UpperMsg> queue = MsgQueue.getQueue();

	public static void init(String lru, int type) {
		LoggingUtil.lru = ByteUtil.getByteLru(lru);
		LoggingUtil.type = type;
		info("version", "Bcode_IMT_V1.0.3_Build_20211110");
		info("version","Beta Version V1.0.4.12");
	}

	public static void info(String name, Object message) {
		// For name "SOCKET" the tag is padded with spaces to 16 characters, followed by ">>>",
		// three spaces and the message's toString.
		message = String.format("%-16s", name) + ">>>" + blank + message;
		logger.info(message);
	}

	public static void debug(String name, Object message) {
		message = String.format("%-16s", name) + ">>>" + blank + message;
		logger.debug(message);
	}

	public static void debug(String s) {
		logger.debug(s);
	}

	private static int lru;
	private static int type;

	public static void error(String s) {
		logger.error(s);
		// Progress 0xff becomes byte -1 in UpperMsg. offer returns false without blocking if all
		// 100 queue slots are taken.
		UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_error.getValue(), 0xff, lru, type, s);
		queue.offer(upperMsg);
		try {
			// The pause leaves time for another thread reading the shared queue, such as
			// UpperStateMach, to send the message before System.exit ends every thread.
			Thread.sleep(16000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public static void warn(String s) {
		logger.warn(s);
	}

}
