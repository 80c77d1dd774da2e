/*
 * Pairs the text a process printed with its exit code, both filled in through setters.
 */
package com.melrobex.entity;

public class ProcessStatus {

	private String output;

	private int exitCode;

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
}
