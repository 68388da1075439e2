/*
 * Scans a file's lines for secrets written in clear and appends, for each hit, a CWE-798 Finding
 * with a 1-based line number to the caller's list. Every line goes through the token rules; only
 * when structured is set does it also go through the attribute, element and key/value patterns,
 * whose values are dropped when isReference sees a vault reference or filler. The text stored in
 * each Finding goes through mask.
 */
package com.ats.tools.security.script;

import com.ats.tools.security.script.ScriptSecurityScanner.Finding;
import com.ats.tools.security.script.ScriptSecurityScanner.Severity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passe de secrets en clair (a ranger dans $pass ou ${VAR}). Les motifs a
 * jeton unique ne demandent pas de savoir si on est dans un fichier de configuration ; l'affectation
 * mot-de-passe/cle n'etant fiable que lue comme telle, elle ne tourne que dans un fichier de
 * configuration. Une valeur a droite d'un nom de secret qui renvoie deja a un coffre ($var(...),
 * ${VAR}, %VAR%) n'est pas retenue.
 */
final class SecretScanner {

    /** Motif de jeton, de valeur quasi certaine. */
    private record Rule(Pattern pattern, ScriptSecurityScanner.Severity severity, String category, String message) {}

    private static final List<Rule> TOKENS = List.of(
            new Rule(Pattern.compile("\\bAKIA[0-9A-Z]{16}\\b"), Severity.CRITICAL, "secret-aws-key",
                    "AWS access key id in clear"),
            new Rule(Pattern.compile("\\bgh[pousr]_[A-Za-z0-9]{36,}\\b"), Severity.CRITICAL, "secret-github-token",
                    "GitHub token in clear"),
            new Rule(Pattern.compile("\\bglpat-[A-Za-z0-9_-]{20,}\\b"), Severity.CRITICAL, "secret-gitlab-token",
                    "GitLab personal access token in clear"),
            new Rule(Pattern.compile("\\bxox[baprs]-[A-Za-z0-9-]{10,}\\b"), Severity.CRITICAL, "secret-slack-token",
                    "Slack token in clear"),
            new Rule(Pattern.compile("\\bAIza[0-9A-Za-z_-]{35}\\b"), Severity.HIGH, "secret-google-key",
                    "Google API key in clear"),
            new Rule(Pattern.compile("\\bsk-(?:ant-|proj-)?[A-Za-z0-9_-]{32,}\\b"), Severity.CRITICAL, "secret-ai-key",
                    "AI provider API key in clear"),
            new Rule(Pattern.compile("\\b[sr]k_live_[0-9A-Za-z]{20,}\\b"), Severity.CRITICAL, "secret-stripe-key",
                    "Stripe live key in clear"),
            new Rule(Pattern.compile("-----BEGIN (?:RSA |EC |DSA |OPENSSH |ENCRYPTED )?PRIVATE KEY-----"),
                    Severity.CRITICAL, "secret-private-key", "Private key in clear"),
            new Rule(Pattern.compile("\\b[a-z][a-z0-9+.-]*://[^\\s:/@$]+:([^\\s/@$]{3,})@[^\\s/]+"),
                    Severity.HIGH, "secret-url-credentials", "Password in a URL"));

    /**
     * Each pattern adds (?i), so names match in any case. ATTRIBUTE needs a word boundary before
     * the name, so db-password="..." matches but db_password="..." does not.
     */
    private static final String NAMES =
            "(?:password|passwd|pwd|secret|client[_-]?secret|api[_-]?key|apikey|access[_-]?key|accesskey|token|auth[_-]?token|private[_-]?key)";
    private static final Pattern ATTRIBUTE = Pattern.compile("(?i)\\b(" + NAMES + ")\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ELEMENT = Pattern.compile("(?i)<(" + NAMES + ")>([^<]*)</\\1>");
    /**
     * Anchored at line start, so it gives at most one hit per line. The value ends at a quote,
     * whitespace, comma or semicolon: "token": "abcd1234", yields abcd1234.
     */
    private static final Pattern KEY_VALUE =
            Pattern.compile("(?i)^\\s*\"?(" + NAMES + ")\"?\\s*[:=]\\s*\"?([^\"\\s,;]+)\"?");

    private SecretScanner() {
    }

    static void scan(List<String> lines, String rel, boolean structured,
                     List<ScriptSecurityScanner.Finding> out) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            for (Rule rule : TOKENS) {
                Matcher m = rule.pattern().matcher(line);
                if (m.find()) {
                    String secret = m.groupCount() >= 1 && m.group(1) != null ? m.group(1) : m.group();
                    out.add(new Finding(rule.severity(), rule.category(), "CWE-798", rel, i + 1,
                            mask(line, secret), rule.message()));
                }
            }
            if (!structured) {
                continue;
            }
            // Unlike the token rules, every match on the line is reported.
            for (Pattern pattern : new Pattern[]{ATTRIBUTE, ELEMENT, KEY_VALUE}) {
                Matcher m = pattern.matcher(line);
                while (m.find()) {
                    String value = m.group(2).trim();
                    if (isReference(value)) {
                        continue;
                    }
                    out.add(new Finding(Severity.HIGH, "secret-in-clear", "CWE-798", rel, i + 1,
                            mask(line, value),
                            "\"" + m.group(1) + "\" holds a value in clear: put it in a variable "
                                    + "of the machine (${VAR}) or in the project passwords ($pass)"));
                }
            }
        }
    }

    /** Valeur qui renvoie a un coffre, ou valeur trop courte ou de remplissage. */
    static boolean isReference(String v) {
        // Values under 4 characters count as filler. "${DB_PASS}", "$pass(db)", "%APPDATA%",
        // "xxxx" and the listed words count as references, checked in any case except the ${
        // prefix.
        if (v.length() < 4) {
            return true;
        }
        String l = v.toLowerCase(Locale.ROOT);
        return v.startsWith("${") || l.startsWith("$pass(") || l.startsWith("$env(")
                || l.startsWith("$var(") || l.startsWith("$param(") || l.startsWith("$prj(")
                || l.startsWith("%") || l.matches("[x*.]+")
                || l.equals("changeme") || l.equals("password") || l.equals("secret")
                || l.equals("token") || l.equals("true") || l.equals("false")
                || l.equals("null") || l.equals("none");
    }

    /** Ligne masquee : un secret affiche en clair dans le rapport serait encore la publie */
    static String mask(String line, String secret) {
        // A secret not found verbatim in the line leaves the line only stripped.
        if (secret == null || secret.isEmpty() || !line.contains(secret)) {
            return line.strip();
        }
        // Up to 6 characters become six stars; longer secrets keep 2 characters at each end with
        // at most 12 stars between, e.g. 20 characters give 2 + 12 stars + 2, and 7 characters
        // give 2 + 3 stars + 2.
        String hidden = secret.length() <= 6
                ? "******"
                : secret.substring(0, 2) + "*".repeat(Math.min(12, secret.length() - 4))
                        + secret.substring(secret.length() - 2);
        String masked = line.replace(secret, hidden).strip();
        // Every occurrence is replaced before the cut to 240 characters, so the shortened line
        // holds only the hidden form.
        return masked.length() > 240 ? masked.substring(0, 240) + "..." : masked;
    }
}
