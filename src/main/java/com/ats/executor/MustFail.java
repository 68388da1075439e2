package com.ats.executor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class MustFail {

	/** The name of an error code of {@link ActionStatus}, e.g. "OBJECT_NOT_FOUND" for -1; null for an unknown code. */
	public static String errorName(int code) {
		// Only public fields are looked at. When two constants share the code, whichever getFields
		// lists first is named, and that order is not specified.
		for (Field field : ActionStatus.class.getFields()) {
			try {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == code) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		return null;
	}
}
