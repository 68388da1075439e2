/*
 * Parses small ATS scripts written into a temporary pkg folder and checks what the Lexer extracts:
 * header fields, variables, returns, action ranks, options, disabled and unknown lines, and call
 * details. Scripts are read with the sample project, so $prj values resolve against its
 * properties.
 */
package com.ats.generator.parsers;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.GeneratorReport;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionAssertCount;
import com.ats.script.actions.ActionCallScript;
import com.ats.script.actions.ActionComment;
import com.ats.script.actions.ActionExecute;
import com.ats.script.actions.ActionExecuteElement;
import com.ats.script.actions.ActionText;

public class LexerTest {

	private static AtsScript read(String text) throws Exception {
		// The pkg folder under src/main/ats gives the script the qualified name pkg.Test.
		final Path folder = Files.createTempDirectory("ats-lexer-").resolve("src/main/ats/pkg");
		Files.createDirectories(folder);
		final Path file = Files.writeString(folder.resolve("Test.ats"), text);
		final Project project = Project.getProjectData(SampleProject.folder().toFile(), null, null);
		return new Lexer(project, new GeneratorReport(), Script.DEFAULT_CHARSET).loadScript(file.toFile());
	}

	@Test
	public void sectionsGiveHeaderVariablesReturnsAndActions() throws Exception {
		final AtsScript script = read("""
				[ats-header]
				author -> amartin
				groups -> smoke, fast
				created -> 2026-01-02 03:04:05
				return -> $var(total) -> done

				[ats-variables]
				var -> total -> $prj(greeting)
				var -> empty

				[ats-actions]
				comment-step -> first

				goto-url -> http://127.0.0.1/
				""");
		assertEquals(script.getQualifiedName(), "pkg.Test");
		assertEquals(script.getAuthor(), "amartin");
		assertEquals(script.getGroups(), List.of("smoke", "fast"));
		assertTrue(script.getCreatedAt().getTime() > 0);
		// Two values follow "return".
		assertEquals(script.getReturns().size(), 2);
		// $prj(greeting) resolves through the sample project; a var with no value reads as an
		// empty string.
		assertEquals(script.getVariableValue("total"), "hello");
		assertEquals(script.getVariableValue("empty"), "");
		// Two actions: the blank line between them does not count.
		assertEquals(script.getActionsCount(), 2);
		// the blank line is not an action: ranks follow the non-blank lines of the actions section
		assertEquals(script.getActions().get(1).getLine(), 1);
		assertEquals(script.getCommentStepCount(), 1);
		assertNull(script.getError());
	}

	@Test
	public void optionsGiveTriesStopPolicyAndCondition() throws Exception {
		final AtsScript script = read("""
				[ats-actions]
				text[try = 3, delay = 50, nofail, wait-char = 10] -> hi -> INPUT [id = a]
				click[if($var(x) = 1), 4] -> BUTTON
				""");
		final ActionText text = (ActionText) script.getActions().get(0);
		// nofail gives the continue-on-failure stop policy.
		assertEquals(text.getStopPolicy(), ActionExecute.TEST_CONTINUE_PASS);
		// The generated call ends with 3 tries, a 50 delay, the element, the text value and a
		// wait-char of 10.
		assertTrue(text.getJavaCode().toString().endsWith(", 3, 50, new SearchedElement(this, new ArrayList<>(List.of(\"INPUT [id = a]\"))), new CalculatedValue(this, \"hi\"), 10)"));

		final ActionExecute click = (ActionExecute) script.getActions().get(1);
		// Without nofail the action stops the test when it fails.
		assertEquals(click.getStopPolicy(), ActionExecute.TEST_STOP_FAIL);
		assertEquals(click.getCondition().getText(), "$var(x) = 1");
		assertFalse(click.getCondition().evaluate());
	}

	@Test
	public void disabledAndUnknownLinesStayActions() throws Exception {
		// Each of the three lines becomes an action, even though none runs.
		final AtsScript script = read("""
				[ats-actions]
				// click -> BUTTON [id = off]
				dance -> wildly
				click ->
				""");
		final List<Action> actions = script.getActions();
		assertEquals(actions.size(), 3);
		assertTrue(actions.get(0).isDisabled());
		assertEquals(actions.get(0).getCode(), "click -> BUTTON [id = off]");
		assertTrue(actions.get(0) instanceof ActionExecuteElement);
		// an unknown keyword, and a known one without its element, are read as comments
		assertEquals(((ActionComment) actions.get(1)).getType(), Lexer.UNKNOWN);
		assertEquals(((ActionComment) actions.get(2)).getType(), Lexer.UNKNOWN);
		assertEquals(script.getError(), "line 3: unknown action: dance -> wildly");
	}

	@Test
	public void callsKeepParametersDataFileLoopAndReturns() throws Exception {
		final AtsScript script = read("""
				[ats-actions]
				callscript[loop = 3] -> pkg.Sub -> a -> $var(b) => r1, r2
				callscript[range = 2-3, random] -> pkg.Sub -> assets:///data/rows.csv
				assert-count -> 2! -> LI
				""");
		final ActionCallScript first = (ActionCallScript) script.getActions().get(0);
		// Two parameters after the script name, and two names after the arrow as returns.
		assertEquals(first.getParameters().size(), 2);
		assertEquals(first.getReturns().length, 2);
		final AtsScript.CallDetail detail = script.getCalledScriptDetails().get(0);
		assertEquals(detail.params(), List.of("a", "$var(b)"));
		assertEquals(detail.loop(), 3);
		assertNull(detail.dataFile());

		final AtsScript.CallDetail data = script.getCalledScriptDetails().get(1);
		assertEquals(data.dataFile(), "assets:///data/rows.csv");
		assertEquals(data.range(), "2-3");
		assertTrue(data.random());
		assertEquals(script.getCalledScriptLineNumbers(), List.of(2, 3));

		final ActionAssertCount count = (ActionAssertCount) script.getActions().get(2);
		// "2!" is read as the operator "<>" with the value 2.
		assertEquals(count.getOperator(), "<>");
		assertEquals(count.getValue(), 2);
	}
}
