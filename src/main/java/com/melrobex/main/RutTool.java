/*
 * Command-line entry point. With "config" and 8 arguments it runs ConfigModel. With 7 arguments it
 * runs the TFTP image path through TftpRequestModule. With 3 arguments it reads the A and B files
 * via ReadFile, and any other count goes to LoggingUtil.error, which exits. Both the config and
 * 7-argument paths set the logName and append properties first. When the given port is non-zero
 * they start an UpperStateMach on 127.0.0.1. They then call LoggingUtil.init with a type code
 * built from the operation.
 */
package com.melrobex.main;

import com.melrobex.entity.Context;
import com.melrobex.io.ReadFile;
import com.melrobex.io.ReadIni;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.socket.logic.UpperStateMach;
import com.melrobex.tftp.ConfigModel;
import com.melrobex.tftp.TftpRequestModule;

import java.io.File;

public class RutTool {

	private void start(String[] args) {
		String append = "true";
		// Only a 7-argument call with args[5] of "0", "1" or "6" starts a fresh log; every other
		// case appends.
		if (args.length == 7 && (args[5].equals("0") || args[5].equals("1") || args[5].equals("6")))
			append = "false";
		// With args[0] "3" and args[1] "/log" the name becomes "/log/IMAGE_LRU_3".
		System.setProperty("logName", args[1] + "/IMAGE_LRU_" + args[0]);
		System.setProperty("append", append);

		ReadIni readIni = new ReadIni();
		if (args.length == 7) {
			// A port of 0 leaves out the UDP reporting thread, so progress and error messages only
			// collect in the queue.
			if (Integer.parseInt(args[6]) != 0)
				new UpperStateMach("127.0.0.1", Integer.parseInt(args[6]));
			Context context = readIni.getIni(args);
			readIni.getPort();
			// Image operations use type 10 plus the operation, so operation "2" is reported as 12.
			LoggingUtil.init(context.getLru(), 10 + Integer.parseInt(context.getOperation()));

			TftpRequestModule tftpRequestModule = new TftpRequestModule();
			if (context.getRestoration().equals("true"))
				tftpRequestModule.rebootA(context);
			else
				tftpRequestModule.start(context);
			// Temporary files listed in the context are deleted after the transfer or reboot
			// returns; directories and missing paths are left alone.
			if (context.getTempFile() != null) {
				for (String path : context.getTempFile()) {
					File f = new File(path);
					if (f.exists() && f.isFile())
						f.delete();
				}
			}

		} else {
			if (args.length == 3) {
				Context context = readIni.getIniA(args);
				ReadFile readFile = new ReadFile();
				readFile.read(context, "A");
				readFile.read(context, "B");

			} else {
				// error also exits the process after its 16-second wait.
				LoggingUtil.error("properties length Error");
			}
		}

	}

	private void config(String[] args) {
		System.setProperty("logName", args[2] + "/CONFIG_LRU_" + args[1]);
		String append = "false";
		// Here only operation flag "2" appends to the existing log.
		if (args[6].equals("2"))
			append = "true";
		System.setProperty("append", append);

		if (Integer.parseInt(args[7]) != 0)
			new UpperStateMach("127.0.0.1", Integer.parseInt(args[7]));
		ReadIni readIni = new ReadIni();
		Context context = readIni.getConfigIni(args);

		// Config operations are offset by 20, so operation "1" gives type 21 and stays apart from
		// image codes 10 and up.
		LoggingUtil.init(context.getLru(), 20 + Integer.parseInt(context.getOperation()));

		ConfigModel configModel = new ConfigModel();
		configModel.start(context);

	}

	public static void main(String[] args) {
		RutTool rutTool = new RutTool();

		// args[0] is read before any length check, so calling with no arguments throws.
		if (args[0].equals("config")) {
			if (args.length == 8)
				rutTool.config(args);
			else
				LoggingUtil.error("properties length Error");
		} else {
			rutTool.start(args);
		}
	}

}
