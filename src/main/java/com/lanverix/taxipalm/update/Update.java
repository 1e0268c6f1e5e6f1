/*
 * Version details read from the server's update file. The defaults of -1 and empty strings remain
 * when the parsed document lacks that element.
 */
package com.lanverix.taxipalm.update;

/**
 * 服务器上的版本信息
 */
public class Update {
	private int version = -1;
	private String title = "";
	private String description = "";

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
