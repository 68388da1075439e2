package com.ats.element.test;

import com.ats.executor.ActionStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;

/**
 * The elements found for a <code>@RECORD</code> search: a media capture. The media element of the
 * page (a video or an audio) is recorded for the duration of the search, once, when a property is
 * first read: its pictures give the shapes and the motion, its sound the levels; the keyframes and
 * the sound themselves are kept when {@link #requestExtracts()} asked for them first.
 */
public class TestElementRecord extends TestElement {

	/** Sample rate of the sound handed back, mono 16-bit. */
	private static final int RATE = 16000;

	/**
	 * Read once for all instances, under the class lock of script().
	 */
	private static String recordScript;

	private final int duration;
	private boolean extracts;
	private JsonObject capture;

	/** @param duration seconds recorded */
	public TestElementRecord(List<WebElement> found, int index, int duration) {
		super(found, index);
		this.duration = duration;
	}

	/** The capture hands back its keyframes and its sound, for an AI to read them. */
	public void requestExtracts() {
		extracts = true;
	}

	/** The sound of the capture as a WAV file, null when it has none. */
	public byte[] getAudioWav() {
		final JsonElement wav = capture().get("wav");
		if (wav == null) {
			return null;
		}
		final byte[] pcm = Base64.getDecoder().decode(wav.getAsString());
		// The 44-byte header is for mono 16-bit PCM at 16000 Hz: byte rate 32000, block align 2.
		// The RIFF size is 36 plus the data, so one second of sound, 32000 bytes, gives 32036.
		final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header.array());
		out.writeBytes(pcm);
		return out.toByteArray();
	}

	/** The pictures of the capture (PNG), in the order they were taken; empty when it has none. */
	public List<byte[]> getKeyframes() {
		final List<byte[]> frames = new ArrayList<>();
		if (capture().has("keyframes")) {
			capture().getAsJsonArray("keyframes").forEach(f -> frames.add(Base64.getDecoder().decode(f.getAsString())));
		}
		return frames;
	}

	/** A measure of the capture (<code>video-motion</code>, <code>audio-rms-db</code>...), null when it has none. */
	@Override
	public String getAttribute(ActionStatus status, String name) {
		final JsonElement value = capture().get(name);
		return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
	}

	private JsonObject capture() {
		// Recorded once, so later reads, and a requestExtracts made after the first, see the same
		// capture. An element that does not wrap a JavaScript driver, or a null answer, leaves an
		// empty object, so every measure is null.
		if (capture == null) {
			capture = new JsonObject();
			final WebElement media = getWebElement();
			if (media instanceof WrapsDriver wraps && wraps.getWrappedDriver() instanceof JavascriptExecutor js) {
				final WebDriver driver = wraps.getWrappedDriver();
				final Duration timeout = driver.manage().timeouts().getScriptTimeout();
				// The script may run for the whole capture plus 30 seconds: 10 seconds recorded
				// allow 40. The previous timeout comes back in the finally, even when the script
				// fails.
				driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(duration + 30L));
				try {
					final Object answer = js.executeAsyncScript(script(), media, duration, extracts);
					if (answer != null) {
						capture = JsonParser.parseString(answer.toString()).getAsJsonObject();
					}
				} finally {
					driver.manage().timeouts().scriptTimeout(timeout);
				}
			}
		}
		return capture;
	}

	private static synchronized String script() {
		if (recordScript == null) {
			try (InputStream in = TestElementRecord.class.getClassLoader().getResourceAsStream("media/record.js")) {
				recordScript = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException("missing resource media/record.js", e);
			}
		}
		return recordScript;
	}
}
