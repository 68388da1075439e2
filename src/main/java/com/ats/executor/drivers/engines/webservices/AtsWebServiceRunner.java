package com.ats.executor.drivers.engines.webservices;

import com.ats.driver.AtsProxyRouting;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.ApiData;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.actions.ActionApi;
import com.ats.script.actions.condition.ExecuteOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Execution of a Web Service without any front driver.
 *
 * An AtsWebService packages an HTTP method + URL + headers + body.
 * At run time it substitutes the $param(name) references with the call-site values,
 * builds the action (REST or SOAP according to Request.soap) and executes it via
 * StandaloneApiExecutor.
 */
public class AtsWebServiceRunner {

    private final ActionTestScript ts;

    /** No explicit port given to the built action. */
    private static final int PAS_DE_PORT = -1;

    public AtsWebServiceRunner(ActionTestScript ts) {
        this.ts = ts;
    }

    /**
     * @param ws          the definition
     * @param paramValues the $param(name) values (call-site substitution)
     * @return the execution result (status, console logs and errors)
     */
    public StandaloneApiExecutor.Result run(AtsWebService ws, Map<String, String> paramValues) {
        return run(ws, paramValues, null);
    }

    /**
     * @param ws            the definition
     * @param paramValues   the $param(name) values (call-site substitution)
     * @param successStatus the expected status expressed at the step that calls the service.
     *                      When blank, the status saved with the service applies.
     */
    public StandaloneApiExecutor.Result run(AtsWebService ws, Map<String, String> paramValues, String successStatus) {
        Map<String, String> params = effectiveParams(ws, paramValues);
        final AtsWebService.Request declared = ws.getRequest();
        String verb = declared.getMethod().trim();

        // A verb is a single word: a user who types "post data" lands here instead of
        // a cryptic error from deep inside the HTTP client.
        if (!declared.isSoap()
                && !AtsWebService.isMethodAllowed(verb, declared.isCustomMethod())) {
            String why = declared.isCustomMethod()
                    ? "' cannot be sent -> a method is a word, without space or quote"
                    : "' is not a known method -> " + String.join(", ", AtsWebService.USUAL_METHODS)
                            + ". If the verb is meant to be your own (WebDAV, a cache purge,"
                            + " an API of your own), declare it: \"customMethod\": true.";
            return StandaloneApiExecutor.failed(ts, -16,
                    "web service method '" + verb + why);
        }

        // A GraphQL operation other than a query cannot be sent on a verb that carries
        // no body: refuse it against the verb actually sent.
        if (!declared.isSoap() && "graphql".equalsIgnoreCase(declared.getBodyType())
                && AtsWebService.forbidsBody(verb)) {
            String kind = WsGraphql.operationKind(declared.getBody(), declared.getOperationName());
            if (!"query".equals(kind)) {
                return StandaloneApiExecutor.failed(ts, -16,
                        "a graphql " + kind + " cannot be sent on a " + verb.toUpperCase()
                        + " -> only a query may (the spec has the server answer 405"
                        + " for the rest): use POST");
            }
        }
        // The method and GraphQL checks run before anything is sent, so a refused request never
        // reaches the network or the auth probes.
        StandaloneApiExecutor.Result result = send(ws, params);

        // GraphQL may answer 200 while the errors are in the body: they fail the step.
        if (result.isPassed() && "graphql".equalsIgnoreCase(declared.getBodyType())) {
            List<String> errors = WsGraphql.errors(result.getSource());
            if (!errors.isEmpty()) {
                result.getStatus().setError(-7,
                        "graphql response carries " + errors.size()
                        + (errors.size() == 1 ? " error -> " : " errors -> ")
                        + String.join(" | ", errors));
            }
        }

        // Explicit step value first; otherwise the status saved with the service definition.
        if (result.isPassed()) {
            // Like the request, the expected status may contain $param references.
            String expected = resolve(WsSuccessStatus.effective(successStatus, ws.getSuccessStatus()), params);
            // When no status can be read, the code is "" and is reported as "unknown".
            String code = WsReturnExtractor.extract(result.getSource(),
                    List.of(new WsReturn("status", "status", null))).getOrDefault("status", "");
            if (!WsSuccessStatus.matches(expected, code)) {
                result.getStatus().setError(-7,
                        "web service response status " + (code.isEmpty() ? "unknown" : code)
                                + " does not match the expected status " + expected);
            }
        }
        return result;
    }

    /**
     * Builds and runs the call. REST builds its body in the shape of the verb sent;
     * SOAP goes through the WSDL with its envelope as body.
     */
    private StandaloneApiExecutor.Result send(AtsWebService ws, Map<String, String> params) {
        final AtsWebService.Request req = ws.getRequest();

        // Headers declared by the request, plus those added by the auth preset
        // (apikey header, wsse header, digest resolved at run time).
        final List<ApiData> headers = new ArrayList<>(Arrays.asList(buildHeaders(req, params)));
        AtsWebService.Auth authCfg = resolvePreset(req.getAuth());
        String apiKeyQuery = applyApiKey(authCfg, params, headers); // apikey in=query -> append to ?…
        applyWsse(authCfg, params, headers);

        if (req.isSoap()) {
            // SOAP keeps the XML engine and none of the verb, body and transport rules below.
            final String[] auth = resolveAuth(authCfg, params);
            final CalculatedValue operation = cv(req.getMethod(), params);
            final List<ApiData> soapBody = new ArrayList<>();
            soapBody.add(new ApiData("soap", cv(req.getBody(), params)));
            final ActionApi api = new ActionApi(ts, new ExecuteOptions(), "SOAP", PAS_DE_PORT, true,
                    operation, soapBody, headers.toArray(new ApiData[0]));
            final String wsdlUrl = cv(req.getWsdl(), params).getCalculated();
            return StandaloneApiExecutor.run(api, ts, auth[0], auth[1], wsdlUrl);
        }

        // oauth2 with an access-token URL: fetch a token now and inject it as a Bearer;
        // otherwise fall back to the captured-variable token name.
        String oauthTokenName = null;
        String[] auth = { "", "" };
        if (authCfg != null && "oauth2".equalsIgnoreCase(authCfg.getType())) {
            String tokenUrl = resolve(authCfg.getAccessTokenUrl(), params);
            if (!tokenUrl.isEmpty()) {
                TokenOrReason bearer = oauth2Token(authCfg, params, tokenUrl);
                if (bearer.token == null) {
                    return StandaloneApiExecutor.failed(ts, -16, bearer.reason);
                }
                auth = new String[] { "Bearer", bearer.token };
            } else {
                oauthTokenName = resolve(authCfg.getTokenName(), params);
            }
        } else {
            auth = resolveAuth(authCfg, params);
        }

        String rawUrl = req.getUrl() == null ? "" : req.getUrl();
        if (apiKeyQuery != null) {
            // The key is joined with '&' when the URL already has a query, and with '?' otherwise.
            // For example, "/x?a=1" becomes "/x?a=1&key=v".
            rawUrl = rawUrl + (rawUrl.contains("?") ? "&" : "?") + apiKeyQuery;
        }
        final String method = safeMethod(req.getMethod());
        final CalculatedValue url = cv(rawUrl, params);

        // Digest is challenge-response: it needs the final URL and verb to compute
        // its response hash, and makes a probe round trip to get the challenge.
        applyDigest(authCfg, params, url.getCalculated(), method, headers);

        // AWS SigV4 and NTLM also work from the final URL and verb.
        applyAwsV4(authCfg, params, url.getCalculated(), method, headers);
        applyNtlm(authCfg, params, url.getCalculated(), method, headers);

        // Some verbs carry no body -- HTTP's own rule, which okhttp enforces by raising
        // -- so the body has to be built in the shape of the verb the request will send,
        // not of the one written into the definition.
        final boolean carriesBody = !AtsWebService.forbidsBody(method);
        WsBody wsBody = null;
        List<ApiData> body = new ArrayList<>();
        try {
            if (carriesBody) {
                wsBody = WsBody.build(req, raw -> resolveBody(raw, params), contentTypeHeader(headers));
            } else {
                // A verb without a body gets its form fields, or GraphQL query parameters, as URL
                // data, and wsBody stays null.
                body = buildQueryData(req, params, method);
            }
        } catch (WsBody.WsBodyException e) {
            return StandaloneApiExecutor.failed(ts, -16,
                    "web service body -> " + e.getMessage());
        }

        final ActionApi api = new ActionApi(ts, new ExecuteOptions(), method, PAS_DE_PORT, true,
                url, body, headers.toArray(new ApiData[0]));
        // The verb is set explicitly so that custom methods are sent as written.
        api.setVerb(method);
        StandaloneApiExecutor.Result result = StandaloneApiExecutor.run(api, ts, auth[0], auth[1], null, oauthTokenName, wsBody);
        if (!carriesBody) {
            // The warning is null when nothing declared was dropped.
            result.setWarning(droppedBodyWarning(req, method));
        }
        return result;
    }

    /** What was said when the body could not be carried -- null when nothing was lost. */
    static String droppedBodyWarning(AtsWebService.Request req, String method) {
        String type = req.getBodyType();
        // The method returns null when nothing is lost: no body declared, form fields moved to the
        // URL, a GraphQL GET carried as query parameters, or an empty binary file or empty text
        // body and variables.
        if ("none".equalsIgnoreCase(type)
                || "form".equalsIgnoreCase(type)
                || "multipart".equalsIgnoreCase(type)
                || ("graphql".equalsIgnoreCase(type) && "GET".equalsIgnoreCase(method))
                || ("binary".equalsIgnoreCase(type) ? req.getFile().isEmpty()
                        : (req.getBody().isBlank() && req.getVariables().isBlank()))) {
            return null;
        }
        return "a " + method + " carries no body: the " + type.toLowerCase()
                + " body declared by this request was not sent (HTTP defines no body for a "
                + method + ", and okhttp refuses to build one) -> use POST, PUT, PATCH or"
                + " DELETE, or move the values to the URL or to form fields";
    }

    private static String contentTypeHeader(List<ApiData> headers) {
        for (ApiData header : headers) {
            // The first Content-Type header wins, matched case-insensitively. Null means none was
            // declared.
            if ("content-type".equalsIgnoreCase(header.getName())) {
                return header.getValue().getCalculated();
            }
        }
        return null;
    }

    /** apikey auth: header -> added; query -> returned as "name=value" to append to the URL. */
    private String applyApiKey(AtsWebService.Auth auth, Map<String, String> params, List<ApiData> headers) {
        if (auth == null || !"apikey".equalsIgnoreCase(auth.getType())) {
            return null;
        }
        String name = resolve(auth.getApiKeyName(), params);
        if (name.isEmpty()) {
            return null;
        }
        // value may hold secrets (encrypted) -> resolved lazily at send time like other headers
        if ("query".equalsIgnoreCase(auth.getApiKeyIn())) {
            // Name and value are returned raw. Substitution and decryption happen later, when the
            // full URL goes through cv().
            return auth.getApiKeyName() + "=" + auth.getApiKeyValue();
        }
        headers.add(new ApiData(name, cv(auth.getApiKeyValue(), params)));
        return null;
    }

    /**
     * WS-Security UsernameToken (PasswordDigest) → {@code X-WSSE} header. The digest is
     * Base64(SHA-1(nonce + created + password)) — computed here, at the call, since it
     * needs a fresh nonce/timestamp (so resolve the username/password now, not lazily).
     */
    private void applyWsse(AtsWebService.Auth auth, Map<String, String> params, List<ApiData> headers) {
        if (auth == null || !"wsse".equalsIgnoreCase(auth.getType())) {
            return;
        }
        String user = resolve(auth.getUsername(), params);
        String pwd = resolve(auth.getPassword(), params);
        try {
            // A fresh 16-byte random nonce and the current instant make each X-WSSE header unique,
            // so it is rebuilt on every call.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String created = Instant.now().toString();
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            // The order nonce, created, password is the order the digest is defined over.
            // Reordering the updates changes the digest.
            sha1.update(pwd.getBytes(StandardCharsets.UTF_8));
            String digest = Base64.getEncoder().encodeToString(sha1.digest());
            String nonceB64 = Base64.getEncoder().encodeToString(nonce);
            String xwsse = "UsernameToken Username=\"" + user + "\", PasswordDigest=\"" + digest
                    + "\", Nonce=\"" + nonceB64 + "\", Created=\"" + created + "\"";
            headers.add(new ApiData("X-WSSE", new CalculatedValue(ts, xwsse)));
            headers.add(new ApiData("Authorization", new CalculatedValue(ts, "WSSE profile=\"UsernameToken\"")));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is always available; ignore defensively
        }
    }

    // ---------------------------------------------------------------------------------------
    //  OAuth2 token fetch
    // ---------------------------------------------------------------------------------------

    /** Cache of already-fetched OAuth2 tokens, keyed by their request parameters:
     *  each endpoint costs one round trip. A token is fetched again once the expires_in
     *  given with it has passed. */
    private static final Map<String, String> OAUTH_TOKEN_CACHE = new ConcurrentHashMap<>();

    /** Expiry instant of a fetched token, keyed by the token, when its response gave expires_in. */
    private static final Map<String, Instant> OAUTH_TOKEN_EXPIRY = new ConcurrentHashMap<>();

    /** Returns a cached or freshly fetched OAuth2 token. Only the grants an automated run
     *  can perform are accepted: code and implicit flows need a browser and a sign-in. */
    private TokenOrReason oauth2Token(AtsWebService.Auth authCfg, Map<String, String> params, String tokenUrl) {
        String grant = authCfg.getGrantType();
        if (!AtsWebService.isGrantSupported(grant)) {
            return TokenOrReason.no("OAuth2 grant '" + grant.trim() + "' is not supported -> "
                    + String.join(" or ", AtsWebService.OAUTH2_GRANTS)
                    + ". A code or implicit flow needs a browser and a sign-in, which a test run"
                    + " has not; fetch the token beforehand and pass it as a bearer auth.");
        }
        // The key covers the URL, client id, grant, scope and username, but not the secret or
        // password. A changed secret with identical other fields reuses the cached token.
        String cacheKey = tokenUrl
                + "|" + resolve(authCfg.getClientId(), params)
                + "|" + grant
                + "|" + resolve(authCfg.getScope(), params)
                + "|" + resolve(authCfg.getUsername(), params);
        String cached = OAUTH_TOKEN_CACHE.get(cacheKey);
        if (cached != null) {
            Instant expiry = OAUTH_TOKEN_EXPIRY.get(cached);
            if (expiry == null || Instant.now().isBefore(expiry)) {
                return TokenOrReason.of(cached);
            }
            OAUTH_TOKEN_CACHE.remove(cacheKey, cached);
            OAUTH_TOKEN_EXPIRY.remove(cached);
        }
        TokenOrReason fetched = fetchOAuth2Token(authCfg, params, tokenUrl);
        if (fetched.token == null) {
            return TokenOrReason.no("OAuth2 token request failed -> " + fetched.reason);
        }
        // Only successful tokens are cached. A failure is retried on the next call.
        OAUTH_TOKEN_CACHE.put(cacheKey, fetched.token);
        return fetched;
    }

    /**
     * Credentials and the extra headers that authenticate a request on a channel that
     * has no web service call.
     *
     * @param query     query parameters to add to the connection URL
     *                  (an {@code in=query} API key)
     * @param tokenName the name of a captured token (oauth2 with no access-token URL)
     */
    public record ChannelAuth(Map<String, String> headers, String query,
                              String tokenName, String error) {
        static ChannelAuth failed(String error) {
            return new ChannelAuth(Map.of(), null, null, error);
        }
    }

    /**
     * The auth rules above, applied where there is no request to mutate: basic, bearer,
     * oauth2 (fetched now), apikey, wsse, digest, aws and ntlm. A failure is a message,
     * not an exception — the caller decides whether it fails the step.
     */
    public ChannelAuth authenticate(String presetName, String url, String method) {
        AtsWebService.Auth authCfg = AuthPresets.find(presetName);
        // Unlike resolvePreset, a missing or chained preset here is reported as an error instead
        // of being silently dropped.
        if (authCfg == null || "preset".equalsIgnoreCase(authCfg.getType())) {
            return ChannelAuth.failed(
                    "no authentication named '" + presetName + "' in .atsProjectProperties");
        }
        // A channel call has no $param values, so only literals, encrypted values and environment
        // references in the preset are resolved.
        Map<String, String> params = Map.of();
        List<ApiData> headers = new ArrayList<>();
        String query = applyApiKey(authCfg, params, headers);
        applyWsse(authCfg, params, headers);

        String tokenName = null;
        if ("oauth2".equalsIgnoreCase(authCfg.getType())) {
            String tokenUrl = resolve(authCfg.getAccessTokenUrl(), params);
            if (tokenUrl.isEmpty()) {
                tokenName = resolve(authCfg.getTokenName(), params);
            } else {
                TokenOrReason bearer = oauth2Token(authCfg, params, tokenUrl);
                if (bearer.token == null) {
                    return ChannelAuth.failed(bearer.reason);
                }
                headers.add(new ApiData("Authorization", literal("Bearer " + bearer.token)));
            }
        } else {
            String[] auth = resolveAuth(authCfg, params);
            if (!auth[0].isEmpty()) {
                headers.add(new ApiData("Authorization", literal(auth[0] + " " + auth[1])));
            }
        }
        applyDigest(authCfg, params, url, method, headers);
        applyAwsV4(authCfg, params, url, method, headers);
        applyNtlm(authCfg, params, url, method, headers);

        // The connectors take plain text: encrypted values are decrypted here.
        Map<String, String> values = new LinkedHashMap<>();
        for (ApiData header : headers) {
            CalculatedValue value = header.getValue();
            values.put(header.getName(), value.uncrypt(ts, value.getCalculated()));
        }
        return new ChannelAuth(values,
                query == null ? null : resolve(query, params), tokenName, null);
    }

    /**
     * Resolves a "preset" auth by referencing a named credential set defined in
     * {@code .atsProjectProperties}. A preset can be shared by every web service and is
     * edited in one place. The preset's type/credentials drive the authentication.
     * Unknown presets resolve to an empty auth.
     */
    private AtsWebService.Auth resolvePreset(AtsWebService.Auth auth) {
        if (auth == null || !"preset".equalsIgnoreCase(auth.getType())) {
            return auth;
        }
        // Presets are reloaded on every call.
        AtsWebService.Auth preset = loadAuthPresets().get(auth.getPresetName());
        // A preset that points to another preset is not followed. Like an unknown name, it
        // resolves to an empty Auth, meaning no authentication.
        if (preset == null || "preset".equalsIgnoreCase(preset.getType())) {
            return new AtsWebService.Auth(); // unknown preset -> no auth
        }
        return preset;
    }

    private Map<String, AtsWebService.Auth> loadAuthPresets() {
        return AuthPresets.load();
    }

    /** Delegates to {@link AuthPresets}. */
    public static String resolveSystemEnv(String value) {
        return AuthPresets.resolveSystemEnv(value);
    }

    /** Declared parameter defaults, overridden by the non-null call-site values. */
    private Map<String, String> effectiveParams(AtsWebService ws, Map<String, String> provided) {
        // Declared defaults go in first. Call-site values then override them when non-null. Names
        // that are not declared are still added and can be substituted.
        Map<String, String> m = new HashMap<>();
        for (AtsWebService.Param p : ws.getParameters()) {
            m.put(p.getName(), p.getDefaultValue());
        }
        if (provided != null) {
            provided.forEach((k, v) -> {
                if (v != null) {
                    m.put(k, v);
                }
            });
        }
        return m;
    }

    private static String safeMethod(String method) {
        // A null method becomes GET. Any other method is uppercased, so "post" is sent as POST.
        return method == null ? "GET" : method.toUpperCase();
    }

    private CalculatedValue cv(String raw, Map<String, String> params) {
        return new CalculatedValue(ts, substituteParams(raw, params));
    }

    static String substituteParams(String raw, Map<String, String> params) {
        if (raw == null) {
            return "";
        }
        String out = raw;
        for (Map.Entry<String, String> e : params.entrySet()) {
            // This is a literal textual replace, one parameter at a time, in map order. A null
            // value removes the reference. A reference with no matching parameter is left as
            // "$param(name)".
            out = out.replace("$param(" + e.getKey() + ")", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    /** Values sent in the URL when the verb carries no body: form fields, or a GraphQL GET. */
    private List<ApiData> buildQueryData(AtsWebService.Request req, Map<String, String> params, String method)
            throws WsBody.WsBodyException {
        List<ApiData> data = new ArrayList<>();
        String bodyType = req.getBodyType();
        if ("form".equalsIgnoreCase(bodyType) || "multipart".equalsIgnoreCase(bodyType)) {
            for (AtsWebService.NameValue f : req.getForm()) {
                if (f.isEnabled() && !f.getName().isEmpty()) {
                    data.add(new ApiData(f.getName(), cv(f.getValue(), params)));
                }
            }
        } else if ("graphql".equalsIgnoreCase(bodyType) && "GET".equalsIgnoreCase(method)) {
            for (Map.Entry<String, String> p : WsBody.graphqlQueryParams(req, raw -> resolveBody(raw, params))
                    .entrySet()) {
                // These values are already resolved, so literal() keeps them from being calculated
                // a second time.
                data.add(new ApiData(p.getKey(), literal(p.getValue())));
            }
        }
        return data;
    }

    /**
     * The value is stored as already calculated, with no script attached.
     */
    private static CalculatedValue literal(String value) {
        CalculatedValue out = new CalculatedValue();
        out.setCalculated(value);
        return out;
    }

    private ApiData[] buildHeaders(AtsWebService.Request req, Map<String, String> params) {
        List<ApiData> headers = new ArrayList<>();
        for (AtsWebService.NameValue h : req.getHeaders()) {
            // Disabled headers and headers with an empty name are skipped.
            if (h.isEnabled() && !h.getName().isEmpty()) {
                headers.add(new ApiData(h.getName(), cv(h.getValue(), params)));
            }
        }
        return headers.toArray(new ApiData[0]);
    }

    /** Authorization scheme and value for bearer and basic auth; empty for the others. */
    private String[] resolveAuth(AtsWebService.Auth auth, Map<String, String> params) {
        if (auth == null) {
            return new String[] { "", "" };
        }
        // Only bearer and basic produce a scheme. oauth2 and every other type give an empty pair,
        // and their headers are added elsewhere.
        switch (auth.getType().toLowerCase()) {
            case "bearer":
                return new String[] { "Bearer", resolve(auth.getValue(), params) };
            case "basic": {
                String user = resolve(auth.getUsername(), params);
                String pwd = resolve(auth.getPassword(), params);
                // Basic credentials are Base64 of "user:password" in UTF-8. For example, "a" and
                // "b" give "YTpi".
                String token = Base64.getEncoder()
                        .encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
                return new String[] { "Basic", token };
            }
            case "oauth2":
                return new String[] { "", "" };
            default:
                return new String[] { "", "" };
        }
    }

    private String resolve(String raw, Map<String, String> params) {
        CalculatedValue value = new CalculatedValue(ts, substituteParams(raw, params));
        // Without a script there is nothing to decrypt with, so the calculated text is returned as
        // is.
        return ts == null ? value.getCalculated() : value.uncrypt(ts, value.getCalculated());
    }

    private String resolveSecret(String raw, Map<String, String> params) {
        // An empty piece, such as two adjacent control characters, is returned as "" without
        // building a CalculatedValue.
        if (raw.isEmpty()) {
            return "";
        }
        CalculatedValue value = new CalculatedValue(ts, substituteParams(raw, params));
        return value.uncrypt(ts, value.getCalculated());
    }

    private static final Pattern CONTROL_CHARS = Pattern.compile("\\p{C}");

    /** Resolves the body piece by piece between control characters, which are kept as they are. */
    private String resolveBody(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Matcher control = CONTROL_CHARS.matcher(raw);
        int start = 0;
        while (control.find()) {
            // Each control character is copied verbatim, and only the text between control
            // characters goes through parameter substitution and decryption. Each piece is
            // therefore resolved on its own.
            out.append(resolveSecret(raw.substring(start, control.start()), params)).append(control.group());
            start = control.end();
        }
        // The text after the last control character, or the whole body when it has none, is
        // resolved last.
        return out.append(resolveSecret(raw.substring(start), params)).toString();
    }

    /**
     * Exactly one field is set: a token on success, a reason on failure.
     */
    private record TokenOrReason(String token, String reason) {
        static TokenOrReason of(String token) {
            return new TokenOrReason(token, null);
        }

        static TokenOrReason no(String reason) {
            return new TokenOrReason(null, reason);
        }
    }

    private TokenOrReason fetchOAuth2Token(AtsWebService.Auth auth, Map<String, String> params, String tokenUrl) {
        String grant = auth.getGrantType();
        String clientId = resolve(auth.getClientId(), params);
        String clientSecret = resolve(auth.getClientSecret(), params);
        String scope = resolve(auth.getScope(), params); // multi-valued, e.g. "read write"
        // clientAuth "basic" (default) sends the credentials as an Authorization header;
        // "body" puts client_id/client_secret in the form.
        boolean basicClient = !"body".equalsIgnoreCase(auth.getClientAuth());
        // Every value is form-encoded in UTF-8. For example, scope "read write" is sent as
        // "scope=read+write".
        StringBuilder form = new StringBuilder("grant_type=").append(enc(grant));
        if (!scope.isEmpty()) {
            form.append("&scope=").append(enc(scope));
        }
        // Username and password are sent only for the password grant.
        if ("password".equalsIgnoreCase(grant)) {
            form.append("&username=").append(enc(resolve(auth.getUsername(), params)));
            form.append("&password=").append(enc(resolve(auth.getPassword(), params)));
        }
        if (!basicClient) {
            if (!clientId.isEmpty()) {
                form.append("&client_id=").append(enc(clientId));
            }
            if (!clientSecret.isEmpty()) {
                form.append("&client_secret=").append(enc(clientSecret));
            }
        }
        try {
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(tokenUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8));
            // The Basic client header is sent only when a client id exists. It is Base64 of
            // "id:secret", and the secret may be empty.
            if (basicClient && !clientId.isEmpty()) {
                String basic = Base64.getEncoder()
                        .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
                rb.header("Authorization", "Basic " + basic);
            }
            HttpResponse<String> resp = AtsProxyRouting.send(rb.build(), HttpResponse.BodyHandlers.ofString());
            // A body that is not a JSON object throws and is reported through the catch below,
            // together with the token URL.
            JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (obj.has("access_token")) {
                // A response with access_token counts as a success whatever its HTTP status.
                String token = obj.get("access_token").getAsString();
                if (obj.has("expires_in")) {
                    try {
                        OAUTH_TOKEN_EXPIRY.put(token, Instant.now().plusSeconds(obj.get("expires_in").getAsLong()));
                    } catch (RuntimeException ignored) {
                        // an unreadable expires_in leaves the token without a known expiry
                    }
                }
                return TokenOrReason.of(token);
            }
            String error = obj.has("error") ? obj.get("error").getAsString() : "no access_token in the response";
            String detail = obj.has("error_description") ? " (" + obj.get("error_description").getAsString() + ")" : "";
            return TokenOrReason.no("HTTP " + resp.statusCode() + " from " + tokenUrl + " -> " + error + detail);
        } catch (Exception e) {
            return TokenOrReason
                    .no(tokenUrl + " -> " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * HTTP Digest auth (RFC 2617, MD5/qop=auth): no preemptive Authorization header — a
     * challenge-response. Send a probe; on 401 + WWW-Authenticate: Digest, compute
     * the response hash and add the Authorization: Digest header to the real request.
     */
    private void applyDigest(AtsWebService.Auth auth, Map<String, String> params, String url,
                             String method, List<ApiData> headers) {
        if (auth == null || !"digest".equalsIgnoreCase(auth.getType())) {
            return;
        }
        String user = resolve(auth.getUsername(), params);
        String pwd = resolve(auth.getPassword(), params);
        try {
            // The probe is a bodiless request with the real verb to the real URL. It adds one
            // round trip before the actual call.
            HttpRequest preflight = HttpRequest.newBuilder(URI.create(url))
                    .method(method, HttpRequest.BodyPublishers.noBody()).build();
            HttpResponse<Void> resp = AtsProxyRouting.send(preflight, HttpResponse.BodyHandlers.discarding());
            String www = resp.headers().firstValue("WWW-Authenticate").orElse("");
            // A status other than 401, or a challenge that is not Digest, leaves the headers
            // unchanged.
            if (resp.statusCode() != 401 || !www.toLowerCase().contains("digest")) {
                return; // not a digest challenge -> request goes unauthenticated
            }
            URI uri = URI.create(url);
            // The digest uri is the raw path plus the raw query, matching what the request line
            // will carry.
            String digestUri = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            String header = buildDigestHeader(www, user, pwd, method, digestUri);
            if (header != null) {
                headers.add(new ApiData("Authorization", new CalculatedValue(ts, header)));
            }
        } catch (Exception e) {
            // probe failed -> send unauthenticated
        }
    }

    private String buildDigestHeader(String challenge, String user, String pwd, String method, String uri)
            throws NoSuchAlgorithmException {
        Map<String, String> c = parseChallenge(challenge);
        String realm = c.getOrDefault("realm", "");
        String nonce = c.getOrDefault("nonce", "");
        String opaque = c.get("opaque");
        String algorithm = c.getOrDefault("algorithm", "MD5");
        String qop = c.get("qop"); // e.g. "auth" or "auth,auth-int"
        // When several qop values are offered, only the first is used. For example,
        // "auth,auth-int" becomes "auth".
        if (qop != null && qop.contains(",")) {
            qop = qop.split(",")[0].trim(); // first offered qop
        }
        // HA1 covers user, realm and password. HA2 covers the verb and the URI that the final
        // request will use.
        String ha1 = md5hex(user + ":" + realm + ":" + pwd);
        String ha2 = md5hex(method + ":" + uri);
        StringBuilder h = new StringBuilder("Digest username=\"").append(user)
                .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append("\"");
        String response;
        // With a qop, the response hash includes nc, cnonce and qop. Without one, it is
        // MD5(HA1:nonce:HA2).
        if (qop != null && !qop.isEmpty()) {
            // The nonce count is always 1, because every call runs its own probe and gets a fresh
            // challenge.
            String nc = "00000001";
            // The cnonce is the first 16 hex characters of an MD5 over the nonce and the current
            // nanoTime. It differs on every call.
            String cnonce = md5hex(nonce + System.nanoTime()).substring(0, 16);
            response = md5hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
            h.append(", qop=").append(qop).append(", nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce).append("\"");
        } else {
            response = md5hex(ha1 + ":" + nonce + ":" + ha2);
        }
        h.append(", response=\"").append(response).append("\"");
        if (opaque != null) {
            h.append(", opaque=\"").append(opaque).append("\"");
        }
        h.append(", algorithm=").append(algorithm);
        return h.toString();
    }

    /** Parses {@code Digest key="value", key2="value2"} into a map. */
    static Map<String, String> parseChallenge(String challenge) {
        Map<String, String> map = new HashMap<>();
        String rest = challenge.trim();
        // The "Digest" scheme word is removed case-insensitively, so only the key=value list is
        // matched.
        if (rest.regionMatches(true, 0, "Digest", 0, 6)) {
            rest = rest.substring(6).trim();
        }
        Matcher m = DIGEST_PARAM.matcher(rest);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3);
            // Keys are lowercased, so "Realm" and "realm" land on the same entry. When a key
            // repeats, the last value wins.
            map.put(m.group(1).toLowerCase(), v);
        }
        return map;
    }

    /**
     * A value is either quoted, and may then contain commas, or unquoted, and then stops at the
     * next comma. Group 2 holds the quoted form and group 3 the unquoted one.
     */
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,]*))");

    static String md5hex(String s) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256hex(String s) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            // Each byte gives two lowercase hex digits, high nibble first. Masking with 0xF
            // handles negative bytes, so (byte)0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * AWS Signature Version 4 ('aws' auth). Adds x-amz-content-sha256 (UNSIGNED-PAYLOAD),
     * x-amz-date, optional x-amz-security-token and the Authorization header.
     */
    private void applyAwsV4(AtsWebService.Auth auth, Map<String, String> params, String url,
                            String method, List<ApiData> headers) {
        if (auth == null || !"aws".equalsIgnoreCase(auth.getType())) {
            return;
        }
        String accessKey = resolve(auth.getAwsAccessKey(), params);
        String secret = resolve(auth.getAwsSecretKey(), params);
        String region = resolve(auth.getAwsRegion(), params);
        String service = resolve(auth.getAwsService(), params);
        String sessionToken = resolve(auth.getAwsSessionToken(), params);
        try {
            // The body is not hashed: the request is signed with SigV4's UNSIGNED-PAYLOAD
            // sentinel, which still lists x-amz-content-sha256 as a signed header.
            final String payloadHash = "UNSIGNED-PAYLOAD";
            URI uri = URI.create(url);
            // getPort() is -1 when the URL has no explicit port. The host header then carries the
            // bare host, and ":port" appears only when the URL spells it out.
            String host = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
            // An empty or missing path is signed as "/".
            String canonicalUri = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
            // The query is signed in canonical form. The URL actually sent keeps its original
            // query text.
            String canonicalQuery = canonicalizeQuery(uri.getRawQuery());
            // The timestamp is UTC in basic ISO form. Both the x-amz-date header and the signature
            // use this single value, so they always agree.
            String amzDate = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                    .withZone(ZoneOffset.UTC).format(Instant.now());

            // A TreeMap keeps the lowercase header names sorted, which is the canonical order
            // awsV4Authorize relies on.
            SortedMap<String, String> signed = new TreeMap<>();
            signed.put("host", host);
            signed.put("x-amz-content-sha256", payloadHash);
            signed.put("x-amz-date", amzDate);
            // The security token is signed and sent only when one is configured.
            if (!sessionToken.isEmpty()) {
                signed.put("x-amz-security-token", sessionToken);
            }
            String authz = awsV4Authorize(accessKey, secret, region, service, method,
                    canonicalUri, canonicalQuery, signed, amzDate, payloadHash);

            headers.add(new ApiData("x-amz-date", new CalculatedValue(ts, amzDate)));
            headers.add(new ApiData("x-amz-content-sha256", new CalculatedValue(ts, payloadHash)));
            if (!sessionToken.isEmpty()) {
                headers.add(new ApiData("x-amz-security-token", new CalculatedValue(ts, sessionToken)));
            }
            headers.add(new ApiData("Authorization", new CalculatedValue(ts, authz)));
        } catch (Exception e) {
            // signing failed -> send unsigned
        }
    }

    /**
     * Computes the AWS SigV4 {@code Authorization} header for a request. Public + pure
     * (parameterizable by {@code amzDate}/{@code payloadHash}).
     *
     * @param signedHeaders lowercase header name → value, sorted by name
     *                      (SortedMap <em>is</em> the canonical order)
     * @param amzDate       {@code yyyyMMdd'T'HHmmss'Z'}
     * @param payloadHash   hex SHA-256 of the payload, or UNSIGNED-PAYLOAD
     */
    public static String awsV4Authorize(String accessKey, String secret, String region, String service,
                                        String method, String canonicalUri, String canonicalQuery,
                                        SortedMap<String, String> signedHeaders,
                                        String amzDate, String payloadHash) throws Exception {
        StringBuilder ch = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, String> e : signedHeaders.entrySet()) {
            // Each header becomes "name:value\n" with the value trimmed. The canonical request
            // then adds another "\n", which leaves the blank line that ends the header block.
            ch.append(e.getKey()).append(':').append(e.getValue().trim()).append('\n');
            // SignedHeaders is the same names, in the same sorted order, joined by ';', for
            // example "host;x-amz-content-sha256;x-amz-date".
            if (names.length() > 0) {
                names.append(';');
            }
            names.append(e.getKey());
        }
        String signedHeaderNames = names.toString();

        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQuery + "\n"
                + ch + "\n" + signedHeaderNames + "\n" + payloadHash;

        // The first 8 characters of amzDate are its yyyyMMdd part, and the credential scope is
        // built on it.
        String dateStamp = amzDate.substring(0, 8);
        String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256hex(canonicalRequest);

        // The signing key is derived in a fixed order: secret, then date, region, service, and
        // "aws4_request". Changing the order or any input gives a different signature.
        byte[] k = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        k = hmacSha256(k, dateStamp);
        k = hmacSha256(k, region);
        k = hmacSha256(k, service);
        k = hmacSha256(k, "aws4_request");
        String signature = hex(hmacSha256(k, stringToSign));

        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaderNames + ", Signature=" + signature;
    }

    private static byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String canonicalizeQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        List<String[]> pairs = new ArrayList<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String val = eq >= 0 ? pair.substring(eq + 1) : "";
            // SigV4 canonicalization: decode the (possibly percent-encoded) name/value
            // once, then RE-encode per RFC 3986. Without the decode, an already-%-encoded
            // value (`a%20b`) is double-encoded (`a%2520b`) and the signature diverges
            // from the server's.
            pairs.add(new String[] {
                    awsUriEncode(percentDecode(key)), awsUriEncode(percentDecode(val)) });
        }
        // Pairs are sorted by encoded name and then by encoded value, so repeated names such as
        // "a=2&a=1" become "a=1&a=2", the order SigV4 signs.
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    /** Decodes %XX sequences back to raw characters (continuation bytes matter, so the
     *  %XX stream is decoded as bytes then read as UTF-8). Non-% input is returned as-is. */
    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape needs two hex digits after the '%'. A lone or trailing '%', or one
            // followed by non-hex characters, is copied as is.
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                // parseInt on two hex digits gives 0..255, which write() stores as a single byte.
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Plain characters are written as their UTF-8 bytes into the same stream as the
                // decoded escapes, so mixed input like "%C3%A9t%C3%A9" reads back as one UTF-8
                // string.
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** URL-encode (UTF-8) then restore the SigV4-specific safe rules:
     *  space → %20, not '+'; '*' → %2A; '~' unescaped. */
    private static String awsUriEncode(String s) {
        // URLEncoder follows form encoding, so its output is patched afterwards. For example, "a
        // b*~" gives "a+b*%7E" from URLEncoder and "a%20b%2A~" after the three replaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * NTLM — handshake over the verb's request: a Type-1 sent to the URL, the 401
     * Type-2 challenge answered with the Type-3 added as a header to the real request.
     */
    private void applyNtlm(AtsWebService.Auth auth, Map<String, String> params, String url,
                           String method, List<ApiData> headers) {
        if (auth == null || !"ntlm".equalsIgnoreCase(auth.getType())) {
            return;
        }
        String user = resolve(auth.getUsername(), params);
        String pwd = resolve(auth.getPassword(), params);
        String domain = resolve(auth.getDomain(), params);
        try {
            // 1) Type-1 (negotiate) probe
            String type1 = Base64.getEncoder().encodeToString(NtlmMessages.type1());
            // The Type-1 probe uses the same verb and URL as the final request, with no body.
            HttpRequest r1 = HttpRequest.newBuilder(URI.create(url))
                    .header("Authorization", "NTLM " + type1)
                    .method(method, HttpRequest.BodyPublishers.noBody()).build();
            HttpResponse<Void> resp1 = AtsProxyRouting.send(r1, HttpResponse.BodyHandlers.discarding());
            String www = resp1.headers().firstValue("WWW-Authenticate").orElse("");
            // The challenge must start with "NTLM " (5 characters, any case). The Base64 Type-2
            // message follows it.
            if (resp1.statusCode() != 401 || !www.regionMatches(true, 0, "NTLM ", 0, 5)) {
                return; // no NTLM challenge offered -> proceed unauthenticated
            }
            // A malformed Type-2 message throws and is caught below. No Authorization header is
            // added in that case.
            byte[] type2 = Base64.getDecoder().decode(www.substring(5).trim());
            NtlmMessages.Challenge ch = NtlmMessages.parseType2(type2);
            String type3 = Base64.getEncoder().encodeToString(NtlmMessages.type3(user, domain, pwd, ch));
            headers.add(new ApiData("Authorization", new CalculatedValue(ts, "NTLM " + type3)));
        } catch (Exception e) {
            // handshake failed -> send without credentials
        }
    }
}
