/*
 * Finds which browsers are on the host and at what version, matches each version against the local
 * CVE database, then does the same for the running JVM. run tries the platform's candidates in
 * order. A version given by the caller replaces the one read from disk or from a --version call,
 * and given names that are not candidates become entries of their own. Each label, version and CVE
 * list goes through item, which sorts by CVSS, counts severities and derives the fix version via
 * fixedFrom and compare. The Result also carries the database's date, size and availability.
 */
package com.ats.tools.security.script;

import com.ats.tools.OperatingSystem;
import com.ats.tools.Utils;
import com.ats.tools.security.BrowserCveChecker;
import com.ats.tools.security.BrowserCveDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controle du poste : repere les navigateurs installes (ou ceux dont la version est donnee),
 * croise leur version avec la base CVE locale, puis fait de meme pour la JVM courante.
 */
final class HostCheck {

    /** Une application du poste et ses CVE (plus haut CVSS d'abord). */
    record Item(String label, String version, List<BrowserCveDatabase.CveEntry> cves, Map<String, Integer> bySeverity,
            String fixedFrom) {
        /**
         * Severity keys are stored upper-cased by item, so callers pass e.g. "CRITICAL"; a
         * severity with no CVE gives 0.
         */
        int count(String severity) {
            return bySeverity.getOrDefault(severity, 0);
        }
    }

    /** Resultat du controle. */
    record Result(List<Item> items, Instant databaseDate, int databaseEntries, boolean databaseAvailable) {}

    /** Navigateur recherche et emplacements ou le trouver. */
    private record Candidate(String atsName, String label, List<String> paths) {}

    /** Navigateurs dont la numerotation propre est cherchee directement dans la base (editeur, produit). */
    private static final Map<String, String[]> OWN_NUMBERING = Map.of("opera", new String[]{"opera", "opera"},
            "vivaldi", new String[]{"vivaldi", "vivaldi"}, "brave", new String[]{"brave", "brave"});

    /**
     * Needs at least two dot-separated numeric parts: "Chromium 120.0.6099.129 built" yields
     * "120.0.6099.129", while a bare "115" does not match.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)");
    private static final Pattern PLIST_VERSION =
            Pattern.compile("<key>CFBundleShortVersionString</key>\\s*<string>([^<]+)</string>");

    private HostCheck() {
    }

    /**
     * Controle. {@code given} donne la version a retenir a la place de celle lue sur le poste ;
     * un nom inconnu de la liste cree l'entree directement.
     */
    static Result run(Map<String, String> given) {
        // Values are {label, version}; insertion order is candidate order, then extra given names,
        // and becomes the order of items in the Result.
        Map<String, String[]> found = new LinkedHashMap<>();
        for (Candidate candidate : candidates()) {
            // A given name skips installedVersion even when its version is blank; such a candidate
            // is then added by the loop below, labelled by its name.
            String version = given.containsKey(candidate.atsName())
                    ? given.get(candidate.atsName())
                    : installedVersion(candidate);
            if (version != null && !version.isBlank()) {
                found.put(candidate.atsName(), new String[]{candidate.label(), version});
            }
        }
        // Names not yet present are added with the raw name as label, e.g. "tor:13.0" gives an
        // entry labelled "tor".
        given.forEach((name, version) -> found.putIfAbsent(name, new String[]{name, version}));

        BrowserCveDatabase db = BrowserCveDatabase.getInstance();
        List<Item> items = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : found.entrySet()) {
            // Opera, Vivaldi and Brave are searched under their own vendor/product pair; every
            // other name goes through BrowserCveChecker.
            String[] own = OWN_NUMBERING.get(entry.getKey());
            List<BrowserCveDatabase.CveEntry> cves = own != null
                    ? db.findMatches(own[0], own[1], entry.getValue()[1])
                    : BrowserCveChecker.check(entry.getKey(), entry.getValue()[1]).findings();
            items.add(item(entry.getValue()[0], entry.getValue()[1], cves));
        }

        // La JVM courante : CVE oracle jdk/jre qui visent Java SE, sans doublon.
        String javaVersion = System.getProperty("java.version", "");
        if (!javaVersion.isBlank()) {
            Map<String, BrowserCveDatabase.CveEntry> merged = new LinkedHashMap<>();
            // jdk is searched before jre, so for an id listed under both, putIfAbsent keeps the
            // jdk entry.
            for (String product : new String[]{"jdk", "jre"}) {
                for (BrowserCveDatabase.CveEntry cve : db.findMatches("oracle", product, javaVersion)) {
                    // CVEs without a description are dropped, as are those whose description does
                    // not mention Java SE in any case.
                    if (cve.description() != null
                            && cve.description().toLowerCase(Locale.ROOT).contains("java se")) {
                        merged.putIfAbsent(cve.id(), cve);
                    }
                }
            }
            items.add(item("Java " + System.getProperty("java.vendor", "").trim(), javaVersion,
                    List.copyOf(merged.values())));
        }

        return new Result(items, db.getGeneratedAt(), db.size(), db.isAvailable());
    }

    /**
     * Works on a copy, so the caller's list is left as is. A null severity counts as UNKNOWN and
     * the map follows first appearance in CVSS order: severities "high", null, "HIGH" give
     * {HIGH=2, UNKNOWN=1}.
     */
    static Item item(String label, String version, List<BrowserCveDatabase.CveEntry> cves) {
        List<BrowserCveDatabase.CveEntry> sorted = new ArrayList<>(cves);
        // List.sort is stable, so CVEs with equal scores keep their input order.
        sorted.sort(Comparator.comparingDouble(BrowserCveDatabase.CveEntry::cvss).reversed());
        Map<String, Integer> bySeverity = new LinkedHashMap<>();
        for (BrowserCveDatabase.CveEntry cve : sorted) {
            bySeverity.merge(cve.severity() == null ? "UNKNOWN" : cve.severity().toUpperCase(Locale.ROOT),
                    1, Integer::sum);
        }
        return new Item(label, version, List.copyOf(sorted), bySeverity, fixedFrom(sorted));
    }

    /** Plus haute borne exclue ("lt") des CPE : version a partir de laquelle toutes les CVE sont corrigees. */
    static String fixedFrom(List<BrowserCveDatabase.CveEntry> cves) {
        // Starts empty, so an empty list or one with no lt bound returns ""; with bounds 120.0.2
        // and 121.0.1 the result is "121.0.1".
        String best = "";
        for (BrowserCveDatabase.CveEntry cve : cves) {
            for (BrowserCveDatabase.CpeMatch match : cve.cpe()) {
                if (match.lt() != null && !match.lt().isBlank()
                        && (best.isEmpty() || compare(match.lt(), best) > 0)) {
                    best = match.lt();
                }
            }
        }
        return best;
    }

    /** Compare deux versions segment par segment, sur le nombre en tete de chaque segment. */
    static int compare(String first, String second) {
        // Dots, underscores and hyphens all split segments, so "1.2-3" and "1_2.3" compare equal.
        String[] left = first.split("[._-]");
        String[] right = second.split("[._-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A missing segment counts as 0, so "2.0" equals "2"; segments compare as numbers, so
            // "1.10" is greater than "1.9".
            int l = i < left.length ? leadingNumber(left[i]) : 0;
            int r = i < right.length ? leadingNumber(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    /**
     * "3b" gives 3 and "rc1" gives 0; a run of digits too long for an int also gives 0.
     */
    private static int leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        try {
            return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Arguments {@code nom:version} ; les autres sont ignores. */
    static Map<String, String> parseGiven(List<String> args) {
        // Splits on the first colon, lower-cases the name and trims both sides: "Chrome : 120.0"
        // gives chrome=120.0, while ":1.0" and "chrome:" are ignored but "chrome: " yields an
        // empty version. A repeated name keeps its last value.
        Map<String, String> given = new LinkedHashMap<>();
        for (String arg : args) {
            int sep = arg.indexOf(':');
            if (sep > 0 && sep < arg.length() - 1) {
                given.put(arg.substring(0, sep).trim().toLowerCase(Locale.ROOT), arg.substring(sep + 1).trim());
            }
        }
        return given;
    }

    /**
     * Windows uses install paths under the Program Files and LOCALAPPDATA variables, with
     * defaults; macOS uses application bundles; other systems use bare command names, which
     * ProcessBuilder looks up on the PATH.
     */
    private static List<Candidate> candidates() {
        List<Candidate> list = new ArrayList<>();
        if (OperatingSystem.isWindows()) {
            String pf = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
            String pf86 = System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)");
            String local = System.getenv().getOrDefault("LOCALAPPDATA", "");
            list.add(new Candidate("chrome", "Google Chrome",
                    List.of(pf + "\\Google\\Chrome\\Application\\chrome.exe",
                            pf86 + "\\Google\\Chrome\\Application\\chrome.exe",
                            local + "\\Google\\Chrome\\Application\\chrome.exe")));
            list.add(new Candidate("msedge", "Microsoft Edge",
                    List.of(pf86 + "\\Microsoft\\Edge\\Application\\msedge.exe",
                            pf + "\\Microsoft\\Edge\\Application\\msedge.exe")));
            list.add(new Candidate("firefox", "Mozilla Firefox",
                    List.of(pf + "\\Mozilla Firefox\\firefox.exe", pf86 + "\\Mozilla Firefox\\firefox.exe")));
            list.add(new Candidate("brave", "Brave",
                    List.of(pf + "\\BraveSoftware\\Brave-Browser\\Application\\brave.exe",
                            local + "\\BraveSoftware\\Brave-Browser\\Application\\brave.exe")));
            list.add(new Candidate("opera", "Opera",
                    List.of(local + "\\Programs\\Opera\\opera.exe", pf + "\\Opera\\opera.exe")));
            list.add(new Candidate("vivaldi", "Vivaldi",
                    List.of(local + "\\Vivaldi\\Application\\vivaldi.exe",
                            pf + "\\Vivaldi\\Application\\vivaldi.exe")));
        } else if (OperatingSystem.isMac()) {
            list.add(new Candidate("chrome", "Google Chrome", List.of("/Applications/Google Chrome.app")));
            list.add(new Candidate("msedge", "Microsoft Edge", List.of("/Applications/Microsoft Edge.app")));
            list.add(new Candidate("firefox", "Mozilla Firefox", List.of("/Applications/Firefox.app")));
            list.add(new Candidate("safari", "Safari", List.of("/Applications/Safari.app")));
            list.add(new Candidate("brave", "Brave", List.of("/Applications/Brave Browser.app")));
            list.add(new Candidate("opera", "Opera", List.of("/Applications/Opera.app")));
            list.add(new Candidate("vivaldi", "Vivaldi", List.of("/Applications/Vivaldi.app")));
        } else {
            list.add(new Candidate("chrome", "Google Chrome", List.of("google-chrome", "google-chrome-stable")));
            list.add(new Candidate("msedge", "Microsoft Edge", List.of("microsoft-edge", "microsoft-edge-stable")));
            list.add(new Candidate("firefox", "Mozilla Firefox", List.of("firefox")));
            list.add(new Candidate("brave", "Brave", List.of("brave-browser")));
            list.add(new Candidate("opera", "Opera", List.of("opera")));
            list.add(new Candidate("vivaldi", "Vivaldi", List.of("vivaldi")));
        }
        return list;
    }

    /**
     * Version installee : version du fichier sous Windows, Info.plist sous macOS, sortie de
     * {@code --version} ailleurs. {@code null} si aucun emplacement ne la donne.
     */
    private static String installedVersion(Candidate candidate) {
        // The first path that yields a version wins; any exception on a path moves on to the next.
        for (String path : candidate.paths()) {
            try {
                if (OperatingSystem.isWindows()) {
                    if (Files.isRegularFile(Paths.get(path))) {
                        String version = Utils.getFileVersion(path);
                        if (version != null) {
                            return version;
                        }
                    }
                    continue;
                }
                if (OperatingSystem.isMac()) {
                    // Each macOS path is a .app bundle, so the plist sits under its Contents
                    // folder.
                    Path plist = Paths.get(path, "Contents", "Info.plist");
                    if (Files.isRegularFile(plist)) {
                        Matcher m = PLIST_VERSION.matcher(Files.readString(plist, StandardCharsets.UTF_8));
                        if (m.find()) {
                            return m.group(1).trim();
                        }
                    }
                    continue;
                }
                // stderr is merged into stdout so a version printed on either stream is read.
                Process process = new ProcessBuilder(path, "--version").redirectErrorStream(true).start();
                // A command still running after 5 seconds is killed and the next path tried.
                if (!process.waitFor(5L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    continue;
                }
                Matcher m = VERSION.matcher(
                        new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                if (m.find()) {
                    return m.group(1);
                }
            } catch (Exception e) {
                // emplacement illisible ou commande absente : on passe au suivant
            }
        }
        return null;
    }
}
