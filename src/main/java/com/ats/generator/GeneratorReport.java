package com.ats.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * What went wrong while scripts were read: one message per problem.
 */
public class GeneratorReport {

	/**
	 * Problems are kept in the order they were added. getProblems returns this list itself, not a
	 * copy.
	 */
	private final List<String> problems = new ArrayList<>();

	public GeneratorReport() {
	}

	public void addProblem(String problem) {
		problems.add(problem);
	}

	public List<String> getProblems() {
		return problems;
	}
}
