package com.ats.driver.ai;

import com.ats.tools.LiveEnvironment;
import com.ats.tools.logger.levels.AtsLogger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages AI providers loaded from ats-config.xml.
 *
 * <p>Supports loading from XML declarations and environment variables.
 * Provides the default provider for AI requests.</p>
 */
public class AiProviderManager {

    /**
     * Used when neither XML nor an override supplies a maximum iteration count, and as the
     * starting value for an override with no default provider to merge with.
     */
    private static final int DEFAULT_MAX_ITERATIONS = 20;

    /**
     * Labels are unique case-insensitively: addOrReplaceProvider drops an older provider with the
     * same label before appending.
     */
    private final List<AiProvider> providers = new ArrayList<>();
    private AiProvider defaultProvider;
    private final AiUsageTracker usageTracker = new AiUsageTracker();

    /** Whether the project config declared AI providers, as opposed to the global config or the environment. */
    private boolean projectScopedConfigured = false;

    /** Labels belonging to the project-declared (scoped) providers. */
    private final Set<String> projectLabels = new HashSet<>();

    /** Recommendation table: which providers were designated for each {@link AiNeed}. */
    private final Map<AiNeed, List<String>> needs = new EnumMap<>(AiNeed.class);

    /**
     * Load AI providers from the XML {@code <aiProviders>} element.
     *
     * @param aiProvidersElement the {@code <aiProviders>} XML element
     */
    public void loadFromXml(Element aiProvidersElement) {
        // Treated as the global scope, so these providers never set isProjectConfigured.
        loadFromXml(aiProvidersElement, false);
    }

    /**
     * Load AI providers from the XML {@code <aiProviders>} element.
     *
     * @param aiProvidersElement the {@code <aiProviders>} XML element
     * @param isProjectScope whether this element comes from the project's ats-config.xml
     *        (true) rather than the global config (false). Only project-scoped providers
     *        set {@link #isProjectConfigured()}.
     */
    public void loadFromXml(Element aiProvidersElement, boolean isProjectScope) {
        NodeList providerNodes = aiProvidersElement.getElementsByTagName("provider");
        int loaded = 0;

        for (int i = 0; i < providerNodes.getLength(); i++) {
            // getElementsByTagName searches all descendants, so a nested provider element is also
            // picked up.
            if (!(providerNodes.item(i) instanceof Element providerElement)) continue;

            AiProvider provider = parseProvider(providerElement);
            if (provider != null) {
                // A later declaration with the same label replaces the earlier one and moves to
                // the end of the list.
                addOrReplaceProvider(provider);
                if (isProjectScope) {
                    // Stored in lower case because capableFor compares against the lower-cased
                    // label.
                    projectLabels.add(provider.getLabel().toLowerCase());
                }
                // The "default" attribute wins when explicit.
                if ("true".equalsIgnoreCase(providerElement.getAttribute("default"))) {
                    // When several providers are marked default, the last one read wins; a default
                    // from an earlier load also stays unless replaced here.
                    defaultProvider = provider;
                }
                loaded++;
            }
        }

        // No explicit default: fall back to the first provider in the list.
        if (defaultProvider == null && !providers.isEmpty()) {
            // Only when nothing set a default, so a second load never overrides a default chosen
            // by an earlier one.
            defaultProvider = providers.get(0);
        }

        // A project element whose providers were all skipped or invalid does not count as
        // project-configured.
        if (isProjectScope && loaded > 0) {
            projectScopedConfigured = true;
        }

        // Needs are read after the providers so split can recognise the labels just loaded.
        readNeeds(aiProvidersElement);
    }

    /** Parse the optional {@code <need>} recommendations (id → providers list). */
    private void readNeeds(Element aiProvidersElement) {
        NodeList needNodes = aiProvidersElement.getElementsByTagName("need");
        for (int i = 0; i < needNodes.getLength(); i++) {
            if (!(needNodes.item(i) instanceof Element needElement)) continue;
            AiNeed need = AiNeed.fromId(needElement.getAttribute("id"));
            // Unknown need ids are ignored silently.
            if (need == null) continue;
            List<String> labels = split(needElement.getAttribute("providers"));
            if (!labels.isEmpty()) {
                // A later load replaces the whole list for a need; an empty attribute keeps any
                // earlier assignment.
                needs.put(need, labels);
            }
        }
        // healing="true" on the block opts healing in with the default provider when no <need>
        // names the providers of healing.
        if ("true".equalsIgnoreCase(aiProvidersElement.getAttribute("healing"))
                && !needs.containsKey(AiNeed.HEALING) && defaultProvider != null) {
            needs.put(AiNeed.HEALING, List.of(defaultProvider.getLabel()));
        }
    }

    /**
     * Splits the comma-separated {@code providers} attribute of a {@code <need>} into labels. Labels
     * themselves may contain commas (custom provider labels are free text), and a comma-split would shred
     * them. Two passes:
     *
     * <ol>
     *   <li>The longest known provider label matching the FIRST remaining position is taken whole, so a
     *       label containing commas survives. A label only matches when it is followed by nothing or by a
     *       comma.</li>
     *   <li>A plain comma-separated list is still supported (unknown labels are kept as-is).</li>
     * </ol>
     */
    List<String> split(String list) {
        List<String> known = new ArrayList<>();
        providers.forEach(p -> known.add(p.getLabel()));
        // Treated as a known label so "#disabled" is taken whole like any provider label.
        known.add("#disabled");

        List<String> labels = new ArrayList<>();
        String rest = list == null ? "" : list;
        while (true) {
            rest = rest.stripLeading();
            if (rest.isEmpty()) {
                break;
            }
            // The longest known label matching at this position, so "ollama with spaces, v2" survives.
            String taken = null;
            for (String k : known) {
                // Skipping empty labels avoids a zero-length match, which would take nothing and
                // loop forever.
                if (k == null || k.isEmpty() || k.length() > rest.length()) {
                    continue;
                }
                // Case-insensitive match; the text kept is the caller's spelling, not the
                // provider's.
                if (rest.regionMatches(true, 0, k, 0, k.length())) {
                    String after = rest.substring(k.length()).stripLeading();
                    // Example: with known label "a, b" and input "a, b, c", "a, b" is taken
                    // because a comma follows it, while a label "a, bc" would not match.
                    if ((after.isEmpty() || after.charAt(0) == ',')
                            && (taken == null || k.length() > taken.length())) {
                        taken = rest.substring(0, k.length());
                    }
                }
            }
            if (taken == null) {
                int comma = rest.indexOf(',');
                // With no known label at this position, the text up to the next comma is taken as
                // one label, or the whole remainder when no comma is left.
                taken = comma < 0 ? rest : rest.substring(0, comma);
            }
            rest = rest.substring(taken.length()).stripLeading();
            // Consumes exactly one separating comma, so ",," yields an empty piece that is then
            // dropped.
            if (rest.startsWith(",")) {
                rest = rest.substring(1);
            }
            taken = taken.trim();
            // Duplicates are dropped by exact string, so "Foo" and "foo" both stay.
            if (!taken.isEmpty() && !labels.contains(taken)) {
                labels.add(taken);
            }
        }
        return labels;
    }

    /**
     * Load AI providers from environment variables.
     * Overrides/adds to existing providers if env vars are set.
     */
    public void loadFromEnvironment() {
        String provider = System.getenv("ATS_AI_PROVIDER");
        String model = System.getenv("ATS_AI_MODEL");
        String apiKey = System.getenv("ATS_AI_API_KEY");
        String apiUrl = System.getenv("ATS_AI_API_URL");
        String maxIter = System.getenv("ATS_AI_MAX_ITERATIONS");
        String lang = System.getenv("ATS_AI_LANG");
        String numCtx = System.getenv("ATS_AI_NUM_CTX");
        String keepAlive = System.getenv("ATS_AI_KEEP_ALIVE");

        mergeOrCreateProvider(provider, model, apiKey, apiUrl, maxIter, lang, numCtx, keepAlive);
    }

    /**
     * Load AI providers from system properties (-Dats.ai.xxx=value).
     */
    public void loadFromSystemProperties() {
        String provider = System.getProperty("ats.ai.provider");
        String model = System.getProperty("ats.ai.model");
        String apiKey = System.getProperty("ats.ai.apiKey");
        String apiUrl = System.getProperty("ats.ai.apiUrl");
        String maxIter = System.getProperty("ats.ai.maxIterations");
        String lang = System.getProperty("ats.ai.lang");
        String numCtx = System.getProperty("ats.ai.numCtx");
        String keepAlive = System.getProperty("ats.ai.keepAlive");

        mergeOrCreateProvider(provider, model, apiKey, apiUrl, maxIter, lang, numCtx, keepAlive);
    }

    private void mergeOrCreateProvider(String providerName, String model, String apiKey, String apiUrl,
                                        String maxIterationsStr, String lang, String numCtxStr, String keepAlive) {
        // Only act if at least one of name, key, or model is provided
        if (isBlank(providerName) && isBlank(apiKey) && isBlank(model)) return;

        String finalName = providerName;
        String finalLabel = providerName;
        String finalModel = model;
        String finalApiKey = apiKey;
        String finalApiUrl = apiUrl;
        String finalLang = lang;
        int finalMaxIterations = DEFAULT_MAX_ITERATIONS;
        int finalNumCtx = 0;
        String finalKeepAlive = keepAlive;

        // Merge with existing default provider if available
        if (defaultProvider instanceof AbstractAiProvider existing) {
            if (isBlank(finalName)) finalName = existing.getName();
            if (isBlank(finalLabel)) finalLabel = existing.getLabel();
            if (isBlank(finalModel)) finalModel = existing.getModel();
            if (isBlank(finalApiKey)) finalApiKey = existing.getApiKey();
            if (isBlank(finalApiUrl)) finalApiUrl = existing.getApiUrl();
            if (isBlank(finalLang)) finalLang = existing.getLang();
            // Integer settings come from the existing default first; only a parsable override
            // string replaces them.
            finalMaxIterations = existing.getMaxIterations();
            finalNumCtx = existing.getNumCtx();
            if (isBlank(finalKeepAlive)) finalKeepAlive = existing.getKeepAlive();
        }

        if (maxIterationsStr != null && !maxIterationsStr.isEmpty()) {
            try {
                // An unparsable value keeps the inherited value, or DEFAULT_MAX_ITERATIONS when
                // there is no default provider.
                finalMaxIterations = Integer.parseInt(maxIterationsStr);
            } catch (NumberFormatException ignored) {
                // keep existing value
            }
        }

        if (numCtxStr != null && !numCtxStr.isEmpty()) {
            try {
                finalNumCtx = Integer.parseInt(numCtxStr);
            } catch (NumberFormatException ignored) {
                // keep existing value
            }
        }

        // A name and a model are both required; an API key alone cannot build a provider when no
        // default exists.
        if (isBlank(finalName) || isBlank(finalModel)) return;

        AiProvider provider = createProvider(finalName, finalLabel, finalModel, finalApiKey, finalApiUrl,
                finalMaxIterations, finalLang, finalNumCtx, finalKeepAlive);
        if (provider != null) {
            // A merge rebuilds the provider from sources that may not carry the gateway fields, so the
            // headers / apiKeyCommand currently in effect are carried forward.
            if (defaultProvider instanceof AbstractAiProvider existing
                    && provider instanceof AbstractAiProvider created) {
                created.setGatewayAuth(existing.getHeaders(), existing.getApiKeyCommand());
            }
            addOrReplaceProvider(provider);
            // An override always becomes the default, even over an XML "default" attribute.
            defaultProvider = provider;
        }
    }

    private void addOrReplaceProvider(AiProvider provider) {
        // Case-insensitive on label, matching how byLabel looks labels up.
        providers.removeIf(p -> p.getLabel().equalsIgnoreCase(provider.getLabel()));
        providers.add(provider);
        if (defaultProvider != null && defaultProvider.getLabel().equalsIgnoreCase(provider.getLabel())) {
            defaultProvider = provider;
        }
    }

    /**
     * Create a provider instance from parsed configuration.
     *
     * @param name          provider name ("anthropic", "openai", "ollama", "openai_compatible")
     * @param label         provider display label
     * @param model         model name
     * @param apiKey        API key
     * @param apiUrl        API URL
     * @param maxIterations maximum agent loop iterations
     * @param lang          response language for AI-generated text (null for English)
     * @param numCtx        Ollama context window size in tokens (0 to use the model default)
     * @return the provider instance, or null if name is unknown
     */
    static AiProvider createProvider(String name, String label, String model,
                                      String apiKey, String apiUrl, int maxIterations,
                                      String lang, int numCtx, String keepAlive) {
        // Throws if name is null; both callers check for a blank name first.
        AbstractAiProvider provider = switch (name.toLowerCase()) {
            case "anthropic" -> new AnthropicProvider(label, model, apiKey, apiUrl, maxIterations, lang);
            case "openai" -> new OpenAiProvider(label, model, apiKey, apiUrl, maxIterations, lang);
            // DeepSeek, Gemini and Mistral speak the OpenAI API at their own endpoints.
            case "deepseek" -> new OpenAiProvider("deepseek", label, model, apiKey,
                    apiUrl != null ? apiUrl : "https://api.deepseek.com", maxIterations, lang);
            case "gemini" -> new OpenAiProvider("gemini", label, model, apiKey,
                    apiUrl != null ? apiUrl
                            : "https://generativelanguage.googleapis.com/v1beta/openai",
                    maxIterations, lang);
            case "mistral" -> new OpenAiProvider("mistral", label, model, apiKey,
                    apiUrl != null ? apiUrl : "https://api.mistral.ai/v1", maxIterations, lang);
            case "ollama" -> new OllamaProvider(label, model, apiKey, apiUrl, maxIterations, lang, numCtx, keepAlive);
            // Same provider class as "ollama", only under the name "agillama".
            case "agillama" -> new OllamaProvider("agillama", label, model, apiKey, apiUrl, maxIterations, lang, numCtx, keepAlive);
            case "copilot" -> new CopilotProvider(label, model, apiKey, apiUrl, maxIterations, lang);
            case "openai_compatible" -> new OpenAiProvider("openai_compatible", label, model, apiKey, apiUrl, maxIterations, lang);
            // An unknown name yields null, so parseProvider skips the element and an override is
            // ignored.
            default -> null;
        };
        return provider;
    }

    private AiProvider parseProvider(Element providerElement) {
        String name = providerElement.getAttribute("name");
        String label = providerElement.getAttribute("label");
        String model = providerElement.getAttribute("model");

        // getAttribute returns an empty string for a missing attribute, so the isEmpty checks are
        // the ones that apply.
        if (name == null || name.isEmpty() || model == null || model.isEmpty()) {
            return null;
        }
        if (label == null || label.isEmpty()) {
            // With no label, the name becomes the label, so two unlabelled providers of one kind
            // replace each other.
            label = name;
        }

        String apiKey = getChildText(providerElement, "apiKey");
        String apiUrl = getChildText(providerElement, "apiUrl");
        String lang = getChildText(providerElement, "lang");
        // A missing or unparsable value falls back to the default.
        int maxIterations = getChildInt(providerElement, "maxIterations", DEFAULT_MAX_ITERATIONS);
        int numCtx = getChildInt(providerElement, "numCtx", 0);
        String keepAlive = getChildText(providerElement, "keepAlive");
        String apiKeyCommand = getChildText(providerElement, "apiKeyCommand");
        // Gateway headers. Values follow the same ${VAR} rule as the key, so a secret never has to sit in
        // ats-config.xml.
        Map<String, String> headers = readHeaders(providerElement);

        // A provider whose secret is declared as ${VAR} is only usable when that variable is set in THIS
        // process. When it is not, skip the provider rather than letting the literal placeholder become the
        // secret.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // Any unresolved header disables the whole provider, with no optional case as there is
            // for the key.
            if (hasUnresolvedPlaceholder(h.getValue())) {
                System.err.println("[ATS-AI] Provider '" + label + "' skipped: its header "
                        + h.getKey() + " uses " + h.getValue()
                        + ", not set in this process.");
                return null;
            }
        }
        if (hasUnresolvedPlaceholder(apiKey)) {
            // Providers that need no key, or that obtain it through a key command, keep working without it:
            // the unresolved placeholder then only means "no key".
            if (!keyIsOptional(name) && isBlank(apiKeyCommand)) {
                System.err.println("[ATS-AI] Provider '" + label + "' skipped: its key " + apiKey
                        + " is not set in this process.");
                return null;
            }
            // The literal "${VAR}" text must never be sent as a key.
            apiKey = null;
        }

        AiProvider provider = createProvider(name, label, model, apiKey, apiUrl, maxIterations, lang, numCtx, keepAlive);
        if (provider instanceof AbstractAiProvider p) {
            p.setGatewayAuth(headers, apiKeyCommand);
        }
        return provider;
    }

    /**
     * Reads the {@code <header name="..">value</header>} elements, in document order.
     * Blank names and missing values are ignored.
     */
    static Map<String, String> readHeaders(Element providerElement) {
        Map<String, String> headers = new LinkedHashMap<>();
        // Searches all descendants, so header elements anywhere below the provider are read.
        NodeList nodes = providerElement.getElementsByTagName("header");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element h)) {
                continue;
            }
            String key = h.getAttribute("name").trim();
            String value = h.getTextContent();
            if (key.isEmpty() || value == null) {
                continue;
            }
            // A repeated header name keeps its first position, with the later value.
            headers.put(key,
                    resolveEnvPlaceholders(value.replace("\n", "").replace("\r", "").trim()));
        }
        return headers;
    }

    /** True when the value still carries a {@code ${VAR}} that {@link #resolveEnvPlaceholders} could not
     *  replace — i.e. that variable is not set in this process. */
    static boolean hasUnresolvedPlaceholder(String value) {
        return value != null && ENV_PLACEHOLDER.matcher(value).find();
    }

    /** Providers that need no key, so an unresolved {@code ${VAR}} degrades to "no key" rather than to
     *  "not configured". */
    private static boolean keyIsOptional(String name) {
        // Compared case-insensitively, like createProvider's lower-cased switch.
        return "ollama".equalsIgnoreCase(name) || "agillama".equalsIgnoreCase(name);
    }

    private static String getChildText(Element parent, String tagName) {
        // Only the first matching descendant counts; later duplicates are ignored.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            String text = nodes.item(0).getTextContent();
            if (text != null) {
                // Strip newlines and carriage returns (common in XML editors)
                text = text.replace("\n", "").replace("\r", "").trim();
                return resolveEnvPlaceholders(text);
            }
        }
        return null;
    }

    /**
     * Only ${NAME} with a letter or underscore first matches; "$VAR" and "${1X}" stay literal.
     */
    private static final Pattern ENV_PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}");

    /**
     * Resolves {@code ${VAR}} references against the live environment ({@link LiveEnvironment}). An
     * unresolved variable is left as-is (and logged) rather than failing the whole config load.
     */
    private static String resolveEnvPlaceholders(String value) {
        // Quick exit for the common case with no placeholder.
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        Matcher m = ENV_PLACEHOLDER.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String resolved = LiveEnvironment.get(key);
            if (resolved == null) {
                System.err.println("[ATS-AI] Placeholder ${" + key
                        + "} could not be resolved (not set in the process environment, the system"
                        + " properties nor the Windows user or system variables).");
            }
            // Replacement is literal here: a key value with \ or $ must not be reinterpreted.
            m.appendReplacement(sb, Matcher.quoteReplacement(resolved != null ? resolved : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static int getChildInt(Element parent, String tagName, int defaultValue) {
        String text = getChildText(parent, tagName);
        if (text != null) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    public AiProvider getDefaultProvider() {
        return defaultProvider;
    }

    public List<AiProvider> getProviders() {
        return providers;
    }

    public boolean isConfigured() {
        return defaultProvider != null;
    }

    /** True when the PROJECT (not the global config or the environment) declared an AI provider. */
    public boolean isProjectConfigured() {
        // Also needs a default; loads from the environment alone never set the project flag.
        return projectScopedConfigured && defaultProvider != null;
    }

    /**
     * Whether auto-healing may run: healing has providers assigned, it is not switched off with
     * {@code #disabled}, and an AI is configured.
     */
    public boolean isHealingEnabled() {
        // Healing is off unless a need explicitly lists providers, unlike other needs, which fall
        // back to the default.
        List<String> labels = needs.getOrDefault(AiNeed.HEALING, List.of());
        return !labels.isEmpty() && !labels.contains("#disabled") && isConfigured();
    }

    // ---- Need-based routing -------------------------------------------------------------------

    /** True when the AI was switched off for this need with {@code #disabled}. */
    public boolean isDisabled(AiNeed need) {
        return needs.getOrDefault(need, List.of()).contains("#disabled");
    }

    /**
     * The providers recommended for a need, in order. Empty when the need is switched off with
     * {@code #disabled} ({@link #isDisabled}). Otherwise, when no assigned label resolves to a provider,
     * the default provider is used, so a project that configured no {@code <need>} keeps the default.
     * Each provider appears once, and at most the family's maximum — a family cannot be widened by listing
     * it twice.
     */
    public List<AiProvider> providersFor(AiNeed need) {
        List<AiProvider> found = new ArrayList<>();
        if (isDisabled(need)) {
            return found;
        }
        for (String label : needs.getOrDefault(need, List.of())) {
            AiProvider provider = byLabel(label);
            // Labels that match no provider are skipped, and two labels naming the same provider
            // count once.
            if (provider == null || found.contains(provider)) {
                continue;
            }
            found.add(provider);
            // Example: a family maximum of 2 with "a,b,c" listed keeps only a and b.
            if (found.size() == need.getFamily().getMaxProviders()) {
                break;
            }
        }
        // Reached only when not disabled, so a need that was switched off never falls back to the
        // default.
        if (found.isEmpty() && defaultProvider != null) {
            found.add(defaultProvider);
        }
        return found;
    }

    /** True when this need has an explicit {@code <need>} assignment, as opposed to falling back to the
     *  default provider. */
    public boolean isAssigned(AiNeed need) {
        return needs.containsKey(need);
    }

    /**
     * The first provider for the need that matches the predicate. When the need has no explicit
     * assignment, falls back to the first matching project-declared provider, else the first matching
     * provider of any scope.
     */
    public AiProvider capableFor(AiNeed need, Predicate<AiProvider> capable) {
        for (AiProvider provider : providersFor(need)) {
            if (capable.test(provider)) {
                return provider;
            }
        }
        // A need designated explicitly must not be answered from any OTHER provider.
        if (!isAssigned(need)) {
            AiProvider global = null;
            for (AiProvider provider : providers) {
                if (!capable.test(provider)) {
                    continue;
                }
                // Project providers take priority; the first capable global one is kept only as a
                // fallback.
                if (projectLabels.contains(provider.getLabel().toLowerCase())) {
                    return provider;
                }
                if (global == null) {
                    global = provider;
                }
            }
            return global;
        }
        return null;
    }

    /** The first provider for a need. The configured default when none is assigned. */
    public AiProvider firstFor(AiNeed need) {
        List<AiProvider> list = providersFor(need);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The provider with this label, null when none is declared under it. */
    public AiProvider byLabel(String label) {
        if (label == null || label.isBlank()) {
            return null;
        }
        for (AiProvider p : providers) {
            // Labels are checked before names across all providers, so a label shadows another
            // provider's name.
            if (label.trim().equalsIgnoreCase(p.getLabel())) {
                return p;
            }
        }
        // Fall back to the provider name, so "anthropic" still resolves when no label was declared.
        for (AiProvider p : providers) {
            if (label.trim().equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    // ---- Shared dispatch ----------------------------------------------------------------------

    /** One provider's attempt. Checked-exception, so a lambda may throw {@link AiProviderException}. */
    @FunctionalInterface
    public interface AiCall<T> {
        T call(AiProvider provider) throws AiProviderException;
    }

    /** Which provider produced a result, and the result itself. */
    public record Answer<T>(AiProvider provider, T value) {
    }

    /**
     * Tries the providers assigned to the need in order and keeps the first that answers. A provider that
     * fails to answer is not the end: the first such failure is logged and the next assigned provider is
     * tried.
     *
     * <p>Rule: a RECOVERABLE failure moves on to the next provider; a NON-recoverable one stops the
     * dispatch and propagates.
     *
     * @param accepts optional eligibility filter (e.g. vision-capable); null accepts every assigned provider
     * @throws AiProviderException the last recoverable failure when all assigned providers fail, the
     *         first non-recoverable one, or a plain failure when no provider is available
     */
    public <T> Answer<T> firstSuccessful(AiNeed need, Predicate<AiProvider> accepts, AiCall<T> call)
            throws AiProviderException {
        AiProviderException last = null;
        for (AiProvider provider : providersFor(need)) {
            if (accepts != null && !accepts.test(provider)) {
                continue;
            }
            try {
                // Returns on the first success; later providers are never called.
                return new Answer<>(provider, call.call(provider));
            } catch (AiProviderException e) {
                if (!e.isRecoverable()) {
                    // A non-recoverable error ends dispatch even when untried providers remain.
                    throw e;
                }
                // Only the first failure is logged, while the last one is rethrown.
                if (last == null) {
                    AtsLogger.printWarning("AI " + need.getId(),
                            provider.getLabel() + " failed, trying the next provider -> " + e.getMessage());
                }
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        // Also reached when the accepts filter rejected every provider, or the need is disabled.
        throw new AiProviderException("no AI provider for " + need.getId());
    }

    /** One provider's reply in a {@link #askEach} round: the value, or why there is none. */
    public record Opinion<T>(AiProvider provider, T value, AiProviderException error) {

        public boolean answered() {
            return error == null;
        }
    }

    /**
     * Asks EVERY given provider and keeps all the replies in order, for providers that are independent
     * voices rather than a fallback chain.
     *
     * <p>A RECOVERABLE failure is recorded in its own {@link Opinion} and the round continues. A
     * NON-recoverable failure aborts the whole round.
     *
     * <p>Parallel above one provider. Results are kept in provider order whatever the completion order.
     *
     * @throws AiProviderException the first non-recoverable failure
     */
    public <T> List<Opinion<T>> askEach(List<AiProvider> providers, AiCall<T> call) throws AiProviderException {
        List<Opinion<T>> opinions = new ArrayList<>();
        // With zero or one provider, the call runs on the caller's thread and no pool is created.
        if (providers.size() <= 1) {
            for (AiProvider provider : providers) {
                try {
                    opinions.add(new Opinion<>(provider, call.call(provider), null));
                } catch (AiProviderException e) {
                    if (!e.isRecoverable()) {
                        throw e;
                    }
                    opinions.add(new Opinion<>(provider, null, e));
                }
            }
            return opinions;
        }
        // Closing the executor waits for every submitted task, so the block does not exit while
        // calls still run.
        try (ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<T>> pending = new ArrayList<>();
            for (AiProvider provider : providers) {
                pending.add(pool.submit(() -> call.call(provider)));
            }
            for (int i = 0; i < providers.size(); i++) {
                try {
                    // Futures are read in submission order, so opinions keep provider order even
                    // when later ones finish first.
                    opinions.add(new Opinion<>(providers.get(i), pending.get(i).get(), null));
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // A non-provider exception from the call is wrapped so every failure is
                    // reported as an AiProviderException.
                    AiProviderException failure = cause instanceof AiProviderException ape
                            ? ape : new AiProviderException(providers.get(i).getLabel() + " failed: " + cause, cause);
                    if (!failure.isRecoverable()) {
                        // Cancels the rest; tasks already finished are not affected and their
                        // results are dropped.
                        pending.forEach(f -> f.cancel(true));
                        throw failure;
                    }
                    opinions.add(new Opinion<>(providers.get(i), null, failure));
                } catch (InterruptedException e) {
                    pending.forEach(f -> f.cancel(true));
                    // Restores the interrupt flag before turning the interruption into a provider
                    // failure.
                    Thread.currentThread().interrupt();
                    throw new AiProviderException("request interrupted", e);
                }
            }
        }
        return opinions;
    }

    public AiUsageTracker getUsageTracker() {
        return usageTracker;
    }

    /**
     * Records the token usage of a call issued through {@code provider}, attributed to {@code purpose}.
     * Null provider, purpose or usage is a no-op so callers can report opportunistically.
     */
    public void recordUsage(AiProvider provider, AiPurpose purpose, AiUsage usage) {
        if (provider == null) {
            return;
        }
        // Usage is keyed on the provider's reported model rather than its configured one.
        usageTracker.record(provider.getName(), provider.getReportedModel(), purpose, usage);
    }
}
