package ru.rambler.common.ad;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Ad data
 */
public class AdData {
	/** Url of Banner picture */
	public URI imageUri;
	/** Uri of picture in expanded view */
	public URI expandedImageUri;
	/** Uri to invoke when user clicks on banner */
	public URI clickUri;
	/** A pixel to load on banner show */
	public URI loadControlUri;
	/** A pixel to load on banner expand */
	public URI expandControlUri;
	/** A pixel to load on banner collapse */
	public URI closeControlUri;
	/** Banner show time */
	public int timeOut = -1;
	/** Color of banner text */
	public int textColor = -1;
	/** Color of banner background */
	public int backgroundColor = 0;
	/** Banner text */
	public String timerText = null;
	/** Banner bitmap */
	public Bitmap image;
	
	public AdData() {}
	
	public boolean isExpandable() {
		// An ad counts as expandable only when both the expanded picture and the expand pixel are
		// set; an expanded picture alone is not enough.
		return this.expandedImageUri != null && this.expandControlUri != null;
	}
	
	public boolean hasTimerText() {
		// An empty string is treated the same as null, so a blank timer text counts as no text.
		return timerText != null && timerText.length() > 0;
	}
	
	@Override
	public String toString() {
		return "AdData{" +
				"imageUri=" + imageUri +
				", expandedImageUri=" + expandedImageUri +
				", clickUri=" + clickUri +
				", loadControlUri=" + loadControlUri +
				", expandControlUri=" + expandControlUri +
				", closeControlUri=" + closeControlUri +
				", timeOut=" + timeOut +
				", textColor=" + textColor +
				", backgroundColor=" + backgroundColor +
				", timerText='" + timerText + '\'' +
				'}';
	}
}
