package com.ats;

import com.ats.executor.ActionStatus;
import com.ats.generator.GeneratorReport;
import com.ats.generator.parsers.Lexer;
import com.ats.generator.variables.parameter.ExcelDataSource;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.Script;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Command-line script tree generator.
 */
public class ScriptTree {

	/** Sentinel script name requesting the list of callers instead of the tree. */
	public static final String CALLERS_OPTION = "--callers";

	private static final String LIB_SOURCES_FOLDER = ".agilitest/lib-sources";
	
	/** Prefix of the leaf name of a Web Service test check-point. */
	private static final String WEB_SERVICE_PREFIX = "ws://";

	private static class TreeNode {
		final String packageName;
		final String scriptName;
		boolean disabled;
		boolean conditional;
		boolean missing;
		String conditionText;
		int lineNumber = -1;
		Iteration iteration = Iteration.NONE;
		final List<TreeNode> children = new ArrayList<>();

		TreeNode(String packageName, String scriptName) {
			this.packageName = packageName;
			this.scriptName = scriptName;
		}
	}

	public static void main(String[] args) {
		// arguments: project folder, destination file, sub-script name (optional, empty = whole project)
		if (args.length < 2 || args[0].isBlank() || args[1].isBlank()) {
			System.err.println("usage: ScriptTree <projectFolder> <outputFile> [scriptName|--callers]");
			System.exit(1);
		}

		File projectFolder = new File(args[0]);
		Path outputPath = Path.of(args[1]);
		// A blank third argument counts as absent and the whole project is generated.
		String targetScript = args.length >= 3 && !args[2].isBlank() ? args[2] : null;
		String json = CALLERS_OPTION.equals(targetScript) ? listCallers(projectFolder)
				: generate(projectFolder, targetScript);

		try {
			// A bare file name has no parent, so there is no folder to create.
			if (outputPath.getParent() != null) {
				Files.createDirectories(outputPath.getParent());
			}
			Files.writeString(outputPath, json, StandardCharsets.UTF_8);
			System.out.println("tree written to " + outputPath);
		} catch (IOException e) {
			System.err.println("error writing file: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Generates the script tree as JSON for the whole project.
	 */
	public static String generate(File projectFolder) {
		return generateInternal(projectFolder, null);
	}

	/**
	 * Generates the script tree as JSON. When targetScript is provided, returns
	 * the subtree rooted at that script instead of the full project tree.
	 * Scripts are then parsed on demand, only those reached from the target.
	 */
	public static String generate(File projectFolder, String targetScript) {
		if (targetScript == null || targetScript.isBlank()) {
			return generateInternal(projectFolder, null);
		}

		Project project = validProject(projectFolder);
		Loader loader = new Loader(project);
		AtsScript target = loader.get(targetScript);
		// An unknown target name is not an error: the full project tree is returned.
		if (target == null) {
			// script introuvable -> repli sur l'arborescence complète
			return generateInternal(projectFolder, targetScript);
		}

		StringBuilder json = new StringBuilder("[\n");
		writeNodeJson(buildLazyNode(target, loader, new HashSet<>()), json, 1);
		return json.append("\n]").toString();
	}
	
	/**
	 * Returns every script making calls as a flat JSON list [{"n","d"}] ordered alphabetically
	 * (d = number of calls made). Scans the text of the ATS sources without parsing them, counting
	 * the call-subscript actions and the Web Service tests.
	 */
	public static String listCallers(File projectFolder) {
		Project project = validProject(projectFolder);
		
		Path root = project.getAtsSourceFolder();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(f -> f.toString().endsWith(".ats")).collect(Collectors.toList());
		} catch (IOException e) {
			return "[]";
		}
		
		// Files are scanned in parallel; the sort afterwards makes the output order independent of
		// that, and files with no calls are left out.
		List<Caller> callers = files.parallelStream()
				.map(f -> new Caller(qualifiedNameOf(root, f), countSubscriptCalls(f)))
				.filter(c -> c.calls > 0)
				.sorted((a, b) -> a.qualifiedName.compareTo(b.qualifiedName))
				.collect(Collectors.toList());
		
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < callers.size(); i++) {
			Caller c = callers.get(i);
			if (i > 0) {
				json.append(",");
			}
			json.append("{\"n\":\"").append(escapeJson(c.qualifiedName)).append("\",\"d\":").append(c.calls).append("}");
		}
		json.append("]");
		return json.toString();
	}
	
	private static final class Caller {
		
		final String qualifiedName;
		final int calls;
		
		Caller(String qualifiedName, int calls) {
			this.qualifiedName = qualifiedName;
			this.calls = calls;
		}
	}
	
	private static Project validProject(File projectFolder) {
		Project project = Project.getProjectData(projectFolder, null, null);
		// Each entry point checks the project here, so an invalid folder fails with an exception
		// before anything is written.
		if (!project.isValidated()) {
			throw new IllegalArgumentException("invalid ATS project folder: " + projectFolder.getAbsolutePath());
		}
		return project;
	}

	/**
	 * On-demand script loader: keeps a name->file index of the project (own
	 * sources first, then library sources) and parses a script only when asked
	 * for.
	 */
	private static final class Loader {

		private final Lexer lexer;
		private final Map<String, Path> index = new HashMap<>();
		private final Map<String, AtsScript> parsed = new HashMap<>();
		/**
		 * Names of the external code a test can call (java://, js:// and py://), known here in
		 * addition to the ATS files so that a call to one of them is not reported missing.
		 */
		private final Set<String> codeNames = new HashSet<>();
		/**
		 * The data folders where {@code assets:///} references are looked up — the project's own
		 * assets folder first, then those bundled with each library.
		 */
		final List<Path> assets = new ArrayList<>();

		Loader(Project project) {
			this.lexer = new Lexer(project, new GeneratorReport(), Script.DEFAULT_CHARSET);
			this.assets.add(project.getAssetsFolderPath());
			// source du projet prioritaire sur les bibliothèques en cas de nom identique
			indexer(project.getAtsSourceFolder(), false);
			indexerCode(project.getJavaSourceFolder(), "java://", ".java");
			indexerCode(project.getJavascriptSourceFolder(), "js://", ".js");
			indexerCode(project.getPythonSourceFolder(), "py://", ".py");
			Path bibliotheques = Path.of(project.getFolderPath(), LIB_SOURCES_FOLDER);
			if (Files.isDirectory(bibliotheques)) {
				try (Stream<Path> libs = Files.list(bibliotheques)) {
					libs.filter(dir -> Files.isDirectory(dir)).forEach(lib -> {
						Path sources = lib.resolve("src").resolve("main");
						indexer(sources.resolve("ats"), true);
						indexerCode(sources.resolve("java"), "java://", ".java");
						indexerCode(sources.resolve("javascript"), "js://", ".js");
						indexerCode(sources.resolve("python"), "py://", ".py");
						Path donnees = lib.resolve("src").resolve("assets");
						if (Files.isDirectory(donnees)) {
							this.assets.add(donnees);
						}
					});
				} catch (IOException ignored) {
					// bibliothèques illisibles : ignorées
				}
			}
		}

		/**
		 * Indexes the code files of a folder under their prefixed dotted name
		 * ({@code java://x.y.Z}), so a call to one of them can be found.
		 */
		private void indexerCode(Path racine, String prefixe, String extension) {
			if (!Files.isDirectory(racine)) {
				return;
			}
			try (Stream<Path> walk = Files.walk(racine)) {
				walk.filter(f -> f.toString().endsWith(extension)).forEach(f -> {
					String relatif = racine.relativize(f).toString();
					String sansExtension = relatif.substring(0, relatif.length() - extension.length());
					codeNames.add(prefixe + sansExtension.replace(File.separatorChar, '.').replace('/', '.'));
				});
			} catch (IOException ignored) {
				// ignoré
			}
		}

		private void indexer(Path racine, boolean secondaire) {
			try (Stream<Path> walk = Files.walk(racine)) {
				// Library sources go in with putIfAbsent and the project's own sources with put,
				// so a project script always wins over a library script of the same name whatever
				// order the folders are walked in; the project folder is indexed first, before any
				// library.
				walk.filter(f -> f.toString().endsWith(".ats")).forEach(f -> {
					String nom = qualifiedNameOf(racine, f);
					if (secondaire) {
						index.putIfAbsent(nom, f);
					} else {
						index.put(nom, f);
					}
				});
			} catch (IOException ignored) {
				// ignoré
			}
		}

		/**
		 * True when this is the name of a Web Service check-point, of a known script or of known
		 * external code ({@code java://}, {@code js://} or {@code py://}): not to be considered
		 * missing.
		 */
		boolean knows(String name) {
			// A Web Service check-point is a check inside the test itself, never a file to find,
			// so it is never flagged missing.
			if (name.startsWith(WEB_SERVICE_PREFIX)) {
				// un point de contrôle de Test Web Service : jamais « manquant »
				return true;
			}
			if (name.contains("://")) {
				return codeNames.contains(name);
			}
			return index.containsKey(name);
		}

		AtsScript get(String qualifiedName) {
			// A name that has no file is cached as null too, so repeated lookups of a missing
			// script never touch the index or the lexer again.
			if (parsed.containsKey(qualifiedName)) {
				return parsed.get(qualifiedName);
			}
			Path path = index.get(qualifiedName);
			AtsScript script = (path == null) ? null : new AtsScript(lexer, path);
			parsed.put(qualifiedName, script);
			return script;
		}
	}

	/**
	 * Builds a node expanding only the calls of that script, recursively and
	 * lazily (parses only the scripts actually reached).
	 */
	private static TreeNode buildLazyNode(AtsScript script, Loader loader, Set<String> visited) {
		TreeNode node = new TreeNode(script.getPackageName(), script.getName());
		String qName = script.getQualifiedName();

		// The visited set is copied for each child, so it only holds the current call path: a
		// script called from two branches is expanded in both, and only a true cycle stops here,
		// as a node without children.
		if (visited.contains(qName)) {
			return node;
		}
		visited.add(qName);

		for (Call call : callsOf(script, loader)) {
			if (call.webService) {
				// un point de contrôle de Test Web Service : feuille, sans résolution ni expansion
				TreeNode leaf = new TreeNode("", WEB_SERVICE_PREFIX + call.name);
				leaf.disabled = call.disabled;
				leaf.conditional = call.conditional;
				leaf.conditionText = call.conditionText;
				leaf.lineNumber = call.line;
				leaf.iteration = call.iteration;
				node.children.add(leaf);
				continue;
			}
			if (call.disabled) {
				// désactivé : jamais exécuté, donc jamais parcouru
				TreeNode leaf = leafNode(call.name);
				leaf.disabled = true;
				leaf.missing = !loader.knows(call.name);
				leaf.lineNumber = call.line;
				leaf.iteration = call.iteration;
				node.children.add(leaf);
				continue;
			}
			AtsScript callee = loader.get(call.name);
			TreeNode childNode;
			if (callee != null) {
				// A fresh copy of visited keeps sibling branches independent; sharing one set
				// would hide a script's calls everywhere after its first appearance.
				childNode = buildLazyNode(callee, loader, new HashSet<>(visited));
			} else {
				childNode = leafNode(call.name);
				// missing only when the name is neither a known script nor known code
				childNode.missing = !loader.knows(call.name);
			}
			childNode.conditional = call.conditional;
			childNode.conditionText = call.conditionText;
			childNode.lineNumber = call.line;
			childNode.iteration = call.iteration;
			node.children.add(childNode);
		}

		return node;
	}

	/**
	 * A call toward another script or a Web Service check-point: its name and its display metadata.
	 */
	private static final class Call {

		final String name;
		final boolean webService;
		final boolean disabled;
		final boolean conditional;
		final String conditionText;
		final int line;
		final Iteration iteration;

		Call(String name, boolean webService, boolean disabled, boolean conditional, String conditionText,
				int line) {
			this(name, webService, disabled, conditional, conditionText, line, Iteration.NONE);
		}

		Call(String name, boolean webService, boolean disabled, boolean conditional, String conditionText,
				int line, Iteration iteration) {
			this.name = name;
			this.webService = webService;
			this.disabled = disabled;
			this.conditional = conditional;
			this.conditionText = conditionText;
			this.line = line;
			this.iteration = iteration == null ? Iteration.NONE : iteration;
		}
	}

	/**
	 * How one call is iterated: its parameters, its loop count, and where its data comes from —
	 * plus a preview of that data when it is a local file.
	 */
	private record Iteration(List<String> params, int loop, String dataFile, String range,
			boolean random, boolean table, String element, List<String> columns, List<List<String>> rows,
			int rowCount, boolean missing) {

		static final Iteration NONE = new Iteration(List.of(), 1, null, null, false, false, null, List.of(),
				List.of(), -1, false);

		boolean isEmpty() {
			return params.isEmpty() && loop <= 1 && dataFile == null && !table && element == null;
		}
	}

	/**
	 * The calls of a script: its {@code Call-Subscript} actions and its Web Service test check-points,
	 * carrying their metadata; when both kinds are present they are ordered by line.
	 */
	private static List<Call> callsOf(AtsScript script, Loader loader) {
		List<Call> calls = new ArrayList<>();
		List<String> names = script.getCalledScriptNames();
		List<Boolean> disabledFlags = script.getCalledScriptDisabled();
		List<Boolean> conditionalFlags = script.getCalledScriptConditional();
		List<Integer> lines = script.getCalledScriptLineNumbers();
		List<String> conditions = script.getCalledScriptConditionText();
		List<AtsScript.CallDetail> details = script.getCalledScriptDetails();
		for (int i = 0; i < names.size(); i++) {
			// The metadata lists may be shorter than the names list; every missing entry falls
			// back to not disabled, not conditional, no condition text, line -1 and no iteration.
			calls.add(new Call(names.get(i), false,
					i < disabledFlags.size() && disabledFlags.get(i),
					i < conditionalFlags.size() && conditionalFlags.get(i),
					i < conditions.size() ? conditions.get(i) : null,
					i < lines.size() ? lines.get(i) : -1,
					i < details.size() ? iterationOf(details.get(i), loader.assets) : Iteration.NONE));
		}
		List<String> wsNames = script.getCalledWebServiceNames();
		List<Boolean> wsDisabled = script.getCalledWebServiceDisabled();
		List<Boolean> wsConditional = script.getCalledWebServiceConditional();
		List<Integer> wsLines = script.getCalledWebServiceLineNumbers();
		List<String> wsConditions = script.getCalledWebServiceConditionText();
		for (int i = 0; i < wsNames.size(); i++) {
			calls.add(new Call(wsNames.get(i), true,
					i < wsDisabled.size() && wsDisabled.get(i),
					i < wsConditional.size() && wsConditional.get(i),
					i < wsConditions.size() ? wsConditions.get(i) : null,
					i < wsLines.size() ? wsLines.get(i) : -1));
		}
		// Subscript calls and Web Service check-points come from separate lists, so they only need
		// merging by line when both kinds exist; a line of -1 sorts as Integer.MAX_VALUE, so calls
		// with no known line go last. The sort is stable, so ties keep their list order.
		if (!wsNames.isEmpty()) {
			// séquence mixte : triée par numéro de ligne, les lignes inconnues en dernier
			calls.sort((a, b) -> Integer.compare(
					a.line < 0 ? Integer.MAX_VALUE : a.line, b.line < 0 ? Integer.MAX_VALUE : b.line));
		}
		return calls;
	}

	/**
	 * Translates an action's iteration configuration. The parameters and the loop count are read as
	 * written — only their length is bounded; the data source, though, is opened so its columns and
	 * its first rows can be shown.
	 */
	private static Iteration iterationOf(AtsScript.CallDetail detail, List<Path> assets) {
		if (detail == null) {
			return Iteration.NONE;
		}
		List<String> params = new ArrayList<>();
		for (String value : detail.params()) {
			params.add(trimValue(value));
		}
		String dataFile = detail.dataFile();
		List<String> columns = List.of();
		List<List<String>> rows = List.of();
		int rowCount = -1;
		boolean missing = false;
		if (dataFile != null) {
			String[] fichierEtOnglet = ExcelDataSource.splitSheet(dataFile);
			// splitSheet gives the file part at index 0 and the sheet name at index 1, and only
			// the sheet is passed to the Excel reader.
			Path file = localDataFile(fichierEtOnglet[0], assets);
			if (file != null && Files.isReadable(file)) {
				Apercu apercu = lireLeFichier(file, fichierEtOnglet[1]);
				if (apercu != null) {
					columns = apercu.columns();
					rows = apercu.rows();
					rowCount = apercu.rowCount();
				}
			} else if (cheminLocal(dataFile)) {
				// un chemin local introuvable : signalé manquant
				missing = true;
			} // une url·redis·http·api n'est pas un fichier de données local : rien à en dire ici
		}
		if (detail.table() != null) {
			// la table littérale se lit là où elle est : ses premières lignes
			Apercu decoupe = decouperLaTable(detail.table());
			if (decoupe != null) {
				columns = decoupe.columns();
				rows = decoupe.rows();
				rowCount = decoupe.rowCount();
			}
		}
		Iteration iteration = new Iteration(List.copyOf(params), detail.loop(), dataFile, detail.range(),
				detail.random(), detail.table() != null, detail.element(), List.copyOf(columns),
				List.copyOf(rows), rowCount, missing);
		// Collapsing to NONE keeps a call with no iteration from writing any iteration keys.
		return iteration.isEmpty() ? Iteration.NONE : iteration;
	}

	/**
	 * Lit les premières lignes d'une table littérale. Une table qui tient un appel de fonction n'est
	 * pas découpée : null.
	 */
	private static Apercu decouperLaTable(AtsScript.Split split) {
		String valeur = split.value();
		// A table holding a $name( call only gets its value when the test runs, so it is not split
		// for the preview.
		if (valeur == null || valeur.isEmpty() || VARIABLE.matcher(valeur).find()) {
			return null;
		}
		String[] lignes = split.rowSeparator() == null ? new String[] { valeur }
				: valeur.split(Pattern.quote(split.rowSeparator()));
		List<List<String>> montrees = new ArrayList<>();
		for (String ligne : Arrays.asList(lignes).subList(0, Math.min(lignes.length, ROWS_SHOWN))) {
			List<String> cellules = new ArrayList<>();
			if (split.columnSeparator() == null) {
				cellules.add(trimValue(ligne));
			} else {
				for (String cellule : ligne.split(Pattern.quote(split.columnSeparator()))) {
					cellules.add(trimValue(cellule));
				}
			}
			montrees.add(cellules);
		}
		// on n'y compte que les lignes ; une cellule ne fait pas une ligne
		return new Apercu(List.of(), montrees, lignes.length);
	}

	/** Un appel de fonction ({@code $nom(}) dans une valeur. */
	private static final Pattern VARIABLE = Pattern.compile("\\$[a-zA-Z]+\\(");

	/** The one preview a file can give, whatever its format: its columns and its first rows. */
	record Apercu(List<String> columns, List<List<String>> rows, int rowCount) {}

	/**
	 * The preview of a local data file: its named columns and its first rows, values trimmed.
	 * Excel, CSV, properties and JSON files are read. Null when the file cannot be read or is an
	 * {@code .api} file.
	 */
	static Apercu lireLeFichier(Path file) {
		return lireLeFichier(file, null);
	}

	/**
	 * Lit un fichier local de données, l'onglet donné pour un classeur Excel. Un {@code .api} n'est
	 * pas lu : null.
	 */
	static Apercu lireLeFichier(Path file, String onglet) {
		String nom = file.getFileName().toString().toLowerCase();
		try {
			if (nom.endsWith(".api")) {
				return null;
			}
			if (nom.endsWith(".xlsx")) {
				return lireExcel(file, onglet);
			}
			String contenu = Files.readString(file, Script.DEFAULT_CHARSET);
			if (nom.endsWith(".csv")) {
				return lireCsv(contenu);
			}
			if (nom.endsWith(".properties")) {
				return lireProperties(contenu);
			}
			// A file with any other extension is tried as JSON first, and read as CSV when it does
			// not parse.
			Apercu json = lireJson(contenu);
			// un contenu qui n'est pas du JSON lisible est lu comme un CSV
			return json != null ? json : lireCsv(contenu);
		} catch (Exception unreadable) {
			// affiche l'appel seul plutôt que de le casser
			return null;
		}
	}

	/**
	 * The local rendering of a data path. Only {@code assets:///} and {@code file://} are local data;
	 * a bare path too — read from the data folders where one exists, as given otherwise. Any other
	 * scheme is not a local file: null.
	 */
	private static Path localDataFile(String raw, List<Path> assets) {
		String value = raw.trim();
		// The three slashes are removed, so the rest resolves against each data folder in order,
		// the project's folder first.
		if (value.startsWith("assets:///")) {
			String relative = value.substring("assets:///".length()).replace('/', File.separatorChar);
			return premierLisible(assets, relative);
		}
		if (value.startsWith("file://")) {
			try {
				return Path.of(URI.create(value));
			} catch (Exception malformed) {
				return null;
			}
		}
		if (value.contains("://")) {
			// autre schéma : pas un fichier local
			return null;
		}
		try {
			Path relatif = premierLisible(assets, value);
			// A bare path is looked up in the data folders first; when none holds it, the path is
			// used as given, relative to the working directory.
			return relatif != null ? relatif : Path.of(value);
		} catch (Exception invalid) {
			return null;
		}
	}

	/**
	 * Whether the data path points to a file on this machine — a file whose presence can be checked.
	 * {@code assets:///} and {@code file://} name one plainly, as does a bare path; only the other
	 * schemes fetch their data from somewhere else, where no local file is expected.
	 */
	private static boolean cheminLocal(String raw) {
		String value = raw.trim();
		return value.startsWith("assets:///") || value.startsWith("file://")
				|| !value.contains("://");
	}

	/** The first local data folder that holds the reference. */
	private static Path premierLisible(List<Path> assets, String relatif) {
		if (assets == null) {
			return null;
		}
		for (Path racine : assets) {
			Path candidat = racine.resolve(relatif);
			if (Files.isReadable(candidat)) {
				return candidat;
			}
		}
		return null;
	}

	/**
	 * Lit un classeur Excel avec la source de données Excel — seuls en sont gardés les en-têtes et
	 * les premières lignes.
	 */
	private static Apercu lireExcel(Path file, String onglet) throws Exception {
		try (InputStream in = Files.newInputStream(file)) {
			ActionStatus status = new ActionStatus();
			ExcelDataSource.Result r = ExcelDataSource.read(in, file.getFileName().toString(), onglet,
					status);
			if (r == null) {
				return null;
			}
			List<List<String>> montrees = new ArrayList<>();
			for (List<String> ligne : r.rows.subList(0, Math.min(r.rows.size(), ROWS_SHOWN))) {
				List<String> cellules = new ArrayList<>();
				ligne.forEach(c -> cellules.add(trimValue(c)));
				montrees.add(cellules);
			}
			return new Apercu(r.columns, montrees, r.rows.size());
		}
	}

	/** Le CSV, avec sa première ligne en en-tête quand elle nomme les colonnes ({@code <nom>}). */
	private static Apercu lireCsv(String contenu) throws Exception {
		try (CSVReader reader = new CSVReaderBuilder(new StringReader(contenu))
				.withCSVParser(new RFC4180ParserBuilder().build()).build()) {
			List<String[]> lignes = reader.readAll();
			List<String> nommees = namedColumns(lignes.isEmpty() ? null : lignes.get(0));
			// When the first row names the columns it is not data, so the row count leaves it out.
			List<String[]> valeurs = nommees == null ? lignes : lignes.subList(1, lignes.size());
			List<List<String>> montrees = new ArrayList<>();
			for (String[] ligne : valeurs.subList(0, Math.min(valeurs.size(), ROWS_SHOWN))) {
				List<String> cellules = new ArrayList<>();
				for (String cellule : ligne) {
					cellules.add(trimValue(cellule));
				}
				montrees.add(cellules);
			}
			return new Apercu(nommees == null ? List.of() : nommees, montrees, valeurs.size());
		}
	}

	/** Les lignes d'un properties, comme la source de données les lit : une entrée clé = valeur. */
	private static Apercu lireProperties(String contenu) {
		List<List<String>> montrees = new ArrayList<>();
		int total = 0;
		// The -1 limit keeps trailing empty strings; a trailing newline leaves one final empty
		// entry, which is skipped below, but an empty line in the middle still counts.
		String[] lignes = contenu.split("\\r?\\n", -1);
		for (int i = 0; i < lignes.length; i++) {
			String ligne = lignes[i];
			if (i == lignes.length - 1 && ligne.isEmpty()) {
				continue;
			}
			total++;
			if (montrees.size() < ROWS_SHOWN) {
				// An '=' at index 0 has no key before it, so that line is shown as it is.
				int egal = ligne.indexOf('=');
				montrees.add(List.of(egal > 0 ? trimValue(ligne.substring(0, egal)) + " = "
						+ trimValue(ligne.substring(egal + 1)) : trimValue(ligne)));
			}
		}
		return new Apercu(List.of(), montrees, total);
	}

	/**
	 * The JSON preview: an array of objects whose keys name the columns, an object of column arrays,
	 * or a {@code paramNames}/{@code paramValues} column definition. Another object gives an empty
	 * preview; anything else, or text that is not JSON, gives none.
	 */
	static Apercu lireJson(String contenu) {
		JsonElement element;
		try {
			element = JsonParser.parseString(contenu);
		} catch (Exception pasDuJson) {
			return null;
		}
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonArray()) {
			List<List<String>> montrees = new ArrayList<>();
			List<String> colonnes = new ArrayList<>();
			int total = 0;
			for (JsonElement ligne : element.getAsJsonArray()) {
				if (!ligne.isJsonObject()) {
					continue;
				}
				total++;
				// The columns come from the keys of the first object only; later objects with
				// other keys still add their values in their own key order.
				if (colonnes.isEmpty()) {
					colonnes.addAll(ligne.getAsJsonObject().keySet());
				}
				if (montrees.size() < ROWS_SHOWN) {
					List<String> cellules = new ArrayList<>();
					ligne.getAsJsonObject().entrySet()
							.forEach(entry -> cellules.add(trimValue(texteJson(entry.getValue()))));
					montrees.add(cellules);
				}
			}
			return new Apercu(colonnes, montrees, total);
		}
		if (!element.isJsonObject()) {
			return null;
		}
		JsonObject objet = element.getAsJsonObject();
		// une définition de colonnes : ses valeurs sont des paramValues
		if (objet.has("paramNames") && objet.has("paramValues") && objet.size() == 2) {
			try {
				JsonArray noms = objet.get("paramNames").getAsJsonArray();
				JsonArray valeurs = objet.get("paramValues").getAsJsonArray();
				if (noms.size() == valeurs.size()) {
					List<String> colonnes = new ArrayList<>();
					noms.forEach(x -> colonnes.add(trimValue(texteJson(x))));
					List<JsonArray> colonnesValeurs = new ArrayList<>();
					valeurs.forEach(x -> colonnesValeurs.add(x.getAsJsonArray()));
					return parColonnes(colonnes, colonnesValeurs);
				}
			} catch (IllegalStateException notTabular) {
				// un paramValue qui n'est pas un tableau : lu comme un objet quelconque
			}
		}
		List<String> colonnes = new ArrayList<>(objet.keySet());
		List<JsonArray> colonnesValeurs = new ArrayList<>();
		for (String cle : colonnes) {
			if (!objet.get(cle).isJsonArray()) {
				// pas un objet de colonnes : aperçu vide
				return new Apercu(List.of(), List.of(), -1);
			}
			colonnesValeurs.add(objet.get(cle).getAsJsonArray());
		}
		return parColonnes(colonnes, colonnesValeurs);
	}

	/** Un jeu de colonnes, monté en lignes : chaque colonne donne la ligne que son rang dit. */
	private static Apercu parColonnes(List<String> colonnes, List<JsonArray> valeurs) {
		int total = 0;
		for (JsonArray colonne : valeurs) {
			for (int i = 0; i < colonne.size(); i++) {
				// The total becomes the greatest index that holds a primitive, plus one; for
				// example columns [1,2,3] and ["a"] give 3 rows. A row past a column's end, or
				// with an object or array value, shows an empty cell.
				if (colonne.get(i).isJsonPrimitive() && total < i + 1) {
					total++;
				}
			}
		}
		List<List<String>> montrees = new ArrayList<>();
		for (int ligne = 0; ligne < Math.min(total, ROWS_SHOWN); ligne++) {
			List<String> cellules = new ArrayList<>();
			for (JsonArray colonne : valeurs) {
				boolean simple = ligne < colonne.size() && colonne.get(ligne).isJsonPrimitive();
				cellules.add(simple ? trimValue(texteJson(colonne.get(ligne))) : "");
			}
			montrees.add(cellules);
		}
		return new Apercu(colonnes, montrees, total);
	}

	private static String texteJson(JsonElement valeur) {
		if (valeur == null || valeur.isJsonNull()) {
			return "";
		}
		return valeur.isJsonPrimitive() ? valeur.getAsString() : valeur.toString();
	}

	/**
	 * The {@code <name>} columns of a first line, every cell bracketed. Null when the line is not
	 * the named-column style: it is then read as data.
	 */
	static List<String> namedColumns(String[] first) {
		if (first == null || first.length == 0) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (String cell : first) {
			String value = cell.trim();
			// A cell like "<>" is too short to name a column, so the whole line is read as data.
			if (!value.startsWith("<") || !value.endsWith(">") || value.length() < 3) {
				return null;
			}
			names.add(trimValue(value.substring(1, value.length() - 1)));
		}
		return names;
	}

	/** Longueur maximale d'une valeur affichée : au-delà, on tronque. */
	private static final int VALUE_MAX = 60;

	/** Data rows kept for the preview. */
	private static final int ROWS_SHOWN = 12;

	/** A value, trimmed and cut with an ellipsis when longer than {@link #VALUE_MAX}. */
	static String trimValue(String value) {
		if (value == null) {
			return "";
		}
		String clean = value.trim();
		// The cut keeps 59 characters plus the ellipsis, so a shown value is never longer than 60;
		// a value of 61 characters becomes 59 plus "…".
		return clean.length() <= VALUE_MAX ? clean : clean.substring(0, VALUE_MAX - 1) + "…";
	}

	/** A leaf built from its qualified name. */
	private static TreeNode leafNode(String qualifiedName) {
		int lastDot = qualifiedName.lastIndexOf('.');
		// A dot at index 0 is not taken as a package separator, so ".x" stays a name with an empty
		// package.
		String pkg = lastDot > 0 ? qualifiedName.substring(0, lastDot) : "";
		String name = lastDot > 0 ? qualifiedName.substring(lastDot + 1) : qualifiedName;
		return new TreeNode(pkg, name);
	}

	/**
	 * Qualified name (dot-separated 'package.Name') of an .ats file relative to
	 * the root of its folder.
	 */
	private static String qualifiedNameOf(Path root, Path file) {
		String relative = root.relativize(file).toString();
		String withoutExtension = relative.substring(0, relative.length() - ".ats".length());
		// For example pkg/sub/Login.ats relative to the root gives pkg.sub.Login; replacing '/' as
		// well covers paths that use forward slashes on Windows.
		return withoutExtension.replace(File.separatorChar, '.').replace('/', '.');
	}

	/**
	 * Counts a script's calls by scanning its text: a line, commented out or not, whose action
	 * keyword (before "->" and any "[") is a call-subscript or web-service variant. Empty lines are
	 * ignored; one count per line. An unreadable file counts none.
	 */
	private static int countSubscriptCalls(Path file) {
		int calls = 0;
		try {
			for (String line : Files.readAllLines(file, Script.DEFAULT_CHARSET)) {
				String trimmed = line.trim();
				// A commented-out call still counts: the comment marker is removed before the
				// keyword test.
				if (trimmed.startsWith("//")) {
					trimmed = trimmed.substring(2).trim();
				}
				if (trimmed.isEmpty()) {
					continue;
				}
				int separator = trimmed.indexOf("->");
				// A separator at index 0 means no keyword before it, so the line is skipped like
				// one without any.
				if (separator <= 0) {
					continue;
				}
				String keyword = trimmed.substring(0, separator).trim();
				// Options in brackets are cut off the keyword, so "call-subscript [x] ->" counts
				// like "call-subscript ->". The keyword is compared lowercased, so case does not
				// matter.
				int bracket = keyword.indexOf('[');
				if (bracket >= 0) {
					keyword = keyword.substring(0, bracket).trim();
				}
				keyword = keyword.toLowerCase();
				if ("call-subscript".equals(keyword) || "callscript".equals(keyword) || "subscript".equals(keyword)) {
					calls++;
				} else if ("web-service".equals(keyword) || "call-ws".equals(keyword)) {
					// un point de contrôle de Test Web Service compte pour un appel
					calls++;
				}
			}
			return calls;
		} catch (Exception unreadable) {
			// a script that cannot be read keeps no call
			return 0;
		}
	}

	private static String generateInternal(File projectFolder, String targetScript) {
		Project project = validProject(projectFolder);

		AtsScript[] scripts = project.loadScriptsInfo();

		// lazy loader to also resolve calls made toward library scripts
		Loader connus = new Loader(project);

		// Build map of script references (qualifiedScriptName -> AtsScript) and call graph
		Map<String, AtsScript> scriptMap = new HashMap<>();
		for (AtsScript s : scripts) {
			scriptMap.put(s.getQualifiedName(), s);
		}

		Map<String, List<String>> callGraph = new HashMap<>();
		Map<String, List<Boolean>> disabledGraph = new HashMap<>();
		Map<String, List<Boolean>> conditionalGraph = new HashMap<>();
		Map<String, List<Integer>> lineNumberGraph = new HashMap<>();
		Map<String, List<String>> conditionTextGraph = new HashMap<>();
		for (AtsScript s : scripts) {
			List<String> callees = s.getCalledScriptNames();
			if (!callees.isEmpty()) {
				callGraph.put(s.getQualifiedName(), callees);
				disabledGraph.put(s.getQualifiedName(), s.getCalledScriptDisabled());
				conditionalGraph.put(s.getQualifiedName(), s.getCalledScriptConditional());
				lineNumberGraph.put(s.getQualifiedName(), s.getCalledScriptLineNumbers());
				conditionTextGraph.put(s.getQualifiedName(), s.getCalledScriptConditionText());
			}
		}

		// A target that is not a project script falls back to the whole tree instead of failing.
		boolean singleTarget = targetScript != null && scriptMap.containsKey(targetScript);

		String projectPkg = project.getDomain() != null && !project.getDomain().isBlank()
				? project.getDomain() + "." + project.getName() : project.getName();
		TreeNode root = new TreeNode(projectPkg, project.getName());

		if (singleTarget) {
			// Show only the call tree of the targeted script
			AtsScript targetAts = scriptMap.get(targetScript);
			TreeNode child = buildCallTreeNode(targetAts, callGraph, disabledGraph, conditionalGraph, lineNumberGraph,
					conditionTextGraph, scriptMap, connus, new HashSet<>());
			root.children.add(child);
		} else {
			// Find root scripts (never called by another script)
			Set<String> allCalled = new HashSet<>();
			for (List<String> callees : callGraph.values()) {
				allCalled.addAll(callees);
			}

			List<String> roots = new ArrayList<>();
			for (AtsScript s : scripts) {
				String name = s.getQualifiedName();
				if (!allCalled.contains(name)) {
					roots.add(name);
				}
			}
			roots.sort(String::compareTo);

			// If no roots found, use package structure as fallback
			if (roots.isEmpty()) {
				buildPackageTree(root, scripts);
			} else {
				// Create a node for each root
				for (String rootName : roots) {
					AtsScript s = scriptMap.get(rootName);
					if (s != null) {
						TreeNode child = buildCallTreeNode(s, callGraph, disabledGraph, conditionalGraph, lineNumberGraph,
								conditionTextGraph, scriptMap, connus, new HashSet<>());
						root.children.add(child);
					}
				}
			}

			// Remove root children that have no sub-calls
			root.children.removeIf(child -> child.children.isEmpty());

			// Remove root children that are already nested under another root
			removeRedundantRoots(root);
		}

		// Serialize to JSON
		StringBuilder json = new StringBuilder();
		json.append("[\n");
		for (int i = 0; i < root.children.size(); i++) {
			if (i > 0) {
				json.append(",\n");
			}
			writeNodeJson(root.children.get(i), json, 1);
		}
		json.append("\n]");
		return json.toString();
	}

	/**
	 * Removes first-level nodes (roots) that also appear in the subtree of another first-level node.
	 */
	private static void removeRedundantRoots(TreeNode root) {
		Set<String> toRemove = new HashSet<>();

		// Check each first-level node
		for (TreeNode firstLevel : root.children) {
			String qName = qualifiedName(firstLevel);

			// Search for this script anywhere in the other first-level nodes
			for (TreeNode other : root.children) {
				// Skip itself
				if (other == firstLevel) {
					continue;
				}

				// Check if this script is contained in the subtree of 'other'
				if (containsDescendant(other, qName)) {
					toRemove.add(qName);
					break;
				}
			}
		}

		// Remove marked script nodes
		root.children.removeIf(child -> {
			String qName = qualifiedName(child);
			return toRemove.contains(qName);
		});
	}

	/**
	 * Returns the qualified name (package.Name) of a node.
	 */
	private static String qualifiedName(TreeNode node) {
		return node.packageName.isEmpty() ? node.scriptName : node.packageName + "." + node.scriptName;
	}

	/**
	 * Checks if the subtree of 'node' contains a descendant with qualified name 'qName'.
	 */
	private static boolean containsDescendant(TreeNode node, String qName) {
		// Check all descendants (children, grandchildren, etc.)
		for (TreeNode child : node.children) {
			if (qualifiedName(child).equals(qName)) {
				return true;
			}
			if (containsDescendant(child, qName)) {
				return true;
			}
		}
		return false;
	}

	private static TreeNode buildCallTreeNode(AtsScript script, Map<String, List<String>> callGraph,
			Map<String, List<Boolean>> disabledGraph, Map<String, List<Boolean>> conditionalGraph,
			Map<String, List<Integer>> lineNumberGraph, Map<String, List<String>> conditionTextGraph,
			Map<String, AtsScript> scriptMap, Loader connus, Set<String> visited) {
		TreeNode node = new TreeNode(script.getPackageName(), script.getName());
		String qName = script.getQualifiedName();
		// The visited set is copied per child, so it only holds the path from the root; a script
		// reached again on that path becomes a bare node, which ends a cycle such as A -> B -> A.
		if (visited.contains(qName)) {
			// avoid infinite recursion in case of cycle
			return node;
		}
		visited.add(qName);
		for (Call call : callsOf(script, connus)) {
			if (call.webService) {
				// un point de contrôle de Test Web Service : une feuille, jamais expandue
				TreeNode leaf = new TreeNode("", WEB_SERVICE_PREFIX + call.name);
				leaf.disabled = call.disabled;
				leaf.conditional = call.conditional;
				leaf.conditionText = call.conditionText;
				leaf.lineNumber = call.line;
				leaf.iteration = call.iteration;
				node.children.add(leaf);
				continue;
			}
			if (call.disabled) {
				// désactivé : jamais exécuté, donc jamais parcouru ni expandu
				TreeNode leaf = leafNode(call.name);
				leaf.disabled = true;
				leaf.missing = !connus.knows(call.name);
				leaf.lineNumber = call.line;
				leaf.iteration = call.iteration;
				node.children.add(leaf);
				continue;
			}
			// Only scripts of the project's own map are expanded here; a library script is still
			// resolved by the loader for the missing flag, but stays a leaf.
			AtsScript callee = scriptMap.get(call.name);
			TreeNode childNode;
			if (callee != null) {
				childNode = buildCallTreeNode(callee, callGraph, disabledGraph, conditionalGraph, lineNumberGraph,
						conditionTextGraph, scriptMap, connus, new HashSet<>(visited));
			} else {
				// leaf node with no children, missing only when the name is not known
				childNode = leafNode(call.name);
				childNode.missing = !connus.knows(call.name);
			}
			childNode.conditional = call.conditional;
			childNode.conditionText = call.conditionText;
			childNode.lineNumber = call.line;
			childNode.iteration = call.iteration;
			node.children.add(childNode);
		}
		return node;
	}

	private static void buildPackageTree(TreeNode root, AtsScript[] scripts) {
		// Group scripts by package
		Map<String, List<AtsScript>> byPackage = new HashMap<>();
		for (AtsScript s : scripts) {
			byPackage.computeIfAbsent(s.getPackageName(), k -> new ArrayList<>()).add(s);
		}

		List<String> packages = new ArrayList<>(byPackage.keySet());
		packages.sort(String::compareTo);

		Map<String, TreeNode> packageNodes = new HashMap<>();
		// The empty package maps to the root, so scripts without a package sit directly under it.
		packageNodes.put("", root);

		for (String pkg : packages) {
			TreeNode packageNode = getOrCreatePackageNode(root, pkg, packageNodes);
			List<AtsScript> pkgScripts = byPackage.get(pkg);
			pkgScripts.sort((a, b) -> a.getName().compareTo(b.getName()));
			for (AtsScript s : pkgScripts) {
				packageNode.children.add(new TreeNode(s.getPackageName(), s.getName()));
			}
		}
	}

	private static TreeNode getOrCreatePackageNode(TreeNode root, String pkg, Map<String, TreeNode> cache) {
		if (pkg == null || pkg.isEmpty()) {
			return root;
		}
		TreeNode cached = cache.get(pkg);
		if (cached != null) {
			return cached;
		}

		// Each dotted prefix gets its own cached node, so "a.b" and "a.c" share the same "a" node.
		String[] segments = pkg.split("\\.");
		TreeNode current = root;
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				path.append('.');
			}
			path.append(segments[i]);
			String currentPath = path.toString();
			TreeNode existing = cache.get(currentPath);
			if (existing == null) {
				existing = new TreeNode(currentPath, segments[i]);
				current.children.add(existing);
				cache.put(currentPath, existing);
			}
			current = existing;
		}
		return current;
	}

	private static void writeNodeJson(TreeNode node, StringBuilder sb, int indent) {
		String pad = "\t".repeat(indent);
		sb.append(pad).append("{\"p\":\"").append(escapeJson(node.packageName));
		sb.append("\",\"n\":\"").append(escapeJson(node.scriptName)).append("\"");
		if (node.disabled) {
			sb.append(",\"d\":true");
		}
		if (node.conditional) {
			sb.append(",\"i\":true");
		}
		if (node.missing) {
			sb.append(",\"m\":true");
		}
		if (node.conditionText != null && !node.conditionText.isEmpty()) {
			sb.append(",\"it\":\"").append(escapeJson(node.conditionText)).append("\"");
		}
		// Line -1 means unknown and is left out of the JSON.
		if (node.lineNumber >= 0) {
			sb.append(",\"l\":").append(node.lineNumber);
		}
		writeIterationJson(node.iteration, sb);
		if (!node.children.isEmpty()) {
			sb.append(",\"c\":[\n");
			for (int i = 0; i < node.children.size(); i++) {
				if (i > 0) {
					sb.append(",\n");
				}
				writeNodeJson(node.children.get(i), sb, indent + 1);
			}
			sb.append("\n").append(pad).append("]");
		}
		sb.append("}");
	}

	/**
	 * Writes the iteration of an action — its parameters, its data source and its loop. The columns
	 * and their first rows are written only when the source could be read, nothing at all when the
	 * iteration is empty.
	 */
	private static void writeIterationJson(Iteration it, StringBuilder sb) {
		if (it == null || it.isEmpty()) {
			return;
		}
		if (!it.params().isEmpty()) {
			sb.append(",\"pa\":").append(jsonArray(it.params()));
		}
		// A loop of 1 or less is the default single run and is not written.
		if (it.loop() > 1) {
			sb.append(",\"lo\":").append(it.loop());
		}
		if (it.dataFile() != null) {
			sb.append(",\"df\":\"").append(escapeJson(it.dataFile())).append("\"");
		}
		if (it.range() != null) {
			sb.append(",\"rg\":\"").append(escapeJson(it.range())).append("\"");
		}
		if (it.random()) {
			sb.append(",\"rd\":true");
		}
		if (it.table()) {
			sb.append(",\"tb\":true");
		}
		if (it.element() != null) {
			sb.append(",\"el\":\"").append(escapeJson(it.element())).append("\"");
		}
		// A row count of -1 means no preview could be made and is not written.
		if (it.rowCount() >= 0) {
			sb.append(",\"rw\":").append(it.rowCount());
		}
		if (it.missing()) {
			sb.append(",\"dm\":true");
		}
		if (!it.columns().isEmpty()) {
			sb.append(",\"hd\":").append(jsonArray(it.columns()));
		}
		if (!it.rows().isEmpty()) {
			sb.append(",\"rv\":[");
			for (int i = 0; i < it.rows().size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(jsonArray(it.rows().get(i)));
			}
			sb.append("]");
		}
	}

	private static String jsonArray(List<String> values) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("\"").append(escapeJson(values.get(i))).append("\"");
		}
		return sb.append("]").toString();
	}

	private static String escapeJson(String s) {
		if (s == null) {
			return "";
		}
		// Only the backslash, quote, newline, return and tab are escaped; the backslash must go
		// first, otherwise the backslashes added by the later replacements would be doubled.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t");
	}
}
