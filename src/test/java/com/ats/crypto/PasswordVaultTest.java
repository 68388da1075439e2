package com.ats.crypto;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.sun.net.httpserver.HttpServer;

public class PasswordVaultTest {

	private static final String KEY = "0123456789abcdef";

	/** One request to the vault program, with ATS_KEY set to the key given (unset when null); its answer line. */
	static String vault(Path project, String key, String request) throws IOException, InterruptedException {
		final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), PasswordVault.class.getName(), project.toString());
		// An ATS_KEY inherited from the test's environment is removed, so a null key really runs
		// the vault without one. The check below then reports the default key.
		builder.environment().remove("ATS_KEY");
		if (key != null) {
			builder.environment().put("ATS_KEY", key);
		}
		// Errors are discarded, so the output holds only the answer line and a full error pipe
		// cannot block the process.
		final Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		process.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		// Closing the input ends the single request the program reads.
		process.getOutputStream().close();
		// readAllBytes returns only once the program closes its output. trim removes the line
		// break.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// A vault that still runs after a minute fails the test instead of hanging it.
		assertTrue(process.waitFor(1, TimeUnit.MINUTES));
		return out;
	}

	@Test
	public void vaultSetsGetsChecksAndRekeysItsPasswords() throws Exception {
		final Path project = SampleProject.copy();
		// Each call is a new JVM, so passwords persist only through the project's files.
		assertEquals(vault(project, null, "{\"op\":\"set\",\"name\":\"login\",\"value\":\"s3cret\"}"), "VAULT:{\"ok\":true}");
		assertEquals(vault(project, null, "{\"op\":\"set\",\"name\":\"db\",\"value\":\"p@ss w0rd\"}"), "VAULT:{\"ok\":true}");
		assertEquals(vault(project, null, "{\"op\":\"get\",\"name\":\"login\"}"), "VAULT:{\"value\":\"s3cret\",\"ok\":true}");
		assertEquals(vault(project, null, "{\"op\":\"get\",\"name\":\"db\"}"), "VAULT:{\"value\":\"p@ss w0rd\",\"ok\":true}");
		assertEquals(vault(project, null, "{\"op\":\"check\"}"), "VAULT:{\"key\":\"default\",\"variableIgnored\":false,\"readable\":true,\"count\":2,\"ok\":true}");

		// After the rekey, the same passwords can be read only with ATS_KEY set to KEY, as the
		// next two calls check.
		assertEquals(vault(project, null, "{\"op\":\"rekey\",\"to\":\"" + KEY + "\"}"), "VAULT:{\"count\":2,\"ok\":true}");
		assertEquals(vault(project, KEY, "{\"op\":\"check\"}"), "VAULT:{\"key\":\"ATS_KEY\",\"variableIgnored\":false,\"readable\":true,\"count\":2,\"ok\":true}");
		assertEquals(vault(project, KEY, "{\"op\":\"get\",\"name\":\"db\"}"), "VAULT:{\"value\":\"p@ss w0rd\",\"ok\":true}");

		// A wrong key yields an error answer instead of a wrong clear value.
		assertTrue(vault(project, "fedcba9876543210", "{\"op\":\"get\",\"name\":\"login\"}").startsWith("VAULT:{\"ok\":false,\"error\":\"the vault was encrypted with another key"));
		assertEquals(vault(project, KEY, "{\"op\":\"dance\"}"), "VAULT:{\"ok\":false,\"error\":\"unknown op: dance\"}");
	}

	@Test
	public void scriptTypesTheClearValueOfAVaultPassword() throws Exception {
		final Path folder = SampleProject.copy();
		// The password is stored before the script is written, and the script types it through
		// $crypto(login).
		assertEquals(vault(folder, null, "{\"op\":\"set\",\"name\":\"login\",\"value\":\"s3cret\"}"), "VAULT:{\"ok\":true}");
		Files.writeString(folder.resolve("src/main/ats/forms/Login.ats"), String.join("\n",
				"[ats-actions]",
				"channel-start -> main -> chrome",
				"goto-url -> $env(baseUrl)",
				"text -> $crypto(login) -> INPUT [id = name]",
				"assert-property -> value = s3cret -> INPUT [id = name]",
				"channel-close"));
		final HttpServer server = SampleProject.serve();
		try {
			final Path suite = folder.resolve("src/exec/login.xml");
			// The baseUrl parameter gives the address that $env(baseUrl) reads in the script.
			Files.writeString(suite, "<suite name=\"login\"><parameter name=\"baseUrl\" value=\"" + SampleProject.url(server)
					+ "\"/><test name=\"login\"><classes><class name=\"forms.Login\"/></classes></test></suite>");
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			// The run has to exit with 0, so the assertion on the typed value must hold.
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cipherOpensOnlyWithTheKeyAndNameItWasSealedWith() throws Exception {
		// The sealed bytes depend on both the key and the name, so either one changed makes
		// decrypt throw.
		final byte[] sealed = Passwords.encrypt("s3cret", "login", KEY);
		assertEquals(Passwords.decrypt(sealed, "login", KEY), "s3cret");
		assertThrows(GeneralSecurityException.class, () -> Passwords.decrypt(sealed, "login", "fedcba9876543210"));
		assertThrows(GeneralSecurityException.class, () -> Passwords.decrypt(sealed, "db", KEY));
		// Flipping one bit of the sealed bytes must also be rejected.
		sealed[sealed.length - 1] ^= 1;
		assertThrows(GeneralSecurityException.class, () -> Passwords.decrypt(sealed, "login", KEY));

		// a vault the old key cannot read is left as it is
		final Path assets = Files.createTempDirectory("ats-vault-").resolve("assets");
		Files.createDirectories(assets.resolve("secret"));
		final byte[] other = Passwords.encrypt("x", "db", "fedcba9876543210");
		Files.write(assets.resolve("secret/db.atsc"), other);
		// The file was sealed with another key than the old one given, so rekey throws. The next
		// line checks that the file's bytes are unchanged.
		assertThrows(IOException.class, () -> Passwords.rekey(assets, KEY, Passwords.keyOrDefault("")));
		assertEquals(Files.readAllBytes(assets.resolve("secret/db.atsc")), other);
	}
}
