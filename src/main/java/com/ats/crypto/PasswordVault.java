package com.ats.crypto;

import com.ats.tools.LiveEnvironment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * One password, one round trip.
 *
 * A plain {@code main} that reads ONE JSON object on its standard input,
 * answers ONE JSON object on its standard output, and exits.
 *
 * The answer always goes through a copy of the standard output kept before
 * {@code System.out} is redirected to the standard error, so that nothing else
 * printed while the vault is loading mixes with it. The answer is prefixed with
 * a marker so the caller can pick it out of whatever surrounds it.
 */
public final class PasswordVault {

	/** Prefixes the answer on the channel the caller reads. */
	private static final String MARKER = "VAULT:";

	private PasswordVault() {
	}

	public static void main(String[] args) {
		// A dedicated copy of the standard output, taken before anything can write
		// to System.out: whatever else is printed goes to the standard error, and
		// the answer below goes through out alone.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out),
				true, StandardCharsets.UTF_8);
		System.setOut(System.err);

		JsonObject answer = new JsonObject();
		try {
			if (args.length < 1) {
				throw new IllegalArgumentException("project folder expected");
			}
			String input = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
			JsonObject request = JsonParser.parseString(input).getAsJsonObject();
			String op = string(request, "op");
			Path assets = Paths.get(args[0]).resolve("src").resolve("assets");

			switch (op) {
				case "check" -> check(assets, answer);
				case "get" -> get(assets, string(request, "name"), answer);
				case "set" -> set(assets, string(request, "name"), string(request, "value"));
				case "rekey" -> rekey(assets, string(request, "from"), string(request, "to"), answer);
				default -> throw new IllegalArgumentException("unknown op: " + op);
			}
			answer.addProperty("ok", true);
		} catch (Exception e) {
			answer.addProperty("ok", false);
			answer.addProperty("error", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		// A single println: the caller reads lines, Gson writes the answer without
		// a trailing newline.
		out.println(MARKER + new Gson().toJson(answer));
		out.flush();
	}

	static String string(JsonObject request, String letter) {
		return request.has(letter) && !request.get(letter).isJsonNull()
				? request.get(letter).getAsString() : "";
	}

	// ---------------------------------------------------------------- operations

	private static void check(Path assets, JsonObject answer) {
		String variable = LiveEnvironment.get("ATS_KEY");
		boolean set = variable != null && !variable.isEmpty();
		answer.addProperty("key", Passwords.usesDefaultKey() ? "default" : "ATS_KEY");
		// A variable set to something that is not a valid key is ignored.
		answer.addProperty("variableIgnored", set && !Passwords.isValidKey(variable));
		Passwords vault = new Passwords(assets);
		answer.addProperty("readable", vault.isReadable());
		answer.addProperty("count", vault.values().size());
	}

	private static void get(Path assets, String name, JsonObject answer) {
		Path file = passwordFile(assets, name);
		if (!Files.exists(file)) {
			throw new IllegalArgumentException("unknown password: " + name);
		}
		Passwords vault = readable(assets);
		answer.addProperty("value", vault.getPassword(name));
	}

	private static void set(Path assets, String name, String value) {
		Path file = passwordFile(assets, name);
		readable(assets).savePassword(name, value);
		if (!Files.exists(file)) {
			throw new IllegalStateException("the password could not be written");
		}
	}

	/** Reads an optional current key and writes every password with the resolved
	 * new one. The current key of this machine is used when none is sent. */
	static void rekey(Path assets, String survivor, String next, JsonObject answer) throws IOException {
		if (!next.isEmpty() && !Passwords.isValidKey(next)) {
			throw new IllegalArgumentException("the new key must be exactly "
					+ "16 printable ASCII characters");
		}
		if (!survivor.isEmpty() && !Passwords.isValidKey(survivor)) {
			throw new IllegalArgumentException("the current key must be exactly "
					+ "16 printable ASCII characters");
		}
		String from = survivor.isEmpty() ? Passwords.currentKey() : survivor;
		String to = Passwords.keyOrDefault(next);
		int changed = Passwords.rekey(assets, from, to);
		answer.addProperty("count", changed);
	}

	/** The vault must be opened before anything is written into it: if the running
	 * key cannot read it, a blind write would destroy the rest of the vault. */
	private static Passwords readable(Path assets) {
		Passwords vault = new Passwords(assets);
		if (!vault.isReadable()) {
			throw new IllegalStateException("the vault was encrypted with another key "
					+ "than this machine's ATS_KEY: "
					+ "nothing was read or written");
		}
		return vault;
	}

	/** A password file is named after the password: the name is the only thing the
	 * caller controls, so it must stay inside the directory. */
	static Path passwordFile(Path assets, String name) {
		if (!isValidName(name)) {
			throw new IllegalArgumentException("invalid password name");
		}
		return assets.resolve("secret").resolve(name + ".atsc");
	}

	static boolean isValidName(String name) {
		return name != null && !name.isEmpty() && name.length() <= 128
				&& !name.contains("/") && !name.contains("\\")
				&& !name.contains("..") && !name.contains("\u0000")
				&& !".".equals(name);
	}
}
