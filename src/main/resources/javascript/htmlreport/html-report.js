// Renders the action templates of the report into their places, lets the suites fold, the
// timeline segments lead to their tests and the visual check's links to their actions.
document.addEventListener('DOMContentLoaded', function () {
	document.querySelectorAll('.action-ph').forEach(function (place) {
		var template = document.getElementById('action-tpl-' + place.getAttribute('data-aidx'));
		if (template) {
			place.innerHTML = template.innerHTML;
			place.style.minHeight = '';
		}
	});
	document.querySelectorAll('.playlist-header').forEach(function (header) {
		header.addEventListener('click', function (event) {
			if (event.target.closest('a')) {
				return;
			}
			var body = header.parentNode.querySelector('.playlist-body');
			if (body) {
				body.classList.toggle('display-none');
			}
		});
	});
	document.querySelectorAll('.timeline-segment').forEach(function (segment) {
		segment.title = segment.getAttribute('data-name') + ' ' + segment.getAttribute('data-time');
		segment.addEventListener('click', function () {
			var test = document.querySelector(".test-case[data-testid='" + segment.getAttribute('data-testid') + "']");
			if (test) {
				test.scrollIntoView();
			}
		});
	});
});

// Brings into view the action row of a visual check link, its suite unfolded; false keeps the
// link from following its href.
function atsGotoVisualAlert(link, anchor) {
	var target = document.getElementById(anchor);
	if (target) {
		var body = target.closest('.playlist-body');
		if (body) {
			body.classList.remove('display-none');
		}
		target.closest('.action-ph').scrollIntoView();
	}
	return false;
}
