package com.ats.generator;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.remote.BrowserProviderManager;
import com.ats.executor.listeners.ExecutionListener;
import com.ats.executor.listeners.SuiteListener;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The start of a run of a project's suites:
 * <pre>
 * java -cp target/classes:target/lib/* com.ats.generator.ATS &lt;project folder&gt; &lt;suite&gt;...
 * </pre>
 * The Java of every script of the project is generated into <code>target/generated</code> and
 * compiled with the project's Java subscripts into <code>target/classes</code>; then TestNG runs the
 * suites (names of <code>src/exec</code>, with or without ".xml", or paths) in the project folder, with
 * the listeners of the toolkit. The exit code is TestNG's: 0 when every test passed.
 */
public class ATS {

	private static final String GENERATED_FOLDER = "generated";
	private static final String CLASSES_FOLDER = "classes";
	private static final String ATS_PROPERTIES = ".atsProperties";

	private static Element atsProperties;

	private AiProviderManager aiProviderManager;
	private BrowserProviderManager browserProviderManager;

	/** The version of the build (pom.xml), when the classes are not read from a jar manifest that gives it. */
	private static final String BUILD_VERSION = "1.0.0-SNAPSHOT";

	/**
	 * @return the version of the toolkit: the Implementation-Version of its jar, else the version of the build
	 */
	public static String getAtsVersion() {
		final String version = ATS.class.getPackage().getImplementationVersion();
		return version != null ? version : BUILD_VERSION;
	}

	public static void main(String[] args) {
		// At least the project folder and one suite are needed.
		if (args.length < 2) {
			System.out.println("usage: ATS <project folder> <suite>...");
			System.exit(2);
			return;
		}
		new AtsLogger(System.out, "", "INFO", Paths.get(""));
		final Project project = Project.getProjectData(new File(args[0]).getAbsoluteFile(), null, null);
		if (!project.isValidated()) {
			AtsLogger.printLog("invalid ATS project folder", args[0]);
			System.exit(2);
			return;
		}
		try {
			final List<String> suites = new ArrayList<>();
			for (int i = 1; i < args.length; i++) {
				// A suite name is first looked up in the suite source folder, with ".xml" added
				// when missing: "smoke" gives smoke.xml there. If no such file exists, the
				// argument is taken as a path. It is made absolute because TestNG runs in the
				// project folder, not the current one.
				final Path named = project.getSuiteSourceFolder().resolve(args[i].endsWith(".xml") ? args[i] : args[i] + ".xml");
				suites.add((Files.exists(named) ? named : Path.of(args[i]).toAbsolutePath()).toString());
			}
			// The generated files are the sources that compile starts from, so generation must
			// come first.
			final Path classes = compile(project, generate(project));
			System.exit(run(project, classes, suites));
		} catch (IOException e) {
			AtsLogger.printLog("run stopped", e.getMessage());
			System.exit(2);
		} catch (InterruptedException e) {
			// The interrupt flag is set again before the process exits.
			Thread.currentThread().interrupt();
			System.exit(2);
		}
	}

	/** Writes the Java of every script of the project; returns the Java files. */
	public static List<Path> generate(Project project) throws IOException {
		final Path folder = project.getTargetFolderPath().resolve(GENERATED_FOLDER);
		// Emptying the folder first leaves only the Java of the scripts that exist now.
		Utils.deleteRecursive(folder.toFile());
		final List<Path> sources = new ArrayList<>();
		for (AtsScript script : project.loadScriptsInfo()) {
			// The package becomes folders: the script a.b.Login is written to a/b/Login.java.
			final Path java = folder.resolve(script.getQualifiedName().replace('.', '/') + ".java");
			Files.createDirectories(java.getParent());
			Files.writeString(java, script.getJavaCode(project), Script.DEFAULT_CHARSET);
			sources.add(java);
		}
		AtsLogger.printLog("generated", sources.size() + " script(s) in " + folder);
		return sources;
	}

	/** Compiles the generated Java and the project's Java subscripts into the target folder. */
	public static Path compile(Project project, List<Path> generated) throws IOException {
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// There is no system compiler when only a runtime without javac is present.
		if (compiler == null) {
			throw new IOException("a JDK is needed to compile the scripts");
		}
		final List<Path> sources = new ArrayList<>(generated);
		// The folder of Java subscripts is optional.
		if (Files.isDirectory(project.getJavaSourceFolder())) {
			try (Stream<Path> files = Files.walk(project.getJavaSourceFolder())) {
				files.filter(f -> f.toString().endsWith(".java")).forEach(sources::add);
			}
		}
		final Path classes = project.getTargetFolderPath().resolve(CLASSES_FOLDER);
		Files.createDirectories(classes);
		final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, Script.DEFAULT_CHARSET)) {
			// No compiled-classes folder is put on the class path here, because these classes are
			// the ones being built. "-proc:none" turns off annotation processing. The classes
			// folder is not emptied, so class files from earlier runs stay in it.
			final boolean compiled = compiler.getTask(null, files, diagnostics,
					List.of("-proc:none", "-nowarn", "-d", classes.toString(), "-cp", classPath(project, null)), null,
					files.getJavaFileObjectsFromPaths(sources)).call();
			if (!compiled) {
				// Diagnostics are printed only when compiling fails; on success, warnings are
				// dropped.
				diagnostics.getDiagnostics().forEach(d -> AtsLogger.printLog("compile", String.valueOf(d)));
				throw new IOException("the Java of the scripts does not compile");
			}
		}
		AtsLogger.printLog("compiled", sources.size() + " class(es) in " + classes);
		return classes;
	}

	/** Runs the suites with TestNG in a new process working in the project folder; returns its exit code. */
	public static int run(Project project, Path classes, List<String> suites) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>();
		// The tests run on the same Java installation as this process.
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// Only the -D system properties of this JVM are passed on; other JVM options are not.
		ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-D")).forEach(command::add);
		command.addAll(List.of("-cp", classPath(project, classes), "org.testng.TestNG", "-listener",
				ExecutionListener.class.getName() + "," + SuiteListener.class.getName(), "-d",
				project.getTargetFolderPath().resolve("testng-output").toString()));
		command.addAll(suites);
		// inheritIO shows the tests' output in this console. waitFor blocks until TestNG ends.
		return new ProcessBuilder(command).directory(new File(project.getFolderPath())).inheritIO().start().waitFor();
	}

	/** The class path of the toolkit, the jars of the project's libs folder and the compiled scripts. */
	private static String classPath(Project project, Path classes) throws IOException {
		final List<String> path = new ArrayList<>();
		// The compiled scripts come first, so their classes take precedence over classes of the
		// same name later in the path.
		if (classes != null) {
			path.add(classes.toString());
		}
		// absolute, since the tests run in the project folder
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			path.add(Path.of(entry).toAbsolutePath().toString());
		}
		for (Path jar : Utils.listFilesWithExtension(Path.of(project.getFolderPath(), "libs"), "jar")) {
			path.add(jar.toString());
		}
		return String.join(File.pathSeparator, path);
	}

	/**
	 * The root element of this machine's settings, the XML file <code>.atsProperties</code> in the
	 * user's home folder (proxy, browser providers, server, timeouts); null when there is none.
	 */
	public static synchronized Element getAtsProperties() {
		// A missing or unreadable file leaves the field null. Every later call therefore looks for
		// the file again, and repeats the warning when it cannot be read.
		if (atsProperties == null) {
			final File file = Path.of(System.getProperty("user.home"), ATS_PROPERTIES).toFile();
			try {
				atsProperties = file.isFile() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement() : null;
			} catch (Exception e) {
				AtsLogger.printWarning("settings", file + " is not readable: " + e.getMessage());
			}
		}
		return atsProperties;
	}

	/** The text of the first element of this name in the machine's settings; null when it is not set. */
	public static String getAtsProperty(String tag) {
		final Element root = getAtsProperties();
		final NodeList nodes = root == null ? null : root.getElementsByTagName(tag);
		// The first element in document order at any depth is used; its text is trimmed.
		return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * The address of the server the toolkit downloads its drivers from: the element
	 * <code>atsServer</code> of the machine's settings, without a trailing slash.
	 *
	 * @throws IllegalStateException when the settings give none
	 */
	public static String getAtsServer() {
		final String server = getAtsProperty("atsServer");
		if (server == null || server.isEmpty()) {
			throw new IllegalStateException("no <atsServer> in " + Path.of(System.getProperty("user.home"), ATS_PROPERTIES));
		}
		// Only trailing slashes are removed: "srv/ats//" gives "srv/ats".
		return server.replaceAll("/+$", "");
	}

	/**
	 * The AI providers of the run, built once: the <code>&lt;aiproviders&gt;</code> block of the project's
	 * <code>.atsProjectProperties</code> (the project folder of the run, else the working folder), then the
	 * <code>ATS_AI_*</code> variables and the <code>ats.ai.*</code> system properties. No provider: AI is off.
	 */
	public synchronized AiProviderManager getAiProviderManager() {
		if (aiProviderManager == null) {
			final AiProviderManager manager = new AiProviderManager();
			final String folder = AtsSingleton.getInstance().getProjectPath();
			// The project's properties are read only when the folder is a valid project.
			if (Project.getProjectData(new File(folder != null ? folder : System.getProperty("user.dir")), null, null).isValidated()) {
				// Only the first aiproviders block is read.
				final NodeList blocks = Project.getProjectProperties().getDocumentElement().getElementsByTagName("aiproviders");
				if (blocks.getLength() > 0) {
					manager.loadFromXml((Element) blocks.item(0), true);
				}
			}
			manager.loadFromEnvironment();
			manager.loadFromSystemProperties();
			// The field is set only after every source has loaded. If a load throws, the field
			// stays null and the next call builds the manager again.
			aiProviderManager = manager;
		}
		return aiProviderManager;
	}

	/** The grid and cloud browser providers of the machine's settings (<code>browserProviders</code>), read once. */
	public synchronized BrowserProviderManager getBrowserProviderManager() {
		if (browserProviderManager == null) {
			browserProviderManager = new BrowserProviderManager();
			final Element root = getAtsProperties();
			final NodeList blocks = root == null ? null : root.getElementsByTagName("browserProviders");
			if (blocks != null && blocks.getLength() > 0) {
				browserProviderManager.loadFromXml((Element) blocks.item(0));
			}
		}
		return browserProviderManager;
	}
}
