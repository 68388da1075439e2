/* Records a media element of the page (arguments[0]) for arguments[1] seconds from where it stands:
 * pictures drawn every fifth of the time (a video), the sound of the same stretch decoded from its
 * source (an audio or a video), then calls back with the measures, and with the keyframes (PNG, base64)
 * and the sound (16 kHz mono 16-bit PCM, base64) when arguments[2] asks for them. */
var media = arguments[0], seconds = Math.max(0.5, arguments[1]), extracts = arguments[2], done = arguments[arguments.length - 1];
var frames = [], out = {};
function picture() {
	if (!media.videoWidth) {
		return null;
	}
	var canvas = document.createElement('canvas');
	canvas.width = media.videoWidth;
	canvas.height = media.videoHeight;
	var g = canvas.getContext('2d');
	g.drawImage(media, 0, 0);
	return {canvas: canvas, pixels: g.getImageData(0, 0, canvas.width, canvas.height).data};
}
/* Shapes: groups of touching pixels that differ from the most frequent colour, larger than 16 pixels */
function shapes(f) {
	var w = f.canvas.width, h = f.canvas.height, d = f.pixels, step = Math.max(1, Math.round(Math.max(w, h) / 160));
	var cw = Math.ceil(w / step), ch = Math.ceil(h / step), counts = {}, key = [], best = null;
	for (var y = 0; y < ch; y++) {
		for (var x = 0; x < cw; x++) {
			var i = ((y * step) * w + x * step) * 4, k = (d[i] >> 5) + '.' + (d[i + 1] >> 5) + '.' + (d[i + 2] >> 5);
			key.push(k);
			counts[k] = (counts[k] || 0) + 1;
			if (best === null || counts[k] > counts[best]) {
				best = k;
			}
		}
	}
	var seen = new Uint8Array(cw * ch), found = 0;
	for (var p = 0; p < key.length; p++) {
		if (seen[p] || key[p] === best) {
			continue;
		}
		var stack = [p], size = 0;
		seen[p] = 1;
		while (stack.length) {
			var q = stack.pop(), qx = q % cw, qy = (q - qx) / cw;
			size++;
			[[1, 0], [-1, 0], [0, 1], [0, -1]].forEach(function(o) {
				var nx = qx + o[0], ny = qy + o[1], n = ny * cw + nx;
				if (nx >= 0 && ny >= 0 && nx < cw && ny < ch && !seen[n] && key[n] !== best) {
					seen[n] = 1;
					stack.push(n);
				}
			});
		}
		if (size * step * step > 16) {
			found++;
		}
	}
	return found;
}
function sound(start) {
	var src = media.currentSrc || media.src;
	if (!src) {
		return Promise.resolve();
	}
	return fetch(src).then(function(r) { return r.arrayBuffer(); }).then(function(data) {
		var context = new OfflineAudioContext(1, 1, 16000);
		return context.decodeAudioData(data);
	}).then(function(buffer) {
		var rate = buffer.sampleRate, from = Math.floor(start * rate), to = Math.min(buffer.length, from + Math.floor(seconds * rate));
		var mix = new Float32Array(Math.max(0, to - from));
		for (var c = 0; c < buffer.numberOfChannels; c++) {
			var data = buffer.getChannelData(c);
			for (var i = 0; i < mix.length; i++) {
				mix[i] += data[from + i] / buffer.numberOfChannels;
			}
		}
		var sum = 0, peak = 0;
		for (var j = 0; j < mix.length; j++) {
			sum += mix[j] * mix[j];
			peak = Math.max(peak, Math.abs(mix[j]));
		}
		var rms = mix.length ? Math.sqrt(sum / mix.length) : 0;
		out['audio-rms-db'] = rms > 0 ? (20 * Math.log10(rms)).toFixed(1) : '-Infinity';
		out['audio-peak-db'] = peak > 0 ? (20 * Math.log10(peak)).toFixed(1) : '-Infinity';
		out['audio-has-sound'] = String(peak > 0.001);
		out['audio-duration'] = buffer.duration.toFixed(2);
		if (extracts) {
			var n = Math.floor(mix.length * 16000 / rate), pcm = new Uint8Array(n * 2);
			for (var s = 0; s < n; s++) {
				var v = Math.max(-1, Math.min(1, mix[Math.floor(s * rate / 16000)])) * 32767;
				pcm[s * 2] = v & 255;
				pcm[s * 2 + 1] = (v >> 8) & 255;
			}
			var text = '';
			for (var b = 0; b < pcm.length; b += 8192) {
				text += String.fromCharCode.apply(null, pcm.subarray(b, b + 8192));
			}
			out.wav = btoa(text);
		}
	}).catch(function() {});
}
var start = media.currentTime || 0;
media.muted = true;
var playing = media.play ? media.play() : null;
if (playing && playing.catch) {
	playing.catch(function() {});
}
var taken = 0;
var timer = setInterval(function() {
	var f = picture();
	if (f) {
		frames.push(f);
	}
	if (++taken >= 5) {
		clearInterval(timer);
		finish();
	}
}, seconds * 200);
function finish() {
	if (frames.length) {
		var counts = frames.map(shapes), motion = 0;
		for (var i = 1; i < frames.length; i++) {
			var a = frames[i - 1].pixels, b = frames[i].pixels, diff = 0;
			if (a.length === b.length) {
				for (var p = 0; p < a.length; p += 4) {
					diff += (Math.abs(a[p] - b[p]) + Math.abs(a[p + 1] - b[p + 1]) + Math.abs(a[p + 2] - b[p + 2])) / 765;
				}
				motion += diff / (a.length / 4);
			}
		}
		out['shapes-count'] = String(counts[counts.length - 1]);
		out['shapes-average'] = (counts.reduce(function(x, y) { return x + y; }, 0) / counts.length).toFixed(1);
		out['video-motion'] = (100 * motion / Math.max(1, frames.length - 1)).toFixed(2);
		if (extracts) {
			out.keyframes = frames.map(function(f) { return f.canvas.toDataURL('image/png').substring(22); });
		}
	}
	sound(start).then(function() { done(JSON.stringify(out)); });
}
