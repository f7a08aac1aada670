/*
 * Serializable page of store results, holding paging counters, status codes and the list of items
 * on the page. RecommendThemeActivity reads the items of the first page in a result list.
 */
package com.nordelor.coolsms.ui.store.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ThemePage implements Serializable {

	private int code;
	private String nextCursor;
	private int pageSize;
	private int total;
	private int totalPages;
	private int offset;
	private int status;

	private int resultCode;
	private int errorCode;
	private int flags;
	/** Number of this page, counted from 1. */
	private int currentPage;

	public void setCode(int i) {
		this.code = i;
	}

	public void setNextCursor(String s) {
		this.nextCursor = s;
	}

	public void setPageSize(int i) {
		this.pageSize = i;
	}

	public int getTotal() {
		return total;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int i) {
		this.currentPage = i;
	}

	public void setTotal(int i) {
		this.total = i;
	}

	public void setOffset(int i) {
		this.offset = i;
	}

	public void setTotalPages(int i) {
		this.totalPages = i;
	}

	public void setStatus(int i) {
		this.status = i;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int i) {
		this.resultCode = i;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int i) {
		this.errorCode = i;
	}

	/**
	 * Starts as an empty list, so getItems returns null only after setItems(null).
	 */
	private ArrayList items = new ArrayList();

	private ArrayList pending = new ArrayList();

	/**
	 * Returns the live list rather than a copy, so callers see and change the page's own items.
	 */
	public ArrayList getItems() {
		return items;
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}

	/**
	 * equals, hashCode and toString just defer to Object, so two pages are equal only when they
	 * are the same instance.
	 */
	public boolean equals(Object o) {
		return super.equals(o);
	}

	public String toString() {
		return super.toString();
	}

	public int hashCode() {
		return super.hashCode();
	}

	public void setFlags(int i) {
		this.flags = i;
	}
}
