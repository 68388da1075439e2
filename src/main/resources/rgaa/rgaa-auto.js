/* RGAA 4.1 automatic tests: run in the page with ATS_RGAA = {themes: [...]} set before, answers in
 * "result" the JSON {tests: [{t, r, m, s, n, h}], facts: {...}}, one entry per test of the themes
 * asked, r being C (compliant), NC (non-compliant) or NA (not applicable). */
(function() {
	var themes = (typeof ATS_RGAA !== 'undefined' && ATS_RGAA.themes) || [];
	var tests = [];
	function css(e) {
		if (e === document.documentElement) {
			return 'html';
		}
		if (e.id) {
			return '#' + CSS.escape(e.id);
		}
		var path = [];
		for (var n = e; n && n.nodeType === 1 && n !== document.documentElement; n = n.parentElement) {
			var i = 1;
			for (var s = n.previousElementSibling; s; s = s.previousElementSibling) {
				if (s.tagName === n.tagName) { i++; }
			}
			path.unshift(n.tagName.toLowerCase() + ':nth-of-type(' + i + ')');
		}
		return path.join(' > ');
	}
	function visible(e) {
		var r = e.getBoundingClientRect(), st = getComputedStyle(e);
		return r.width > 0 && r.height > 0 && st.visibility !== 'hidden' && st.display !== 'none';
	}
	function all(selector) {
		return Array.prototype.slice.call(document.querySelectorAll(selector));
	}
	/* One test over the elements it applies to: NA when there is none, NC with the failing ones */
	function check(test, elements, fails, what, heuristic) {
		if (themes.indexOf(parseInt(test, 10)) < 0) {
			return;
		}
		var bad = elements.filter(fails);
		var entry = {t: test, r: elements.length === 0 ? 'NA' : (bad.length ? 'NC' : 'C')};
		entry.m = elements.length === 0 ? 'no element concerned' : (bad.length ? bad.length + ' ' + what : elements.length + ' element(s) checked');
		if (bad.length) {
			entry.s = bad.slice(0, 20).map(css);
			entry.n = bad.length;
		}
		if (heuristic) {
			entry.h = true;
		}
		tests.push(entry);
	}
	function named(e) {
		return (e.getAttribute('aria-label') || '').trim() || (e.getAttribute('title') || '').trim()
			|| (e.getAttribute('aria-labelledby') || '').trim();
	}
	function rgb(color) {
		var m = color.match(/rgba?\(([\d.]+),\s*([\d.]+),\s*([\d.]+)(?:,\s*([\d.]+))?/);
		return m ? [+m[1], +m[2], +m[3], m[4] === undefined ? 1 : +m[4]] : null;
	}
	function luminance(c) {
		var v = c.slice(0, 3).map(function(x) { x /= 255; return x <= 0.03928 ? x / 12.92 : Math.pow((x + 0.055) / 1.055, 2.4); });
		return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
	}
	function background(e) {
		for (var n = e; n && n.nodeType === 1; n = n.parentElement) {
			var c = rgb(getComputedStyle(n).backgroundColor);
			if (c && c[3] > 0) {
				return c;
			}
		}
		return [255, 255, 255, 1];
	}
	function contrast(e) {
		var a = luminance(rgb(getComputedStyle(e).color) || [0, 0, 0, 1]), b = luminance(background(e));
		return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
	}
	function ownText(e) {
		return Array.prototype.some.call(e.childNodes, function(c) { return c.nodeType === 3 && c.textContent.trim(); });
	}

	check('1.1.1', all('img'), function(e) { return !e.hasAttribute('alt'); }, 'image(s) without text alternative');
	check('2.1.1', all('iframe,frame'), function(e) { return !(e.getAttribute('title') || '').trim(); }, 'frame(s) without title');
	check('3.2.1', all('body *').filter(function(e) { return ownText(e) && visible(e); }), function(e) {
		var st = getComputedStyle(e), size = parseFloat(st.fontSize), bold = parseInt(st.fontWeight, 10) >= 700;
		return contrast(e) < (size >= 24 || (bold && size >= 18.66) ? 3 : 4.5);
	}, 'text(s) with a contrast too low', true);
	check('6.2.1', all('a[href]'), function(e) {
		return !e.textContent.trim() && !named(e)
			&& !Array.prototype.some.call(e.querySelectorAll('img[alt]'), function(i) { return i.getAttribute('alt').trim(); });
	}, 'link(s) without a name');
	var ids = {};
	all('[id]').forEach(function(e) { ids[e.id] = (ids[e.id] || 0) + 1; });
	check('8.2.1', all('[id]'), function(e) { return ids[e.id] > 1; }, 'element(s) sharing an id');
	check('8.3.1', [document.documentElement], function(e) { return !(e.getAttribute('lang') || e.getAttribute('xml:lang') || '').trim(); }, 'page without a default language');
	check('8.5.1', [document.documentElement], function() { return !document.title.trim(); }, 'page without a title');
	var headings = all('h1,h2,h3,h4,h5,h6,[role=heading]'), previous = 0;
	check('9.1.1', headings, function(e) {
		var level = /^H\d$/.test(e.tagName) ? parseInt(e.tagName.substring(1), 10) : parseInt(e.getAttribute('aria-level') || '2', 10);
		var skipped = level > previous + 1;
		previous = level;
		return skipped;
	}, 'heading(s) skipping a level');
	check('11.1.1', all('input:not([type=hidden]):not([type=submit]):not([type=button]):not([type=reset]):not([type=image]),select,textarea'), function(e) {
		return !named(e) && !(e.labels && e.labels.length);
	}, 'field(s) without a label');

	result = JSON.stringify({tests: tests, facts: {fingerprint: location.pathname + '|' + document.title}});
})();
