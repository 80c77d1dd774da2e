/*
 * Loads a CPU image for side A or B as bytes, first converting S19 files to binary with an
 * external objcopy process. It also builds a 17-byte configuration block from files that sit next
 * to the CPU path. The Context-taking constructor records each side's file extension so getSuffixA
 * and getSuffixB can report whether that image is lzw. read depends on Context fields filled by
 * ReadIni and records converted files in the Context temp list.
 */
package com.melrobex.io;

import com.melrobex.entity.Context;
import com.melrobex.entity.ProcessStatus;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.util.ByteUtil;
import com.melrobex.util.FileUtil;
import com.melrobex.util.S19ToBin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadFile {

	private String suffixA;
	private String suffixB;

	/**
	 * Returns "lzw" only when side A's extension is exactly lowercase lzw, otherwise an empty
	 * string. It needs the Context-taking constructor to have set suffixA.
	 */
	public String getSuffixA() {
		if(suffixA.equals("lzw")) {
			return suffixA;
		}
		else {
			return "";
		}
	}
	public String getSuffixB() {
		if(suffixB.equals("lzw")) {
			return suffixB;
		}
		else
		{
			return "";
		}
	}
	public ReadFile() {

	}
	public ReadFile(Context context) {
		String pathA = context.getCpuPath() + File.separator + "CPU_A" + File.separator + context.getCpuA(); 
		// Takes the text after the last dot. If there is no dot, lastIndexOf gives -1, so the
		// whole path becomes the suffix; for example "app.lzw" gives "lzw".
		suffixA = pathA.substring(pathA.lastIndexOf(".") + 1);
		LoggingUtil.info("suffixA",suffixA);

		String pathB = context.getCpuPath() + File.separator + "CPU_B" + File.separator + context.getCpuB(); 
		suffixB = pathB.substring(pathB.lastIndexOf(".") + 1);
		LoggingUtil.info("suffixB",suffixB);		
	}

	public byte[] read(Context context, String type) {

		String path = "";
		switch (type) {
		case "A":
			path = context.getCpuPath() + File.separator + "CPU_A" + File.separator + context.getCpuA();
			break;

		case "B":
			path = context.getCpuPath() + File.separator + "CPU_B" + File.separator + context.getCpuB();
			break;
		default:
			return null;
		}

		LoggingUtil.debug("read:" + path);

		if (path.endsWith("S19")) {
			String exepath = "m68k-elf-objcopy.exe";
			String pathNew;
			if (context.getLru() == null || context.getLru().length() == 0) {
				pathNew = path.replace(".S19", "") + ".bin";
			} else {
				pathNew = path.replace(".S19", "") + context.getIp() + context.getLru() + ".bin";
			}
			String[] cmd = { exepath, "-I", "srec", "-O", "binary", path, pathNew };
		
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			try {
				Process process = pb.start();
				
				S19ToBin s19ToBin = new S19ToBin(process);
				s19ToBin.start();
				ProcessStatus ps = s19ToBin.getProcessStatus();
				long begin=System.currentTimeMillis();
				try {
					// Waits at most 20 seconds. A null output afterwards is logged as the
					// converter running overtime, and non-empty output is logged as an error.
					s19ToBin.join(20000);
					if(ps.getOutput()==null) {
						LoggingUtil.error("S19ToBin runs overtime");
					}
					else if(!ps.getOutput().equals("")){
						LoggingUtil.error(ps.getOutput());
					}
				} catch (InterruptedException e) {
					s19ToBin.interrupt();
					LoggingUtil.error("S19ToBin runs error");
				}finally {
					long end=System.currentTimeMillis();
					LoggingUtil.debug("S19ToBin exit,  use time " + (end-begin) + "ms");
					// Runs on every exit from the wait, so the converter process is ended even
					// when it overran.
					process.destroy();
				}

				// Switches to the converted file. If starting the process threw, this is skipped
				// and the original S19 bytes are read instead.
				path=pathNew;
				List<String> temps = new ArrayList<>();
				if (context.getTempFile() != null) {
					temps = context.getTempFile();
				}
				temps.add(pathNew);
				context.setTempFile(temps);
			
			} catch (IOException e) {
				e.printStackTrace();
				LoggingUtil.error(e.getMessage());
			}
		} else if (path.endsWith(".bin") || path.endsWith(".rbin") || path.endsWith(".lzw")) {
			// 已是可直接读取的镜像格式
		} else {
			// Only logs; the file is still read below.
			LoggingUtil.error("Image file file suffix is wrong");
		}
		return FileUtil.getBytesByFile(path);
	}

	/**
	 * Fills the block as follows: leading bytes come from the hex-decoded client id held in
	 * version. Bytes 5 and 7 take values read from the .bin and .prm files, each incremented by
	 * one. Byte 8 is a fixed 0xaa. Any part whose source is missing or short stays zero.
	 */
	public byte[] getConfig(Context context) {
		byte[] config = new byte[17];
		try {
			byte[] safe = ByteUtil.getHexBytes(context.getVersion());
			ByteUtil.copy(safe, config, 0);
		} catch (Exception e) {
			LoggingUtil.error("SAFETY_CLIENT_ID is error!");
		}

		String path = context.getCpuPath() + ".bin";
		byte[] bin = FileUtil.getBytesByFile(path, 2, 4);
		// Index 3 must exist before it is used, so a shorter read leaves byte 5 at zero.
		if (bin.length > 3) {
			bin[3]++;
			config[5] = bin[3];
		}

		path = context.getCpuPath() + ".prm";
		byte[] prm = FileUtil.getBytesByFile(path, 2, 1);
		if (prm.length > 0) {
			prm[0]++;
			config[7] = prm[0];
		}
		config[8] = (byte) 0xaa;

		path = context.getCpuPath() + ".gid";
		byte[] gid = FileUtil.getBytesByFile(path);
		// The .gid content is used only if it is exactly 8 bytes. The two 4-byte copies fill bytes
		// 9 to 16, which is the end of the array.
		if (gid.length == 8) {
			System.arraycopy(gid, 0, config, 9, 4);
			System.arraycopy(gid, 4, config, 13, 4);
		}
		return config;
	}
}
