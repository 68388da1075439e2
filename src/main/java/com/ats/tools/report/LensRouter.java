package com.ats.tools.report;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the execution report and, in the same pass, its lens copies: every byte reaches the main
 * report, and each lens copy too, except the bytes of an action its lens does not keep.
 */
public class LensRouter extends OutputStream {

	private final OutputStream main;
	/**
	 * Kept in the order the lenses were added; adding the same lens again replaces its stream.
	 */
	private final Map<ReportLens, OutputStream> lenses = new LinkedHashMap<>();
	/** Type of the action being written, null between actions. */
	private String actionType;

	public LensRouter(OutputStream main) {
		this.main = main;
	}

	/** @param file the lens file, null when it is not written */
	public void add(ReportLens lens, OutputStream out, Path file) {
		lenses.put(lens, out);
	}

	public Collection<ReportLens> lenses() {
		return lenses.keySet();
	}

	/** Ends a lens copy with its last bytes and closes it. */
	public void closeLens(ReportLens lens, byte[] tail) throws IOException {
		try (OutputStream out = lenses.get(lens)) {
			out.write(tail);
		}
	}

	/** The type of the action written next, null once it is written. */
	public void action(String actionType) {
		this.actionType = actionType;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte goes through the array path so the lens filter applies the same way.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The main report gets every byte before any lens copy is written.
		main.write(b, off, len);
		for (Map.Entry<ReportLens, OutputStream> lens : lenses.entrySet()) {
			// Bytes written between actions, with no action type set, reach every lens.
			if (actionType == null || lens.getKey().keeps(actionType)) {
				lens.getValue().write(b, off, len);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		main.flush();
		for (OutputStream out : lenses.values()) {
			out.flush();
		}
	}
}
