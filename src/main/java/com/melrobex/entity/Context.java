/*
 * Mutable holder for one run's settings. ReadIni fills it from command-line arguments or
 * properties files. ReadFile reads paths from it and appends to its temp-file list. The mode flags
 * are kept as the strings "true" or "false" rather than as booleans. The version field has two
 * uses: getIni stores a "true"/"false" flag there, while getConfigIni stores a client id that
 * ReadFile.getConfig decodes as hex.
 */
package com.melrobex.entity;

import java.util.List;

public class Context {

	/**
	 * The raw mode code from the arguments, kept even when it matches no known mode.
	 */
	private String operation;

	private int socketPort;

	private String transpond;

	private int nodeId;

	private String lru;

	/**
	 * Used as a directory holding CPU_A and CPU_B subfolders, and by ReadFile.getConfig as a path
	 * prefix to which .bin, .prm and .gid are appended.
	 */
	private String cpuPath;

	private String cpuA;

	private String cpuB;

	private String ip;

	private String update;

	private String restoration;

	private String recover;

	private String flush;

	private String all;

	private String version;

	/**
	 * Starts null; ReadFile.read creates the list on the first S19 conversion and appends each
	 * generated .bin path to it.
	 */
	private List<String> tempFile;

	private String name;
	
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}


	public String getTranspond() {
		return transpond;
	}

	public void setTranspond(String transpond) {
		this.transpond = transpond;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getLru() {
		return lru;
	}

	public void setLru(String lru) {
		this.lru = lru;
	}

	public String getCpuPath() {
		return cpuPath;
	}

	public void setCpuPath(String cpuPath) {
		this.cpuPath= cpuPath;
	}

	public String getCpuA() {
		return cpuA;
	}

	public void setCpuA(String cpuA) {
		this.cpuA = cpuA;
	}

	public String getCpuB() {
		return cpuB;
	}

	public void setCpuB(String cpuB) {
		this.cpuB = cpuB;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getRestoration() {
		return restoration;
	}

	public void setRestoration(String restoration) {
		this.restoration = restoration;
	}

	public String getRecover() {
		return recover;
	}

	public void setRecover(String recover) {
		this.recover = recover;
	}

	public String getAll() {
		return all;
	}

	public void setAll(String all) {
		this.all = all;
	}

	public List<String> getTempFile() {
		return tempFile;
	}

	public void setTempFile(List<String> tempFile) {
		this.tempFile = tempFile;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlush() {
		return flush;
	}

	public void setFlush(String flush) {
		this.flush = flush;
	}
}
