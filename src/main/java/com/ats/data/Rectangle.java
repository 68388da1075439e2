package com.ats.data;

/**
 * A rectangle in pixels: the top-left corner, then the size.
 */
public class Rectangle {

	private final double x;
	private final double y;
	private final double width;
	private final double height;

	/**
	 * Values are stored as given: nothing checks that width or height is positive.
	 */
	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
