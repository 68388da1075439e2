/*
 * Generates Java from one ATS script that mixes many action kinds with a blank line, a disabled
 * action and an unparseable line, then compiles the result in memory with the system compiler. It
 * also checks that the rank in each generated exec call matches the parsed action's line and
 * points at the same source text that ScriptCheck and the healer find. Both tests write the script
 * under a src/main/ats/gen folder, so the generated class is gen.All.
 */
package com.ats.generator;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.parsers.Lexer;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.tools.ScriptCheck;

public class JavaGenerationTest {

	/**
	 * Every non-blank line after [ats-actions] becomes an action, including the commented click
	 * and "not an action". The blank line does not.
	 */
	private static final String SCRIPT = String.join("\n",
			"[ats-header]",
			"return -> $var(v) -> done",
			"[ats-variables]",
			"var -> v -> start",
			"[ats-actions]",
			"comment-step -> every kind of action",
			"channel-start -> c -> chrome -> headless",
			"",
			"goto-url -> http://127.0.0.1/",
			"text[wait-char = 5] -> \"quoted\" \\ text -> INPUT [id = a] -> FORM",
			"over -> DIV [index = 1]",
			"// click -> BUTTON",
			"click-double -> BUTTON [text = Go]",
			"click-right -> SPAN [xpath = //span]",
			"assert-count -> 3- -> LI",
			"assert-property -> value = x -> INPUT",
			"property-get -> value => v -> INPUT",
			"select -> index = 1 -> SELECT",
			"callscript[loop = 2, if($var(v) <> x)] -> forms.FillForm -> a -> b => v",
			"callscript[range = 1-2, random] -> checks.CheckRow -> assets:///data/rows.csv",
			"recall[loop = 3] -> $var(v)",
			"not an action",
			"channel-close -> c");

	/**
	 * The project comes from the sample folder, so the script is read with the sample's settings.
	 */
	private static AtsScript script(Path file) throws Exception {
		final Project project = Project.getProjectData(SampleProject.folder().toFile(), null, null);
		return new Lexer(project, new GeneratorReport(), Script.DEFAULT_CHARSET).loadScript(file.toFile());
	}

	@Test
	public void everyKindOfActionCompiles() throws Exception {
		final Path file = Files.createTempDirectory("ats-gen-").resolve("src/main/ats/gen/All.ats");
		Files.createDirectories(file.getParent());
		Files.writeString(file, SCRIPT);
		final String java = script(file).getJavaCode(Project.getProjectData(SampleProject.folder().toFile(), null, null));

		final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		// An in-memory source whose URI ends in All.java, matching the generated class name,
		// returning the generated code.
		final JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///gen/All.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return java;
			}
		};
		// Compiles into a temporary folder with the test classpath; on failure the diagnostics and
		// the code are printed.
		final boolean compiled = ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics,
				List.of("-d", Files.createTempDirectory("ats-gen-classes").toString(), "-cp", System.getProperty("java.class.path")), null,
				List.of(source)).call();
		assertTrue(compiled, diagnostics.getDiagnostics() + "\n" + java);
		// The commented click has rank 5 (comment-step 0, channel-start 1, goto-url 2, text 3,
		// over 4) and is kept as a commented-out exec call.
		assertTrue(java.contains("// disabled: exec(5, new ActionMouseKey("), java);
	}

	@Test
	public void generatedRanksPointAtTheSameLinesForEveryReader() throws Exception {
		final Path file = Files.createTempDirectory("ats-rank-").resolve("src/main/ats/gen/All.ats");
		Files.createDirectories(file.getParent());
		Files.writeString(file, SCRIPT);
		final AtsScript script = script(file);
		final String java = script.getJavaCode(Project.getProjectData(SampleProject.folder().toFile(), null, null));
		final List<String> source = Files.readAllLines(file);

		// the lines of the actions section as the healer reads them: non-blank lines after [ats-actions]
		final List<String> actionLines = new ArrayList<>();
		// The list index of each line equals its action rank.
		source.subList(source.indexOf("[ats-actions]") + 1, source.size()).stream().filter(l -> !l.isBlank()).forEach(actionLines::add);
		// the source line of each action, as ScriptCheck finds it
		final int[] checkLines = sourceLines(source, script);

		final Matcher exec = Pattern.compile("exec\\((\\d+),").matcher(java);
		int count = 0;
		while (exec.find()) {
			final int rank = Integer.parseInt(exec.group(1));
			// Ranks must run 0, 1, 2, … in the generated code, with no gap or repeat.
			assertEquals(rank, count++);
			assertEquals(script.getActions().get(rank).getLine(), rank);
			// checkLines holds 1-based line numbers, hence the minus one.
			final String line = source.get(checkLines[rank] - 1).trim();
			assertEquals(line, actionLines.get(rank));
		}
		// Each action line, including the unknown one, produced exactly one exec call.
		assertEquals(count, actionLines.size());
	}

	private static int[] sourceLines(List<String> source, AtsScript script) throws Exception {
		// sourceLines is not public, so it is reached by reflection and invoked with a null
		// receiver as a static method.
		final var method = ScriptCheck.class.getDeclaredMethod("sourceLines", List.class, List.class);
		method.setAccessible(true);
		return (int[]) method.invoke(null, source, script.getActions());
	}
}
