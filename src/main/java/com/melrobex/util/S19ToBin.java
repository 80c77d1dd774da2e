/*
 * Thread that reads all of a child process's standard output as GBK text, then waits for the
 * process to exit and stores both results in a ProcessStatus. Callers read that status through
 * getProcessStatus, and its fields are only set once run has got that far.
 */
package com.melrobex.util;

import com.melrobex.entity.ProcessStatus;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 
 * 转换的线程
 *
 */
public class S19ToBin extends Thread {

	private final Process process;//进程
	private ProcessStatus ps;//文本状态
	/**
	 * 构造函数
	 * 
	 * @param process
	 */
	public S19ToBin(Process process) {
		this.process = process;//进程
		ps = new ProcessStatus();
	}

	@Override
	public void run() {
		try {
			InputStream in = process.getInputStream();
			try {
				// Reading all output before waitFor keeps the child from blocking on a full pipe;
				// a read failure leaves output unset but still waits for exit.
				ps.setOutput(IOUtils.toString(in, "gbk"));	
			} catch (IOException ignore) {
			}
			ps.setExitCode(process.waitFor());			
		} catch (InterruptedException e) {	
			// Restores the interrupt flag, and the exit code stays unset.
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * 获取文本状态
	 * 
	 * @return
	 */
	public ProcessStatus getProcessStatus() {
		return this.ps;
	}
}
