package com.ats.tools.report;

import com.ats.recorder.VisualAction;
import com.ats.recorder.VisualElement;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the visual recording of a test (.atsv file): its {@link VisualAction}s one after the other,
 * in AMF3. An action and its element are typed objects whose sealed members are their fields;
 * {@link AMF3StreamWriter} reads them back.
 */
public class AMF3Encoder implements AutoCloseable {

	static final int NULL = 0x01, FALSE = 0x02, TRUE = 0x03, INTEGER = 0x04, DOUBLE = 0x05, STRING = 0x06, ARRAY = 0x09, OBJECT = 0x0A, BYTE_ARRAY = 0x0C;
	/**
	 * The range of a signed 29-bit integer, -268435456 to 268435455. An Integer outside it, and
	 * every other Number type, goes out as DOUBLE.
	 */
	static final int INT_MIN = -(1 << 28), INT_MAX = (1 << 28) - 1;

	private final DataOutputStream out;

	public AMF3Encoder(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	/** Writes one action, with its element and its screenshots. */
	public void write(VisualAction action) throws IOException {
		writeValue(action);
		// Each action reaches the underlying stream as soon as it is written, not only at close.
		out.flush();
	}

	private void writeValue(Object value) throws IOException {
		if (value == null) {
			out.write(NULL);
		} else if (value instanceof Boolean b) {
			out.write(b ? TRUE : FALSE);
		} else if (value instanceof Integer i && i >= INT_MIN && i <= INT_MAX) {
			out.write(INTEGER);
			// The mask keeps the low 29 bits, so a negative value goes out in two's complement. -1
			// becomes 0x1FFFFFFF, written in four bytes, which AMF3 readers sign-extend back to
			// -1.
			writeU29(i & 0x1FFFFFFF);
		} else if (value instanceof Number n) {
			out.write(DOUBLE);
			out.writeDouble(n.doubleValue());
		} else if (value instanceof String s) {
			out.write(STRING);
			writeString(s);
		} else if (value instanceof byte[] bytes) {
			out.write(BYTE_ARRAY);
			// The low bit set marks an inline value, not a reference. The length is shifted past
			// it, so 3 bytes give 7.
			writeU29(bytes.length << 1 | 1);
			out.write(bytes);
		} else if (value instanceof List<?> list) {
			out.write(ARRAY);
			writeU29(list.size() << 1 | 1);
			// The empty name ends the associative part, so only the dense items follow.
			writeString("");
			for (Object item : list) {
				writeValue(item);
			}
		} else if (value instanceof VisualAction || value instanceof VisualElement) {
			writeObject(value);
		} else {
			// Anything else ends the write. Bytes of the action written before this point are
			// already in the stream.
			throw new IOException("no AMF3 form for " + value.getClass().getName());
		}
	}

	/** A typed object with inline traits: its class name, then the names and the values of its fields. */
	private void writeObject(Object object) throws IOException {
		final List<Field> fields = fields(object.getClass());
		out.write(OBJECT);
		// 0x03 marks an inline object with inline traits, neither externalizable nor dynamic. The
		// field count starts at bit 4, so 5 fields give 0x53.
		writeU29(fields.size() << 4 | 0x03);
		writeString(object.getClass().getName());
		for (Field field : fields) {
			writeString(field.getName());
		}
		for (Field field : fields) {
			try {
				writeValue(field.get(object));
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Only fields declared on the class itself, not inherited ones. Names and values are both
	 * written from this one list, so they pair up whatever order getDeclaredFields returns.
	 */
	static List<Field> fields(Class<?> type) {
		final List<Field> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private void writeString(String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeU29(bytes.length << 1 | 1);
		out.write(bytes);
	}

	/** A 29 bits unsigned integer in one to four bytes. */
	private void writeU29(int value) throws IOException {
		// One byte below 128. 300 takes two bytes, 0x82 then 0x2C.
		if (value < 0x80) {
			out.write(value);
		} else if (value < 0x4000) {
			out.write(value >> 7 | 0x80);
			out.write(value & 0x7F);
		} else if (value < 0x200000) {
			out.write(value >> 14 | 0x80);
			out.write(value >> 7 & 0x7F | 0x80);
			out.write(value & 0x7F);
		} else {
			// The fourth byte carries 8 bits, not 7: 0x200000 gives 80 C0 80 00.
			out.write(value >> 22 | 0x80);
			out.write(value >> 15 & 0x7F | 0x80);
			out.write(value >> 8 & 0x7F | 0x80);
			out.write(value & 0xFF);
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
