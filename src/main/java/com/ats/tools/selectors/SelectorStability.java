package com.ats.tools.selectors;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Juge si la valeur d'un critère de sélecteur a l'air générée, et garde les
 * formes apprises du projet.
 */
public final class SelectorStability {

    /** Ce que vaut la valeur d'un critère de sélecteur. */
    public enum Verdict {
        /** valeur générée, ou de forme déjà apprise */
        GENERE,
        /** contient un jeton hexadécimal mêlant chiffres et lettres */
        EN_DOUTE,
        /** rien de suspect */
        SUR
    }

    /**
     * find() is used, so any branch matching anywhere flags the value; for example "item-42"
     * matches the trailing-digits branch and "12345" the four-digit run.
     */
    public static final Pattern DYNAMIC_ID_PATTERN = Pattern.compile(
        "(?i)" +
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" +
            "|\\d{4,}" +
            "|^(react|ember|angular|mat|cdk|el|sc|css|svelte|vue)-" +
            "|^:[a-z0-9]" +
            "|^\\d" +
            "|[_-]\\d{2,}$" +
            "|^[a-z0-9]{20,}$"
    );

    /** Suite d'au moins quatre caractères hexadécimaux. */
    private static final Pattern JETON_HEX = Pattern.compile("(?i)[0-9a-f]{4,}");

    /**
     * Applied after hex runs are replaced, so digits left outside mixed hex runs become a single
     * 0.
     */
    private static final Pattern SUITE_CHIFFRES = Pattern.compile("\\d+");

    /** Les SQUELETTES appris comme générés, notamment ceux de conventions.md. */
    private static final Map<String, Boolean> APPRIS = new ConcurrentHashMap<>();

    private SelectorStability() {
    }

    /** Retient un squelette comme généré. */
    public static void apprendreGenere(final String squelette) {
        if (squelette != null && !squelette.isEmpty()) {
            APPRIS.put(squelette, Boolean.TRUE);
        }
    }

    /** Les formes apprises à ce jour. */
    public static Set<String> formesApprises() {
        return Set.copyOf(APPRIS.keySet());
    }

    /** Oublie toutes les formes apprises ; le fichier du projet reste. */
    public static void oublierLesFormes() {
        APPRIS.clear();
    }

    /** Vrai si la valeur a l'allure d'un identifiant généré. */
    public static boolean isDynamicId(final String value) {
        return value != null && DYNAMIC_ID_PATTERN.matcher(value).find();
    }

    public static boolean isDynamicCriterion(final String key, final String value) {
        // A null or empty value, or a null key, is never judged generated.
        if (value == null || value.isEmpty() || key == null) return false;

        final String k = key.toLowerCase();
        // le texte et les identifiants de test ne sont jamais jugés générés
        if ("text".equals(k) || "data-testid".equals(k) || "testid".equals(k)) {
            return false;
        }

        // Class values are judged token by token with their own rules and never reach
        // DYNAMIC_ID_PATTERN.
        if ("class".equals(k)) {
            for (final String token : value.split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                // Préfixes CSS-in-JS
                if (token.startsWith("css-") || token.startsWith("sc-")) {
                    return true;
                }
                // Angular
                if (token.matches("ng-tns-c\\d+.*")) {
                    return true;
                }
                // CSS Modules (_nom_hachage)
                if (token.matches("_[a-zA-Z]+_[A-Za-z0-9]{5,}")) {
                    return true;
                }
                // Jeton hexadécimal d'au moins huit caractères
                if (token.matches("[0-9a-fA-F]{8,}")) {
                    return true;
                }
            }
            return false;
        }

        return isDynamicId(value);
    }

    /** Juge la valeur d'un critère : générée, en doute ou sûre. */
    public static Verdict verdict(final String key, final String value) {
        if (value == null || value.isEmpty() || key == null) {
            return Verdict.SUR;
        }
        // Text returns SUR before the learned shapes are loaded or checked, so a learned shape
        // never marks text as generated.
        if ("text".equals(key.toLowerCase())) {
            return Verdict.SUR;
        }
        if (isDynamicCriterion(key, value)) {
            return Verdict.GENERE;
        }
        // Loading is deferred until a value passes the built-in rules, so projects are read only
        // when shapes could matter.
        ConventionsProjet.chargerUneFois();
        if (APPRIS.containsKey(squelette(value))) {
            return Verdict.GENERE;
        }
        return aUnJetonSuspect(value) ? Verdict.EN_DOUTE : Verdict.SUR;
    }

    /** Le squelette de la valeur, tel qu'il entre et sort de {@code conventions.md}. */
    public static String squelette(final String valeur) {
        if (valeur == null || valeur.isEmpty()) {
            return "";
        }

        // Les suites hexadécimales mêlant chiffres et lettres deviennent '#'
        final StringBuilder sortie = new StringBuilder();
        final Matcher m = JETON_HEX.matcher(valeur);
        int fin = 0;
        // Runs of pure digits or pure letters are left as they are; "commit-1d0cbfec" becomes
        // "commit-#", and "v2024" then becomes "v0".
        while (m.find()) {
            if (!meleChiffreEtLettre(m.group())) {
                continue;
            }
            sortie.append(valeur, fin, m.start()).append('#');
            fin = m.end();
        }
        sortie.append(valeur, fin, valeur.length());

        // Puis chaque suite de chiffres devient '0'
        return SUITE_CHIFFRES.matcher(sortie).replaceAll("0");
    }

    /** Vrai si une suite hexadécimale de la valeur mêle chiffres et lettres. */
    private static boolean aUnJetonSuspect(final String valeur) {
        final Matcher m = JETON_HEX.matcher(valeur);
        while (m.find()) {
            if (meleChiffreEtLettre(m.group())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any character that is not 0-9 counts as a letter; callers pass only hex runs, so that means
     * a-f or A-F.
     */
    private static boolean meleChiffreEtLettre(final String suite) {
        boolean chiffre = false;
        boolean lettre = false;
        for (int i = 0; i < suite.length(); i++) {
            final char c = suite.charAt(i);
            if (c >= '0' && c <= '9') {
                chiffre = true;
            } else {
                lettre = true;
            }
            if (chiffre && lettre) {
                return true;
            }
        }
        return false;
    }
}
