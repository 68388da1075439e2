/*
 * Builds one HTML page showing the network timeline: for each act of the data, a band with a
 * header bar and an optional screenshot thumbnail, then one lane per request row and one lane per
 * wait. Every bar is written with only its start and end times in ms, as data-from and data-to.
 * The embedded script places each bar as a percentage of a view window {from, to} that starts at 0
 * to data.window(). Dragging across a track narrows that window, the reset button restores it, and
 * the single scroller both shows and sets the window's offset, with a syncing flag keeping the two
 * from feeding back into each other. Hovering a thumbnail shows its image in one shared floating
 * preview.
 */
package com.ats.tools.report.network;

/**
 * Rendu « avec zoom » : on agrandit une plage de temps en
 * faisant glisser la souris sur les barres.
 *
 * <p>La barre de défilement <em>est</em> la position de la fenêtre.
 * <b>La faire glisser envoie l'évènement <code>scroll</code>, et nos
 * barres s'y accrochent</b> pour se redessiner.</p>
 */
final class NetworkTimelineZoom {

    /**
     * The only entry point is the static render method, so the class is never instantiated.
     */
    private NetworkTimelineZoom() { }

    /** CSS propre à cette vue. */
    private static final String CSS = ".band{border:1px solid #E6E6E6;"
            + "border-radius:4px;margin:0 0 8px;overflow:hidden}\n"
            + ".band .head{display:flex;align-items:center;gap:8px;"
            + "padding:4px 8px;background:#F1F5F7;border-bottom:1px solid #E6E6E6}\n"
            + ".band .head .name{flex:0 0 166px;font-size:12px;"
            + "font-weight:600;white-space:nowrap;overflow:hidden;"
            + "text-overflow:ellipsis}\n"
            + ".lane{display:flex;align-items:center;gap:8px;height:19px;"
            + "padding:0 8px}\n.lane.pending{background:#FFF6E5}\n"
            + ".label{flex:0 0 260px;font-size:12px;white-space:nowrap;"
            + "overflow:hidden;text-overflow:ellipsis;padding-left:12px}\n"
            + ".track{position:relative;flex:1 1 auto;height:13px;"
            + "background:#F4F4F4;border-radius:2px}\n"
            + ".head .track{height:12px;background:#E8EEF1}\n"
            + ".bar{position:absolute;top:2px;height:9px;border-radius:2px}\n"
            + ".head .bar{top:0;height:12px}\n"
            + ".toolbar{position:sticky;top:0;background:#fff;padding:6px 0;"
            + "font-size:12px;z-index:5;border-bottom:1px solid #EEE;"
            + "margin-bottom:8px}\n"
            + ".toolbar button{font:inherit;margin-right:8px;padding:2px 10px;"
            + "border:1px solid #CCC;background:#F7F7F7;border-radius:3px;cursor:pointer}\n"
            + ".sel{position:fixed;background:rgba(46,125,154,0.15);"
            + "border-left:1px solid #2E7D9A;border-right:1px solid #2E7D9A;"
            + "pointer-events:none;display:none;z-index:9}\n"
            + ".scroller{margin:6px 0 0 289px;overflow-x:auto;"
            + "overflow-y:hidden;height:14px}\n"
            + ".scroller div{height:1px}\n"
            + ".head .bar.act{border-radius:3px}\n"
            + ".shot{flex:0 0 auto;height:54px;width:96px;object-fit:cover;"
            + "object-position:top left;border:1px solid #C9D6DB;"
            + "border-radius:2px;cursor:zoom-in;background:#fff}\n"
            + ".apercu{position:fixed;display:none;z-index:99;padding:4px;background:#fff;"
            + "border:1px solid #2E7D9A;border-radius:4px;"
            + "box-shadow:0 8px 28px rgba(0,0,0,.35)}\n"
            + ".apercu img{display:block;max-width:480px;max-height:70vh}\n"
            + ".noshot{flex:0 0 auto;width:96px}"
            + ".lane.wait .label{color:#7A6A52;font-style:italic}\n"
            + ".lane.wait .ms{color:#7A6A52}\n"
            + ".bar.wait{background:repeating-linear-gradient(45deg,#D4D4D4 0 4px,"
            + "#F2F2F2 4px 8px);border:1px solid #DCDCDC;box-sizing:border-box}";

    /** Construit la page complète. */
    static String render(final NetworkTimelineData data) {
        // The page starts with whatever data.head builds from the title and this view's CSS, and
        // data.tail closes it at the end. Between the two, the order is fixed: toolbar and
        // overlays first, then the bands, then the script. The script looks up #range, #sel,
        // #scroller, #spacer, #apercu and every .bar as soon as it runs, so all of those must
        // already be in the page above it.
        final StringBuilder html = new StringBuilder(data.head("Network timeline", CSS));

        // La barre de défilement n'est pas un ornement : elle
        // <i>est</i> la fenêtre visible. Sa largeur intérieure
        // vaut le facteur de zoom ; la faire glisser déplace la fenêtre.
        html.append("<h2>Timeline</h2>\n"
                + "<div class=\"toolbar\">\n"
                + "  <button id=\"reset\">whole test</button>\n"
                + "  <span id=\"range\"></span>\n"
                + "  <span style=\"color:#888\"> \u2014 drag across the "
                + "bars to zoom in</span>\n"
                + "  <!-- Une seule barre de defilement pour toutes les lignes : les libelles\n"
                + "       restent en place, et les barres se deplacent ensemble. -->\n"
                + "  <div class=\"scroller\" id=\"scroller\"><div id=\"spacer\"></div></div>\n"
                + "</div>\n"
                + "<div id=\"sel\" class=\"sel\"></div>\n"
                + "<div id=\"apercu\" class=\"apercu\"><img alt=\"\"></div>");

        // Each act opens one band div, which stays open while its request lanes and wait lanes are
        // appended, and is closed after the wait loop. The placeholders are filled by chained
        // replace calls. ${label} occurs twice in the template, and replace changes both. When the
        // act has no screenshot, an empty noshot block of the same 96px width stands in, so the
        // name and track columns still line up across bands. The head bar's data-from and data-to
        // are the act's own start and end, and the same start is printed as the ms figure.
        for (NetworkTimelineData.Act act : data.acts()) {
            // Les bandes rognent ce qui dépasse : la vignette ne s'agrandit
            // donc pas sur place, son aperçu s'affiche au survol, hors de
            // tout conteneur.
            html.append(("<div class=\"band\">\n"
                    + "  <div class=\"head\">\n"
                    + "    ${shot}\n"
                    + "    <div class=\"name\" title=\"${label}\">${label}</div>\n"
                    + "    <div class=\"track\"><div class=\"bar act\" "
                    + "data-from=\"${from}\" data-to=\"${to}\" "
                    + "style=\"background:${color}${outline}\"></div></div>\n"
                    + "    <div class=\"ms\">${start} ms</div>\n  </div>")
                    .replace("${label}", NetworkTimelineData.escape(act.label()))
                    .replace("${shot}", act.shot() == null
                            ? "<div class=\"noshot\"></div>"
                            : "<img class=\"shot\" src=\"" + act.shot()
                              + "\" alt=\"\" title=\"" + NetworkTimelineData.escape(act.label()) + "\">")
                    .replace("${from}", Long.toString(act.start()))
                    .replace("${to}", Long.toString(act.end()))
                    .replace("${color}", NetworkTimelineData.actionColor(act.passed()))
                    .replace("${outline}", "")
                    .replace("${start}", Long.toString(act.start())));
            // Request lanes come in the order act.rows() returns them. A row flagged
            // pendingAtNextAction gets the extra pending class, which the CSS shows as a pale
            // orange lane background.
            for (NetworkTimelineData.Row row : act.rows()) {
                // The bar gets no left or width here. Its data-from and data-to hold the row's
                // start and end in ms, and draw() turns them into percentages of the current view.
                // The label shows the method and host, the title attribute shows the full URL, and
                // the duration is printed in the right-hand column.
                html.append(("<div class=\"lane${pending}\">\n"
                        + "  <div class=\"label\" title=\"${url}\">"
                        + "<span class=\"method\">${method}</span> ${host}</div>\n"
                        + "  <div class=\"track\"><div class=\"bar\" data-from=\"${from}\" "
                        + "data-to=\"${to}\" style=\"background:${color}\" "
                        + "title=\"${tip}\"></div></div>\n"
                        + "  <div class=\"ms\">${duration} ms</div>\n</div>")
                        .replace("${pending}",
                                row.pendingAtNextAction() ? " pending" : "")
                        .replace("${url}", NetworkTimelineData.escape(row.url()))
                        .replace("${method}", NetworkTimelineData.escape(row.method()))
                        .replace("${host}", NetworkTimelineData.escape(row.host()))
                        .replace("${from}", Long.toString(row.start()))
                        .replace("${to}", Long.toString(row.end()))
                        .replace("${color}", NetworkTimelineData.color(row.status()))
                        .replace("${tip}", NetworkTimelineData.tip(row))
                        .replace("${duration}",
                                 Long.toString(row.duration())));
            }
            // Le temps passé à attendre le retour du script appelé. Ce n'est pas une
            // requête : ni méthode, ni hôte, ni statut. C'est donc une ligne à part,
            // nommée, que l'on reconnaît à sa teinte neutre.
            for (NetworkTimelineData.Wait wait : act.waits()) {
                // A wait lane is written with left:0% and width:0% inline. It still has the bar
                // class, so querySelectorAll('.bar') picks it up and draw() overwrites both values
                // from the data-from and data-to inserted through ${data}. Only the striped wait
                // styling and the hourglass label set it apart from a request lane. ${data} is
                // replaced before ${label}, so the label text is inserted only after the data
                // attributes are already in place.
                html.append(("<div class=\"lane wait\">\n"
                        + "  <div class=\"label\" title=\"${label} \u2014 waiting for the called script\">"
                        + "&#8987; ${label}</div>\n"
                        + "  <div class=\"track\"><div class=\"bar wait\" "
                        + "style=\"left:${left}%;width:${width}%\"${data} "
                        + "title=\"${label} \u2014 ${duration} ms of waiting, no request of its own\">"
                        + "</div></div>\n"
                        + "  <div class=\"ms\">${duration} ms</div>\n</div>")
                        .replace("${left}", "0")
                        .replace("${width}", "0")
                        .replace("${data}", " data-from=\"" + wait.start()
                                + "\" data-to=\"" + wait.end() + "\"")
                        .replace("${label}", NetworkTimelineData.escape(wait.label()))
                        .replace("${duration}",
                                 Long.toString(wait.duration())));
            }
            // Closes the band div opened at the start of this act, after its head, request lanes
            // and wait lanes.
            html.append("</div>");
        }

        // Le script de zoom :
        //   - le glissé trace un rectangle et agrandit la plage ;
        //   - la barre de défilement déplace la plage ;
        //   - il y a un bouton de retour à la vue d'ensemble.
        html.append(("<script>\n(function(){\n"
                + "  var WINDOW = ${window};\n"
                + "  var view = {from: 0, to: WINDOW};\n"
                + "  var bars = Array.prototype.slice.call(document.querySelectorAll('.bar'));\n"
                + "  var range = document.getElementById('range');\n"
                + "  var sel = document.getElementById('sel');\n"
                + "  var scroller = document.getElementById('scroller');\n"
                + "  var spacer = document.getElementById('spacer');\n"
                + "  var syncing = false;\n"
                + "\n"
                + "  // La barre de defilement n'est pas decorative : elle EST la\n"
                + "  // position de la fenetre. Sa largeur interieure vaut le\n"
                + "  // facteur de zoom, donc la poignee retrecit quand on zoome, et\n"
                + "  // la faire glisser deplace la fenetre sans changer sa largeur.\n"
                + "  function sync(){\n"
                + "    var span = Math.max(1, view.to - view.from);\n"
                + "    var factor = WINDOW / span;\n"
                + "    spacer.style.width = (factor * 100) + '%';\n"
                + "    syncing = true;\n"
                + "    var max = scroller.scrollWidth - scroller.clientWidth;\n"
                + "    scroller.scrollLeft = max > 0 ? (view.from / Math.max(1, WINDOW - span)) * max : 0;\n"
                + "    setTimeout(function(){ syncing = false; }, 0);\n"
                + "  }\n"
                + "\n"
                + "  scroller.addEventListener('scroll', function(){\n"
                + "    if (syncing) { return; }\n"
                + "    var span = view.to - view.from;\n"
                + "    var max = scroller.scrollWidth - scroller.clientWidth;\n"
                + "    var from = max > 0 ? (scroller.scrollLeft / max) * (WINDOW - span) : 0;\n"
                + "    view = {from: from, to: from + span};\n"
                + "    draw(false);\n"
                + "  });\n"
                + "\n"
                + "  function draw(resync){\n"
                + "    var span = Math.max(1, view.to - view.from);\n"
                + "    bars.forEach(function(bar){\n"
                + "      var from = +bar.dataset.from, to = +bar.dataset.to;\n"
                + "      if (to < view.from || from > view.to) { bar.style.display = 'none'; return; }\n"
                + "      bar.style.display = '';\n"
                + "      var left = (Math.max(from, view.from) - view.from) * 100 / span;\n"
                + "      var width = (Math.min(to, view.to) - Math.max(from, view.from)) * 100 / span;\n"
                + "      bar.style.left = left.toFixed(3) + '%';\n"
                + "      bar.style.width = Math.max(0.25, width).toFixed(3) + '%';\n"
                + "    });\n"
                + "    range.textContent = Math.round(view.from) + ' ms \u2192 ' + Math.round(view.to) + ' ms';\n"
                + "    if (resync !== false) { sync(); }\n"
                + "  }\n"
                + "\n"
                + "  // L'apercu suit le pointeur plutot que de s'ouvrir dans la\n"
                + "  // bande : une bande rogne ce qui depasse, et une image de 480\n"
                + "  // pixels depasse toujours. Un seul element sert a toutes les\n"
                + "  // vignettes, il n'y a donc jamais qu'une image affichee.\n"
                + "  var apercu = document.getElementById('apercu');\n"
                + "  var apercuImg = apercu.firstElementChild;\n"
                + "\n"
                + "  function placerApercu(e){\n"
                + "    var marge = 14;\n"
                + "    var l = e.clientX + marge, t = e.clientY + marge;\n"
                + "    var b = apercu.getBoundingClientRect();\n"
                + "    if (l + b.width > window.innerWidth) { l = Math.max(0, e.clientX - marge - b.width); }\n"
                + "    if (t + b.height > window.innerHeight) { t = Math.max(0, window.innerHeight - b.height - 4); }\n"
                + "    apercu.style.left = l + 'px';\n"
                + "    apercu.style.top = t + 'px';\n"
                + "  }\n"
                + "\n"
                + "  document.addEventListener('mouseover', function(e){\n"
                + "    if (!e.target.classList || !e.target.classList.contains('shot')) { return; }\n"
                + "    apercuImg.src = e.target.src;\n"
                + "    apercu.style.display = 'block';\n"
                + "    placerApercu(e);\n"
                + "  });\n"
                + "  document.addEventListener('mouseout', function(e){\n"
                + "    if (e.target.classList && e.target.classList.contains('shot')) {\n"
                + "      apercu.style.display = 'none';\n"
                + "    }\n"
                + "  });\n"
                + "  document.addEventListener('mousemove', function(e){\n"
                + "    if (apercu.style.display === 'block') { placerApercu(e); }\n"
                + "  });\n"
                + "\n"
                + "  var dragging = null;\n"
                + "  document.addEventListener('mousedown', function(e){\n"
                + "    var track = e.target.closest ? e.target.closest('.track') : null;\n"
                + "    if (!track) { return; }\n"
                + "    var box = track.getBoundingClientRect();\n"
                + "    dragging = {track: track, box: box, x: e.clientX};\n"
                + "    sel.style.display = 'block';\n"
                + "    sel.style.top = '0px';\n"
                + "    sel.style.height = '100%';\n"
                + "    sel.style.left = e.clientX + 'px';\n"
                + "    sel.style.width = '0px';\n"
                + "    e.preventDefault();\n"
                + "  });\n"
                + "  document.addEventListener('mousemove', function(e){\n"
                + "    if (!dragging) { return; }\n"
                + "    var left = Math.min(dragging.x, e.clientX), right = Math.max(dragging.x, e.clientX);\n"
                + "    sel.style.left = left + 'px';\n"
                + "    sel.style.width = (right - left) + 'px';\n"
                + "  });\n"
                + "  document.addEventListener('mouseup', function(e){\n"
                + "    if (!dragging) { return; }\n"
                + "    sel.style.display = 'none';\n"
                + "    var box = dragging.box;\n"
                + "    var a = (Math.min(dragging.x, e.clientX) - box.left) / box.width;\n"
                + "    var b = (Math.max(dragging.x, e.clientX) - box.left) / box.width;\n"
                + "    dragging = null;\n"
                + "    if (b - a < 0.005) { return; }\n"
                + "    var span = view.to - view.from;\n"
                + "    var from = view.from + Math.max(0, a) * span;\n"
                + "    var to = view.from + Math.min(1, b) * span;\n"
                + "    if (to - from > 5) { view = {from: from, to: to}; draw(); }\n"
                + "  });\n"
                + "  document.getElementById('reset').addEventListener('click', function(){\n"
                + "    view = {from: 0, to: WINDOW}; draw();\n"
                + "  });\n"
                + "  draw();\n"
                + "})();\n</script>").replace("${window}",
                Long.toString(data.window())));

        // Whatever data.tail produces is appended after the script, so the script runs before the
        // rest of the page is closed. The whole page is returned as one string.
        html.append(data.tail());
        return html.toString();
    }
}
