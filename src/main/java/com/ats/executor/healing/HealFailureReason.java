/*
 * Lists the reasons an AI heal can fail, each with an English and a French message. localize picks
 * the French table only when the language code, trimmed and lowercased, is exactly "fr"; null,
 * blank or any other code gives English. header, originalLabel and proposedLabel follow the same
 * rule for fixed report labels.
 */
package com.ats.executor.healing;

import java.util.Map;

public enum HealFailureReason {

	AGENT_LOOP_THREW, NO_PROPOSAL_SILENT, NO_FIX, MAX_ITERATIONS, PARSE_FAILED, RETRY_THREW, RETRY_DID_NOT_PASS,
	INTERNAL_ERROR, OPTION_NOT_FOUND;

	/**
	 * Map.of builds an immutable map. Each of the nine constants has an entry here and in FR, so
	 * EN.get never returns null for an enum value.
	 */
	private static final Map<HealFailureReason, String> EN = Map.of(AGENT_LOOP_THREW,
			"AI provider could not be reached", NO_PROPOSAL_SILENT, "AI did not return any candidate", NO_FIX,
			"AI concluded no suitable replacement element exists", MAX_ITERATIONS,
			"AI gave up after several attempts", PARSE_FAILED, "AI returned an invalid selector", RETRY_THREW,
			"The proposed selector raised an error", RETRY_DID_NOT_PASS,
			"The proposed selector did not match the element", INTERNAL_ERROR,
			"AI healing failed for a technical reason", OPTION_NOT_FOUND, "Option not found in the list");

	private static final Map<HealFailureReason, String> FR = Map.of(AGENT_LOOP_THREW,
			"Le fournisseur IA n'a pas pu être contacté", NO_PROPOSAL_SILENT,
			"L'IA n'a renvoyé aucun candidat", NO_FIX,
			"L'IA n'a trouvé aucun élément de remplacement adapté", MAX_ITERATIONS,
			"L'IA a abandonné après plusieurs tentatives", PARSE_FAILED,
			"L'IA a renvoyé un sélecteur invalide", RETRY_THREW,
			"Le sélecteur proposé a provoqué une erreur", RETRY_DID_NOT_PASS,
			"Le sélecteur proposé n'a pas retrouvé l'élément", INTERNAL_ERROR,
			"Le self-healing a échoué pour une raison technique", OPTION_NOT_FOUND,
			"Option absente de la liste");

	public String localize(String lang) {
		// For example, " FR " becomes "fr" and matches, but "fr-FR" is not exactly "fr", so it
		// falls through to English.
		String key = lang == null || lang.isBlank() ? "en" : lang.trim().toLowerCase();
		return switch (key) {
		// Falls back to the English text if a reason ever lacks a French entry.
		case "fr" -> FR.getOrDefault(this, EN.get(this));
		default -> EN.get(this);
		};
	}

	public static String header(String lang) {
		String key = lang == null || lang.isBlank() ? "en" : lang.trim().toLowerCase();
		return switch (key) {
		case "fr" -> "Self-healing IA tenté — sans succès";
		default -> "AI self-healing attempted — no fix";
		};
	}

	public static String originalLabel(String lang) {
		String key = lang == null || lang.isBlank() ? "en" : lang.trim().toLowerCase();
		return switch (key) {
		case "fr" -> "sélecteur initial";
		default -> "original selector";
		};
	}

	public static String proposedLabel(String lang) {
		String key = lang == null || lang.isBlank() ? "en" : lang.trim().toLowerCase();
		return switch (key) {
		case "fr" -> "sélecteur proposé par l'IA";
		default -> "selector proposed by AI";
		};
	}
}
