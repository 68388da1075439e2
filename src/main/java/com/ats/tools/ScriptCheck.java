package com.ats.tools;

import com.ats.generator.GeneratorReport;
import com.ats.generator.parsers.Lexer;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionCallScript;
import com.ats.script.actions.ActionComment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Reads the scripts of a project and speaks, line per line, what will not run as intended: the calls
 * that aim at a name the project and its libs do not hold, the ATS lines that ATS does not understand
 * and would drop in silence, the lines read as comments, and the Java generated from the scripts, which
 * is then compiled. Every problem is anchored, when possible, by its line in the script.
 *
 * <pre>
 * java -cp target/classes:target/war/WEB-INF/lib/\* com.ats.tools.ScriptCheck /path/to/project unittest.computesum
 * java ... com.ats.tools.ScriptCheck /path/to/project *
 * </pre>
 *
 * Exit code: the number of scripts with problems (100 max), 0 when everything is green; 100 on a usage
 * error or when the folder is not an ATS project.
 */
public class ScriptCheck {

	/** Le rang d'action porté par les lignes générées (exec(<rang>, …)). */
	private static final Pattern EXEC_LINE = Pattern.compile("exec\\((\\d+),");

	public static void main(final String[] args) {
		if (args.length < 2) {
			System.out.println("usage: ScriptCheck <project folder> <script qualified name or path>...");
			System.exit(100);
			return;
		}

		final var root = new File(args[0]);
		final var project = Project.getProjectData(root, null, null);
		if (project == null || !project.isValidated()) {
			System.out.println("not an ATS project: " + root.getAbsolutePath());
			System.exit(100);
			return;
		}

		// One lexer is shared by all scripts checked in this run.
		final var lexer = new Lexer(project, new GeneratorReport(), StandardCharsets.UTF_8);

		var withProblems = 0;
		// Targets mix folder-walk Paths and plain names kept as Strings; the loop below tells them
		// apart by type.
		var targets = new ArrayList<>();
		for (var i = 1; i < args.length; i++) {
			final var name = args[i].trim();
			// A name that is a folder expands to all its scripts; otherwise it is kept for a
			// single-script lookup.
			final var folder = scriptsOf(project, name);
			if (folder != null) {
				targets.addAll(folder);
			} else {
				targets.add(name);
			}
		}
		// Au-delà de vingt cibles, seuls les scripts en faute et la synthèse sont affichés.
		final var quiet = targets.size() > 20;
		// Deux temps : on contrôle tout, PUIS on compile toutes les classes d'un seul compilateur.
		final var checked = new ArrayList<Checked>();
		for (final var target : targets) {
			// A missing script counts as a script with problems but never reaches compile.
			final var file = target instanceof Path p ? p : scriptFile(project, (String) target);
			if (file == null) {
				System.out.println(target + ": no such script under " + project.getAtsSourceFolder());
				withProblems++;
				continue;
			}
			checked.add(check(project, lexer, file));
		}
		// Compilation runs once after every check, so its errors are added to each script before
		// anything is printed.
		compile(checked);
		for (final var c : checked) {
			if (c.problems.isEmpty()) {
				if (!quiet) {
					System.out.println(c.label + ": OK (" + c.count + " actions)");
				}
				continue;
			}
			withProblems++;
			System.out.println(c.label + ": " + c.problems.size() + " problem(s)");
			// Dans l'ordre des lignes du script.
			c.problems.stream().sorted(Comparator.comparingInt(ScriptCheck::lineOf))
					.forEach(p -> System.out.println("  " + p));
		}

		if (quiet) {
			System.out.println(targets.size() + " scripts checked, " + withProblems + " with problems");
		}
		// The exit code caps at 100, which is also the usage error code, so 100 failing scripts
		// and a usage error look the same.
		System.exit(Math.min(withProblems, 100));
	}

	/**
	 * Les scripts ATS d'un sous-arbre du projet : nom pointé ou chemin relatif, "src/main/ats" retiré ;
	 * vide, "*" ou "." valent pour le dossier ATS entier.
	 *
	 * @return les fichiers sous le nom, triés ; null si le nom ne désigne aucun dossier
	 */
	static List<Path> scriptsOf(final Project project, final String name) {
		final var base = project.getAtsSourceFolder();
		// Only a leading "src/main/ats" is cut, then dots become slashes, so "unittest.sub" and
		// "unittest/sub" name the same folder.
		final var clean = name.replace('\\', '/').replaceFirst("^src/main/ats/?", "");
		final var folder = clean.isEmpty() || "*".equals(clean) || ".".equals(clean)
				? base : base.resolve(clean.replace('.', '/'));
		if (!Files.isDirectory(folder)) {
			return null;
		}
		try (Stream<Path> walk = Files.walk(folder)) {
			// Sorting the paths gives a stable order for output and for the quiet count across
			// runs.
			return walk.filter(p -> p.toString().endsWith(".ats")).sorted().toList();
		} catch (final IOException e) {
			// An unreadable walk returns null, so the name is then tried as a single script.
			return null;
		}
	}

	/** Le verdict d'un script : ses problèmes et ce qu'il faut pour les compiler à la fin. */
	static final class Checked {
		final String label;
		final List<String> problems = new ArrayList<>();
		int count;
		String className;
		String java;
		/**
		 * Empty until check fills it, so compile never reads a null line table for a script the
		 * lexer refused.
		 */
		int[] lines = new int[0];

		Checked(final String label) {
			this.label = label;
		}
	}

	/**
	 * Contrôle tout SAUF compiler le Java, qui est fait ensuite pour tous les scripts à la fois.
	 */
	static Checked check(final Project project, final Lexer lexer, final Path file) {
		final var c = new Checked(qualifiedName(project, file));
		final var problems = c.problems;
		final List<String> source;
		try {
			source = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (final IOException e) {
			problems.add("unreadable file: " + e.getMessage());
			return c;
		}

		AtsScript script;
		try {
			script = lexer.loadScript(file.toFile());
		} catch (final Exception e) {
			problems.add("the ATS lexer could not read it: " + e);
			return c;
		}
		if (script == null) {
			problems.add("the ATS lexer could not read it");
			return c;
		}
		final var actions = script.getActions();
		// Line numbers are 1-based; read holds every line some action was matched to.
		final var lines = sourceLines(source, actions);
		final var read = new HashSet<Integer>();
		for (final var line : lines) {
			read.add(line);
		}

		// Une ligne non vide de la section des actions qu'aucune action lue ne recouvre a été jetée
		// par le lexer en silence.
		var inActions = false;
		for (var l = 0; l < source.size(); l++) {
			final var text = source.get(l).trim();
			if (text.startsWith("[ats-")) {
				// Any "[ats-" header switches the section; only "[ats-actions]" turns the
				// dropped-line check on.
				inActions = text.equalsIgnoreCase("[ats-actions]");
			} else if (inActions && !text.isEmpty() && !read.contains(l + 1)) {
				problems.add(at(l + 1) + "not understood by ATS, the line is dropped and the test would run"
						+ " without it: " + shorten(text));
			}
		}
		for (var i = 0; i < actions.size(); i++) {
			final var action = actions.get(i);
			final var code = codeOf(action);
			// Un commentaire dont le code ne commence pas par "comment" est une action que le lexer
			// n'a pas reconnue : elle serait sautée à l'exécution.
			if (action instanceof ActionComment && !code.isEmpty()
					&& !code.toLowerCase(Locale.ROOT).startsWith("comment")) {
				problems.add(at(lines[i]) + "not an ATS action, it is read as a comment and would be skipped: "
						+ shorten(code));
			}
			if (action instanceof ActionCallScript call && call.getName() != null) {
				final var written = call.getName().getData();
				final var target = call.getName().getCalculated();
				// A target whose written form holds "$" is computed at run time, so it is not
				// checked here.
				if (target != null && !target.isBlank() && (written == null || !written.contains("$"))) {
					if (!"_self".equals(target.trim()) && !callable(project, target.trim())) {
						problems.add(at(lines[i]) + "callscript target not found (no such ATS, Java,"
								+ " JavaScript, Python or C# script in the project nor its libs): " + target.trim());
					}
				}
			}
		}
		c.count = actions.size();
		c.lines = lines;
		try {
			// On failure java and className stay null, and compile skips the script.
			c.java = script.getJavaCode(project);
			c.className = script.getHeader().getQualifiedName();
		} catch (Exception e) {
			problems.add("the Java code of the script could not be generated: " + e);
		}
		return c;
	}

	/**
	 * La ligne de source de chaque action, dans l'ordre du script ; -1 quand aucune ligne ne porte son
	 * code. Une ligne mise en commentaire par "//" est comparée sans ce préfixe.
	 */
	static int[] sourceLines(final List<String> source, final List<Action> actions) {
		final var lines = new int[actions.size()];
		var from = 0;
		for (var i = 0; i < actions.size(); i++) {
			final var code = codeOf(actions.get(i));
			lines[i] = -1;
			if (code.isEmpty()) {
				continue;
			}
			// Searching only from the line after the last match keeps actions in script order, so
			// two identical lines map to two different line numbers.
			for (var l = from; l < source.size(); l++) {
				var text = source.get(l).trim();
				if (text.startsWith("//")) {
					text = text.substring(2).trim();
				}
				if (text.equals(code)) {
					lines[i] = l + 1;
					from = l + 1;
					break;
				}
			}
		}
		return lines;
	}

	/** Le code source d'une action (champ privé "code"), vide s'il est illisible. */
	static String codeOf(final Action action) {
		try {
			// Reads a private field by reflection; if the field is renamed every code is empty and
			// no line is matched.
			final var field = Action.class.getDeclaredField("code");
			field.setAccessible(true);
			final var code = field.get(action);
			return code != null ? code.toString().trim() : "";
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	/** Le numéro de ligne de source en tête d'un problème, pour les ranger ; 0 sans ligne. */
	static int lineOf(final String problem) {
		// Only problems built with at() start with "line N:", which is what this pattern reads
		// back.
		final var m = Pattern.compile("^line (\\d+):").matcher(problem);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Le préfixe d'un problème, quand l'erreur tient à une ligne précise du script. */
	static String at(final int line) {
		// -1 and 0 both give no prefix, so unmatched actions yield problems without a line.
		return line > 0 ? "line " + line + ": " : "";
	}

	static String shorten(final String text) {
		// 157 characters plus "..." keeps a shortened text at exactly 160.
		return text.length() > 160 ? text.substring(0, 157) + "..." : text;
	}

	/**
	 * La cible d'un callscript existe-t-elle dans le projet, dans les jars de ses libs ou dans le classpath ?
	 */
	private static boolean callable(final Project project, final String target) {
		// Names with other characters, such as spaces or slashes, are judged true and left to run
		// time.
		if (!target.matches("[\\p{L}\\p{N}_$.\\-]+")) {
			return true; // nom qui n'est pas un simple nom pointé : jugé au runtime
		}
		final var relative = target.replace('.', '/');
		// Un script de n'importe quel langage pris en charge : ATS, Java, JavaScript, Python, C#.
		if (Files.isRegularFile(project.getAtsSourceFolder().resolve(relative + ".ats"))
				|| Files.isRegularFile(project.getJavaSourceFolder().resolve(relative + ".java"))
				|| Files.isRegularFile(project.getJavascriptSourceFolder().resolve(relative + ".js"))
				|| Files.isRegularFile(project.getPythonSourceFolder().resolve(relative + ".py"))
				|| Files.isRegularFile(project.getCSharpSourceFolder().resolve(relative + ".cs"))) {
			return true;
		}
		if (libraryEntries(project).contains(relative)) {
			return true;
		}
		try {
			// Loads without initializing, so no static code of the target runs; any failure,
			// errors included, means not found.
			Class.forName(target, false, ScriptCheck.class.getClassLoader());
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}

	/** Chemins relatifs (sans extension) des scripts/classes portés par les jars du dossier libs. */
	private static Set<String> libraryEntries;

	static Set<String> libraryEntries(final Project project) {
		// The set is built once per process from the first project asked; later projects reuse it.
		if (libraryEntries != null) {
			return libraryEntries;
		}
		libraryEntries = new HashSet<>();
		// The libs folder is taken three levels above the ATS source folder.
		final var libs = project.getAtsSourceFolder().getParent().getParent().getParent().resolve("libs");
		if (!Files.isDirectory(libs)) {
			return libraryEntries;
		}
		try (final var jars = Files.list(libs)) {
			jars.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".jar")).forEach(jar -> {
				try (var zip = new ZipFile(jar.toFile())) {
					zip.stream().forEach(entry -> {
						final var name = entry.getName();
						if (name.startsWith("ats-sources/src/main/ats/") && name.endsWith(".ats")) {
							// "ats-sources/src/main/ats/a/b.ats" becomes "a/b", the same form
							// callable builds from "a.b".
							libraryEntries.add(name.substring("ats-sources/src/main/ats/".length(),
									name.length() - 4));
						} else if (name.endsWith(".class") && !name.contains("$")) {
							// Nested classes holding "$" are left out; "a/B.class" becomes "a/B".
							libraryEntries.add(name.substring(0, name.length() - 6));
						}
					});
				} catch (final IOException ignored) {
					// jar illisible : ignoré
				}
			});
		} catch (final IOException ignored) {
			// dossier libs illisible : ignoré
		}
		return libraryEntries;
	}

	/**
	 * Compile TOUT le Java généré en une seule tâche de compilation et attribue chaque erreur au script
	 * qui l'a produite.
	 */
	private static void compile(final List<Checked> checked) {
		final var compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			return; // pas de compilateur (JRE seule) : pas de contrôle du Java
		}
		final var units = new LinkedHashMap<JavaFileObject, Checked>();
		for (final var c : checked) {
			if (c.java == null || c.className == null) {
				continue;
			}
			final var javaCode = c.java;
			units.put(new SimpleJavaFileObject(
					URI.create("string:///" + c.className.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
					return javaCode;
				}
			}, c);
		}
		if (units.isEmpty()) {
			return;
		}
		// Les classes sont écrites dans un dossier temporaire supprimé juste après.
		final var diagnostics = new DiagnosticCollector<JavaFileObject>();
		final Path out;
		try {
			out = Files.createTempDirectory("ats-check");
		} catch (final IOException e) {
			return; // pas de dossier temporaire : pas de compilation
		}
		try {
			// The compiler sees this JVM's classpath; classes it lacks show up as missing symbols,
			// dropped below.
			final var options = Arrays.asList("-proc:none", "-nowarn", "-d", out.toString(),
					"-classpath", System.getProperty("java.class.path", ""));
			compiler.getTask(null, null, diagnostics, options, null, units.keySet()).call();
		} finally {
			try {
				com.ats.tools.Utils.deleteRecursive(out.toFile());
			} catch (final IOException ignored) {
				// suppression au mieux
			}
		}
		for (final var d : diagnostics.getDiagnostics()) {
			if (d.getKind() != Diagnostic.Kind.ERROR) {
				continue;
			}
			// The map key is the very file object given to the task, so an error from any other
			// source has no script and is skipped.
			final var c = units.get(d.getSource());
			if (c == null) {
				continue;
			}
			final var lines = c.java.split("\\r?\\n", -1);
			// Les paquets et symboles introuvables sont ignorés : ils tiennent au classpath, pas au script.
			final var message = d.getMessage(Locale.ENGLISH);
			// Messages are taken in English so these text tests hold whatever the default locale.
			if (message.contains("does not exist") || message.contains("cannot find symbol")) {
				continue;
			}
			var atsLine = -1;
			final var javaLine = d.getLineNumber();
			if (javaLine > 0 && javaLine <= lines.length) {
				// La ligne générée nomme le rang de son action : exec(<rang>, …).
				final var m = EXEC_LINE.matcher(lines[(int) javaLine - 1]);
				if (m.find()) {
					final var rank = Integer.parseInt(m.group(1));
					// The rank must index the line table; a rank outside it leaves the error
					// without a script line.
					if (rank >= 0 && rank < c.lines.length) {
						atsLine = c.lines[rank];
					}
				}
			}
			c.problems.add(at(atsLine) + "the generated Java does not compile: "
					+ message.split("\\r?\\n")[0]);
		}
	}

	/** Nom pointé (fr.abcd.xy) ou chemin relatif → fichier .ats sous src/main/ats. */
	static Path scriptFile(final Project project, final String name) {
		final var base = project.getAtsSourceFolder();
		var clean = name.replace('\\', '/');
		if (clean.startsWith("src/main/ats/")) {
			clean = clean.substring("src/main/ats/".length());
		}
		if (clean.endsWith(".ats")) {
			clean = clean.substring(0, clean.length() - 4);
		}
		// D'abord comme nom pointé, puis tel quel.
		final var file = base.resolve(clean.replace('.', '/') + ".ats");
		if (Files.isRegularFile(file)) {
			return file;
		}
		final var asIs = base.resolve(clean + ".ats");
		return Files.isRegularFile(asIs) ? asIs : null;
	}

	/** Chemin du .ats → nom pointé relativement au dossier ATS du projet. */
	static String qualifiedName(final Project project, final Path file) {
		final var relative = project.getAtsSourceFolder().relativize(file).toString().replace('\\', '/');
		// Drops the four characters of ".ats"; the file must end with that suffix.
		return relative.substring(0, relative.length() - 4).replace('/', '.');
	}
}
