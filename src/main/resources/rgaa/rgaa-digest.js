/* Page digest of the RGAA AI judgment: run in the page with ATS_RGAA_DIGEST = {selectors: [...]} set
 * before, answers in "result" the JSON {page: {url, title, lang, viewport, text}, elements: {selector:
 * {html, box}}}, one entry per selector found, box being [left, top, width, height] in the
 * screenshot's pixels. */
(function() {
	var selectors = (typeof ATS_RGAA_DIGEST !== 'undefined' && ATS_RGAA_DIGEST.selectors) || [];
	var ratio = window.devicePixelRatio || 1;
	function cut(s, n) {
		s = (s || '').replace(/\s+/g, ' ').trim();
		return s.length > n ? s.substring(0, n) + '...' : s;
	}
	var elements = {};
	selectors.forEach(function(s) {
		var e = null;
		try {
			e = document.querySelector(s);
		} catch (x) {
			e = null;
		}
		if (e) {
			var r = e.getBoundingClientRect();
			elements[s] = {html: cut(e.outerHTML, 300), box: [r.left, r.top, r.width, r.height].map(function(v) { return Math.round(v * ratio); })};
		}
	});
	var page = {url: location.href, title: document.title, lang: document.documentElement.getAttribute('lang') || '',
		viewport: [Math.round(innerWidth * ratio), Math.round(innerHeight * ratio)], text: cut(document.body ? document.body.innerText : '', 1000)};
	result = JSON.stringify({page: page, elements: elements});
})();
