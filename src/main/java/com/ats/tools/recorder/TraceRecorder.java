/*
 * Records user actions in a browser driven through WebDriver BiDi by installing a page-side
 * JavaScript listener script and collecting the JSON text it sends back over a named channel.
 * start creates the Script module, subscribes recu to its messages, registers the script as a
 * preload script for future documents, and also runs it in the current tab and in each frame
 * already open. recu appends every string payload from that channel to a synchronized list, which
 * size counts and save snapshots to a file, one entry per line. stop closes the module and clears
 * the stored module and preload id, and enCours reports on that id.
 */
package com.ats.tools.recorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.bidi.browsingcontext.BrowsingContext;
import org.openqa.selenium.bidi.browsingcontext.BrowsingContextInfo;
import org.openqa.selenium.bidi.module.Script;
import org.openqa.selenium.bidi.script.ChannelValue;
import org.openqa.selenium.bidi.script.Message;
import org.openqa.selenium.bidi.script.RemoteValue;

/**
 * L'enregistrement en direct d'un navigateur pilote.
 *
 * Un script preinstalle au niveau du document pose les ecouteurs et rappelle
 * chaque geste et chaque navigation a la JVM par le CANAL `ats-trace`.
 */
public class TraceRecorder {

	/** Le canal leve par la page vers la JVM d'enregistrement. */
	static final String CHANNEL = "ats-trace";

	/**
	 * Raw JSON texts in the order recu received them. The list is synchronized because recu is
	 * invoked from the BiDi message callback, which may run on a different thread from callers of
	 * size and save. Nothing ever removes entries, so they accumulate across stop and a later
	 * start on the same instance.
	 */
	private final List<String> entrees = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Set by start and cleared by stop; null means no module is held and stop has nothing to
	 * close.
	 */
	private Script script;
	/**
	 * Handle returned by addPreloadScript, needed to unregister the script; whether it is null is
	 * the recording flag that enCours reads.
	 */
	private String preloadId;

	/**
	 * Pose l'enregistrement sur la session. Le retour dit si le script a pu
	 * etre pose dans au moins un contexte deja ouvert.
	 */
	public boolean start(WebDriver driver) {
		script = new Script(driver);
		// The handler is attached before anything is injected. Messages sent the moment the script
		// runs, such as the arrival entry the top frame emits immediately, are therefore not lost.
		// The module may deliver messages from other channels too, which recu filters out.
		script.onMessage(this::recu);
		// The channel argument becomes the function parameter named channel in the script, and
		// calling it from the page emits a message whose data is the string passed. The script
		// sends one JSON object per event: an arrival in the top frame, left, double and right
		// clicks, text input (password fields give only the length), Enter, Tab and Escape, a lone
		// Ctrl press as a hover, scrolls of at least 40 pixels once 250 ms pass without another
		// scroll event, and select changes. Clicks carry HTML snapshots of each scope up to the
		// top document, with the target and up to five hover candidates marked.
		preloadId = script.addPreloadScript(PRELOAD, List.of(new ChannelValue(CHANNEL)));

		/*
		 * `addPreloadScript` n'agit que sur les navigations A VENIR : on
		 * injecte donc AUSSI le script dans l'onglet courant et ses cadres.
		 *
		 * Le garde `window.__ats_trace` vit dans le script : l'injecter deux
		 * fois dans la meme page ne double pas les ecouteurs.
		 */
		int poses = 0;
		// Iterates the current tab first, then each frame id found beneath it; a failure in one
		// context does not stop the others.
		for (String contexte : contextesOuverts(driver)) {
			try {
				// Runs the same function text once per context, with awaitPromise false and the
				// same channel value as its single argument, so a page injected here sends on the
				// same channel as a page loaded later. If the page already has window.__ats_trace
				// set, the function returns at once, but the call still succeeds and is counted.
				script.callFunctionInBrowsingContext(contexte, PRELOAD, false,
						Optional.of(List.of(new ChannelValue(CHANNEL))), Optional.empty(),
						Optional.empty());
				// Counted only when the call returned without throwing.
				poses++;
			} catch (Exception e) {
				// contexte ferme/indisponible : on continue
			}
		}
		// For example, with a tab and two frames where one frame call throws, poses is 2 and the
		// result is true. If all three throw, the result is false, even though the preload script
		// stays registered and enCours returns true.
		return poses > 0;
	}

	/** Enleve le script des documents a venir. */
	public void stop() {
		// Any exception from closing or unregistering is swallowed, and the finally block still
		// clears both fields, so enCours turns false and a new start begins from empty fields.
		// Calling stop twice, or before start, only clears fields that are already null.
		try {
			if (script != null) {
				// Closing the module drops its message handler, so a later start does not add a second one.
				script.close();
			}
			// Unregistering needs both the module and the id returned by addPreloadScript in
			// start.
			if (script != null && preloadId != null) {
				script.removePreloadScript(preloadId);
			}
		} catch (Exception e) {
			// rien a retirer
		} finally {
			preloadId = null;
			script = null;
		}
	}

	public boolean enCours() {
		// True from a successful addPreloadScript in start until stop, however many open contexts
		// accepted the direct injection.
		return preloadId != null;
	}

	private void recu(Message message) {
		// Messages on any other channel are ignored, so only the recorder's own script feeds the
		// list.
		if (!CHANNEL.equals(message.getChannel())) {
			return;
		}
		try {
			RemoteValue data = message.getData();
			// A missing payload or an empty value becomes null and is then dropped by the type
			// test below. getValue is read once for the emptiness check and once more for the
			// value itself.
			Object value = data == null || data.getValue().isEmpty() ? null : data.getValue().get();
			// The page script only ever sends JSON.stringify output, which arrives as a string; a
			// value of any other type is dropped without leaving an entry.
			if (value instanceof String json) {
				// For example, a link click arrives as an object text with type click, f 0, n,
				// doc, quand, url, tag A, rect, piste and html. Here n counts messages within one
				// document, and doc is a random id of up to six characters. Because each injected
				// document restarts n at 1, doc is what tells entries from different documents
				// apart.
				entrees.add(json);
			}
		} catch (Exception e) {
			// une ligne mal formee n'abat pas l'enregistrement
		}
	}

	/** Le nombre d'entrees recues. */
	public int size() {
		// Counts the entries received so far, including any sent since the last save.
		return entrees.size();
	}

	/** L'onglet courant, puis chacun de ses cadres. */
	private static List<String> contextesOuverts(WebDriver driver) {
		// The order of this list only sets the order of injection in start; the top handle always
		// comes first.
		List<String> tous = new ArrayList<>();
		// The window handle is used directly as the BiDi context id, both as the first entry and
		// as the root for the tree query.
		String haut = driver.getWindowHandle();
		tous.add(haut);
		try {
			// getTree on the top context returns context infos with nested children, which
			// ajouterLesCadres flattens into the list. If the query throws, only the handle
			// already added is returned.
			ajouterLesCadres(new BrowsingContext(driver, haut).getTree(), tous);
		} catch (Exception e) {
			// arborescence introuvable : l'onglet courant suffit
		}
		// Example: a tab T with frames F1 and F2, where F1 holds F3, yields T, F1, F3, F2 when the
		// tree reports T itself first.
		return tous;
	}

	/** Descend toute l'arborescence, de la fenetre inspectee a chaque cadre joignable. */
	static void ajouterLesCadres(List<BrowsingContextInfo> infos, List<String> tous) {
		// A context with no children may report null rather than an empty list, and the recursion
		// stops there.
		if (infos == null) {
			return;
		}
		for (BrowsingContextInfo info : infos) {
			// The linear contains check keeps each id once, so the top handle added earlier is not
			// repeated when the tree reports it again.
			if (!tous.contains(info.getId())) {
				tous.add(info.getId());
			}
			// Depth-first order: a frame's descendants are listed before its next sibling.
			ajouterLesCadres(info.getChildren(), tous);
		}
	}

	/** Ecrit la trace, une entree par ligne, et rend le nombre d'entrees ecrites. */
	public int save(Path fichier) throws IOException {
		List<String> copie;
		// Copying under the list's own lock gives a snapshot that a concurrent recu cannot change
		// mid-copy. The disk write then happens outside the lock, so incoming messages are not
		// held up by file I/O.
		synchronized (entrees) {
			copie = new ArrayList<>(entrees);
		}

		// Files.write with no options creates the file or truncates an existing one, and ends each
		// entry with the platform line separator. JSON.stringify output contains no raw line
		// breaks, so each line holds exactly one entry. The list is not cleared here, so a second
		// save writes every entry again. I/O errors propagate to the caller.
		Files.write(fichier, copie, StandardCharsets.UTF_8);
		// The count of the snapshot. Messages that arrive during the write stay in memory but are
		// not in this file, so size may already be larger.
		return copie.size();
	}

	/**
	 * Le script preinstalle : des ecouteurs en capture sur le document, qui
	 * envoient chaque geste sur le canal, sous forme de texte JSON.
	 *
	 * `mdp` : une saisie dans un champ de mot de passe ne livre que sa
	 * longueur, jamais sa valeur.
	 */
	private static final String PRELOAD = """
			(channel) => {
			  if (window.__ats_trace) { return; }

			  /*
			     La page de demarrage d'ATS s'enregistre comme les autres.

			     Le driver systeme la sert sur `localhost:<port>/start?tt=<uuid>&av=…` a l'ouverture
			     d'un canal. Son ADRESSE ne va pas dans un test — le jeton de session ne vaudra plus
			     rien demain, et c'est la redaction du panneau qui ne l'ecrit jamais. Mais la page, elle,
			     est la au rejeu apres chaque `channel-start` : un clic qui en sort est un vrai geste.
			     Ignoree (le 16/09/2026), le clic sur son lien disparaissait, et le test commencait par
			     un `goto-url` vers l'adresse ou ce lien avait mene.
			  */

			  window.__ats_trace = true;
			  const doc = Math.random().toString(36).slice(2, 8);
			  const principal = window.top === window;
			  let n = 0, fid = 0, lastX = -1, lastY = -1, ctrlSeul = false;
			  const vus = new WeakSet();
			  const INTERACTIF = 'a[href],button,label,summary,select,textarea,input,[role=button],'
			      + '[role=link],[role=menuitem],[role=menuitemradio],[role=menuitemcheckbox],[role=tab],'
			      + '[role=option],[role=checkbox],[role=radio],[role=switch],[role=treeitem]';

			  /*
			     La vraie cible d'un evenement.

			     Un ecouteur pose sur le document recoit, pour un geste fait DANS un composant,
			     l'hote du composant et non l'element touche : le navigateur recible l'evenement
			     a la frontiere de la racine d'ombre. Une ligne ecrite la-dessus n'est pas vide,
			     elle est FAUSSE — elle clique le composant entier, et le composant a souvent
			     plusieurs commandes. `composedPath()[0]` rend l'element d'origine.
			  */
			  const vraieCible = (e) => {
			    const chemin = typeof e.composedPath === 'function' ? e.composedPath() : null;
			    const p = chemin && chemin.length > 0 ? chemin[0] : e.target;
			    return p && p.nodeType === 1 ? p : null;
			  };

			  // elementFromPoint s'arrete a l'hote : il faut redescendre dans chaque racine d'ombre
			  const sousLePointeur = (x, y) => {
			    let e = document.elementFromPoint(x, y);
			    for (let g = 0; e && e.shadowRoot && g < 6; g++) {
			      const d = e.shadowRoot.elementFromPoint(x, y);
			      if (!d || d === e) { break; }
			      e = d;
			    }
			    return e;
			  };

			  // l'adresse que le rejeu comparera : celle de l'onglet, pas celle d'un cadre
			  const urlDuHaut = () => {
			    try { return window.top.location.href; } catch (e) { return location.href; }
			  };

			  const boite = (el) => { const r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; };
			  const cible = (el) => {
			    let x = el, g = 0;
			    while (x && x.nodeType === 1 && !boite(x) && g < 6) { x = x.parentElement; g++; }
			    return x && x.nodeType === 1 && boite(x) ? x : null;
			  };
			  // cliquer le texte d'un lien, c'est cliquer le lien
			  const interactif = (el) => { const a = el.closest(INTERACTIF); return a && boite(a) ? a : el; };
			  const saisissable = (el) => el.isContentEditable || (el.matches('input, textarea')
			      && ['checkbox', 'radio', 'button', 'submit', 'range', 'file', 'image', 'reset', 'color'].indexOf(el.type) < 0);
			  const numero = (el) => { if (!el.__ats_f) { fid++; el.__ats_f = fid; } return el.__ats_f; };

			  /*
			     Le chemin de la souris : les derniers elements survoles, le plus recent a la fin.

			     Un sous-menu ne s'ouvre souvent qu'au survol de son bouton. La souris y est passee,
			     mais aucun geste ne l'a dit : rejoue tel quel, le clic tombait sur un lien cache —
			     et le moteur le declarait reussi en cliquant ce qui se trouvait dessous. Chaque clic
			     emporte donc les derniers survols ; le rejeu dira lequel ouvre le chemin.
			  */
			  const piste = [];
			  const LETTRES = ['a', 'b', 'c', 'd', 'e'];
			  /*
			     Les candidats, du plus probable au moins probable.

			     D'abord l'element OUVERT qui controle le panneau ou se trouve la cible : la convention
			     ARIA des menus le designe sans ambiguite (`aria-expanded="true"`, `aria-controls` vers
			     un panneau qui contient la cible). Le chemin de la souris vient ensuite : sur
			     about.gitlab.com, la souris avait parcouru quatre liens du menu avant de cliquer, et
			     ces liens — caches au rejeu — avaient pris toutes les places avant le bouton.
			  */
			  const candidatsDeSurvol = (el) => {
			    const ouvreurs = Array.from(document.querySelectorAll('[aria-expanded="true"][aria-controls]'))
			      .filter((b) => b !== el && !b.contains(el) && (b.getAttribute('aria-controls') || '')
			        .split(/\\s+/).some((id) => { const p = id && document.getElementById(id); return p && p.contains(el); }));
			    const vus2 = new Set(ouvreurs);
			    const tous = [];
			    for (let i = piste.length - 1; i >= 0; i--) {
			      const p = piste[i];
			      if (!p.isConnected || p === el || el.contains(p) || vus2.has(p)) { continue; }
			      vus2.add(p);
			      tous.push(p);
			    }
			    const rang = (p) => p.getAttribute('aria-expanded') === 'true' ? 0
			        : p.hasAttribute('aria-haspopup') || p.hasAttribute('aria-expanded') ? 1
			        : p.matches(INTERACTIF) ? 2 : 3;
			    // tri stable : a rang egal, le plus recent d'abord
			    const tries = tous.map((p, i) => [p, i]).sort((a, b) => rang(a[0]) - rang(b[0]) || a[1] - b[1])
			      .map((x) => x[0]);
			    const pris = ouvreurs.concat(tries).slice(0, LETTRES.length);
			    // le premier candidat ouvre le panneau de la cible : un survol qu'on peut ecrire
			    // sans rejeu, la convention ARIA le designe
			    pris.ouvreur = ouvreurs.length > 0;
			    return pris;
			  };

			  // ni script ni style, qui ne servent pas a designer
			  const nettoyer = (html) => html
			      .replace(/<script\\b[\\s\\S]*?<\\/script>/gi, '')
			      .replace(/<style\\b[\\s\\S]*?<\\/style>/gi, '')
			      .replace(/<noscript\\b[\\s\\S]*?<\\/noscript>/gi, '');

			  /*
			     Une image PAR PORTEE, et non une image du document.

			     Le moteur ne cherche jamais « dans la page » : il cherche dans UNE portee a la
			     fois — le document, la racine d'ombre d'un composant, le document d'un cadre —
			     et la chaine d'un selecteur ATS dit laquelle : le marqueur `@shadow-root` se pose
			     sur l'HOTE (« BOUTON [id = ok] -> MON-DIALOGUE [@shadow-root] »), le cadre se pose
			     en parent (« BOUTON -> IFRAME [id = paiement] »). La trace lui donne la meme chose :
			     l'image de la portee ou vit la cible, puis l'image de la portee ou vit la boite
			     qui contient la premiere, et ainsi de suite jusqu'au document du haut. Chaque
			     image porte UN element marque, et la redaction les classe separement avant de
			     rabouter les selecteurs.

			     Une racine d'ombre s'ecrit en document a part entiere : c'est exactement ce que
			     le moteur y verra, et l'unicite s'y mesure dans les memes bornes.
			  */
			  const imageDe = (r) => r && r.host
			      ? '<html><head></head><body>' + nettoyer(r.innerHTML) + '</body></html>'
			      : nettoyer(r.documentElement.outerHTML);

			  // l'element qui PORTE une portee : l'hote d'une racine d'ombre, le cadre d'un document
			  const boiteDe = (r) => {
			    if (r && r.host) { return { el: r.host, genre: 'shadow' }; }
			    if (r === document && !principal) {
			      let f = null;
			      try { f = window.frameElement; } catch (x) { f = undefined; }
			      // un cadre d'une autre origine ne se laisse pas remonter : on le dit
			      return { el: f || null, genre: 'iframe' };
			    }
			    return null;
			  };

			  const PORTEES_MAX = 4;

			  const imagesDeLaCible = (el, id, survols) => {
			    const niveaux = [];
			    let courant = el;
			    let aMarquer = survols;     // les survols n'ont de sens que dans la portee de la cible
			    let genre = '';             // la frontiere entre ce niveau et celui d'en dessous
			    for (let g = 0; g < PORTEES_MAX && courant; g++) {
			      const r = courant.getRootNode();
			      courant.setAttribute('data-ats-trace', id);
			      aMarquer.forEach((s, i) => s.setAttribute('data-ats-survol-' + LETTRES[i], '1'));
			      let html = '';
			      try { html = imageDe(r); } finally {
			        courant.removeAttribute('data-ats-trace');
			        aMarquer.forEach((s, i) => s.removeAttribute('data-ats-survol-' + LETTRES[i]));
			      }
			      niveaux.push({ html: html, genre: genre });
			      const contenant = boiteDe(r);
			      if (!contenant) { break; }
			      if (!contenant.el) { niveaux[niveaux.length - 1].etranger = true; break; }
			      courant = contenant.el;
			      genre = contenant.genre;
			      aMarquer = [];
			    }
			    return niveaux;
			  };

			  const envoyer = (o, el, avecInstantane, avecPiste) => {
			    try {
			      n++;
			      o.n = n; o.doc = doc; o.quand = Date.now(); o.url = urlDuHaut();
			      if (el) {
			        const r = el.getBoundingClientRect();
			        o.tag = el.tagName;
			        o.rect = [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)];
			        if (avecInstantane) {
			          const survols = avecPiste ? candidatsDeSurvol(el) : [];
			          o.piste = survols.length;
			          if (survols.ouvreur) { o.ouvreur = true; }
			          const niveaux = imagesDeLaCible(el, String(n), survols);
			          o.html = niveaux[0].html;
			          if (niveaux.length > 1) { o.portees = niveaux.slice(1); }
			          if (niveaux[niveaux.length - 1].etranger) { o.etranger = true; }
			        }
			      }
			      channel(JSON.stringify(o));
			    } catch (e) {}
			  };

			  /*
			     L'arrivee de chaque document. Le rejeu comparera la page obtenue a celle-ci, et
			     la redaction y lit D'OU L'ON VIENT.

			     `ref` — document.referrer — porte la page qui a mene ici : un lien, un formulaire,
			     un `location.href`. Vide, rien ne menait : une URL tapee dans la barre d'adresse,
			     un favori, un onglet ouvert a la main. Sans ce signal, une URL tapee en cours
			     d'enregistrement ne laissait aucune ligne, et tout ce qui suivait tombait a cote
			     au rejeu — on cliquait sur la page d'avant.

			     `nav` nomme les deux cas que le referrer ne distingue pas, parce qu'ils le
			     gardent : le rechargement (F5) et le bouton Precedent.
			  */
			  const arrivee = (revenu) => envoyer({ type: 'page', ref: document.referrer || '',
			      nav: revenu ? 'back_forward'
			          : ((performance.getEntriesByType('navigation')[0] || {}).type || '') },
			      null, false, false);
			  // Un cadre qui charge n'est pas une page ou l'on arrive : lui laisser ecrire une
			  // arrivee ferait naitre un `goto-url` vers l'adresse du cadre, et le rejeu quitterait
			  // l'application pour aller la.
			  if (principal) {
			    arrivee(false);

			    // Le bouton Precedent rend souvent la page telle quelle, sans nouveau document : ce
			    // script-ci ne tourne pas une seconde fois, et le retour passait inapercu.
			    window.addEventListener('pageshow', (e) => { if (e.persisted) { arrivee(true); } });
			  }

			  document.addEventListener('mousemove', (e) => { lastX = e.clientX; lastY = e.clientY; }, true);

			  document.addEventListener('mouseover', (e) => {
			    const c = cible(vraieCible(e) || e.target);
			    if (!c) { return; }
			    const el = interactif(c);
			    if (piste[piste.length - 1] !== el) {
			      piste.push(el);
			      if (piste.length > 12) { piste.shift(); }
			    }
			  }, true);

			  document.addEventListener('mousedown', (e) => {
			    ctrlSeul = false;
			    if (e.button !== 0) { return; }
			    const c = cible(vraieCible(e));
			    if (!c) { return; }
			    const el = interactif(c);
			    const texte = saisissable(el);
			    envoyer({ type: texte ? 'clictexte' : 'click', f: texte ? numero(el) : 0 }, el, true, true);
			  }, true);

			  document.addEventListener('dblclick', (e) => {
			    const c = cible(vraieCible(e));
			    if (c) { envoyer({ type: 'click-double' }, interactif(c), true, true); }
			  }, true);

			  document.addEventListener('contextmenu', (e) => {
			    const c = cible(vraieCible(e));
			    if (c) { envoyer({ type: 'click-right' }, interactif(c), true, true); }
			  }, true);

			  // chaque frappe donne la valeur ; l'instantane n'est pris qu'a la premiere dans le champ
			  document.addEventListener('input', (e) => {
			    const el = vraieCible(e);
			    if (!el || el.tagName === 'SELECT') { return; }
			    const mdp = el.type === 'password';
			    const v = el.isContentEditable ? el.textContent : el.value;
			    const premier = !vus.has(el);
			    vus.add(el);
			    envoyer({ type: 'saisie', f: numero(el), mdp: mdp,
			              v: mdp ? String((v || '').length) : String(v == null ? '' : v) }, el, premier, false);
			  }, true);

			  document.addEventListener('keydown', (e) => {
			    if (e.key === 'Control') { if (!e.repeat) { ctrlSeul = true; } return; }
			    ctrlSeul = false;
			    const k = { Enter: 'ENTER', Tab: 'TAB', Escape: 'ESCAPE' }[e.key];
			    if (!k) { return; }
			    // document.activeElement s'arrete a l'hote : on redescend de racine en racine
			    let a = document.activeElement;
			    for (let g = 0; a && a.shadowRoot && a.shadowRoot.activeElement && g < 6; g++) {
			      a = a.shadowRoot.activeElement;
			    }
			    const el = a && a !== document.body && a !== document.documentElement ? a : null;
			    const premier = el ? !vus.has(el) : false;
			    if (el) { vus.add(el); }
			    envoyer({ type: 'touche', k: k, f: el ? numero(el) : 0 }, el, premier, false);
			  }, true);

			  // Ctrl frappe seul : un survol de l'element sous le pointeur
			  document.addEventListener('keyup', (e) => {
			    if (e.key !== 'Control' || !ctrlSeul) { return; }
			    ctrlSeul = false;
			    const sous = lastX >= 0 ? sousLePointeur(lastX, lastY) : null;
			    const c = sous ? cible(sous) : null;
			    if (c) { envoyer({ type: 'over' }, c, true, true); }
			  }, true);

			  /*
			     Le defilement, et la seule raison de l'ecrire.

			     Le moteur amene de lui-meme un element a l'ecran avant d'agir dessus : une ligne
			     de defilement de plus n'y ajoute rien, et un enregistrement qui les garderait
			     toutes serait illisible. Ce que le moteur ne sait pas faire, c'est faire
			     APPARAITRE ce qui n'est pas encore dans la page — une liste qui se remplit quand
			     on descend, et dont la cible n'existe pas tant qu'on n'y est pas alle.

			     La page qui GRANDIT pendant qu'on defile le dit d'elle-meme : `scrollHeight` plus
			     grand a la fin du mouvement qu'au debut, c'est du contenu qui est arrive. Pas de
			     devinette, pas de seuil de temps. Les autres defilements partent quand meme dans
			     la trace — la redaction n'en ecrit pas de ligne, le rejeu saura qu'ils ont eu lieu.
			  */
			  let defilAttente = 0, defilBoite = null, defilDepart = 0, defilHauteur = 0, defilPage = 0;
			  const defilBoites = new WeakMap();
			  const defilHaut = (b) => b ? b.scrollTop
			      : (window.pageYOffset || document.documentElement.scrollTop || 0);
			  const defilTaille = (b) => b ? b.scrollHeight : document.documentElement.scrollHeight;
			  // La position D'AVANT le mouvement : l'evenement arrive une fois la page deja
			  // deplacee, et un defilement fait d'un seul bond — ce que fait un moteur de test —
			  // n'en produit qu'un. Lu sur place, le depart valait l'arrivee et la course zero.
			  const defilAvant = (b) => {
			    const su = b ? defilBoites.get(b) : defilPage;
			    return su === undefined ? 0 : su;
			  };
			  const defilNoter = (b) => { if (b) { defilBoites.set(b, defilHaut(b)); } else { defilPage = defilHaut(null); } };
			  document.addEventListener('scroll', (e) => {
			    const t = e.target;
			    const b = (t === document || t === document.documentElement || t === document.body)
			        ? null : (t && t.nodeType === 1 ? t : null);
			    if (!defilAttente) {
			      defilBoite = b; defilDepart = defilAvant(b); defilHauteur = defilTaille(b);
			    } else if (b !== defilBoite) {
			      // deux boites defilent en meme temps : on suit celle qui a commence
			      return;
			    } else {
			      clearTimeout(defilAttente);
			    }
			    defilNoter(b);
			    defilAttente = setTimeout(() => {
			      defilAttente = 0;
			      const parcouru = defilHaut(defilBoite) - defilDepart;
			      defilNoter(defilBoite);
			      if (Math.abs(parcouru) < 40) { return; }
			      const charge = defilTaille(defilBoite) > defilHauteur;
			      const el = defilBoite ? cible(defilBoite) : null;
			      envoyer({ type: 'defilement', px: Math.round(parcouru), charge: charge },
			          el, charge && el !== null, false);
			    }, 250);
			  }, true);

			  document.addEventListener('change', (e) => {
			    const el = vraieCible(e);
			    if (el && el.tagName === 'SELECT' && el.selectedIndex >= 0) {
			      envoyer({ type: 'select', v: (el.options[el.selectedIndex].textContent || '').trim() }, el, true, false);
			    }
			  }, true);
			}
			""";
}
