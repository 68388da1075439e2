package com.ats.generator.objects.mouse;

import java.util.function.Predicate;

public class Mouse {

	public static Predicate<String> PREDICATE_OVER;

	public static Predicate<String> PREDICATE_CLICK;

	public Mouse(String type) {
		throw new UnsupportedOperationException("not written yet");
	}
}
