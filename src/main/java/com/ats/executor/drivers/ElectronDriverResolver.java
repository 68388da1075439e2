package com.ats.executor.drivers;

import com.ats.generator.ATS;
import com.ats.tools.OperatingSystem;
import com.ats.tools.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds, or downloads, the driver built for the Chromium version embedded in an Electron
 * application, and queries the application's DevTools endpoint.
 *
 * <p>The driver file is cached in the driver folder as {@code electrondriver-&lt;chromium-major&gt;},
 * so each Chromium major version gets its own build.</p>
 */
public class ElectronDriverResolver {

    /** Cache file name prefix, the Chromium major version is appended: {@code electrondriver-125.exe}. */
    public static final String DRIVER_PREFIX = "electrondriver-";

    /**
     * Matches the Chrome token of the DevTools answer, e.g. "Chrome/125.0.6422.292" gives
     * "125.0.6422.292". Only a four-part version matches; anything else counts as a miss and the
     * loop polls again.
     */
    private static final Pattern BROWSER_VERSION_PATTERN = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)");

    /** Interval, in milliseconds, between two polls of the DevTools port. */
    private static final long POLL_MS = 250;

    /**
     * Successful resolution: the driver, the exact Chromium version read from the application, and
     * whether it was already in the local cache.
     *
     * @param driver driver executable
     * @param chromiumVersion full Chromium version (e.g. 125.0.6422.292)
     * @param fromCache {@code true} when the driver was already downloaded, {@code false} when it was just fetched
     */
    public record Resolved(File driver, String chromiumVersion, boolean fromCache) {}

    /**
     * Reads the version of the Chromium embedded in a running application, through its DevTools
     * {@code /json/version} endpoint.
     *
     * @param port remote debugging port of the application
     * @param timeoutMs maximum time, in milliseconds, spent waiting for the DevTools endpoint
     * @return full Chromium version, or {@code null} when the endpoint never answered within the timeout
     */
    public static String readChromiumVersion(int port, long timeoutMs) {
        // One deadline covers every poll. httpGet also caps each request by the time left, so the
        // loop does not run much past timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // A null body, for example a refused connection while the application is still
            // starting, only leads to another poll.
            String body = httpGet("http://127.0.0.1:" + port + "/json/version", deadline);
            if (body != null) {
                Matcher matcher = BROWSER_VERSION_PATTERN.matcher(body);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag for the caller, then give up as if the timeout had
                // passed.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Waits until the DevTools endpoint reports a {@code page} target.
     *
     * @return {@code true} when a page target was listed before the timeout
     */
    public static boolean waitForPage(int port, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            String body = httpGet("http://127.0.0.1:" + port + "/json", deadline);
            // Spaces are removed so that compact and indented JSON both match.
            if (body != null && body.replace(" ", "").contains("\"type\":\"page\"")) {
                return true;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Lists the targets currently advertised by the DevTools endpoint, as {@code type url}.
     *
     * @param port DevTools port of the application
     * @return readable summary of the advertised targets
     */
    public static String describeTargets(int port) {
        // A single attempt with a 2 s budget and no retry, because the result only feeds a
        // readable summary.
        String body = httpGet("http://127.0.0.1:" + port + "/json", System.currentTimeMillis() + 2000);
        if (body == null) {
            return "le service ne repond pas";
        }
        List<String> cibles = new ArrayList<>();
        // Blanks and line breaks are removed so the markers below match compact and indented JSON
        // alike. A url that contains spaces therefore comes out without them.
        String corps = body.replace(" ", "").replace("\n", "").replace("\r", "");
        for (String bloc : corps.split("\\{")) {
            String type = entre(bloc, "\"type\":\"", "\"");
            if (type != null) {
                String url = entre(bloc, "\"url\":\"", "\"");
                cibles.add(url == null ? type : type + " " + url);
            }
        }
        if (cibles.isEmpty()) {
            return "aucune cible";
        }
        return cibles.size() + " cible(s) : " + String.join(" | ", cibles);
    }

    /** Text between {@code debut} and the following {@code fin}, {@code null} when absent. */
    static String entre(String source, String debut, String fin) {
        int i = source.indexOf(debut);
        if (i < 0) {
            return null;
        }
        // The search for the end starts after the opening marker. For example,
        // entre("\"type\":\"page\",", "\"type\":\"", "\"") gives "page".
        int j = source.indexOf(fin, i + debut.length());
        return j < 0 ? null : source.substring(i + debut.length(), j);
    }

    /**
     * Sends a navigation to {@code about:blank} over the socket of every {@code page} target that
     * has an empty url.
     *
     * @param port DevTools port of the application
     * @return number of page targets whose socket answered
     */
    public static int reveillerPagesVides(int port) {
        String body = httpGet("http://127.0.0.1:" + port + "/json", System.currentTimeMillis() + 3000);
        if (body == null) {
            return 0;
        }
        int reveillees = 0;
        try {
            // Throws when the body is not a JSON array; the catch below then returns the count
            // reached so far.
            JsonArray cibles = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement element : cibles) {
                JsonObject cible = element.getAsJsonObject();
                String type = texte(cible, "type");
                String url = texte(cible, "url");
                String ws = texte(cible, "webSocketDebuggerUrl");
                // Only page targets with an empty url and a debugger socket are woken. texte turns
                // missing values into "", so isEmpty never meets null.
                if ("page".equals(type) && url.isEmpty() && !ws.isEmpty() && reveiller(ws)) {
                    reveillees++;
                }
            }
        } catch (Exception ignored) {
            // The endpoint answered with something unexpected: nothing to wake.
        }
        return reveillees;
    }

    /**
     * A missing key and a JSON null both give "", so callers compare without null checks.
     */
    private static String texte(JsonObject objet, String cle) {
        JsonElement valeur = objet.get(cle);
        return valeur == null || valeur.isJsonNull() ? "" : valeur.getAsString();
    }

    /** Sends one navigation over the target socket and waits for the browser to answer it. */
    private static boolean reveiller(String urlWebSocket) {
        // The first text frame of any kind releases the latch and counts as the answer; the
        // message id is not checked.
        CountDownLatch repondu = new CountDownLatch(1);
        WebSocket socket = null;
        try {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(2))
                    .buildAsync(URI.create(urlWebSocket), new WebSocket.Listener() {
                        @Override
                        public java.util.concurrent.CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                            repondu.countDown();
                            // Without this request the socket delivers no further frames to the
                            // listener.
                            ws.request(1);
                            return null;
                        }
                    }).get(3, TimeUnit.SECONDS);
            socket.sendText("{\"id\":1,\"method\":\"Page.navigate\",\"params\":{\"url\":\"about:blank\"}}", true);
            return repondu.await(3, TimeUnit.SECONDS);
        } catch (Exception muet) {
            return false;
        } finally {
            // The socket is aborted whatever the outcome, so no socket is left open after the
            // call.
            if (socket != null) {
                socket.abort();
            }
        }
    }

    /** One GET, or {@code null} on any error or when the deadline has passed. */
    private static String httpGet(String url, long deadline) {
        // No request is sent once the deadline has passed.
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            return null;
        }
        // Each request waits at most 1 s, or less near the deadline: with 400 ms left, both
        // timeouts are 400 ms.
        Duration timeout = Duration.ofMillis(Math.min(left, 1000));
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
            // The body is returned whatever the HTTP status.
            return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception muet) {
            return null;
        }
    }

    /**
     * Returns the driver for the given Chromium version, downloading it when it is not cached.
     *
     * @param chromiumVersion full Chromium version (e.g. 125.0.6422.292)
     * @param driverFolderPath folder where driver is cached
     * @param problem receives a human readable reason when no driver can be provided
     * @return driver, {@code null} when none could be provided (the reason is then in {@code problem})
     */
    public static Resolved resolveForVersion(String chromiumVersion, Path driverFolderPath, StringBuilder problem) {
        // The major version is the text before the first dot: "125.0.6422.292" gives "125". A
        // version with no dot throws here.
        String major = chromiumVersion.substring(0, chromiumVersion.indexOf('.'));
        // For example, "electrondriver-125.exe" on Windows and "electrondriver-125" elsewhere.
        String driverName = DRIVER_PREFIX + major + (OperatingSystem.isWindows() ? ".exe" : "");
        File driverFile = driverFolderPath.resolve(driverName).toFile();
        // Any existing file with this name is reused as is; its content is not checked.
        if (driverFile.exists()) {
            return new Resolved(driverFile, chromiumVersion, true);
        }
        // Only the major version selects the download, so every 125.x build shares one driver.
        String url = ATS.getAtsServer() + "/releases/ats-drivers/" + OperatingSystem.getOSName() + "/chrome/" + major;
        try {
            File archive = Utils.downloadFile(new URI(url));
            if (archive == null) {
                problem.append("chromium ").append(chromiumVersion).append(", aucun ").append(driverName)
                        .append(" dans ").append(driverFolderPath)
                        .append(", et rien a telecharger sur ").append(url);
                return null;
            }
            // The folder must exist before extraction, because extraction writes straight to
            // driverFile.
            driverFolderPath.toFile().mkdirs();
            boolean extracted = "zip".equals(OperatingSystem.getArchiveExtension())
                    ? extractDriverFromZip(archive, driverFile)
                    : extractDriverFromTarGz(archive, driverFile);
            // The archive is deleted whether or not extraction worked.
            archive.delete();
            if (extracted && driverFile.exists()) {
                // The driver is made executable for every user, not only the owner.
                driverFile.setExecutable(true, false);
                return new Resolved(driverFile, chromiumVersion, false);
            }
            problem.append("l'archive de ").append(url).append(" ne contient pas de driver utilisable");
        } catch (Exception e) {
            problem.append("chromium ").append(chromiumVersion).append(" detecte, mais ").append(url)
                    .append(" a echoue : ").append(e.getMessage());
        }
        return null;
    }

    /**
     * Extracts the driver binary out of the repository ZIP archive.
     *
     * @param archive downloaded ZIP archive
     * @param driverFile resolved driver file
     * @return {@code true} if found in archive, {@code false} otherwise
     */
    private static boolean extractDriverFromZip(File archive, File driverFile) throws IOException {
        // The first entry that is not a directory and is named chromedriver wins; later entries
        // are ignored.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && isDriverBinary(entry.getName())) {
                    copy(zip, driverFile);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extracts the driver binary out of the repository TAR.GZ archive.
     *
     * @param archive downloaded TAR.GZ archive
     * @param driverFile resolved driver file
     * @return {@code true} if found in archive, {@code false} otherwise
     */
    private static boolean extractDriverFromTarGz(File archive, File driverFile) throws IOException, InterruptedException {
        Path tmpDir = Files.createTempDirectory("ats_electrondriver");
        // This step needs a tar command on the PATH. Its exit code is not read; success is judged
        // only by finding the binary afterwards.
        ProcessBuilder pb = new ProcessBuilder("tar", "-xzf", archive.getAbsolutePath(), "-C", tmpDir.toString());
        pb.redirectErrorStream(true);
        pb.start().waitFor();
        try (java.util.stream.Stream<Path> files = Files.walk(tmpDir)) {
            Path found = files.filter(Files::isRegularFile)
                    .filter(p -> isDriverBinary(p.getFileName().toString()))
                    .findFirst()
                    .orElse(null);
            if (found == null) {
                return false;
            }
            // This overwrites a driver file left by an earlier, partial attempt.
            Files.copy(found, driverFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
    }

    static boolean isDriverBinary(String name) {
        // Only the last path component is compared, ignoring case:
        // "chromedriver-win64/chromedriver.exe" gives "chromedriver.exe".
        String n = name.substring(name.lastIndexOf('/') + 1).toLowerCase();
        return n.equals("chromedriver") || n.equals("chromedriver.exe");
    }

    private static void copy(InputStream in, File dest) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

}
