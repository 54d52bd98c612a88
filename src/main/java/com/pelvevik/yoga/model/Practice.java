/*
 * Mutable record of a practice: its name and product id never change, while its locked, downloaded
 * and new flags change through setters or unlock. Note that the constructor takes the product id
 * last, after the two flags. isNew always starts false, whatever the other arguments are.
 */
package com.pelvevik.yoga.model;

public class Practice {
	private final String name;
	private final String productID;
	private boolean isLocked;
	private boolean isDownloaded;
	private boolean isNew;

	public Practice(String name, boolean isLocked, boolean isDownloaded, String productID) {
		super();
		this.name = name;
		this.productID = productID;
		this.isLocked = isLocked;
		this.isDownloaded = isDownloaded;
		this.isNew = false;
	}

	public String getName() {
		return name;
	}

	public String getProductID() {
		return productID;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Changes all three flags in one step: the practice becomes unlocked, downloaded and marked
	 * new.
	 */
	public void unlock() {
		this.isLocked = false;
		this.isDownloaded = true;
		this.isNew = true;
	}

	/**
	 * Lists all five fields as space-separated key=value pairs.
	 */
	@Override
	public String toString() {
		return "name=" + name + " productID=" + productID + " isLocked=" + isLocked + " isDownloaded=" + isDownloaded
				+ " isNew=" + isNew;
	}

}
