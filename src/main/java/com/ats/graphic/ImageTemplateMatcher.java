/*
 * Declares a search that returns the rectangles found in an image, given as bytes or a
 * BufferedImage, with an error allowance set beforehand.
 */
package com.ats.graphic;

import com.ats.data.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public interface ImageTemplateMatcher {

	void setError(int value);

	void setPercentError(double value);

	ArrayList<Rectangle> findOccurrences(byte[] image);

	ArrayList<Rectangle> findOccurrences(BufferedImage image);
}
