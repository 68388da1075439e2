/*
 * Runs another script, once or once per row of a data file, and copies its returned values into
 * variables. execute first builds the list of parameter sets with iterations. That method either
 * wraps the written parameters or reads rows through readData, then trims them by range and
 * shuffles them when random is set. On each loop pass and for each set, calledScript makes a fresh
 * instance, which is given the top script, a test name and its parameters before runTestMain. Any
 * failure ends the call as a CALL_SCRIPT_ERROR.
 */
package com.ats.script.actions;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.scripts.AtsCallSubscriptPython;
import com.ats.executor.scripts.AtsCallSubscriptScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.generator.variables.parameter.ApiDataSource;
import com.ats.generator.variables.parameter.ExcelDataSource;
import com.ats.generator.variables.parameter.Parameter;
import com.ats.generator.variables.parameter.ParameterList;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.logger.levels.AtsFailError;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Calls another script: <code>callscript[loop = N, range = 1-3, random] -&gt; name [-&gt; parameter]...
 * [=&gt; variable, variable]</code>. The name is an ATS script (<code>package.Name</code>) or a
 * subscript (<code>java://</code>, <code>js://</code>, <code>py://</code>); a single parameter that
 * names a data file (<code>assets:///data.csv</code>, <code>.csv</code>, <code>.json</code>,
 * <code>.xlsx[#sheet]</code>, <code>.api</code>) runs the script once per row, its values being the
 * parameters, by index and by column name; the returned values go into the variables.
 * <p>
 * A CSV file names its columns when all the cells of its first row are written <code>&lt;name&gt;</code>;
 * a JSON file is an array of objects (the keys name the columns) or of arrays; the first row of a
 * sheet names its columns.
 */
public class ActionCallScript extends ActionCondition {

	public static final String SCRIPT_LABEL = "callscript";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	/**
	 * Matched against trimmed, lowercased text: a value starting with assets: or file:, or ending
	 * in a data extension with an optional #sheet, e.g. "Users.XLSX#Sheet2".
	 */
	private static final Pattern DATA_FILE = Pattern.compile("^(assets:|file:).*|.*\\.(csv|json|xlsx|xls|api)(#.*)?$", Pattern.CASE_INSENSITIVE);

	private static final String ASSETS = "assets:";
	private static final String JAVA_SCHEME = "java://";
	private static final String JAVASCRIPT_SCHEME = "js://";
	private static final String PYTHON_SCHEME = "py://";

	private final CalculatedValue name;
	private final CalculatedValue[] parameters;
	private final CalculatedValue parameterFilePath;
	/**
	 * Receive the called script's return values by position.
	 */
	private final Variable[] returns;

	/**
	 * Changed only through the setters; 1 means a single pass over the parameter sets.
	 */
	private int loop = 1;
	private String range;
	private boolean random;

	public ActionCallScript(Script script, ExecuteOptions options, CalculatedValue name, CalculatedValue[] parameters, CalculatedValue parameterFilePath, Variable... returns) {
		super(script, options);
		this.name = name;
		this.parameters = parameters;
		this.parameterFilePath = parameterFilePath;
		this.returns = returns;
		// Runs after the fields are set, passing this action and the raw text of the file path, or
		// null when there is none.
		options.updateCallScript(this, parameterFilePath != null ? parameterFilePath.getData() : null);
	}

	/** Is a parameter of a call the reference of a data file? */
	public static boolean isDataFile(String value) {
		return DATA_FILE.matcher(value.trim().toLowerCase(Locale.ROOT)).matches();
	}

	public CalculatedValue getName() {
		return name;
	}

	public CalculatedValue getParameterFilePath() {
		return parameterFilePath;
	}

	public List<CalculatedValue> getParameters() {
		return Arrays.asList(parameters);
	}

	public Variable[] getReturns() {
		return returns;
	}

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		final String target = name.getCalculated().trim();
		try {
			// The parameter sets are built once and reused on each loop pass, so a random order is
			// the same in every pass.
			final List<ParameterList> iterations = iterations(ts);
			for (int i = 0; i < loop; i++) {
				for (ParameterList parameterList : iterations) {
					// A new instance for each run, so no state carries between runs except through
					// the returned values.
					final ActionTestScript called = calledScript(ts, target);
					// All three setters run before runTestMain: the called script runs under the
					// caller's top script, with the target as its test name and this run's
					// parameters.
					called.setTopScript(ts.getTopScript());
					called.setTestName(target);
					called.setParameterList(parameterList);
					called.runTestMain();
					final String[] values = called.getReturnValues();
					// Copies up to the shorter of the two arrays; each run overwrites the
					// variables, so after several runs they hold the last run's values.
					for (int r = 0; r < returns.length && r < values.length; r++) {
						returns[r].setData(values[r]);
					}
				}
			}
			// Reached only when every run completed; with loop 0 or no rows, nothing runs and the
			// call still succeeds.
			status.setNoError(target);
		} catch (AtsFailError e) {
			// An AtsFailError keeps its own message; other failures are reported as the target
			// followed by the exception.
			status.setError(ActionStatus.CALL_SCRIPT_ERROR, e.getMessage());
		} catch (IOException | ReflectiveOperationException | RuntimeException e) {
			status.setError(ActionStatus.CALL_SCRIPT_ERROR, target + " -> " + e);
		}
		// The duration ends on both success and failure.
		status.endDuration();
	}

	/**
	 * A new instance of the called script: the class generated from an ATS script, a Java subscript
	 * (<code>java://</code>) of the compiled project, or a JavaScript (<code>js://</code>) or Python
	 * (<code>py://</code>) subscript read from the project.
	 */
	private static ActionTestScript calledScript(ActionTestScript ts, String target) throws IOException, ReflectiveOperationException {
		final int scheme = target.indexOf("://");
		if (scheme < 0 || target.startsWith(JAVA_SCHEME)) {
			// The class needs an accessible no-argument constructor and must be an
			// ActionTestScript; otherwise execute reports the reflective or cast exception.
			return (ActionTestScript) Class.forName(target.substring(scheme < 0 ? 0 : scheme + 3)).getDeclaredConstructor().newInstance();
		}
		final Project project = ts.getProjectData();
		final String path = target.substring(scheme + 3).replace('.', '/');
		final AtsCallSubscriptScript subscript;
		if (target.startsWith(PYTHON_SCHEME)) {
			subscript = new AtsCallSubscriptPython();
			subscript.setScripCode(Files.readString(project.getPythonSourceFolder().resolve(path + ".py")));
			// Python subscripts also get the project's libs folder.
			subscript.setProjectFolder(Path.of(project.getFolderPath(), "libs").toString());
		} else if (target.startsWith(JAVASCRIPT_SCHEME)) {
			subscript = new AtsCallSubscriptScript();
			subscript.setScripCode(Files.readString(project.getJavascriptSourceFolder().resolve(path + ".js")));
		} else {
			throw new IllegalArgumentException("unknown kind of script: " + target);
		}
		return subscript;
	}

	/** The parameters of each run of the called script: those written, or one set per data row. */
	private List<ParameterList> iterations(ActionTestScript ts) throws IOException {
		final List<ParameterList> iterations = new ArrayList<>();
		if (parameterFilePath == null) {
			// Without a data file there is a single set, indexed 0, holding the written parameters
			// by index only.
			final ParameterList parameterList = new ParameterList(0);
			for (int i = 0; i < parameters.length; i++) {
				parameterList.addParameter(new Parameter(i, parameters[i].getCalculated()));
			}
			iterations.add(parameterList);
			return iterations;
		}
		final ExcelDataSource.Result data = readData(ts, parameterFilePath.getCalculated().trim());
		List<List<String>> rows = data.rows;
		// A range that does not match digits, dash, digits is ignored. The bounds are 1-based,
		// inclusive and clamped to the rows: with 10 rows, 2-4 keeps rows 2 to 4 and 0-30 keeps
		// all ten.
		if (range != null && range.matches("\\d+\\s*-\\s*\\d+")) {
			final String[] bounds = range.split("-");
			final int first = Math.max(1, Integer.parseInt(bounds[0].trim()));
			rows = rows.subList(Math.min(first - 1, rows.size()), Math.min(Integer.parseInt(bounds[1].trim()), rows.size()));
		}
		if (random) {
			// Copied first so the shuffle leaves the data rows, or the range's view over them,
			// untouched; since it runs after the range, it reorders only the rows kept.
			rows = new ArrayList<>(rows);
			Collections.shuffle(rows);
		}
		for (int r = 0; r < rows.size(); r++) {
			// The set index is the row's position after range and shuffle, not its row number in
			// the file.
			final ParameterList parameterList = new ParameterList(r);
			final List<String> row = rows.get(r);
			for (int i = 0; i < row.size(); i++) {
				// Cells beyond the named columns get a null name and can be reached by index only.
				parameterList.addParameter(new Parameter(i, i < data.columns.size() ? data.columns.get(i) : null, row.get(i)));
			}
			iterations.add(parameterList);
		}
		return iterations;
	}

	/** The columns and rows of a data file of the project, or of this machine. */
	private ExcelDataSource.Result readData(ActionTestScript ts, String reference) throws IOException {
		final String[] fileAndSheet = ExcelDataSource.splitSheet(reference);
		final String fileName = fileAndSheet[0];
		final Path assets = ts.getProjectData().getAssetsFolderPath();
		Path file;
		if (fileName.startsWith(ASSETS)) {
			file = assets.resolve(fileName.substring(ASSETS.length()).replaceFirst("^/+", ""));
		} else if (fileName.startsWith("file:")) {
			// A file: address is read as an absolute URI.
			file = Path.of(URI.create(fileName));
		} else {
			// A bare name is looked up in the assets folder first, then as a path on this machine.
			file = assets.resolve(fileName);
			if (!Files.exists(file)) {
				file = Path.of(fileName);
			}
		}
		// The kind of file is chosen from the name without its sheet part; only spreadsheets use
		// that part.
		final String lower = fileName.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".xlsx") || lower.endsWith(".xls")) {
			try (InputStream in = Files.newInputStream(file)) {
				return ExcelDataSource.read(in, file.getFileName().toString(), fileAndSheet[1], status);
			}
		}
		final String content = Files.readString(file);
		final ExcelDataSource.Result data = new ExcelDataSource.Result();
		data.columns = new ArrayList<>();
		data.rows = new ArrayList<>();
		if (lower.endsWith(".csv")) {
			try (CSVReader reader = new CSVReader(new StringReader(content))) {
				final List<String[]> lines = reader.readAll();
				// The first row is a header only when every trimmed cell is wrapped in angle
				// brackets with at least one character inside; e.g. "<login>,<pwd>" names the
				// columns login and pwd, while a single plain cell keeps the row as data.
				if (!lines.isEmpty() && Arrays.stream(lines.get(0)).allMatch(c -> c.trim().matches("<.+>"))) {
					Arrays.stream(lines.remove(0)).forEach(c -> data.columns.add(c.trim().substring(1, c.trim().length() - 1)));
				}
				lines.forEach(l -> data.rows.add(Arrays.asList(l)));
			} catch (CsvException e) {
				throw new IOException(e);
			}
		} else if (lower.endsWith(".json")) {
			// The root must be a JSON array, or the exception thrown here is reported by execute.
			for (JsonElement row : JsonParser.parseString(content).getAsJsonArray()) {
				final List<String> values = new ArrayList<>();
				if (row.isJsonObject()) {
					for (Map.Entry<String, JsonElement> cell : row.getAsJsonObject().entrySet()) {
						// Columns are the union of keys in first-seen order, so a row holds values
						// only for the columns known when it is read; a key first seen in row 3 is
						// absent from rows 1 and 2.
						if (!data.columns.contains(cell.getKey())) {
							data.columns.add(cell.getKey());
						}
					}
					for (String column : data.columns) {
						final JsonElement value = row.getAsJsonObject().get(column);
						// A missing key gives an empty string, and a nested object or array gives
						// its JSON text.
						values.add(value == null ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
					}
				} else {
					// Array rows add no column names; each of their cells is read with
					// getAsString.
					row.getAsJsonArray().forEach(v -> values.add(v.getAsString()));
				}
				data.rows.add(values);
			}
		} else if (lower.endsWith(ApiDataSource.EXTENSION)) {
			final ApiDataSource.Result result = ApiDataSource.read(content, status, ts);
			if (result == null) {
				// A null result fails the call with the current status message.
				throw new IOException(status.getMessage());
			}
			data.columns = result.columns;
			data.rows = result.rows;
		} else {
			throw new IOException("unknown kind of data file: " + fileName);
		}
		return data;
	}

	@Override
	public StringBuilder getJavaCode() {
		final StringBuilder code = getConditionJavaCode().append(name.getJavaCode()).append(", new CalculatedValue[] {");
		for (int i = 0; i < parameters.length; i++) {
			code.append(i > 0 ? ", " : "").append(parameters[i].getJavaCode());
		}
		// Rebuilds the constructor arguments: the name, the parameter array, the file path or
		// null, then the return variables by name.
		code.append("}, ").append(parameterFilePath != null ? parameterFilePath.getJavaCode() : "null");
		for (Variable v : returns) {
			code.append(", ").append(v.getName());
		}
		return code.append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		// Adds the name as written, not as calculated.
		keywords.add(name.getData());
		return keywords;
	}
}
