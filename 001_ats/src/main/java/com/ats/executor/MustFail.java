package com.ats.executor;

public class MustFail {

	public static String errorName(int code) {
		throw new UnsupportedOperationException("not written yet");
	}
}
