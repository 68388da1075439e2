package com.ats.tools.report.models;

/**
 * A picture of an action.
 */
public class Image {

	/** The picture, in base64. */
	private String src;

	/** Format of the picture, e.g. "png" or "jpeg"; "video" for a video. */
	private String type;

	public String getSrc() {
		return src;
	}

	/**
	 * Check for "video" before treating src as a picture.
	 */
	public String getType() {
		return type;
	}
}
