/*
 * Collects what the PED reports about itself: its identifier, the name and version of two software
 * parts, and its clock. Fields are set one by one through setters with no checks, and the date is
 * stored by reference. toString prints them all on one line.
 */
package com.raltevan.sdk.miura.response;

import java.util.Date;

/**
 * What the PED told of itself: its serial number, software and clock.
 */
public class TerminalInfo {

	private String terminalId;
	private String mpiName;
	private String mpiVersion;
	private String osName;
	private String osVersion;
	// the current time until getDate() reads the device's clock
	private Date dateTime = new Date();

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getMpiName() {
		return mpiName;
	}

	public void setMpiName(String mpiName) {
		this.mpiName = mpiName;
	}

	public String getMpiVersion() {
		return mpiVersion;
	}

	public void setMpiVersion(String mpiVersion) {
		this.mpiVersion = mpiVersion;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public Date getDateTime() {
		return dateTime;
	}

	/**
	 * Stores the Date object itself, so changing it later changes this info.
	 */
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	@Override
	public String toString() {
		// Name and version are joined by a space, and null prints as "null": mpiName "M" with no
		// version gives "mpi=M null".
		return "TerminalInfo [terminalId=" + terminalId + ", mpi=" + mpiName + " " + mpiVersion + ", os=" + osName
				+ " " + osVersion + ", dateTime=" + dateTime + "]";
	}
}
