package com.ats.driver.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the list of browsers a {@link BrowserProvider} can run
 * ({@code GET <url>/status} for the Selenium Grid, and each vendor's REST
 * endpoint for the cloud providers, authenticated with the provider's
 * username/accessKey) and answers "is this browser available?" against it.
 * The catalog is cached on the provider once fetched.
 */
public class BrowserCatalog {

    /**
     * One shared client for every catalog and status request; the 10-second limit covers
     * connecting only, and each request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Fetch (or return the cached) catalog of browsers available under the
     * given provider. Returns an empty list if nothing can be discovered: no
     * credentials, an unreachable endpoint, an unknown type, or a response that
     * cannot be parsed.
     */
    public static List<RemoteBrowser> fetch(BrowserProvider provider) {
        // A null provider yields a fresh empty list and is never cached.
        if (provider == null) return new ArrayList<>();
        List<RemoteBrowser> cached = provider.getCatalogCache();
        // Any non-null cache is returned as is, including an empty list from a failed fetch, so a
        // provider that was unreachable once stays empty until the cache is reset.
        if (cached != null) return cached;
        List<RemoteBrowser> fetched = fetchFromEndpoint(provider);
        // The result is cached even when empty, so the network is hit at most once per provider
        // object.
        provider.setCatalogCache(fetched);
        return fetched;
    }

    private static List<RemoteBrowser> fetchFromEndpoint(BrowserProvider provider) {
        // Only the type is lower-cased, so "Grid" and "GRID" both select the grid branch; a type
        // that matches no constant falls to an empty catalog.
        switch (provider.getType().toLowerCase()) {
            case BrowserProvider.GRID:          return fetchGrid(provider);
            case BrowserProvider.BROWSERSTACK:  return fetchBrowserStack(provider);
            case BrowserProvider.SAUCELABS:     return fetchSauce(provider);
            case BrowserProvider.LAMBDATEST:    return fetchLambdaTest(provider);
            case BrowserProvider.TESTINGBOT:    return fetchTestingBot(provider);
            default:                            return new ArrayList<>();
        }
    }

    /**
     * Highest version of a browser present in the catalog, compared numerically
     * segment-by-segment ("11" &lt; "100"; "100.0.4896" &gt; "100.0.4849"). Empty if
     * the browser is not in the catalog.
     */
    public static String highestVersion(List<RemoteBrowser> catalog, String browser) {
        String target = normalizeBrowser(browser);
        // An empty best means nothing matched yet, so the first non-empty version is always taken.
        String best = "";
        for (RemoteBrowser b : catalog) {
            String v = b.browserVersion();
            // Entries with no version are skipped, so a browser listed only without versions still
            // yields "".
            if (v == null || v.isEmpty() || !normalizeBrowser(b.browserName()).equals(target)) continue;
            if (best.isEmpty() || compareVersion(v, best) > 0) best = v;
        }
        return best;
    }

    /** Compares dotted versions numerically; returns &gt;0 if a &gt; b. */
    static int compareVersion(String a, String b) {
        // Segments are compared by their leading digits, so "100.0.4896" against "100.0.4849" is
        // decided at the third segment, 4896 > 4849.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // A missing segment counts as -1, so "100" < "100.0"; a segment with no leading digit
            // also counts as -1 and so ties with a missing one.
            int va = i < pa.length ? leadingInt(pa[i]) : -1;
            int vb = i < pb.length ? leadingInt(pb[i]) : -1;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        // Only the leading digits are parsed: "4896beta" gives 4896 and "beta" gives -1; a run of
        // digits too long for an int makes parseInt throw.
        return i > 0 ? Integer.parseInt(s.substring(0, i)) : -1;
    }

    /**
     * The Selenium version and OS version of the first node behind a Grid (the
     * latter from the node's {@code osInfo}); empty strings when they cannot be
     * discovered.
     */
    public record GridInfo(String seleniumVersion, String osVersion) {}

    /**
     * Reads the first node's version and OS version from the Grid's {@code /status}.
     * Empty strings for either field when absent; both empty if the Grid is
     * unreachable or the provider is not a grid.
     */
    public static GridInfo gridInfo(BrowserProvider provider) {
        // The type check ignores case here, to agree with how fetchFromEndpoint dispatches.
        if (provider == null || !BrowserProvider.GRID.equalsIgnoreCase(provider.getType())) {
            return new GridInfo("", "");
        }
        try {
            String base = provider.getUrl();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/status"))
                    .timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
            JsonObject value = root.has("value") && root.get("value").isJsonObject()
                    ? root.getAsJsonObject("value") : null;
            if (value != null && value.has("nodes") && value.get("nodes").isJsonArray()) {
                JsonArray nodes = value.getAsJsonArray("nodes");
                if (nodes.size() > 0) {
                    JsonObject node = nodes.get(0).getAsJsonObject();
                    // Any parenthesised part of the node version is removed, so "4.21.0 (revision
                    // abc)" becomes "4.21.0".
                    String selenium = optString(node, "version").replaceFirst("\\(.*\\)", "").trim();
                    String osVer = "";
                    if (node.has("osInfo") && node.get("osInfo").isJsonObject()) {
                        osVer = optString(node.getAsJsonObject("osInfo"), "version");
                    }
                    return new GridInfo(selenium, osVer);
                }
            }
        } catch (Exception ignore) {
            // unknown -> both empty
        }
        return new GridInfo("", "");
    }

    /**
     * Each slot stereotype of every node becomes one entry, so a node with several identical slots
     * adds duplicate entries; that is harmless because matching only looks for any hit.
     */
    private static List<RemoteBrowser> fetchGrid(BrowserProvider provider) {
        List<RemoteBrowser> result = new ArrayList<>();
        try {
            String base = provider.getUrl();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/status"))
                    .timeout(Duration.ofSeconds(15)).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
            JsonObject value = root.has("value") && root.get("value").isJsonObject()
                    ? root.getAsJsonObject("value") : null;
            // A body without value.nodes, for example one from a hub that is not a Grid, yields an
            // empty catalog and no error.
            if (value == null || !value.has("nodes") || !value.get("nodes").isJsonArray()) return result;
            JsonArray nodes = value.getAsJsonArray("nodes");
            for (JsonElement nodeEl : nodes) {
                if (!nodeEl.isJsonObject()) continue;
                JsonObject node = nodeEl.getAsJsonObject();
                if (!node.has("slots") || !node.get("slots").isJsonArray()) continue;
                JsonArray slots = node.getAsJsonArray("slots");
                for (JsonElement slotEl : slots) {
                    if (!slotEl.isJsonObject()) continue;
                    JsonObject slot = slotEl.getAsJsonObject();
                    if (!slot.has("stereotype") || !slot.get("stereotype").isJsonObject()) continue;
                    JsonObject st = slot.getAsJsonObject("stereotype");
                    String bn = optString(st, "browserName");
                    if (!bn.isEmpty()) {
                        result.add(new RemoteBrowser(bn, optString(st, "browserVersion"),
                                platform(st)));
                    }
                }
            }
        } catch (Exception e) {
            // unreachable grid -> empty catalog
        }
        return result;
    }

    /** Platform of a slot stereotype: {@code platformName}, else {@code platform}. */
    static String platform(JsonObject st) {
        String p = optString(st, "platformName");
        if (p.isEmpty()) p = optString(st, "platform");
        return p;
    }

    static String optString(JsonObject o, String key) {
        // A JSON null or a missing key both read as ""; a nested object or array makes getAsString
        // throw, which the calling fetch turns into an empty catalog.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static List<RemoteBrowser> fetchBrowserStack(BrowserProvider provider) {
        List<RemoteBrowser> result = new ArrayList<>();
        // BrowserStack and the other credentialed providers are never called without both a
        // username and an access key.
        if (provider.getUsername().isEmpty() || provider.getAccessKey().isEmpty()) return result;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.browserstack.com/automate/browsers.json"))
                    .header("Authorization", basicAuth(provider))
                    .timeout(Duration.ofSeconds(20)).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonElement root = JsonParser.parseString(resp.body());
            if (!root.isJsonArray()) return result;
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                if (!optString(o, "device").isEmpty()) continue; // skip real mobile devices
                String bn = optString(o, "browser");
                if (bn.isEmpty()) continue;
                // os and os_version are joined, for example "Windows" plus "11" gives "Windows
                // 11", which osCategory can classify.
                String platform = (optString(o, "os") + " " + optString(o, "os_version")).trim();
                result.add(new RemoteBrowser(bn, optString(o, "browser_version"), platform));
            }
        } catch (Exception e) {
            // unreachable / unauthorized -> empty catalog
        }
        return result;
    }

    private static List<RemoteBrowser> fetchSauce(BrowserProvider provider) {
        List<RemoteBrowser> result = new ArrayList<>();
        try {
            // With no credentials Sauce is still queried, with no auth header, because the
            // platform list is requested either way.
            String region = sauceRegion(provider.getUrl());
            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create("https://api." + region + ".saucelabs.com/rest/v1/info/platforms/all"))
                    .timeout(Duration.ofSeconds(20)).GET();
            if (!provider.getUsername().isEmpty() && !provider.getAccessKey().isEmpty()) {
                b.header("Authorization", basicAuth(provider));
            }
            HttpResponse<String> resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            JsonElement root = JsonParser.parseString(resp.body());
            if (!root.isJsonArray()) return result;
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // Only WebDriver-backed entries are kept, which drops Appium and other automation
                // backends.
                if (!"webdriver".equals(optString(o, "automation_backend"))) continue;
                if (!optString(o, "device").isEmpty()) continue; // skip mobile
                String bn = optString(o, "api_name");
                if (bn.isEmpty()) continue;
                result.add(new RemoteBrowser(bn, optString(o, "short_version"), optString(o, "os")));
            }
        } catch (Exception e) {
            // unreachable -> empty catalog
        }
        return result;
    }

    private static List<RemoteBrowser> fetchLambdaTest(BrowserProvider provider) {
        List<RemoteBrowser> result = new ArrayList<>();
        if (provider.getUsername().isEmpty() || provider.getAccessKey().isEmpty()) return result;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.lambdatest.com/automation/api/v1/platforms"))
                    .header("Authorization", basicAuth(provider))
                    .timeout(Duration.ofSeconds(20)).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonElement rootEl = JsonParser.parseString(resp.body());
            if (!rootEl.isJsonObject()) return result;
            JsonObject root = rootEl.getAsJsonObject();
            // Response is an object keyed by platform/OS group, each holding a browsers array.
            JsonObject platforms = root.has("platforms") && root.get("platforms").isJsonObject()
                    ? root.getAsJsonObject("platforms") : root;
            for (Map.Entry<String, JsonElement> category : platforms.entrySet()) {
                if (!category.getValue().isJsonArray()) continue;
                for (JsonElement groupEl : category.getValue().getAsJsonArray()) {
                    if (!groupEl.isJsonObject()) continue;
                    JsonObject group = groupEl.getAsJsonObject();
                    if (!group.has("browsers") || !group.get("browsers").isJsonArray()) continue;
                    String platform = optString(group, "platform");
                    if (platform.isEmpty()) platform = optString(group, "os");
                    for (JsonElement bEl : group.getAsJsonArray("browsers")) {
                        if (!bEl.isJsonObject()) continue;
                        JsonObject b = bEl.getAsJsonObject();
                        String bn = optString(b, "browser_name");
                        if (bn.isEmpty()) bn = optString(b, "name");
                        if (bn.isEmpty()) continue;
                        String version = optString(b, "version");
                        if (version.isEmpty()) version = optString(b, "short_version");
                        result.add(new RemoteBrowser(bn, version, platform));
                    }
                }
            }
        } catch (Exception e) {
            // unreachable / unauthorized -> empty catalog
        }
        return result;
    }

    private static List<RemoteBrowser> fetchTestingBot(BrowserProvider provider) {
        List<RemoteBrowser> result = new ArrayList<>();
        if (provider.getUsername().isEmpty() || provider.getAccessKey().isEmpty()) return result;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.testingbot.com/v1/browsers"))
                    .header("Authorization", basicAuth(provider))
                    .timeout(Duration.ofSeconds(20)).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonElement root = JsonParser.parseString(resp.body());
            if (!root.isJsonArray()) return result;
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                if (!optString(o, "deviceName").isEmpty()) continue; // skip mobile devices
                String name = optString(o, "name");
                // Electron entries are dropped even on desktop platforms.
                if (name.isEmpty() || name.toLowerCase().contains("electron")) continue; // no real desktop browser
                String os = testingbotPlatform(optString(o, "platform"));
                if (os.isEmpty()) continue; // not a real desktop OS
                result.add(new RemoteBrowser(name, optString(o, "version"), os));
            }
        } catch (Exception e) {
            // unreachable / unauthorized -> empty catalog
        }
        return result;
    }

    /**
     * TestingBot desktop {@code platform} tokens recognised as macOS. TestingBot
     * reports macOS as a codename ("CATALINA", "SONOMA", ...), not as {@code MAC...}.
     */
    private static final Set<String> TB_APPLE_DESKTOP = Set.of(
            "CHEETAH", "PUMA", "JAGUAR", "PANTHER", "TIGER", "LEOPARD", "SNOWLEOPARD", "LION",
            "MOUNTAINLION", "MAVERICKS", "YOSEMITE", "ELCAPITAN", "CAPITAN", "SIERRA", "HIGHSIERRA",
            "MOJAVE", "CATALINA", "BIGSUR", "MONTEREY", "VENTURA", "SONOMA", "SEQUOIA", "TAHOE",
            "GOLDENGATE");

    /**
     * Normalizes a TestingBot platform code ("WIN11", "CATALINA", "SONOMA") to a canonical
     * OS name, or empty when it is not a recognised desktop OS.
     */
    static String testingbotPlatform(String code) {
        // Separators are removed before matching, so "win-11" and "WIN11" both give "Windows 11".
        String u = code == null ? "" : code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        // The 11 check must come before the 10 check because the two branches share the "WIN"
        // test.
        if (u.contains("WIN") && u.contains("11")) return "Windows 11";
        if (u.contains("WIN") && u.contains("10")) return "Windows 10";
        if (u.equals("LINUX")) return "Linux";
        if (TB_APPLE_DESKTOP.contains(u)) return "macOS";
        return ""; // not a real desktop OS
    }

    static String basicAuth(BrowserProvider provider) {
        String token = provider.getUsername() + ":" + provider.getAccessKey();
        return "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    private static final Pattern SAUCE_REGION = Pattern.compile(
            "ondemand\\.([a-z0-9\\-]+)\\.saucelabs\\.com", Pattern.CASE_INSENSITIVE);

    /** Extracts the Sauce region from {@code https://ondemand.<region>.saucelabs.com/wd/hub}. */
    static String sauceRegion(String url) {
        if (url != null) {
            Matcher m = SAUCE_REGION.matcher(url);
            if (m.find()) return m.group(1);
        }
        // A URL that names no ondemand region falls back to the us-west-1 API.
        return "us-west-1";
    }

    /**
     * Does the catalog list a matching browser? Wildcard {@code "*"} (or empty) matches
     * any value; the version matches an exact value or a dot-segment prefix; the OS
     * matches by coarse family (win10/win11/mac/linux).
     */
    public static boolean isAvailable(List<RemoteBrowser> catalog,
                                      String browser, String version, String os) {
        for (RemoteBrowser b : catalog) {
            if (browserMatches(b.browserName(), browser)
                    && versionMatches(b.browserVersion(), version)
                    && osMatches(b.platformName(), os)) {
                return true;
            }
        }
        return false;
    }

    static boolean isWildcard(String s) {
        return s == null || s.isEmpty() || "*".equals(s);
    }

    static boolean browserMatches(String catalog, String requested) {
        return isWildcard(requested)
                || normalizeBrowser(catalog).equals(normalizeBrowser(requested));
    }

    static boolean versionMatches(String catalog, String requested) {
        if (isWildcard(requested)) return true;
        if (catalog == null) return false;
        // "100" matches "100" and "100.0.4896" but not "1000", because a prefix must end at a dot.
        return catalog.equals(requested) || catalog.startsWith(requested + ".");
    }

    static boolean osMatches(String catalog, String requested) {
        if (isWildcard(requested)) return true;
        String rc = osCategory(requested);
        // Even with a known requested OS, a catalog entry with an empty or unrecognised platform
        // never matches.
        if (rc.isEmpty()) return false; // an OS we can't classify never matches
        // Strict: the catalog entry MUST be positively classified to the SAME OS family.
        // An entry with no/absent OS can't be verified, so it is treated as not-available.
        return rc.equals(osCategory(catalog));
    }

    /** Canonical, lowercased browser name used to group catalog versions and match browsers. */
    public static String normalizeBrowser(String name) {
        String n = name == null ? "" : name.toLowerCase();
        // Edge is tested before chrome because Edge catalog names can contain "chrome"; the order
        // of these checks decides the result.
        if (n.contains("edge")) return "edge";
        if (n.contains("chrome")) return "chrome";
        if (n.contains("firefox")) return "firefox";
        if (n.contains("safari")) return "safari";
        if (n.contains("opera")) return "opera";
        // Any name containing "internet" maps to ie.
        if (n.contains("explorer") || n.contains("internet") || n.equals("ie")) return "ie";
        return n;
    }

    /** Coarse OS family (win10 / win11 / mac / linux) or "" when unknown. */
    public static String osCategory(String os) {
        String s = os == null ? "" : os.toLowerCase();
        // The 11 check comes first; this is a substring test, so any string with "win" and "11"
        // counts, for example "Darwin 11".
        if (s.contains("win") && s.contains("11")) return "win11";
        if (s.contains("win") && s.contains("10")) return "win10";
        // The mac check runs after the Windows checks, so a platform containing both "win" and
        // "10" is never classed as mac.
        if (s.contains("mac") || s.contains("os x") || s.contains("osx")) return "mac";
        if (s.contains("linux")) return "linux";
        return "";
    }
}
