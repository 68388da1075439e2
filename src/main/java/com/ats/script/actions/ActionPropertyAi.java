package com.ats.script.actions;

/**
 * What the prompts of the AI properties share.
 */
public class ActionPropertyAi {

	/**
	 * The instruction that ends a prompt to have the answer written in a language.
	 *
	 * @param languageName the language in English ("French"), null when the provider has none
	 * @return the instruction, empty when no language is given: the model then answers as it will
	 */
	public static String consigneDeLangue(String languageName) {
		// Example: " French " gives " Write the answer in French."; null or blank gives "".
		return languageName == null || languageName.isBlank() ? "" : " Write the answer in " + languageName.trim() + ".";
	}
}
