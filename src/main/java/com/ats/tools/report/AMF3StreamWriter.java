/*
 * Decodes AMF3 values from a stream one marker at a time and hands each top-level value to a
 * consumer. Strings, complex values (arrays, objects, byte arrays) and object traits each go into
 * a reference table in order of first appearance, so a later header with its low bit clear points
 * back by index. These tables live as long as the reader, so references may span top-level values.
 * Objects whose class name is in TYPES are rebuilt by reflection over the same fields the encoder
 * writes; all other objects stay as maps.
 */
package com.ats.tools.report;

import com.ats.recorder.VisualAction;
import com.ats.recorder.VisualElement;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reads an AMF3 stream, such as the visual recording of a test (.atsv file) that {@link AMF3Encoder}
 * writes: each value of the stream in turn, the typed objects of the recording as
 * {@link VisualAction} and {@link VisualElement}, other objects as maps, arrays as lists and byte
 * arrays as byte[].
 */
public class AMF3StreamWriter implements AutoCloseable {

	/**
	 * Only these two class names are turned into typed objects; every other class name yields a
	 * map of member values.
	 */
	private static final Map<String, Class<?>> TYPES = Map.of(VisualAction.class.getName(), VisualAction.class, VisualElement.class.getName(), VisualElement.class);

	private record Traits(String className, boolean dynamic, List<String> members) {
	}

	private final DataInputStream in;
	/**
	 * Reference tables, indexed by position of first appearance; empty strings are never stored
	 * here.
	 */
	private final List<String> strings = new ArrayList<>();
	private final List<Object> objects = new ArrayList<>();
	private final List<Traits> traits = new ArrayList<>();

	public AMF3StreamWriter(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** Gives each value of the stream to the consumer, until the end of the stream. */
	public void readAndProcessStream(Consumer<Object> consumer) {
		try {
			int marker;
			// A -1 here means the stream ended cleanly between values; a stream cut inside a value
			// raises EOFException through next().
			while ((marker = in.read()) != -1) {
				consumer.accept(readValue(marker));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Object readValue(int marker) throws IOException {
		return switch (marker) {
		case 0x00, AMF3Encoder.NULL -> null;
		case AMF3Encoder.FALSE -> false;
		case AMF3Encoder.TRUE -> true;
		// Restores the sign of the 29-bit value: the encoder writes -1 as 0x1FFFFFFF, shifting
		// left by 3 gives 0xFFFFFFF8, and the arithmetic shift right by 3 gives -1 again.
		case AMF3Encoder.INTEGER -> readU29() << 3 >> 3;
		case AMF3Encoder.DOUBLE -> in.readDouble();
		case AMF3Encoder.STRING -> readString();
		case AMF3Encoder.ARRAY -> readArray();
		case AMF3Encoder.OBJECT -> readObject();
		case AMF3Encoder.BYTE_ARRAY -> readByteArray();
		default -> throw new IOException("AMF3 marker not read: " + marker);
		};
	}

	private int next() throws IOException {
		final int b = in.read();
		if (b < 0) {
			throw new EOFException("AMF3 value cut");
		}
		return b;
	}

	private int readU29() throws IOException {
		int value = 0;
		// Each of the first three bytes adds 7 bits while its high bit is set; a fourth byte adds
		// all 8 bits. For example 0x81 0x00 gives 1, then 1 << 7 | 0 = 128.
		for (int i = 0; i < 3; i++) {
			final int b = next();
			if ((b & 0x80) == 0) {
				return value << 7 | b;
			}
			value = value << 7 | b & 0x7F;
		}
		return value << 8 | next();
	}

	private String readString() throws IOException {
		final int header = readU29();
		if ((header & 1) == 0) {
			return strings.get(header >> 1);
		}
		final byte[] bytes = in.readNBytes(header >> 1);
		final String text = new String(bytes, StandardCharsets.UTF_8);
		// The empty string is never added to the table, so it can never be referred to by index.
		if (!text.isEmpty()) {
			strings.add(text);
		}
		return text;
	}

	private Object readByteArray() throws IOException {
		final int header = readU29();
		if ((header & 1) == 0) {
			return objects.get(header >> 1);
		}
		final byte[] bytes = in.readNBytes(header >> 1);
		objects.add(bytes);
		return bytes;
	}

	private Object readArray() throws IOException {
		final int header = readU29();
		if ((header & 1) == 0) {
			return objects.get(header >> 1);
		}
		final Map<String, Object> associative = new LinkedHashMap<>();
		final List<Object> dense = new ArrayList<>();
		// The list is registered before its items are read, so nested references to this array
		// resolve to its index; it is swapped for the map if keys turn up.
		final int index = objects.size();
		objects.add(dense);
		// The associative part ends at an empty key; the encoder always writes that empty key at
		// once, so its arrays read back as lists.
		for (String key = readString(); !key.isEmpty(); key = readString()) {
			associative.put(key, readValue(next()));
		}
		for (int i = 0; i < header >> 1; i++) {
			dense.add(readValue(next()));
		}
		if (!associative.isEmpty()) {
			objects.set(index, associative);
			return associative;
		}
		return dense;
	}

	private Object readObject() throws IOException {
		final int header = readU29();
		if ((header & 1) == 0) {
			return objects.get(header >> 1);
		}
		final Traits objectTraits;
		// Header bits: 2 clear means a traits reference, 4 means externalizable, 8 means dynamic,
		// and the rest shifted by 4 is the member count. The encoder's 3 fields give 0x33: inline
		// object, inline traits, not dynamic, 3 members.
		if ((header & 2) == 0) {
			objectTraits = traits.get(header >> 2);
		} else if ((header & 4) != 0) {
			throw new IOException("externalizable AMF3 objects are not read");
		} else {
			final String className = readString();
			final List<String> members = new ArrayList<>();
			for (int i = 0; i < header >> 4; i++) {
				members.add(readString());
			}
			objectTraits = new Traits(className, (header & 8) != 0, members);
			traits.add(objectTraits);
		}
		final Map<String, Object> values = new LinkedHashMap<>();
		// Registered before the members are read, for the same reason as arrays; replaced below by
		// the typed object.
		final int index = objects.size();
		objects.add(values);
		for (String member : objectTraits.members()) {
			values.put(member, readValue(next()));
		}
		if (objectTraits.dynamic()) {
			for (String key = readString(); !key.isEmpty(); key = readString()) {
				values.put(key, readValue(next()));
			}
		}
		final Class<?> type = TYPES.get(objectTraits.className());
		if (type == null) {
			return values;
		}
		final Object object = typed(type, values);
		objects.set(index, object);
		return object;
	}

	/** An object of a recording type, its fields set from the values of the same names. */
	private static Object typed(Class<?> type, Map<String, Object> values) throws IOException {
		try {
			final Object object = type.getDeclaredConstructor().newInstance();
			// Uses the encoder's own field list; a field with no value of its name keeps its
			// default.
			for (Field field : AMF3Encoder.fields(type)) {
				if (values.containsKey(field.getName())) {
					field.set(object, convert(values.get(field.getName()), field.getType()));
				}
			}
			return object;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new IOException("AMF3 object not read as " + type.getName(), e);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value instanceof Number n) {
			// Numbers outside the 29-bit integer range, and longs, arrive as Double; narrowing
			// here keeps Field.set from rejecting them.
			if (type == int.class || type == Integer.class) {
				return n.intValue();
			}
			if (type == long.class || type == Long.class) {
				return n.longValue();
			}
		}
		return value;
	}

	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
