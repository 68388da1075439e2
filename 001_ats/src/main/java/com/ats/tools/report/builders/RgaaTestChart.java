package com.ats.tools.report.builders;

public class RgaaTestChart {

	public static String html(RgaaTestChart.Totals totals) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String scores(int validated, int established, int requested, int confidenceSum) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Totals {

		public Totals() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void add(String actionType, String value) {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
