/* The healer's view of the page: elements searched the way the engine searches them, every criterion
 * compared with strict equality on the whole value ("=~" compares with a regular expression). A
 * criterion is a pair [name, value] or a triple [name, pattern, "=~"]; a parent is [TAG, criteria]. */
function atsHealValue(e, name) {
	if (name === 'text') {
		return (e.innerText || e.textContent || '').trim();
	}
	var a = e.getAttribute(name);
	if (a === null && (name in e) && typeof e[name] !== 'object' && typeof e[name] !== 'function') {
		a = String(e[name]);
	}
	return a;
}
function atsHealAccorde(value, criterion) {
	if (value === null || value === undefined) {
		return false;
	}
	if (criterion.length > 2 && criterion[2] === '=~') {
		try {
			return new RegExp('^(?:' + criterion[1] + ')$').test(String(value));
		} catch (err) {
			return false;
		}
	}
	return String(value) === criterion[1];
}
function atsHealTag(e, tag) {
	return tag === '*' || e.tagName.toUpperCase() === String(tag).toUpperCase();
}
function atsHealAll(e, pairs) {
	for (var i = 0; i < pairs.length; i++) {
		if (!atsHealAccorde(atsHealValue(e, pairs[i][0]), pairs[i])) {
			return false;
		}
	}
	return true;
}
function atsHealSousParent(e, parent) {
	for (var n = e.parentElement; n; n = n.parentElement) {
		if (atsHealTag(n, parent[0]) && atsHealAll(n, parent[1] || [])) {
			return true;
		}
	}
	return false;
}
function atsHealOfTag(tag) {
	return Array.prototype.slice.call(document.querySelectorAll(tag === '*' ? '*' : String(tag).toLowerCase()));
}
function atsHealSearch(tag, pairs, parent) {
	return atsHealOfTag(tag).filter(function(e) {
		return atsHealAll(e, pairs || []) && (!parent || atsHealSousParent(e, parent));
	});
}
function atsHealFind(tag, pairs, parent) {
	var found = atsHealSearch(tag, pairs, parent);
	return found.length ? found[0] : null;
}
function atsHealMatch(tag, pairs, parent) {
	pairs = pairs || [];
	var found = atsHealSearch(tag, pairs, parent);
	var lines = ['engine matches: ' + found.length];
	if (found.length === 0) {
		var all = atsHealOfTag(tag);
		for (var i = 0; i < pairs.length; i++) {
			var alone = all.filter(function(e) { return atsHealAccorde(atsHealValue(e, pairs[i][0]), pairs[i]); }).length;
			lines.push('  ' + pairs[i][0] + ' = ' + pairs[i][1] + ' alone: ' + alone);
		}
		if (parent) {
			lines.push('  without the parent: ' + atsHealSearch(tag, pairs, null).length);
		}
		var best = null, score = -1;
		all.forEach(function(e) {
			var s = 0;
			pairs.forEach(function(p) { if (atsHealAccorde(atsHealValue(e, p[0]), p)) { s++; } });
			if (s > score) { best = e; score = s; }
		});
		if (best && pairs.length) {
			lines.push('  closest ' + best.tagName + ': the page says ' + pairs.map(function(p) {
				var v = atsHealValue(best, p[0]);
				return p[0] + ' = ' + (v === null ? '(none)' : String(v).substring(0, 80));
			}).join(', '));
		}
	}
	var hidden = false;
	if (found.length === 1) {
		var r = found[0].getBoundingClientRect();
		hidden = r.width === 0 || r.height === 0;
	}
	return JSON.stringify({count: found.length, text: lines.join('\n'), hidden: hidden});
}
function atsHealDescribe(e) {
	if (!e) {
		return null;
	}
	var attrs = [], ancestors = [], keys = ['data-testid', 'id', 'name', 'aria-label'];
	for (var i = 0; i < e.attributes.length; i++) {
		var a = e.attributes[i];
		if (a.name !== 'style' && a.name !== 'class' && a.name.indexOf('on') !== 0) {
			attrs.push([a.name, a.value]);
		}
	}
	for (var n = e.parentElement, hops = 0; n && hops < 5 && n !== document.body; n = n.parentElement, hops++) {
		for (var k = 0; k < keys.length; k++) {
			if (n.getAttribute(keys[k])) {
				ancestors.push([n.tagName, keys[k], n.getAttribute(keys[k])]);
				break;
			}
		}
	}
	var text = (e.innerText || e.textContent || '').trim();
	return JSON.stringify({tag: e.tagName, attrs: attrs, text: text.length > 80 ? '' : text, ancestors: ancestors});
}
