/*
 * Holds the settings of one transfer in mutable fields with plain accessors: where to send it,
 * what request to make, and how many retries to allow and how long to wait. JobRunner.reprog fills
 * one Packet and hands it to three Transfer objects in turn. Between them it changes only the
 * opcode, file name and content, so each change is made before the next Transfer is created.
 */
package com.melrobex.entity;

import java.net.InetAddress;

public class Packet {

	private InetAddress destAddr;

	private int destPort;

	private String serverPath;

	/**
	 * JobRunner.reprog sets 1 for the read request and 2 for the write requests.
	 */
	private short opcode;

	private String fileName;

	private byte[] fileContent;

	private String message;

	private int retryNum;

	private int waitTime;

	private String testName;

	public InetAddress getDestAddr() {
		return destAddr;
	}

	public void setDestAddr(InetAddress destAddr) {
		this.destAddr = destAddr;
	}

	public int getDestPort() {
		return destPort;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public short getOpcode() {
		return opcode;
	}

	public void setOpcode(short opcode) {
		this.opcode = opcode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}
}
