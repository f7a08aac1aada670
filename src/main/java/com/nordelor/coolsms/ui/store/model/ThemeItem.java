/*
 * Serializable summary of one theme in a list: its code, name, description, cover size and URLs,
 * plus an optional nested ThemeDetail.
 */
package com.nordelor.coolsms.ui.store.model;

import java.io.Serializable;

public class ThemeItem implements Serializable {

	private int code;
	private String name;
	private String description;
	/**
	 * Stored as an int and only set, never read, in this class.
	 */
	private int size;
	private int width;
	private int height;
	private String coverUrl;
	/**
	 * The full record for this item; it is serialized along with the item, which works because
	 * ThemeDetail is Serializable too.
	 */
	private ThemeDetail detail;
	private String iconUrl;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ThemeDetail getDetail() {
		return detail;
	}

	public void setDetail(ThemeDetail detail) {
		this.detail = detail;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
