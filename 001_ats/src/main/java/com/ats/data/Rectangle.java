package com.ats.data;

public class Rectangle {

	public Rectangle(double x, double y, double width, double height) {
		throw new UnsupportedOperationException("not written yet");
	}

	public double getX() {
		throw new UnsupportedOperationException("not written yet");
	}

	public double getY() {
		throw new UnsupportedOperationException("not written yet");
	}

	public double getWidth() {
		throw new UnsupportedOperationException("not written yet");
	}

	public double getHeight() {
		throw new UnsupportedOperationException("not written yet");
	}
}
