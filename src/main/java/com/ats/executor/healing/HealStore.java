/*
 * Writes the per-script contents of both registries to ats-heal.json in a folder, and reads that
 * file back into the per-suite tables. save deletes the file when both registries are empty;
 * otherwise it writes one JSON object with "proposals" and "attempts" arrays, timestamps as epoch
 * milliseconds. load registers every entry under each given suite and returns the number of
 * proposals read. A missing, unreadable or unparsable file, or an empty suite list, loads nothing
 * and returns 0.
 */
package com.ats.executor.healing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;

public final class HealStore {

	public static final String FILE_NAME = "ats-heal.json";

	private HealStore() {
	}

	public static void save(Path folder) throws IOException {
		Collection<HealProposal> proposals = HealProposalRegistry.all();
		Collection<HealAttempt> attempts = HealAttemptRegistry.all();
		Path file = folder.resolve(FILE_NAME);
		if (proposals.isEmpty() && attempts.isEmpty()) {
			Files.deleteIfExists(file);
			return;
		}
		JsonArray proposalList = new JsonArray();
		for (HealProposal h : proposals) {
			JsonObject o = new JsonObject();
			o.addProperty("actionName", h.actionName());
			o.addProperty("originalSelector", h.originalSelector());
			o.addProperty("proposedSelector", h.proposedSelector());
			o.addProperty("scriptName", h.scriptName());
			o.addProperty("scriptPath", h.scriptPath());
			o.addProperty("line", h.line());
			o.addProperty("provider", h.provider());
			o.addProperty("model", h.model());
			// A null timestamp is written as 0, and instant turns 0 back into null, so the null
			// survives the round trip.
			o.addProperty("timestamp", millis(h.timestamp()));
			o.addProperty("element", h.element());
			proposalList.add(o);
		}
		JsonArray attemptList = new JsonArray();
		for (HealAttempt h : attempts) {
			JsonObject o = new JsonObject();
			o.addProperty("actionName", h.actionName());
			o.addProperty("originalSelector", h.originalSelector());
			o.addProperty("proposedSelector", h.proposedSelector());
			// The reason is stored by enum constant name, which load reads back with valueOf.
			o.addProperty("reason", h.reason() == null ? null : h.reason().name());
			o.addProperty("providerLang", h.providerLang());
			o.addProperty("providerName", h.providerName());
			o.addProperty("providerModel", h.providerModel());
			o.addProperty("scriptName", h.scriptName());
			o.addProperty("line", h.line());
			o.addProperty("timestamp", millis(h.timestamp()));
			attemptList.add(o);
		}
		JsonObject root = new JsonObject();
		root.add("proposals", proposalList);
		root.add("attempts", attemptList);
		Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
	}

	public static int load(Path folder, Collection<String> suites) {
		Path file = folder.resolve(FILE_NAME);
		// Loaded entries only go into suite tables, so with no suites there is nowhere to put
		// them.
		if (!Files.isRegularFile(file) || suites.isEmpty()) {
			return 0;
		}
		JsonObject root;
		try {
			// Any read or parse failure, including a top-level value that is not an object,
			// returns 0 without registering anything.
			root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			return 0;
		}
		int count = 0;
		for (JsonElement e : array(root, "proposals")) {
			JsonObject o = e.getAsJsonObject();
			HealProposal h = new HealProposal(str(o, "actionName"), str(o, "originalSelector"),
					str(o, "proposedSelector"), str(o, "scriptName"), str(o, "scriptPath"), num(o, "line"),
					str(o, "provider"), str(o, "model"), instant(o), str(o, "element"));
			for (String suite : suites) {
				HealProposalRegistry.registerForSuite(suite, h);
			}
			// Only proposals are counted; attempts are registered but not included in the returned
			// number.
			count++;

		}
		for (JsonElement e : array(root, "attempts")) {
			JsonObject o = e.getAsJsonObject();
			HealFailureReason reason = null;

			try {
				// valueOf throws on a null or unknown name; the catch leaves the reason null in
				// both cases.
				reason = HealFailureReason.valueOf(str(o, "reason"));
			} catch (Exception ex) {
			}
			HealAttempt h = new HealAttempt(str(o, "actionName"), str(o, "originalSelector"),
					str(o, "proposedSelector"), reason, str(o, "providerLang"), str(o, "providerName"),
					str(o, "providerModel"), str(o, "scriptName"), num(o, "line"), instant(o));
			for (String suite : suites) {
				HealAttemptRegistry.registerForSuite(suite, h);
			}
		}
		return count;
	}

	private static long millis(Instant t) {
		return t == null ? 0L : t.toEpochMilli();
	}

	private static JsonArray array(JsonObject o, String name) {
		return (o.has(name) && o.get(name).isJsonArray()) ? o.getAsJsonArray(name) : new JsonArray();
	}

	private static String str(JsonObject o, String name) {
		return (o.has(name) && !o.get(name).isJsonNull()) ? o.get(name).getAsString() : null;
	}

	private static int num(JsonObject o, String name) {
		// A missing or null field gives 0, which is also what a missing line number reads as.
		return (o.has(name) && !o.get(name).isJsonNull()) ? o.get(name).getAsInt() : 0;
	}

	private static Instant instant(JsonObject o) {
		long ms = (o.has("timestamp") && !o.get("timestamp").isJsonNull()) ? o.get("timestamp").getAsLong() : 0L;
		// Only positive millisecond values become an Instant; 0 or a negative value gives null.
		return ms > 0 ? Instant.ofEpochMilli(ms) : null;
	}
}
