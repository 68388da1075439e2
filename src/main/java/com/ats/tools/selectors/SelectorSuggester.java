package com.ats.tools.selectors;

import com.ats.tools.ResourceContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Suggests locators for a picked WebElement, walking a fixed ladder of rungs.
 *
 * Order, never reordered silently:
 *
 *   0. a single field attribute : id, name, data-testid, data-qa-selector, href, src, for, type;
 *   1. two identity attributes together;
 *   2. structural parent chain : the element anchored to a parent found by its own identifier;
 *   3. an identity attribute combined with a label;
 *   4. the whole class string, of the element or of an ancestor;
 *   5. a label alone;
 *   6. parent chain with a label.
 *
 * Every candidate is gated by a real match count through the healer script, so a
 * candidate is only proposed when it isolates exactly one element. Values judged
 * generated are rejected throughout.
 */
public final class SelectorSuggester {

	private static final String[][] ATTR_PRIORITY = {
			{"id", "95"},
			{"name", "90"},
			{"data-testid", "88"},
			{"data-qa-selector", "86"},
			{"href", "75"},
			{"src", "72"},
			{"for", "70"},
			{"type", "60"}
	};

	// Labels written in the screen's language: tried after the field attributes.
	private static final String[] LOCALISED_PRIORITY = {"aria-label", "text"};

	/** Whether the element is a checkbox or a radio button input. */
	private static boolean seCoche(WebElement target, String tag) {
		if (!"INPUT".equals(tag)) {
			return false;
		}
		String type = valeurDe(target, "type");
		return type != null && ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type));
	}

	/**
	 * Attributes whose value is written for the reader, and therefore in the
	 * reader's language - a label, a tooltip, a piece of text the user can see.
	 */
	private static final Set<String> CRITERES_TRADUITS =
			Set.of("text", "aria-label", "placeholder", "title", "label", "alt");

	/** Whether an attribute reads in the screen's language rather than belonging to the code behind it. */
	public static boolean critereTraduit(String nom) {
		return nom != null && CRITERES_TRADUITS.contains(nom.toLowerCase(Locale.ROOT));
	}

	private SelectorSuggester() {}

	/**
	 * The value of an attribute, read from the DOM attribute first, falling back
	 * on {@code getAttribute} when the DOM attribute is missing or empty.
	 */
	private static String valeurDe(WebElement el, String nom) {
		try {
			String attribut = el.getDomAttribute(nom);
			if (attribut != null && !attribut.isEmpty()) {
				return attribut;
			}
		} catch (Exception e) {
			// fall back on getAttribute
		}
		try {
			return el.getAttribute(nom);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One proven locator, with why it was proposed.
	 *
	 * @param selecteur the proven locator
	 * @param rang the rung that produced it, between 0 and 6
	 * @param nature what it does, in a sentence to show, not an identifier to compare
	 * @param traduit whether the locator reads a label in the screen's language
	 */
	public record Candidat(String selecteur, int rang, String nature, boolean traduit) {}

	private static final Pattern NOM_ATTRIBUT =
			Pattern.compile("[a-zA-Z][a-zA-Z0-9-]*");

	/** The number of rungs on the ladder, so a caller can walk it. */
	public static final int RANGS = 7;

	/** Whether a locator picks out exactly one element. */
	private static boolean isole(WebDriver driver, String selecteur) {
		// Only the first arrow splits, so a further "->" stays inside the parent part and reaches
		// decouper as text.
		String[] morceaux = selecteur.split("\\s*->\\s*", 2);
		List<Critere> criteres = new ArrayList<>();
		String tag = decouper(morceaux[0], criteres);
		if (tag == null) {
			return false;
		}
		String parent = morceaux.length > 1 ? morceaux[1].trim() : null;
		// A failed count returns -1 and a missing match 0, and both reject the locator; only
		// exactly 1 passes.
		return compterParLeMoteur(driver, tag, criteres, parent) == 1;
	}

	/**
	 * A read of the element: a field, and the value it holds there, either as an
	 * exact value or as a regular expression.
	 */
	private record Critere(String nom, String valeur, boolean regexp) {

		Critere(String nom, String valeur) {
			this(nom, valeur, false);
		}

		/** The read as a person would write it. */
		String ecrit() {
			return nom + (regexp ? " =~ " : " = ") + valeur;
		}

		/** The read in the form passed to the healer script. */
		List<String> pourLeMoteur() {
			return regexp ? List.of(nom, valeur, "=~") : List.of(nom, valeur);
		}
	}

	/**
	 * The read a field gives here: its value as it stands, or, for an absolute
	 * href or src on the page's own origin, a pattern matching the part after
	 * the origin.
	 */
	private static Critere critereDe(WebDriver driver, WebElement el, String nom) {
		String valeur = valeurDe(el, nom);
		if (valeur == null || valeur.isEmpty()) {
			return null;
		}
		if (!"href".equals(nom) && !"src".equals(nom)) {
			return new Critere(nom, valeur);
		}
		// only absolute addresses are cut down
		if (!valeur.regionMatches(true, 0, "http", 0, 4)) {
			return new Critere(nom, valeur);
		}
		String origine = origineDe(valeur);
		// An empty origin also covers a page whose address cannot be read, so nothing is cut down
		// then.
		if (origine.isEmpty()
				|| !origine.equalsIgnoreCase(origineDe(adresseDeLaPage(driver)))) {
			return new Critere(nom, valeur);
		}
		String reste = valeur.substring(origine.length());
		// nothing after the origin, or a separator the selector grammar cannot carry:
		// keep the exact value
		if (reste.isEmpty() || porteUnSeparateur(reste)) {
			return new Critere(nom, valeur);
		}
		return new Critere(nom, ".*" + echapper(reste), true);
	}

	/** Escapes the regular-expression metacharacters of a value. */
	static String echapper(String valeur) {
		StringBuilder sortie = new StringBuilder(valeur.length() + 8);
		for (int i = 0; i < valeur.length(); i++) {
			char c = valeur.charAt(i);
			// Only these characters are escaped; a hyphen or a slash passes as is, which is
			// harmless outside a character class.
			if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) {
				sortie.append('\\');
			}
			sortie.append(c);
		}
		return sortie.toString();
	}

	/** The origin of an address: the scheme and the host, without the path. */
	static String origineDe(String url) {
		if (url == null) {
			return "";
		}
		int deuxPoints = url.indexOf("://");
		if (deuxPoints < 0) {
			return "";
		}
		// The search starts after "://" so the slashes of the scheme are not taken for the path.
		int barre = url.indexOf('/', deuxPoints + 3);
		return barre < 0 ? url : url.substring(0, barre);
	}

	/**
	 * The page address imposed by the caller for the current thread, used instead
	 * of the driver's current URL.
	 */
	private static final ThreadLocal<String> ADRESSE_DU_GESTE = new ThreadLocal<>();

	/**
	 * Names the page an element is picked in, for the current thread.
	 * Pass null or a blank address to clear it.
	 */
	public static void adresseDuGeste(String adresse) {
		// A ThreadLocal that is set is never cleared by this class, so a caller reusing a thread
		// must pass null when it is done.
		if (adresse == null || adresse.isBlank()) {
			ADRESSE_DU_GESTE.remove();
		} else {
			ADRESSE_DU_GESTE.set(adresse);
		}
	}

	/**
	 * The page's address: the imposed one if any, otherwise the driver's current
	 * URL, or empty when it cannot be read.
	 */
	private static String adresseDeLaPage(WebDriver driver) {
		// The imposed address wins even when the driver could read its own, so the origin
		// comparison follows the caller's page.
		String imposee = ADRESSE_DU_GESTE.get();
		if (imposee != null) {
			return imposee;
		}
		try {
			return driver.getCurrentUrl();
		} catch (Exception e) {
			return "";
		}
	}

	/** Splits a locator into its tag and the reads it gives. */
	private static String decouper(String selecteur, List<Critere> criteres) {
		String brut = selecteur.trim();
		int ouvre = brut.indexOf('[');
		if (ouvre < 0) {
			return brut.isEmpty() ? null : brut;
		}
		int ferme = brut.lastIndexOf(']');
		if (ferme < ouvre) {
			return null;
		}
		// A value holding a comma or a closing bracket would be cut apart here, which is why such
		// values are never written into a locator.
		for (String part : brut.substring(ouvre + 1, ferme).split(",")) {
			// "=~" is tested before "=" because its "=" would otherwise split "href =~ x" into
			// "href " and "~ x".
			int reg = part.indexOf("=~");
			int eq  = part.indexOf('=');
			// Position 0 is refused for both operators, so a part with no field name before them
			// is dropped without error.
			if (reg > 0) {
				criteres.add(new Critere(part.substring(0, reg).trim(),
						part.substring(reg + 2).trim(), true));
			} else if (eq > 0) {
				criteres.add(new Critere(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
			}
		}
		String tag = brut.substring(0, ouvre).trim();
		return tag.isEmpty() ? null : tag;
	}

	/** Turns one suggestion into its candidate, given the rung that produced it. */
	private static List<Candidat> un(Optional<String> selecteur, int rang, String nature) {
		return selecteur
				.map(sel -> List.of(new Candidat(sel, rang, nature, porteUnLibelle(sel))))
				.orElseGet(List::of);
	}

	/** Keeps only the candidates that still pick out exactly one element. */
	private static List<Candidat> valides(WebDriver driver, List<Candidat> candidats) {
		if (candidats.isEmpty()) {
			return candidats;
		}
		List<Candidat> tenus = new ArrayList<>();
		for (Candidat c : candidats) {
			if (isole(driver, c.selecteur())) {
				tenus.add(c);
			}
		}
		return tenus;
	}

	/** Whether a locator reads a label in the screen's language somewhere among its reads. */
	private static boolean porteUnLibelle(String selecteur) {
		for (String morceau : selecteur.split("[\\[\\],]")) {
			int eq = morceau.indexOf('=');
			if (eq > 0 && critereTraduit(morceau.substring(0, eq).trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What one rung can offer, before validation.
	 *
	 * <p>Kept apart from {@link #suggestAll} so that {@link #suggest} can stop at
	 * the first rung bearing one: every candidate costs script calls for its count.</p>
	 */
	private static List<Candidat> candidatsDuRang(int rang, WebDriver driver, WebElement target, String tag) {
		switch (rang) {
			case 0 -> {
				List<Candidat> trouves = new ArrayList<>();
				for (String[] entry : ATTR_PRIORITY) {
					String attrName = entry[0];
					Critere critere = critereDe(driver, target, attrName);
					if (critere == null
							|| critereEcarte(driver, attrName, critere.valeur())
							|| (!critere.regexp() && porteUnSeparateur(critere.valeur()))) {
						continue;
					}
					// Exact values are counted through CSS and patterns through the healer, as
					// compte decides; only a single match is kept.
					if (compte(driver, tag, critere) == 1) {
						// Rung 0 can yield one candidate per attribute, in ATTR_PRIORITY order, so
						// suggest takes the highest priority one.
						trouves.add(new Candidat(tag + " [" + critere.ecrit() + "]", 0,
								attrName + " isolates on its own", false));
					}
				}
				return trouves;
			}
			case 1 -> {
				return un(paireDeCriteres(driver, target, tag, false), 1,
						"two identity attributes");
			}
			case 2 -> {
				return un(parentChain(driver, target, tag, false), 2,
						"structural parent chain");
			}
			case 3 -> {
				return un(paireDeCriteres(driver, target, tag, true), 3,
						"identity + label");
			}
			case 4 -> {
				// Both candidates share rung 4; the element's own class comes first, so suggest
				// prefers it over an ancestor's.
				List<Candidat> trouves = new ArrayList<>(un(classeSeule(driver, target, tag), 4,
						"whole class string"));
				// an ancestor with a stable whole class string can also anchor the element
				trouves.addAll(un(parentParSaClasse(driver, target, tag), 4,
						"ancestor named by its whole class string"));
				return trouves;
			}
			case 5 -> {
				return un(localisedSelector(driver, target, tag), 5,
						"label alone");
			}
			// Any rung above 5 lands here and is reported as rung 6.
			default -> {
				return un(parentChain(driver, target, tag, true), 6,
						"parent chain with a label");
			}
		}
	}

	/**
	 * Every selector that isolates the picked element, best rung first.
	 *
	 * <p>Walks the seven rungs, keeps what survives validation, and drops a
	 * selector already proposed by an earlier rung.</p>
	 *
	 * @return the candidates, or an empty list when driver or target is null
	 */
	public static List<Candidat> suggestAll(WebDriver driver, WebElement target) {
		if (driver == null || target == null) {
			return List.of();
		}

		String tag = tagDuMoteur(target);

		List<Candidat> tous = new ArrayList<>();
		Set<String> dejaVus = new HashSet<>();
		// Rungs are walked in order, so a selector found again on a later rung keeps the earlier
		// rung and nature.
		for (int rang = 0; rang < RANGS; rang++) {
			for (Candidat c : valides(driver, candidatsDuRang(rang, driver, target, tag))) {
				// Duplicates are compared on the selector text only, so the same locator written
				// another way is kept twice.
				if (dejaVus.add(c.selecteur())) {
					tous.add(c);
				}
			}
		}
		return tous;
	}

	/**
	 * The first selector that isolates this element, stopping at the first rung
	 * able to offer one.
	 *
	 * @param driver the driver of the page
	 * @param target the picked element
	 * @return the selector, or empty
	 */
	public static Optional<String> suggest(WebDriver driver, WebElement target) {
		if (driver == null || target == null) {
			return Optional.empty();
		}

		String tag = tagDuMoteur(target);

		for (int rang = 0; rang < RANGS; rang++) {
			// Validation runs again even though each rung already counted, because this count goes
			// through the healer's engine, which can disagree with CSS.
			List<Candidat> trouves = valides(driver, candidatsDuRang(rang, driver, target, tag));
			if (!trouves.isEmpty()) {
				return Optional.of(trouves.get(0).selecteur());
			}
		}
		return Optional.empty();
	}

	/** Whether a field, added to the element's tag, matches fewer elements than the tag alone. */
	private static boolean discrimine(WebDriver driver, String tag, String nom, String valeur) {
		int avec = compterParLeMoteur(driver, tag, nom, valeur);
		// A failed count of -1 or no match at all means the field cannot help pick the element.
		if (avec <= 0) {
			return false;
		}
		// a field matching as many elements as the tag alone does not narrow anything
		int sansRien = compterParLeMoteur(driver, tag, List.of());
		// When the tag alone cannot be counted the field is given the benefit of the doubt; with 5
		// inputs, a field matching all 5 is refused.
		return sansRien <= 0 || avec < sansRien;
	}

	/** Pairs of fields on the same tag, in priority order, optionally pairing with a label. */
	private static Optional<String> paireDeCriteres(WebDriver driver, WebElement target, String tag, boolean avecLibelle) {
		for (String[] entry : ATTR_PRIORITY) {
			String base = entry[0];
			Critere critereBase = critereDe(driver, target, base);
			if (critereBase == null) {
				continue;
			}
			String valeurBase = critereBase.valeur();
			if (critereEcarte(driver, base, valeurBase)
					|| (!critereBase.regexp() && porteUnSeparateur(valeurBase))) {
				continue;
			}
			if (!discrimine(driver, tag, base, valeurBase)) {
				continue;
			}
			// The tie-breakers follow ATTR_PRIORITY without the base, then value, then the labels,
			// so the first pair isolating the element wins.
			final List<String> departages = new ArrayList<>();
			for (String[] autre : ATTR_PRIORITY){
				if (!autre[0].equals(base)) {
					departages.add(autre[0]);
				}
			}
			// checkboxes and radio buttons can also be told apart by their value
			if (seCoche(target, tag)) {
				departages.add("value");
			}
			if (avecLibelle) {
				departages.addAll(Arrays.asList(LOCALISED_PRIORITY));
			}
			for (String nom : departages) {
				// text is read the healer's way
				final Critere autre = ("text".equals(nom))
						? new Critere(nom, texteDuMoteur(driver, target))
						: critereDe(driver, target, nom);
				// values longer than 100 characters are not kept
				if (autre == null || autre.valeur() == null || autre.valeur().isEmpty() || autre.valeur().length() > 100) {
					continue;
				}
				final String valeur = autre.valeur();
				if (critereEcarte(driver, nom, valeur)
						|| (!autre.regexp() && porteUnSeparateur(valeur))
						|| !discrimine(driver, tag, nom, valeur)) {
					continue;
				}
				// Each field has already narrowed the tag on its own; the pair is accepted only
				// when together they match exactly one element.
				if (compterParLeMoteur(driver, tag, List.of(critereBase, autre)) == 1) {
					return Optional.of(tag + " [" + critereBase.ecrit() + ", " + autre.ecrit() + "]");
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * The whole class string of the element, when it is stable and unique on the
	 * page - never a single token picked out of it.
	 */
	private static Optional<String> classeSeule(WebDriver driver, WebElement target, String tag) {
		// The class is read through getAttribute only, without the DOM attribute first as valeurDe
		// does.
		String brut = target.getAttribute("class");
		if (brut == null || brut.isBlank()) {
			return Optional.empty();
		}
		// Runs of whitespace collapse to one space, so "a  b\n c" is written as "a b c" and
		// matched as a whole string through CSS.
		String classeEntiere = brut.trim().replaceAll("\\s+", " ");
		if (!classeEstStable(classeEntiere)
				|| porteUnSeparateur(classeEntiere)) {
			return Optional.empty();
		}
		if (countMatches(driver, tag, "class", classeEntiere) != 1) {
			return Optional.empty();
		}
		return Optional.of(tag + " [class = " + classeEntiere + "]");
	}

	/**
	 * Identifies the picked element below the nearest ancestor (up to five levels,
	 * stopping at {@code html} or {@code body}) whose whole class string is stable
	 * and unique on the page.
	 */
	private static Optional<String> parentParSaClasse(WebDriver driver, WebElement target, String childTag) {
		try {
			Critere childCritere = null;
			// The child's first usable field is kept without checking that it narrows anything;
			// the full selector is checked below instead.
			for (final String key : new String[]{"id", "name", "data-testid", "data-qa-selector", "href", "src", "for", "type"}) {
				final Critere c = critereDe(driver, target, key);
				if (c == null || critereEcarte(driver, key, c.valeur())
						|| (!c.regexp() && porteUnSeparateur(c.valeur()))) {
					continue;
				}
				childCritere = c;
				break;
			}

			WebElement courant = target;
			// Each of the five levels climbs one parent; courant moves up even when the ancestor
			// is rejected, so the search never stalls.
			for (int niveau = 0; niveau < 5; niveau++) {
				final WebElement dessus;
				try {
					dessus = courant.findElement(By.xpath(".."));
				} catch (final Exception fin) {
					break; // root of the document reached
				}
				if (dessus == null) {
					break;
				}
				final String tagDessus = tagDuMoteur(dessus);
				if ("HTML".equals(tagDessus) || "BODY".equals(tagDessus)) {
					break;
				}
				courant = dessus;
				final String brut = dessus.getAttribute("class");
				if (brut == null || brut.isBlank()) {
					continue;
				}
				final String classe = brut.trim().replaceAll("\\s+", " ");
				if (!classeEstStable(classe) || porteUnSeparateur(classe)
						|| countMatches(driver, tagDessus, "class", classe) != 1) {
					continue;
				}
				final String suffixe = " -> " + tagDessus + " [class = " + classe + "]";
				if (childCritere != null) {
					final String sel = childTag + " [" + childCritere.ecrit() + "]" + suffixe;
					if (isole(driver, sel)) {
						return Optional.of(sel);
					}
				}
				// the only element of its tag below the ancestor
				if (dessus.findElements(By.tagName(tagCss(childTag))).size() == 1) {
					return Optional.of(childTag + suffixe);
				}
			}
		} catch (final Exception e) {
			// no suggestion when the page cannot be read
		}
		return Optional.empty();
	}

	/**
	 * Whether a locator matches exactly one element on the page and that element
	 * is {@code vise}. A locator with more than one parent level is refused.
	 */
	public static boolean designe(WebDriver driver, String selecteur, WebElement vise) {
		if (!(driver instanceof JavascriptExecutor js) || selecteur == null || vise == null) {
			return false;
		}
		final String[] morceaux = selecteur.trim().split("\\s*->\\s*", 2);
		// A second arrow means a chain of more than one parent level, which this check does not
		// follow.
		if (morceaux.length > 1 && morceaux[1].contains("->")) {
			return false;
		}
		final List<Critere> criteres = new ArrayList<>();
		final String tag = decouper(morceaux[0], criteres);
		if (tag == null) {
			return false;
		}
		final String parent = morceaux.length > 1 ? morceaux[1].trim() : null;
		// The page count comes first so that a locator matching several elements is refused even
		// when vise is one of them.
		if (compterParLeMoteur(driver, tag, criteres, parent) != 1) {
			return false;
		}
		try {
			final List<List<String>> couples = new ArrayList<>();
			for (final Critere c : criteres) {
				couples.add(c.pourLeMoteur());
			}
			List<Object> pere = null;
			if (parent != null) {
				final List<Critere> critParent = new ArrayList<>();
				final String tagParent = decouper(parent, critParent);
				if (tagParent == null) {
					return false;
				}
				final List<List<String>> cp = new ArrayList<>();
				for (final Critere c : critParent) {
					cp.add(c.pourLeMoteur());
				}
				pere = List.of(tagParent, cp);
			}
			final Object res = js.executeScript(ResourceContent.getHealingMatchJavaScript()
					+ "\nvar e = arguments[0], c = arguments[2], p = arguments[3];"
					+ "\nif (e.tagName.toUpperCase() !== String(arguments[1]).toUpperCase()) return false;"
					+ "\nfor (var i = 0; i < c.length; i++) { if (!atsHealAccorde(atsHealValue(e, c[i][0]), c[i])) return false; }"
					+ "\nreturn !p || atsHealSousParent(e, p);",
					vise, tag, couples, pere);
			return Boolean.TRUE.equals(res);
		} catch (final Exception e) {
			return false;
		}
	}

	/** Whether a value carries a character the selector grammar uses as a separator. */
	private static boolean porteUnSeparateur(String valeur) {
		// These are the characters decouper splits on: "," between reads and "]" at the end of the
		// list.
		return valeur.indexOf(',') >= 0 || valeur.indexOf(']') >= 0;
	}

	/** Whether no token of a class string is dynamic or a CSS state class. */
	private static boolean classeEstStable(String classeEntiere) {
		for (final String token : classeEntiere.split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			if (SelectorStability.isDynamicCriterion("class", token)) {
				return false;
			}
			// The states are compared in lowercase so "Active" and "ACTIVE" are refused like
			// "active".
			final String t = token.toLowerCase();
			if (t.equals("active") || t.equals("focus") || t.equals("focused") || t.equals("hover")
					|| t.equals("hovered") || t.equals("disabled") || t.equals("open") || t.equals("opened")
					|| t.equals("closed") || t.equals("selected") || t.equals("checked") || t.equals("expanded")
					|| t.equals("collapsed") || t.equals("loading") || t.equals("error") || t.equals("dirty")
					|| t.equals("touched") || t.equals("pristine")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The number of elements of {@code tag} whose attribute equals the value, counted
	 * with a CSS selector, or by the healer's engine for {@code text}; -1 on failure.
	 */
	private static int countMatches(WebDriver driver, String tag, String attrName, String attrValue) {
		try {
			if ("text".equals(attrName)) {
				return compterParLeMoteur(driver, tag, "text", attrValue);
			}
			// Double quotes in the value are escaped for the quoted CSS string; a backslash in the
			// value is passed on as is.
			final String css = tagCss(tag) + "[" + attrName + "=\"" + attrValue.replace("\"", "\\\"") + "\"]";
			return driver.findElements(By.cssSelector(css)).size();
		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * The uncertain field values of the element and of its ancestors (up to six
	 * levels, stopping at {@code html} or {@code body}) that no other element
	 * shares the skeleton of, written as {@code name = value}.
	 */
	public static List<String> valeursEnDoute(WebDriver driver, WebElement target) {
		final List<String> doutes = new ArrayList<>();
		if (driver == null || target == null) {
			return doutes;
		}
		final Set<String> vues = new HashSet<>();
		WebElement courant = target;
		// Six levels cover the element and five ancestors; html and body are never read.
		for (int niveau = 0; niveau < 6 && courant != null; niveau++) {
			for (final String[] entry : ATTR_PRIORITY) {
				final String nom = entry[0];
				final String valeur = valeurDe(courant, nom);
				// A value already seen at a lower level is reported once, even under another
				// attribute name.
				if (valeur != null && !valeur.isEmpty() && vues.add(valeur)
						&& SelectorStability.verdict(nom, valeur) == SelectorStability.Verdict.EN_DOUTE
						&& !voisinsDeMemeSquelette(driver, nom, valeur)) {
					doutes.add(nom + " = " + valeur);
				}
			}
			try {
				courant = courant.findElement(By.xpath(".."));
				final String tag = tagDuMoteur(courant);
				if ("HTML".equals(tag) || "BODY".equals(tag)) {
					return doutes;
				}
			} catch (final Exception fin) {
				return doutes;
			}
		}
		return doutes;
	}

	/**
	 * Identifies the picked element below the nearest ancestor (up to five levels,
	 * stopping at {@code html} or {@code body}) that a single field isolates on
	 * the page.
	 *
	 * @param driver the driver of the page
	 * @param target the picked element
	 * @param childTag the element's tag
	 * @param allowLocalised whether the element may be told apart by its text
	 * @return a selector {@code child [attributes] -> parent [field]}, when a parent anchors it; empty otherwise.
	 */
	private static Optional<String> parentChain(WebDriver driver, WebElement target, String childTag, boolean allowLocalised) {
		try {
			WebElement parent = null;
			String parentTag = null;
			String parentAttrName = null;
			Critere parentCritere = null;

			// 1) climb to a parent isolated on the page by a usable field
			WebElement courant = target;
			for (int niveau = 0; niveau < 5 && parentAttrName == null; niveau++) {
				final WebElement dessus;
				try {
					dessus = courant.findElement(By.xpath(".."));
				} catch (final Exception fin) {
					break; // root of the document reached
				}
				if (dessus == null) {
					break;
				}
				final String tagDessus = tagDuMoteur(dessus);
				if ("HTML".equals(tagDessus) || "BODY".equals(tagDessus)) {
					break;
				}
				// The parent's fields leave out type, which rarely names a single element on a
				// page; the child's list below keeps it.
				for (final String key : new String[]{"id", "name", "data-testid", "data-qa-selector", "href", "src", "for"}) {
					final Critere c = critereDe(driver, dessus, key);
					if (c == null
							|| critereEcarte(driver, key, c.valeur())
							|| (!c.regexp() && porteUnSeparateur(c.valeur()))) {
						continue;
					}
					// the value must isolate the parent among all the elements of the page
					if (compterParLeMoteur(driver, tagDessus, List.of(c)) != 1) {
						continue;
					}
					parent = dessus;
					parentTag = tagDessus;
					parentAttrName = key;
					parentCritere = c;
					break;
				}
				courant = dessus;
			}

			if (parentAttrName == null) {
				return Optional.empty();
			}

			// 2) the child: by a usable field if it has one, otherwise by its tag alone
			Critere childCritere = null;
			for (final String key : new String[]{"id", "name", "data-testid", "data-qa-selector", "href", "src", "for", "type"}) {
				final Critere c = critereDe(driver, target, key);
				if (c == null || critereEcarte(driver, key, c.valeur())
						|| (!c.regexp() && porteUnSeparateur(c.valeur()))) {
					continue;
				}
				childCritere = c;
				break;
			}

			final String parentSuffix = " -> " + parentTag + " [" + parentCritere.ecrit() + "]";
			if (childCritere != null) {
				// The child's field is taken without a count; the whole chain is counted later
				// when the candidate is validated.
				return Optional.of(childTag + " [" + childCritere.ecrit() + "]" + parentSuffix);
			}
			// the only element of its tag below the parent
			if (parent.findElements(By.tagName(tagCss(childTag))).size() == 1) {
				return Optional.of(childTag + parentSuffix);
			}
			// otherwise only the visible text tells the element apart, when allowed
			if (!allowLocalised) {
				return Optional.empty();
			}
			final String text = texteDuMoteur(driver, target);
			// Text over 80 characters is refused here, stricter than the 100 used for a label
			// alone.
			return (text != null && !text.isEmpty() && text.length() <= 80)
					? Optional.of(childTag + " [text = " + text + "]" + parentSuffix)
					: Optional.empty();

		} catch (final Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * The text of an element as the healer script reads it, or null when it
	 * cannot be read.
	 */
	private static String texteDuMoteur(WebDriver driver, WebElement target) {
		if (driver instanceof JavascriptExecutor js) {
			try {
				final Object res = js.executeScript(
						ResourceContent.getHealingMatchJavaScript()
						+ "\nreturn atsHealValue(arguments[0], 'text');",
						target);
				return res == null ? null : res.toString();
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Tag of the element as the healer reads it: the uppercase tag for HTML, the
	 * exact tag for an element of another namespace - an {@code <svg>} goes out
	 * as {@code svg}. The {@code namespaceURI} and the tag name are read as DOM
	 * properties.
	 */
	private static String tagDuMoteur(WebElement el) {
		String espace = null;
		String exact = null;
		try {
			espace = el.getDomProperty("namespaceURI");
			exact = el.getDomProperty("tagName");
		} catch (final Exception ignored) {
			// properties unavailable: treated as HTML
		}
		// A missing namespace is taken as HTML, so a driver without DOM properties still gets the
		// uppercase tag.
		final String reading = (espace == null || espace.isEmpty() || espace.endsWith("/1999/xhtml"))
				? el.getTagName().toUpperCase(Locale.ROOT)
				: ((exact == null || exact.isEmpty()) ? el.getTagName() : exact);
		return reading;
	}

	/**
	 * The spelling a tag takes in a CSS selector: lowercase when written all in
	 * uppercase, as is otherwise.
	 */
	private static String tagCss(String tag) {
		// "DIV" becomes "div", while an SVG tag such as "linearGradient" keeps its mixed case,
		// which CSS matching needs.
		return tag.equals(tag.toUpperCase(Locale.ROOT)) ? tag.toLowerCase(Locale.ROOT) : tag;
	}

	/** The number of elements of {@code tag} carrying {@code nom = valeur}, counted by the healer's engine. */
	private static int compterParLeMoteur(WebDriver driver, String tag, String nom, String valeur) {
		return compterParLeMoteur(driver, tag, List.of(new Critere(nom, valeur)));
	}

	/** The elements of {@code tag} matching every one of the {@code criteres}. */
	private static int compterParLeMoteur(WebDriver driver, String tag, List<Critere> criteres) {
		return compterParLeMoteur(driver, tag, criteres, null);
	}

	/** The elements of {@code tag} matching one read: by CSS for a value, by the healer's engine for a pattern. */
	private static int compte(WebDriver driver, String tag, Critere critere) {
		return critere.regexp()
				? compterParLeMoteur(driver, tag, List.of(critere))
				: countMatches(driver, tag, critere.nom(), critere.valeur());
	}

	/**
	 * The elements of {@code tag} matching every one of the {@code criteres}, within
	 * the parent given, counted by the healer's engine; -1 when counting fails.
	 */
	private static int compterParLeMoteur(WebDriver driver, String tag, List<Critere> criteres, String parent) {
		if (driver instanceof JavascriptExecutor js) {
			try {
				final List<List<String>> couples = new ArrayList<>();
				for (final Critere c : criteres) {
					couples.add(c.pourLeMoteur());
				}
				List<Object> pere = null;
				// A blank parent counts as no parent, so "tag [a = b] -> " is counted like "tag [a
				// = b]".
				if (parent != null && !parent.isBlank()) {
					final List<Critere> critParent = new ArrayList<>();
					final String tagParent = decouper(parent, critParent);
					if (tagParent == null) {
						// A parent that cannot be split makes the whole count fail with -1, which
						// no caller takes for a single match.
						return -1;
					}
					final List<List<String>> cp = new ArrayList<>();
					for (final Critere c : critParent) {
						cp.add(c.pourLeMoteur());
					}
					pere = List.of(tagParent, cp);
				}
				// The healer script is prepended to every call, so each count pays for loading it
				// again; this is why suggest stops at the first fruitful rung.
				final Object res = js.executeScript(ResourceContent.getHealingMatchJavaScript()
												+ "\nreturn JSON.parse(atsHealMatch(arguments[0], arguments[1], arguments[2])).count;",
								tag, couples, pere);
				if (res == null) return -1;
				// The script's count can come back as a Long or a Double depending on the driver,
				// so it is parsed through its text; 3.0 becomes 3.
				return (int) Double.parseDouble(res.toString().trim());
			} catch (final Exception e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Whether a value must not be used: judged generated, or uncertain and sharing
	 * its skeleton with another value of the same attribute on the page.
	 */
	private static boolean critereEcarte(WebDriver driver, String nom, String valeur) {
		final SelectorStability.Verdict verdict = SelectorStability.verdict(nom, valeur);
		if (verdict == SelectorStability.Verdict.GENERE) {
			return true;
		}
		return verdict == SelectorStability.Verdict.EN_DOUTE && voisinsDeMemeSquelette(driver, nom, valeur);
	}

	/**
	 * Whether another element of the page carries a different value of the same
	 * attribute with the same skeleton.
	 *
	 * @param driver the driver of the page
	 * @param nom the attribute tested; must be a plain attribute name
	 * @param valeur the value whose skeleton is searched
	 * @return {@code true} when the skeleton is carried by another value among the
	 *         first 300 distinct values of the attribute; {@code false} otherwise,
	 *         when the name is invalid, or when the scan fails.
	 */
	private static boolean voisinsDeMemeSquelette(WebDriver driver, String nom, String valeur) {
		// The name is spliced into a CSS selector inside the script, so only letters, digits and
		// hyphens starting with a letter are allowed.
		if (!(driver instanceof JavascriptExecutor js) || nom == null
				|| !NOM_ATTRIBUT.matcher(nom).matches()) {
			return false;
		}
		try {
			// first 300 distinct values of the attribute in the page
			final Object res = js.executeScript(
							"var n = arguments[0], vus = [], els = document.querySelectorAll('[' + n + ']');"
					+ " for (var i = 0; i < els.length && vus.length < 300; i++) {"
					+ "   var v = els[i].getAttribute(n);"
					+ "   if (v && vus.indexOf(v) < 0) { vus.push(v); } }"
					+ " return vus;",
							nom);
			if (!(res instanceof List<?> valeurs)) {
				return false;
			}
			final String squelette = SelectorStability.squelette(valeur);
			for (final Object o : valeurs) {
				final String autre = (o == null) ? null : o.toString();
				// An identical value on another element counts as no neighbour here; only a
				// different value with the same skeleton does.
				if (autre == null || autre.equals(valeur)) {
					continue; // the value itself does not count
				}
				if (squelette.equals(SelectorStability.squelette(autre))) {
					return true;
				}
			}
		} catch (final Exception e) {
			// scan failed
		}
		return false;
	}

	/** A label in the screen's language, alone, when it isolates the element. */
	private static Optional<String> localisedSelector(WebDriver driver, WebElement target, String tag) {

		for (final String attrName : LOCALISED_PRIORITY) {
			final String attrValue = ("text".equals(attrName)) ? texteDuMoteur(driver, target) : target.getAttribute(attrName);
			if (attrValue == null) {
				continue;
			}
			// an attribute value gets its line breaks and tabs turned into spaces and is
			// trimmed; the text is kept as the healer reads it
			final String texteNormalise = ("text".equals(attrName))
					? attrValue
					: attrValue.replace("\n", " ").replace("\t", " ").trim();
			if (texteNormalise.isEmpty() || texteNormalise.length() > 100
					|| critereEcarte(driver, attrName, texteNormalise)) {
				continue;
			}
			// aria-label is counted with CSS on the cleaned value, so a label whose page value
			// still holds line breaks may not match.
			if (countMatches(driver, tag, attrName, texteNormalise) == 1) {
				return Optional.of(tag + " [" + attrName + " = " + texteNormalise + "]");
			}
		}
		return Optional.empty();
	}

	/** The single element a CSS selector matches, or empty when it matches none or several. */
	public static Optional<WebElement> resolveUnique(WebDriver driver, String css) {
		if (driver == null || css == null || css.isBlank()) {
			return Optional.empty();
		}
		try {
			final List<WebElement> els = driver.findElements(By.cssSelector(css));
			// Zero and several matches both give empty; a CSS selector that is not valid is caught
			// and also gives empty.
			if (els.size() == 1) {
				return Optional.of(els.get(0));
			}
			return Optional.empty();
		} catch (final Exception e) {
			return Optional.empty();
		}
	}
}
