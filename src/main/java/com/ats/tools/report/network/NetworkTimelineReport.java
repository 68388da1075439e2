package com.ats.tools.report.network;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The standalone timeline page and the link that reaches it.
 *
 * <p>Pages are written to {@code <out>/<suite>/<test>_network.html}.</p>
 */
public final class NetworkTimelineReport {

	/** Suffix of the standalone pages. */
	public static final String SUFFIXE = "_network.html";

	/** Marker planted in the report, later turned into a link. */
	private static final String MARQUE = "<!--ats-network-link:";
	private static final String FIN_DE_MARQUE = "-->";

	private NetworkTimelineReport() {
	}

	/**
	 * A page that was written: where it is and what it says about the test.
	 *
	 * @param file       {@code <out>/<suite>/<test>_network.html}
	 * @param testName   the name of the test
	 * @param requests   how many requests the timeline carries
	 * @param pending    requests that outlive the action that follows them
	 */
	public record Page(Path file, String testName, int requests, long pending) {
	}

	/**
	 * Builds the timeline of a test and stores it next to its HTML result.
	 *
	 * @param outputFolder the output folder of the project
	 * @param collector    the per-test recorder
	 * @param logo,project the report's banner
	 * @return the page written, {@code null} when the test carries no traffic or the report is disabled
	 */
	public static Page write(Path outputFolder, NetworkTimelineCollector collector,
			String logo, String project) throws IOException {
		// A missing collector or a test with no traffic writes no page at all, even when the
		// report is enabled.
		if (collector == null || !collector.hasTraffic()) {
			return null;
		}

		// Disabled by property or environment variable.
		if (!demandee()) {
			return null;
		}

		NetworkTimelineData data = NetworkTimelineData.of(collector).withHeader(logo, project);
		// The suite and test names are used as path segments unchanged, so separators inside them
		// produce nested folders.
		Path folder = outputFolder.resolve(collector.getSuiteName());
		Files.createDirectories(folder);
		Path file = folder.resolve(collector.getTestName() + SUFFIXE);
		write(file, NetworkTimelineZoom.render(data));
		return new Page(file, collector.getTestName(), data.rows().size(), data.pending());
	}

	/**
	 * The banner linking a page from the report; the link opens in a new tab.
	 */
	public static String banner(String href, Page page) {
		return BANNER.replace("${href}", href)
				.replace("${requests}", Integer.toString(page.requests()))
				.replace("${pending}", page.pending() == 0 ? "" : ", " + page.pending() + " still in flight when the next action started");
	}

	private static final String BANNER =
		"<div class=\"data no-min-height margin-top-10\">\n" +
		"  <a class=\"ats-ext-report\" href=\"${href}\" target=\"_blank\" style=\"display:flex;align-items:center;gap:8px;padding:8px 12px;border:1px solid #CFE0E7;border-left:4px solid #2E7D9A;border-radius:4px;background:#F6FAFB;text-decoration:none;color:#22525F;font-size:13px;\">\n" +
		"    <span class=\"network-icon\"></span>\n" +
		"    <b>Network timeline</b>\n" +
		"    <span style=\"color:#5B6B70;\">${requests} request(s)${pending} — actions and traffic on one axis, drag to zoom</span>\n" +
		"  </a>\n" +
		"</div>";

	/**
	 * The off-switch: the system property {@code ats-network-report}, else the
	 * environment variable {@code ATS_NETWORK_REPORT}.
	 *
	 * <p>Anything but an explicit {@code "false"} enables.</p>
	 */
	private static boolean demandee() {
		String propriete = System.getProperty("ats-network-report");
		String variable = System.getenv("ATS_NETWORK_REPORT");
		String valeur = propriete != null ? propriete : variable;
		// Only the word false, in any case and with surrounding spaces ignored, disables the
		// report; the property takes precedence over the environment even when the property is
		// empty.
		return valeur == null || !"false".equalsIgnoreCase(valeur.trim());
	}

	/** The marker a run plants instead of a link. */
	public static String marker(String href) {
		// The href must not contain "-->" or a line end, or resolution will cut the marker short
		// or write it back unresolved.
		return MARQUE + href + FIN_DE_MARQUE;
	}

	/**
	 * The staging folder of the capture, beside the output folder.
	 */
	public static Path captureRoot(Path outputFolder) {
		// This requires outputFolder to have a parent; a root path here gives null and fails.
		return outputFolder.getParent().resolve("network-capture");
	}

	/**
	 * Whether a capture folder exists for this test.
	 */
	public static boolean hasCapture(Path outputFolder, String suiteName, String testName) {
		try {
			return Files.isDirectory(captureRoot(outputFolder).resolve(suiteName).resolve(testName));
		} catch (Exception e) {
			// A suite or test name that is not a valid path has no capture.
			return false;
		}
	}

	/**
	 * Turns the markers of a report into links when their page exists.
	 *
	 * @param report the {@code report.html} to complete
	 */
	public static void resolveLinks(Path report) throws IOException {
		resolveLinks(report, true);
	}

	/**
	 * @param withBadge whether markers whose page exists become a link badge;
	 *                  when {@code false} every marker is dropped
	 */
	public static void resolveLinks(Path report, boolean withBadge) throws IOException {
		if (report == null || !Files.isRegularFile(report)) {
			return;
		}
		Path dossier = report.getParent();
		// Written beside the report, then moved over it.
		Path provisoire = report.resolveSibling(report.getFileName() + ".network.tmp");
		boolean change;
		// The report is streamed and searched byte by byte, never loaded into a String.
		try (InputStream lecture = Files.newInputStream(report);
			OutputStream ecriture = new BufferedOutputStream(Files.newOutputStream(provisoire), 64 * 1024)) {
			// Passing a null folder makes every marker be dropped instead of resolved.
			change = new Resolution(ecriture, withBadge ? dossier : null).run(lecture);
		}
		// No marker, no write: the report stays untouched.
		if (change) {
			// The move happens only after both streams have been closed by the try block, so the
			// temporary file is complete when it replaces the report.
			Files.move(provisoire, report, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.deleteIfExists(provisoire);
		}
	}

	private static final byte[] MARQUE_OCTETS = MARQUE.getBytes(StandardCharsets.US_ASCII);
	private static final byte[] FIN_DE_MARQUE_OCTETS = FIN_DE_MARQUE.getBytes(StandardCharsets.US_ASCII);

	private static final String RESOLVED =
		"<a class='report-link-badge' href='${externalResourceUri}' target='_blank'><div class='external-link-icon'></div>${externalResource}</a>";

	/**
	 * Copies the report, replacing each marker by a link badge when its page
	 * exists and dropping it otherwise; line endings are written as LF.
	 */
	private static final class Resolution {

		private final OutputStream sortie;
		/** {@code null} when markers are to be dropped rather than resolved. */
		private final Path dossier;

		// Whether a line end is pending, written once more content follows.
		private boolean finDeLigne;
		// Whether the last line end was a CR, so that a following LF belongs to it.
		private boolean apresCr;
		// How many opening-marker bytes have been recognised so far.
		private int reconnus;
		// The href being captured, from just after the marker to the end marker.
		private byte[] lien;
		private int longueurLien;

		/** Whether a marker was met. */
		private boolean trouvee;

		Resolution(OutputStream sortie, Path dossier) {
			this.sortie = sortie;
			this.dossier = dossier;
		}

		boolean run(InputStream entree) throws IOException {
			byte[] bloc = new byte[64 * 1024];
			int lus;
			while ((lus = entree.read(bloc)) != -1) {
				for (int i = 0; i < lus; i++) {
					accept(bloc[i]);
				}
			}
			// At the end of input, a link still open or a partial marker is
			// written back as read.
			if (lien != null) {
				// The pending line end is not flushed here, so a trailing newline at the end of
				// the file is dropped.
				ecrire(MARQUE_OCTETS, MARQUE_OCTETS.length);
				ecrire(lien, longueurLien);
			} else if (reconnus > 0) {
				ecrire(MARQUE_OCTETS, reconnus);
			}
			return trouvee;
		}

		private void accept(byte b) throws IOException {
			// Line ends are held back until more content follows.
			boolean finDeLigneIci = b == '\n' || b == '\r';
			if (!finDeLigneIci) {
				debutDeContenu();
			}

			// Bytes inside a link are captured, not written, until the end marker completes or a
			// line end aborts the link.
			if (lien != null) {
				// A line end inside a link: the marker is written back as read.
				if (finDeLigneIci) {
					ecrire(MARQUE_OCTETS, MARQUE_OCTETS.length);
					ecrire(lien, longueurLien);
					lien = null;
					// A link cut off by a line end is neither resolved nor dropped; it passes
					// through verbatim.
					finDeLigne(b);
					return;
				}
				ajouterAuLien(b);
				// The end marker closes the link.
				if (finitParFinDeMarque()) {
					resoudre();
					lien = null;
				}
				return;
			}

			// The opening marker is matched byte by byte.
			if (b == MARQUE_OCTETS[reconnus]) {
				reconnus++;
				if (reconnus == MARQUE_OCTETS.length) {
					reconnus = 0;
					trouvee = true;
					// The buffer starts at 64 bytes and doubles as the href grows.
					lien = new byte[64];
					longueurLien = 0;
				}
				return;
			}
			// We were inside a prefix that ends up false.
			if (reconnus > 0) {
				ecrire(MARQUE_OCTETS, reconnus);
				reconnus = 0;
				// This byte may start a new marker.
				if (b == MARQUE_OCTETS[0]) {
					reconnus = 1;
					return;
				}
			}

			if (finDeLigneIci) {
				finDeLigne(b);
			} else {
				sortie.write(b);
			}
		}

		private void debutDeContenu() throws IOException {
			apresCr = false;
			if (finDeLigne) {
				// Any run of CR, LF or CRLF shrinks to one LF per line end, and is written only
				// once content follows.
				sortie.write('\n');
				finDeLigne = false;
			}
		}

		private void finDeLigne(byte b) throws IOException {
			// The LF of a CRLF goes with the CR before it.
			if (b == '\n' && apresCr) {
				apresCr = false;
				return;
			}
			if (finDeLigne) {
				sortie.write('\n');
			}
			finDeLigne = true;
			apresCr = b == '\r';
		}

		private void ecrire(byte[] octets, int longueur) throws IOException {
			sortie.write(octets, 0, longueur);
		}

		private void ajouterAuLien(byte b) {
			if (longueurLien == lien.length) {
				lien = Arrays.copyOf(lien, lien.length * 2);
			}
			lien[longueurLien++] = b;
		}

		private boolean finitParFinDeMarque() {
			int n = FIN_DE_MARQUE_OCTETS.length;
			if (longueurLien < n) {
				return false;
			}
			for (int i = 0; i < n; i++) {
				if (lien[longueurLien - n + i] != FIN_DE_MARQUE_OCTETS[i]) {
					return false;
				}
			}
			return true;
		}

		private void resoudre() throws IOException {
			// The end marker's bytes are cut off; the href is decoded as UTF-8 and inserted
			// unescaped into a single-quoted attribute.
			String href = new String(lien, 0, longueurLien - FIN_DE_MARQUE_OCTETS.length, StandardCharsets.UTF_8);
			// A marker whose page is missing is dropped.
			if (estUnFichier(dossier, href)) {
				sortie.write(RESOLVED.replace("${externalResourceUri}", href)
						.replace("${externalResource}", "NETWORK")
						.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Whether the page the marker points to exists in the given folder.
	 */
	static boolean estUnFichier(Path dossier, String href) {
		if (dossier == null) {
			// No folder: the marker is dropped.
			return false;
		}
		try {
			// A relative href resolves against the report's folder; an absolute href replaces that
			// folder completely.
			return Files.isRegularFile(dossier.resolve(href));
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Writes a standalone page in UTF-8.
	 */
	private static void write(Path file, String html) throws IOException {
		Files.writeString(file, html, StandardCharsets.UTF_8);
	}
}
