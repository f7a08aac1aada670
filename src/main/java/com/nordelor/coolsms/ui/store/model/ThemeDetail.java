/*
 * Serializable record of one theme or sticker pack from the store, holding titles, package and
 * file names, price, counts, URLs and flags, all filled through setters. Some fields, such as
 * tags, summary, rank, fileName and the locked and shown flags, can be set but have no getter in
 * this class.
 */
package com.nordelor.coolsms.ui.store.model;

import java.io.Serializable;

public class ThemeDetail implements Serializable {

	private String category;
	/**
	 * Stays false until setLocked is called.
	 */
	private boolean locked = false;
	private String title;
	private String description;
	private String packageName;
	private String themeName;
	private int price;
	private int rank;
	private String iconUrl;
	private String downloadUrl;
	private String tags;
	private String author;
	private String language;
	private int downloadCount;
	/**
	 * Holds the preview image URLs; getStickerNames returns this same array, so setting the
	 * previews also sets the sticker names.
	 */
	private String[] previewUrls;
	private String summary;
	private boolean free;
	/**
	 * Stays at -1 until setSlot assigns a position.
	 */
	private int slot = -1;
	private int versionCode;
	private int sortOrder;
	private String fileName;
	private boolean shown;

	/**
	 * Returns the stored array itself, so changing an element changes this object.
	 */
	public String[] getPreviewUrls() {
		return previewUrls;
	}

	public void setPreviewUrls(String[] previewUrls) {
		this.previewUrls = previewUrls;
	}

	/**
	 * For a sticker pack, the preview image URL of each sticker, in pack order.
	 */
	public String[] getStickerNames() {
		return previewUrls;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String s) {
		packageName = s;
	}

	public void setThemeName(String s) {
		themeName = s;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int i) {
		price = i;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String s) {
		author = s;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		title = s;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		description = s;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String s) {
		category = s;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String s) {
		this.downloadUrl = s;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String s) {
		iconUrl = s;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setRank(int i) {
		rank = i;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * free defaults to false, so isFree returns false unless setFree(true) was called.
	 */
	public void setFree(boolean free) {
		this.free = free;
	}

	public boolean isFree() {
		return free;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}
}
