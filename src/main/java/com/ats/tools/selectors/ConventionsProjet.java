package com.ats.tools.selectors;

import com.ats.script.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * La mémoire du projet : les formes de valeurs générées, tenues dans un tableau
 * markdown en {@code ai-memory/conventions.md}, une ligne par forme, triées.
 *
 * <p>Une ligne dont l'état est {@code contested} reste dans le fichier mais n'est
 * pas appliquée.
 */
public final class ConventionsProjet {

    /** Le fichier du tableau, relatif au dossier du projet. */
    public static final String FICHIER = "ai-memory/conventions.md";

    /** Un état qui retire la ligne du sélecteur TOUT EN la gardant lisible. */
    private static final String CONTESTE = "contested";

    /**
     * Default preamble, written only when the file has no table separator yet; the body rows are
     * appended right after its header and separator lines.
     */
    private static final String ENTETE =
            "# What this team knows about this application\n\n"
                    + "This file belongs to the team, not to Agilitest: the editor adds to it, never rewrites\n"
                    + "it, and it is versioned with the scripts it explains. One fact per row, rows kept\n"
                    + "sorted \u2014 two people each adding one do not collide when the branches merge. To\n"
                    + "disagree with a row, set its state to `contested`: it stays readable and stops being\n"
                    + "applied. To drop it, delete it; `git revert` brings it back.\n\n"
                    + "## Manufactured values\n\n"
                    + "A value whose SHAPE is listed here never enters a selector. The shape is the value\n"
                    + "stripped of what may have been manufactured: a hexadecimal run mixing digits and\n"
                    + "letters becomes `#`, a run of digits becomes `0`. What holds for `commit-1d0cbfec`\n"
                    + "therefore holds for every `commit-#`, and the question never comes back \u2014 including in\n"
                    + "CI, where self-healing runs with nobody to ask.\n\n"
                    + "| shape | example | said by | on | state |\n"
                    + "|---|---|---|---|---|\n";

    /**
     * Indices into the value array built by lire and ajouter; the shape itself is the map key, so
     * the array holds only these four cells in this order.
     */
    private static final int EXEMPLE = 0;
    private static final int DIT_PAR = 1;
    private static final int LE = 2;
    private static final int ETAT = 3;

    /** Vrai une fois les formes du projet chargées ; remis à faux pour forcer une relecture. */
    private static volatile boolean chargees = false;

    private ConventionsProjet() {
    }

    /** Charge les formes du projet au premier besoin : n'agit qu'UNE fois. */
    static void chargerUneFois() {
        if (chargees) {
            return;
        }
        synchronized (ConventionsProjet.class) {
            if (chargees) {
                return;
            }
            // Set before reading so that a failed or empty load is not retried on every verdict;
            // only relireAuProchainBesoin clears it.
            chargees = true;

            final String projet = Project.getProjectFolderPath();
            // An empty project folder path means no project is open, so nothing is loaded and the
            // flag still stays set.
            if (!projet.isEmpty()) {
                charger(Paths.get(projet));
            }
        }
    }

    /** Force une relecture au prochain besoin. */
    public static void relireAuProchainBesoin() {
        chargees = false;
    }

    /**
     * Charge les formes non contestées et les PRÉSENTE à {@code SelectorStability}.
     * Renvoie le nombre de formes prises.
     */
    public static int charger(final Path projet) {
        int prises = 0;

        for (final Map.Entry<String, String[]> ligne : lire(projet).entrySet()) {
            final String etat = ligne.getValue()[ETAT];
            // Contested rows are skipped case-insensitively; any other state, including an empty
            // one, counts as applied.
            if (CONTESTE.equalsIgnoreCase(etat)) {
                continue;
            }
            // Shapes are only ever added to SelectorStability here; a row deleted from the file
            // stays learned until oublierLesFormes is called.
            SelectorStability.apprendreGenere(ligne.getKey());
            prises++;
        }

        return prises;
    }

    /**
     * Ajoute au fichier du projet courant les formes qui n'y sont pas encore.
     *
     * @param exemples pour chaque forme, un exemple de valeur observée
     * @param source   qui dit la ligne
     * @return les formes effectivement ajoutées
     */
    public static List<String> ajouter(final Map<String, String> exemples, final String source) {
        final String projet = Project.getProjectFolderPath();
        return projet.isEmpty() ? List.of() : ajouter(Paths.get(projet), exemples, source);
    }

    /** Idem, dans le dossier de projet donné. */
    public static List<String> ajouter(final Path projet, final Map<String, String> exemples, final String source) {
        if (exemples.isEmpty()) {
            return List.of();
        }

        // A sorted copy keeps rows ordered by shape on rewrite, so each addition lands at a stable
        // place in the file.
        final Map<String, String[]> lignes = new TreeMap<>(lire(projet));
        final List<String> ajoutees = new ArrayList<>();
        final String jour = LocalDate.now().toString();

        for (final Map.Entry<String, String> e : exemples.entrySet()) {
            // Existing shapes are never overwritten, so an existing row keeps its state, including
            // contested.
            if (e.getKey() == null || e.getKey().isEmpty() || lignes.containsKey(e.getKey())) {
                continue;
            }
            lignes.put(e.getKey(), new String[]{e.getValue() == null ? "" : e.getValue(), source, jour, "kept"});
            ajoutees.add(e.getKey());
        }

        // Nothing new means no write at all, leaving the file and its timestamp untouched.
        if (ajoutees.isEmpty()) {
            return List.of();
        }

        try {
            ecrire(projet, lignes);
            return ajoutees;
        } catch (final IOException ioEx) {
            // A write failure is reported as no additions, the same result as having nothing to
            // add.
            return List.of();
        }
    }

    /** Lit le tableau : forme -> { exemple, par, le, état }. */
    private static Map<String, String[]> lire(final Path projet) {
        final Map<String, String[]> lignes = new TreeMap<>();
        final Path fichier = projet.resolve(FICHIER);

        if (!Files.exists(fichier)) {
            return lignes;
        }

        try {
            for (final String ligne : Files.readAllLines(fichier, StandardCharsets.UTF_8)) {
                final String brut = ligne.trim();
                if (!brut.startsWith("|")) {
                    continue;
                }
                // The -1 limit keeps trailing empty cells; a row "| a | b |" splits into "", " a
                // ", " b ", "" and passes the length check.
                final String[] cases = brut.split("\\|", -1);
                if (cases.length < 4) {
                    continue;
                }
                final String forme = sansCode(cases[1]);
                // Skips the header row and the separator row, whose first cell starts with dashes.
                if (forme.isEmpty() || "shape".equalsIgnoreCase(forme) || forme.startsWith("-")) {
                    continue;
                }
                // Only the shape and example cells lose backticks; the by, on and state cells are
                // kept as trimmed text.
                lignes.put(forme, new String[]{
                        sansCode(cases[2]),
                        cases[3].trim(),
                        cases.length > 4 ? cases[4].trim() : "",
                        cases.length > 5 ? cases[5].trim() : ""
                });
            }
        } catch (final IOException ignoree) {
            // fichier illisible : on garde ce qui a été lu
        }

        return lignes;
    }

    /**
     * Réécrit le fichier : le texte qui précède les lignes du tableau est gardé
     * (ou l'en-tête par défaut s'il n'y a pas de tableau), puis une ligne par forme.
     */
    private static void ecrire(final Path projet, final Map<String, String[]> lignes) throws IOException {
        final Path fichier = projet.resolve(FICHIER);
        Files.createDirectories(fichier.getParent());

        final StringBuilder sortie = new StringBuilder();
        // Everything before the first separator-like line, header row included, is kept verbatim;
        // every line after it is replaced by the rows.
        final int tableau = debutDuTableau(fichier);

        if (tableau < 0) {
            sortie.append(ENTETE);
        } else {
            final List<String> avant = Files.readAllLines(fichier, StandardCharsets.UTF_8);
            for (int i = 0; i < tableau; i++) {
                sortie.append(avant.get(i)).append('\n');
            }
        }

        for (final Map.Entry<String, String[]> ligne : lignes.entrySet()) {
            final String[] v = ligne.getValue();
            sortie.append("| `").append(ligne.getKey())
                    .append("` | `").append(v[EXEMPLE])
                    .append("` | ").append(v[DIT_PAR])
                    .append(" | ").append(v[LE])
                    .append(" | ").append(v[ETAT].isEmpty() ? "kept" : v[ETAT])
                    .append(" |\n");
        }

        Files.writeString(fichier, sortie.toString(), StandardCharsets.UTF_8);
    }

    /** Rend l'indice de la ligne qui suit le séparateur du tableau ; {@code -1} si le fichier n'a pas de tableau. */
    private static int debutDuTableau(final Path fichier) throws IOException {
        if (!Files.exists(fichier)) {
            return -1;
        }
        final List<String> lignes = Files.readAllLines(fichier, StandardCharsets.UTF_8);
        for (int i = 0; i < lignes.size(); i++) {
            final String brut = lignes.get(i).trim();
            // A line made only of pipes, dashes and colons counts as a separator, so "|---|:--:|"
            // matches.
            if (brut.startsWith("|") && brut.replace("|", "").replace("-", "").replace(":", "").isBlank()) {
                return i + 1; // tout ce qui précède les lignes du tableau est gardé
            }
        }
        return -1;
    }

    private static String sansCode(final String texte) {
        return texte.trim().replace("`", "").trim();
    }

    /** Les formes avec leur état, dans l'ordre du tableau. */
    public static Map<String, String[]> lignes(final Path projet) {
        // The source map is sorted, so this keeps the shape order of lire rather than the order of
        // the file.
        return new LinkedHashMap<>(lire(projet));
    }
}
