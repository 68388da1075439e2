/*
 * Registers browser-inspection tools on an AiAgentLoop, each as a name, a description that shows
 * the model its effective limit, a JSON input schema, and a handler that turns the raw JSON input
 * string into a string result. Every register method first settles a cap, using a built-in default
 * when the configured value is zero or negative. Both JavaScript tools share executeJsCommon and
 * differ only in the read-only pattern check. get_har reads the channel proxy's traffic recorder,
 * and recent_actions reads the script's RecentActionsBuffer. Handlers report a tracer label and
 * turn exceptions into result strings.
 */
package com.ats.driver.ai.tools;

import com.ats.driver.ai.AiAgentLoop;
import com.ats.executor.channels.Channel;
import com.ats.script.Script;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;

import java.util.List;

/**
 * Plumbing for the {@link AiAgentLoop} : tool implementations that give the
 * model low-level eyes and hands on the page.
 *
 * <p>Tools follow two rules:
 * <ul>
 *   <li><b>Compact output.</b> Every tool truncates large strings at a
 *       configured cap and appends a sentinel (e.g. {@code "[truncated]"})
 *       when it clipped.</li>
 *   <li><b>Soft-fail, never throw.</b> Failures are flattened into the tool
 *       result so the model can react to them on the next turn.</li>
 * </ul>
 *
 * <p>Each tool is wired to a {@link Channel} (or a {@link Script}).
 */
public final class AgentTools {

    private AgentTools() { /* utility */ }

    /** Receives a short label for each tool call. */
    @FunctionalInterface
    public interface Tracer { void step(String name); }

    /**
     * A null tracer is allowed. Any exception the tracer throws is swallowed, so a failing tracer
     * cannot replace the tool's real result with an error.
     */
    private static void trace(Tracer tracer, String name) {
        if (tracer != null) {
            try { tracer.step(name); } catch (Exception ignored) {}
        }
    }

    /**
     * Register {@code get_dom} : returns the truncated HTML source.
     */
    public static void registerGetDom(AiAgentLoop loop, Channel channel, int maxChars, Tracer tracer) {
        // Example: maxChars 0 or -1 gives a cap of 12,000. The same cap is built into the
        // description, so the model sees the limit that is actually applied.
        final int cap = maxChars > 0 ? maxChars : 12_000;
        loop.registerTool(
            "get_dom",
            "Get the HTML source of the current page (truncated to " + cap + " chars). " +
            "CALL AT MOST ONCE — the result is the same on repeat calls and bloats the context. " +
            "Prefer execute_js with targeted querySelectorAll for specific elements.",
            "{\"type\":\"object\",\"properties\":{}}",
            input -> {
                trace(tracer, "get_dom");
                try {
                    String src = channel.getSource();
                    // A null source becomes a readable message rather than a null result.
                    if (src == null) return "DOM unavailable";
                    // A 15,000-char page with a 12,000 cap returns the first 12,000 chars plus the
                    // notice. The result can therefore exceed the cap by the length of the notice.
                    return src.length() > cap ? src.substring(0, cap) + "\n... [truncated — use execute_js for more]" : src;
                } catch (Exception e) { return "error: " + e.getMessage(); }
            });
    }

    /**
     * Register {@code execute_js} : runs arbitrary JavaScript in the browser
     * and returns the value of its {@code result} variable as a string.
     */
    public static void registerExecuteJs(AiAgentLoop loop, Channel channel, int maxChars, Tracer tracer) {
        // The default is 5,000 when maxChars is zero or negative.
        final int cap = maxChars > 0 ? maxChars : 5_000;
        loop.registerTool(
            "execute_js",
            "Execute JavaScript in the page and return the result (truncated to " + cap + " chars). " +
            "CRITICAL: assign your answer to a top-level variable named `result`. " +
            "Do NOT use `return` at top level — it hangs. " +
            "Example that works: result = Array.from(document.querySelectorAll('button')).map(b => ({text: b.textContent.trim(), id: b.id}));. " +
            "Return only what you need — compact strings, short arrays. Avoid returning full HTML.",
            "{\"type\":\"object\",\"properties\":{\"script\":{\"type\":\"string\",\"description\":\"JavaScript code that assigns its answer to a top-level `result` variable\"}},\"required\":[\"script\"]}",
            input -> executeJsCommon(channel, input, cap, tracer, /* readOnly: */ false));
    }

    /** Patterns the {@code read_only_execute_js} variant rejects. */
    private static final java.util.regex.Pattern MUTATION_PATTERNS = java.util.regex.Pattern.compile(
        "\\bdocument\\s*\\.\\s*write\\b"
        + "|\\.\\s*click\\s*\\("
        + "|\\.\\s*submit\\s*\\("
        + "|\\.\\s*focus\\s*\\("
        + "|\\.\\s*blur\\s*\\("
        + "|\\.\\s*(value|innerHTML|innerText|textContent|outerHTML|checked|selected)\\s*="
        + "|\\.\\s*setAttribute\\s*\\("
        + "|\\.\\s*removeAttribute\\s*\\("
        + "|\\.\\s*(append|appendChild|prepend|remove|removeChild|replaceChild|insertBefore)\\s*\\("
        + "|\\.\\s*dispatchEvent\\s*\\("
        + "|\\bwindow\\s*\\.\\s*location\\s*="
        + "|\\blocation\\s*\\.\\s*(href|assign|replace|reload)\\s*[=(]"
        + "|\\bhistory\\s*\\.\\s*(push|replace|back|forward|go)\\s*\\("
        + "|\\blocalStorage\\s*\\.\\s*(setItem|removeItem|clear)\\s*\\("
        + "|\\bsessionStorage\\s*\\.\\s*(setItem|removeItem|clear)\\s*\\("
    );

    /**
     * Register {@code read_only_execute_js} : same as {@link #registerExecuteJs}
     * but rejects scripts that contain DOM-mutation or navigation patterns.
     */
    public static void registerReadOnlyExecuteJs(AiAgentLoop loop, Channel channel, int maxChars, Tracer tracer) {
        // Same default as execute_js, so the two variants truncate alike unless configured
        // differently.
        final int cap = maxChars > 0 ? maxChars : 5_000;
        loop.registerTool(
            "read_only_execute_js",
            "Same as execute_js but refuses any pattern that mutates the page or navigates : no `.click()`, " +
            "no `.value =`, no `document.write`, no `location.href =`, no storage writes. USE THIS when you " +
            "only want to observe. Assign your answer to `result` as usual.",
            "{\"type\":\"object\",\"properties\":{\"script\":{\"type\":\"string\"}},\"required\":[\"script\"]}",
            input -> executeJsCommon(channel, input, cap, tracer, /* readOnly: */ true));
    }

    /** Shared implementation of execute_js + read_only_execute_js. */
    private static String executeJsCommon(Channel channel, String input, int cap, Tracer tracer, boolean readOnly) {
        try {
            // The input must be a JSON object. A non-object or malformed input throws here and
            // comes back through the final catch as "js error: …".
            com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(input).getAsJsonObject();
            // Several key names are accepted, checked in this order: script, code, js_code,
            // javascript, expression. The first one present wins. A key whose value is not a
            // primitive throws, and that error is reported as a js error.
            String script = obj.has("script") ? obj.get("script").getAsString()
                          : obj.has("code") ? obj.get("code").getAsString()
                          : obj.has("js_code") ? obj.get("js_code").getAsString()
                          : obj.has("javascript") ? obj.get("javascript").getAsString()
                          : obj.has("expression") ? obj.get("expression").getAsString()
                          : null;
            // None of the accepted keys were present.
            if (script == null) return "js error: missing 'script' parameter";
            if (readOnly) {
                // The check runs on the raw script before any wrapping. One match anywhere in the
                // text is enough to refuse, and nothing is executed in that case.
                java.util.regex.Matcher m = MUTATION_PATTERNS.matcher(script);
                if (m.find()) {
                    return "read_only_execute_js refused: script contains a pattern that mutates the page or navigates; "
                         + "use execute_js if the mutation is intentional.";
                }
            }
            // Any occurrence of the substring "result" skips wrapping, even inside a longer word
            // such as "results".
            if (!script.contains("result")) {
                // Example: "return document.title" becomes "result = (function(){ return
                // document.title \n})();". The newline before the closing brace keeps a trailing
                // // comment in the script from commenting out the brace.
                script = "result = (function(){ " + script + " \n})();";
            }
            // The snippet is used only for the trace label. Whitespace runs collapse to single
            // spaces, and the text is clipped at 120 chars with an ellipsis.
            String snippet = script.replaceAll("\\s+", " ").trim();
            if (snippet.length() > 120) snippet = snippet.substring(0, 120) + "…";
            trace(tracer, (readOnly ? "read_only_execute_js: " : "execute_js: ") + snippet);
            // Each call gets a fresh action status from the channel.
            Object res = channel.executeScript(channel.newActionStatus(), script);
            // A null value is returned as the literal text "null", so the model always receives a
            // string.
            if (res == null) return "null";
            String s = res.toString();
            return s.length() > cap ? s.substring(0, cap) + "\n... [truncated]" : s;
        } catch (Exception e) { return "js error: " + e.getMessage(); }
    }

    /**
     * Register {@code get_har} : returns the most recent network requests
     * captured by the channel's ATS Proxy. Empty (with a {@code captured:false}
     * marker) when HAR recording is not enabled.
     */
    public static void registerGetHar(AiAgentLoop loop, Channel channel, int maxEntries, Tracer tracer) {
        // The default is 50 entries when maxEntries is zero or negative.
        final int cap = maxEntries > 0 ? maxEntries : 50;
        loop.registerTool(
            "get_har",
            "Return the HTTP requests the current channel captured, as a compact JSON array (most recent last, " +
            "at most " + cap + " entries). Each entry carries url, method, status, durationMs, startedAt and " +
            "the ATS action it happened during. When HAR capture is not enabled on this channel, returns " +
            "an empty array with a marker — don't guess, ask the user.",
            "{\"type\":\"object\",\"properties\":{}}",
            input -> {
                trace(tracer, "get_har");
                try {
                    // If any step of this chain fails, the catch below reports captured:false with
                    // the exception message.
                    NetworkTrafficRecorder rec = channel.getAtsProxy().getNetworkTrafficRecorder();
                    // A missing or inactive recorder returns a fixed JSON marker instead of an
                    // empty entries list.
                    if (rec == null || !rec.isActive()) {
                        return "{\"captured\":false,\"reason\":\"HAR recording not active on this channel\"}";
                    }
                    List<NetworkTrafficRecorder.NetworkRequestSummary> summaries = rec.getRequestSummaries();
                    // Only the newest cap summaries are kept, in their original order. Example:
                    // 120 summaries with a cap of 50 give startIndex 70, so entries 70 to 119 are
                    // sent. With 10 summaries, startIndex is 0 and all 10 are sent.
                    int startIndex = Math.max(0, summaries.size() - cap);
                    com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
                    for (int i = startIndex; i < summaries.size(); i++) {
                        NetworkTrafficRecorder.NetworkRequestSummary s = summaries.get(i);
                        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                        o.addProperty("url", s.url());
                        o.addProperty("method", s.method());
                        o.addProperty("status", s.status());
                        o.addProperty("durationMs", s.timeMs());
                        o.addProperty("startedAt", s.startedAt());
                        // The action key is omitted rather than written as null.
                        if (s.actionTitle() != null) o.addProperty("action", s.actionTitle());
                        arr.add(o);
                    }
                    com.google.gson.JsonObject out = new com.google.gson.JsonObject();
                    out.addProperty("captured", true);
                    // totalCount is the full list size, not the number of entries returned, so the
                    // model can tell when older requests were dropped.
                    out.addProperty("totalCount", summaries.size());
                    out.addProperty("errorCount", rec.getErrorCount());
                    out.add("entries", arr);
                    return out.toString();
                } catch (Exception e) {
                    // Built as JSON so quotes in the message stay escaped
                    com.google.gson.JsonObject err = new com.google.gson.JsonObject();
                    err.addProperty("captured", false);
                    // String.valueOf turns a null message into the text "null", so the reason
                    // property is always present.
                    err.addProperty("reason", String.valueOf(e.getMessage()));
                    return err.toString();
                }
            });
    }

    /**
     * Register {@code recent_actions} : surfaces the last N action outcomes
     * held in the script's {@link RecentActionsBuffer}.
     */
    public static void registerRecentActions(AiAgentLoop loop, Script script, int defaultCount, Tracer tracer) {
        // The default is 10 when defaultCount is zero or negative.
        final int def = defaultCount > 0 ? defaultCount : 10;
        loop.registerTool(
            "recent_actions",
            "Return the last N actions the script closed, oldest-first, as a compact JSON array. " +
            "Each entry carries kind (action class), line (in the .ats), passed, durationMs, message. " +
            "Useful to reconstruct what happened just before a failure. Pass 'count' to override (default " + def + ", cap 100).",
            "{\"type\":\"object\",\"properties\":{\"count\":{\"type\":\"integer\"}}}",
            input -> {
                trace(tracer, "recent_actions");
                // n keeps the default unless a valid count is parsed below.
                int n = def;
                try {
                    try {
                        // Malformed input, a missing count, or a count that is not an integer is
                        // ignored here, and n stays at the default.
                        com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(input).getAsJsonObject();
                        if (obj.has("count") && obj.get("count").isJsonPrimitive()) {
                            n = obj.get("count").getAsInt();
                        }
                    } catch (Exception ignored) { /* default */ }
                    // tail clamps n to the buffer's current size, and the buffer holds at most 100
                    // entries, which gives the cap of 100 stated in the description. A negative
                    // count yields an empty array. Example: count 500 with 40 buffered actions
                    // returns those 40, oldest-first.
                    java.util.List<RecentActionsBuffer.RecentAction> tail = script.getRecentActions().tail(n);
                    com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
                    for (RecentActionsBuffer.RecentAction ra : tail) {
                        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                        o.addProperty("kind", ra.kind());
                        o.addProperty("line", ra.line());
                        o.addProperty("passed", ra.passed());
                        o.addProperty("durationMs", ra.durationMs());
                        // An empty or null message is left out to keep each entry compact.
                        if (ra.message() != null && !ra.message().isEmpty()) o.addProperty("message", ra.message());
                        arr.add(o);
                    }
                    // An empty buffer gives "[]" rather than an error.
                    return arr.toString();
                } catch (Exception e) { return "error: " + e.getMessage(); }
            });
    }
}
