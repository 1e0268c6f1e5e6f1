/*
 * Immutable recommended-app entry: three resource IDs (icon drawable, title string, summary
 * string) and a download address, all fixed by the constructor and exposed through getters only.
 */
package com.lanverix.taxipalm.entity;

/**
 * 推荐软件：图标、标题和简介的资源ID及下载地址
 */
public class Soft {
	private int drawableId;
	private int title;
	private int content;
	private String url;

	public Soft(int drawableId, int title, int content, String url) {
		this.drawableId = drawableId;
		this.title = title;
		this.content = content;
		this.url = url;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public int getTitle() {
		return title;
	}

	public int getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}
