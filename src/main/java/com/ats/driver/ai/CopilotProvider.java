package com.ats.driver.ai;

import com.ats.tools.logger.levels.AtsLogger;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Copilot backend.
 *
 * A completion to Copilot is not one request but two. The OAuth token is
 * exchanged for a short-lived session token, and it is that session token
 * that opens the chat endpoint. The session token is refreshed shortly
 * before it expires.
 *
 * Where the OAuth token comes from, in order:
 *
 *   1. the {@code COPILOT_OAUTH_TOKEN} environment variable;
 *   2. the same value as the {@code copilot.oauth.token} system property;
 *   3. failing both, the file the editor writes after it signs a user in.
 *
 * Every request carries fixed editor identification headers.
 */
public class CopilotProvider extends OpenAiProvider {

    public static final String ENV_TOKEN = "COPILOT_OAUTH_TOKEN";

    /** Written by the editor after it signs a user in. */
    private static final String PROFILE_TOKEN = "copilot-oauth.json";

    private static final String EXCHANGE = "https://api.github.com/copilot_internal/v2/token";

    private static final String DEFAULT_URL = "https://api.githubcopilot.com";

    public static final String DEFAULT_MODEL = "default";

    // Editor identification sent with every request.
    private static final String AGENT = "GithubCopilot/1.155.0";
    private static final String EDITOR_VERSION = "vscode/1.95.0";
    private static final String PLUGIN_VERSION = "copilot-chat/0.23.0";

    // Refresh the session token this far before it actually lapses.
    private static final long MARGIN_MS = 60_000;

    private String bearer;
    private long bearerExpiry;
    private String endpoint;

    /** The model picked from the catalogue when the configuration asks for the default. */
    private String resolved;
    private boolean modelChecked;

    public CopilotProvider(String label, String model, String apiKey, String apiUrl,
                           int maxIterations, String lang) {
        // An empty or null url falls back to DEFAULT_URL.
        super("copilot", label, model, apiKey,
                apiUrl != null && !apiUrl.isEmpty() ? apiUrl : DEFAULT_URL, maxIterations, lang);
    }

    @Override
    protected HttpRequest.Builder decorate(HttpRequest.Builder request) {
        return request.header("User-Agent", AGENT)
                .header("Editor-Version", EDITOR_VERSION)
                .header("Editor-Plugin-Version", PLUGIN_VERSION);
    }

    @Override
    protected synchronized String bearerToken() throws AiProviderException {
        // The cached session token is reused only while more than MARGIN_MS remain; with an expiry
        // of 1,000,000 ms and now at 950,000 ms, 950,000 + 60,000 is not below it, so the token is
        // exchanged again.
        if (bearer != null && System.currentTimeMillis() + MARGIN_MS < bearerExpiry) {
            return bearer;
        }
        String auth = authorisation();
        if (auth == null || auth.isEmpty()) {
            throw new AiProviderException("Copilot is not authorised on this machine. "
                    + whatWasTried());
        }
        try {
            HttpRequest request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(EXCHANGE))
                    .header("Authorization", "token " + auth)
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(30))
                    .GET()).build();

            HttpResponse<String> response = sendWithRetry(request, "Copilot");
            String body = response.body();
            bearer = stringField(body, "token");
            if (bearer == null || bearer.isEmpty()) {
                throw new AiProviderException("Copilot authorisation exchange returned no token");
            }
            String expiresAt = numberField(body, "expires_at");
            long expiry = 0;
            if (expiresAt != null) {
                try {
                    // expires_at is read as epoch seconds and turned into milliseconds; 1700000000
                    // becomes 1700000000000.
                    expiry = Long.parseLong(expiresAt.trim()) * 1000L;
                } catch (NumberFormatException ignored) {
                    // Fall through to a short fallback life below.
                }
            }
            // A missing, unparsable or non-positive expiry gives the token ten minutes from now.
            bearerExpiry = expiry > 0 ? expiry : System.currentTimeMillis() + 600_000;
            // The exchange may name the api endpoint for this account.
            String api = stringField(body, "api");
            if (api != null && !api.isEmpty()) {
                // Trailing slashes are stripped so that appending "/models" cannot produce a
                // double slash.
                endpoint = api.replaceAll("/+$", "");
            }
            // This runs only after bearer is set, because the catalogue request authorises with
            // the new session token.
            checkModelIsGranted();
            return bearer;
        } catch (AiProviderException ae) {
            throw ae;
        } catch (Exception e) {
            throw new AiProviderException("Copilot authorisation exchange failed: " + e.getMessage());
        }
    }

    @Override
    protected String effectiveModel() throws AiProviderException {
        // The comparison ignores case, so "Default" also resolves from the catalogue.
        if (!DEFAULT_MODEL.equalsIgnoreCase(model)) {
            return model;
        }
        // The default is resolved during the token exchange.
        if (resolved == null) {
            // The exchange fills in the resolved model as a side effect; a cached, still valid
            // token skips the exchange, so the catalogue is checked again here.
            bearerToken();
            checkModelIsGranted();
        }
        if (resolved == null) {
            throw new AiProviderException("Copilot could not tell which model this account uses by default; name one in the project instead of \"default\"");
        }
        return resolved;
    }

    @Override
    public String getReportedModel() {
        // Until a default has been resolved this reports the configured name.
        return resolved != null ? resolved : getModel();
    }

    /**
     * Checks once, against the catalogue, that the account authorised on
     * this machine is granted the model the project asked for. For
     * {@code default} it resolves which model the account reaches instead.
     * An empty or unreadable catalogue lets any model through.
     */
    private void checkModelIsGranted() throws AiProviderException {
        if (modelChecked) {
            return;
        }
        // The flag is set only once the catalogue has been read with ids in it, so a failed or
        // empty read is retried later; meanwhile any model is let through.
        String body = catalogue();
        List<String> granted = idsOf(body);
        modelChecked = !granted.isEmpty();
        if (DEFAULT_MODEL.equalsIgnoreCase(model)) {
            resolved = pickDefaultModel(body);
            if (resolved != null) {
                AtsLogger.printLog("AI provider", "copilot model resolved on this machine", resolved);
            }
            return;
        }
        // An empty id list, including a catalogue that could not be fetched, accepts the
        // configured model without checking.
        if (granted.isEmpty() || granted.contains(model)) {
            return;
        }
        throw new AiProviderException("Copilot model \"" + model
                + "\" is not granted to the account authorised on this machine. "
                + "Available here: " + String.join(", ", granted));
    }

    /**
     * Which usable model the account reaches when it is left to choose:
     * the first usable model in the "versatile", then "lightweight", then
     * "powerful" picker category.
     */
    private String pickDefaultModel(String body) {
        List<String> entries = entriesOf(body);
        // Categories are tried in this order of preference across all entries before the next
        // category is considered.
        for (String wanted : new String[]{"versatile", "lightweight", "powerful"}) {
            for (String entry : entries) {
                if (isUsable(entry) && hasCategory(entry, wanted)) {
                    return stringField(entry, "id");
                }
            }
        }
        // Otherwise any usable model that has a picker category at all.
        for (String entry : entries) {
            if (isUsable(entry) && stringField(entry, "model_picker_category") != null) {
                return stringField(entry, "id");
            }
        }
        return null;
    }

    /** Enabled by the account's policy, and able to hold a conversation. */
    static boolean isUsable(String entry) {
        int policy = entry.indexOf("\"policy\"");
        // Only the policy state found after the "policy" key counts; an entry with no policy key
        // is treated as enabled.
        if (policy >= 0 && !"enabled".equals(stringField(entry.substring(policy), "state"))) {
            return false;
        }
        // Only models that support tool calls can run the agent.
        if (!entry.replace(" ", "").contains("\"tool_calls\":true")) {
            return false;
        }
        // When endpoints are listed, Chat Completions has to be one of them.
        int listed = entry.indexOf("\"supported_endpoints\"");
        // The endpoint path must appear after the "supported_endpoints" key; an entry with no such
        // key is not restricted by endpoint.
        return listed < 0 || entry.indexOf("/chat/completions", listed) > 0;
    }

    static boolean hasCategory(String entry, String category) {
        return category.equals(stringField(entry, "model_picker_category"));
    }

    /** The catalogue, one object per model. */
    static List<String> entriesOf(String body) {
        List<String> entries = new ArrayList<String>();
        if (body == null) {
            return entries;
        }
        // Splitting on every "id" key means nested objects carrying their own id start a new
        // entry, so an entry holds only the fields between two id keys.
        int at = body.indexOf("\"id\"");
        while (at >= 0) {
            int next = body.indexOf("\"id\"", at + 4);
            // An entry runs from one id to the start of the next one.
            entries.add(next > 0 ? body.substring(at, next) : body.substring(at));
            at = next;
        }
        return entries;
    }

    public List<String> availableModels() {
        try {
            bearerToken();
        } catch (AiProviderException ignored) {
            // Without a session token the catalogue below reads as empty.
        }
        return idsOf(catalogue());
    }

    /**
     * The raw catalogue, read from the endpoint the exchange named.
     * Null for anything that cannot be reached or read.
     */
    private String catalogue() {
        try {
            // The endpoint named by the exchange wins over the configured url; before any exchange
            // it is null and the configured url is used.
            String host = endpoint != null && !endpoint.isEmpty() ? endpoint : getApiUrl();
            HttpRequest request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(host + "/models"))
                    .header("Authorization", "Bearer " + bearer)
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(30)).GET()).build();
            return sendWithRetry(request, "Copilot").body();
        } catch (Exception e) {
            // Any failure, including a missing bearer, yields null, which callers read as an empty
            // catalogue.
            return null;
        }
    }

    /** The model ids in a catalogue response, empty on anything it does not recognise. */
    static List<String> idsOf(String body) {
        List<String> ids = new ArrayList<String>();
        if (body == null) {
            return ids;
        }
        int at = body.indexOf("\"id\":\"");
        while (at >= 0) {
            // The id value starts six characters after the match, just past "id":" with its
            // opening quote; only ids written with no space after the colon are found.
            int end = body.indexOf('"', at + 6);
            if (end < 0) {
                return ids;
            }
            String id = body.substring(at + 6, end);
            // Duplicate and empty ids are dropped, keeping first-seen order.
            if (!id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
            at = body.indexOf("\"id\":\"", end + 1);
        }
        return ids;
    }

    /** Why authorisation failed, naming where it looked. */
    private String whatWasTried() {
        String environment = System.getenv(ENV_TOKEN);
        String seen = environment == null ? "not set"
                : environment.trim().isEmpty() ? "set but empty"
                : usableToken(environment) == null ? "set to an unexpanded shell placeholder (" + environment.trim() + ")"
                : "set";
        Path profile = profilePath();
        // A readable file is assumed to lack the field, because a present field would already have
        // authorised.
        String from = Files.isReadable(profile)
                ? "readable but carries no oauth_token field" : "not found";
        return "COPILOT_OAUTH_TOKEN: " + seen + "; " + profile + ": " + from
                + ". Set the variable, or mount that file, or sign in once from the Agilitest editor.";
    }

    /**
     * The OAuth token, from the environment, then the system property, then
     * the file an editor sign-in left behind.
     */
    private String authorisation() {
        String token = usableToken(System.getenv(ENV_TOKEN));
        if (token != null) {
            return token;
        }
        token = usableToken(System.getProperty("copilot.oauth.token"));
        if (token != null) {
            return token;
        }
        return fromUserProfile();
    }

    /**
     * The trimmed value, or null when it is empty or looks like an
     * unexpanded shell placeholder ({@code %}, {@code $}, braces or
     * whitespace) rather than a token.
     */
    static String usableToken(String raw) {
        if (raw == null) {
            return null;
        }
        String token = raw.trim();
        if (token.isEmpty()) {
            return null;
        }
        for (int at = 0; at < token.length(); at++) {
            char c = token.charAt(at);
            // A single %, $, brace or inner whitespace rejects the whole value, so "${TOKEN}" and
            // "%TOKEN%" are never sent as tokens.
            if (c == '%' || c == '$' || c == '{' || c == '}' || Character.isWhitespace(c)) {
                return null;
            }
        }
        return token;
    }

    /** The OAuth token the editor stores once someone signs in. */
    private String fromUserProfile() {
        Path profile = profilePath();
        try {
            if (!Files.isReadable(profile)) {
                return null;
            }
            // Any read failure, like an unreadable file, yields null so the caller reports no
            // authorisation instead of an exception.
            return stringField(Files.readString(profile), "oauth_token");
        } catch (Exception e) {
            return null;
        }
    }

    private static Path profilePath() {
        // USERPROFILE when it is set, user.home otherwise.
        String profile = System.getenv("USERPROFILE");
        return (profile != null && !profile.isEmpty())
                ? Paths.get(profile, ".agilitest", PROFILE_TOKEN)
                : Paths.get(System.getProperty("user.home"), ".agilitest", PROFILE_TOKEN);
    }

    // Minimal JSON field scraping, so no JSON library is needed here.
    static String stringField(String body, String name) {
        int colon = afterColon(body, name);
        if (colon < 0) {
            return null;
        }
        // A value that is not a quoted string, such as a number, null or object, gives null.
        if (body.charAt(colon) != '"') {
            return null;
        }
        // The value ends at the next quote, so an escaped quote inside the string cuts it short.
        int end = body.indexOf('"', colon + 1);
        return end > 0 ? body.substring(colon + 1, end) : null;
    }

    static String numberField(String body, String name) {
        int colon = afterColon(body, name);
        if (colon < 0) {
            return null;
        }
        int start = colon;
        int end = start;
        // Only digits and minus signs are taken, so 1700000000.5 yields 1700000000 and a leading
        // plus sign yields null.
        while (end < body.length() && (Character.isDigit(body.charAt(end)) || body.charAt(end) == '-')) {
            end++;
        }
        return end > start ? body.substring(start, end) : null;
    }

    /**
     * Locate the first occurrence of {@code "name"} that is followed by a
     * colon and return the index of the first character of the value, or
     * -1 when there is none.
     */
    static int afterColon(String body, String name) {
        if (body == null) {
            return -1;
        }
        int from = body.indexOf("\"" + name + "\"");
        while (from >= 0) {
            // The index lands just past the closing quote of the key; the two extra characters are
            // the two quotes.
            int at = from + name.length() + 2;
            while (at < body.length() && Character.isWhitespace(body.charAt(at))) {
                at++;
            }
            if (at < body.length() && body.charAt(at) == ':') {
                at++;
                while (at < body.length() && Character.isWhitespace(body.charAt(at))) {
                    at++;
                }
                // A colon at the very end of the body leaves no value and gives -1.
                return at < body.length() ? at : -1;
            }
            // A key-like string not followed by a colon, such as the same text used as a value, is
            // skipped and the search continues after it.
            from = body.indexOf("\"" + name + "\"", from + 1);
        }
        return -1;
    }
}
