/*
 * Records an audio element and a canvas-fed video element for one second each with property-media,
 * then checks the values the run logged in actions.xml. A local LlmStub is set as the AI provider
 * for the media and audio needs. tone builds the WAV file served beside the page. The suite passes
 * the server URL as baseUrl, which the script reads with $env.
 */
package com.ats.script.actions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.driver.ai.LlmStub;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.sun.net.httpserver.HttpServer;

public class PropertyMediaTest {

	/* An audio element playing a one second tone, and a video drawn from a canvas where a square moves */
	private static final String PAGE = "<!DOCTYPE html><html><body><audio id='sound' src='tone.wav'></audio>"
			+ "<canvas id='c' width='80' height='60'></canvas><video id='film' width='80' height='60'></video><script>"
			+ "var c=document.getElementById('c'),g=c.getContext('2d'),x=0;"
			+ "setInterval(function(){g.fillStyle='#fff';g.fillRect(0,0,80,60);g.fillStyle='#00f';g.fillRect(x%60,20,12,12);g.fillRect(50,45,8,8);x+=7;},50);"
			+ "document.getElementById('film').srcObject=c.captureStream(20);</script></body></html>";

	/**
	 * Each property-media line lists the measures to take and, after "=>", the variables that
	 * receive them in the same order, over a one-second recording.
	 */
	private static final String SCRIPT = "[ats-header]\nid -> 50\n\n[ats-actions]\nchannel-start -> media -> chrome\ngoto-url -> $env(baseUrl)\n"
			+ "property-media -> audio-has-sound, audio-duration, audio-peak-db, audio-text => sound, length, peak, said -> @RECORD [duration = 1] -> AUDIO [id = sound]\n"
			+ "property-media -> shapes-count, video-motion, video-description => shapes, motion, seen -> @RECORD [duration = 1] -> VIDEO [id = film]\n"
			+ "channel-close\n";

	/**
	 * Builds a mono 16-bit WAV at 8000 samples per second: one second of a 440 Hz sine gives 8000
	 * samples, or 16000 data bytes. The 44-byte header gives a RIFF size of 36 + 16000. It then
	 * gives format 1 with one channel, a byte rate of 8000 × 2 and a block of 2 bytes at 16 bits,
	 * and a data size of 16000.
	 */
	private static byte[] tone() {
		final int rate = 8000;
		final ByteBuffer pcm = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < rate; i++) {
			// An amplitude of 16000 is about half of the 32767 maximum: 20·log10(16000/32767) ≈
			// -6.2 dB, the peak expected below.
			pcm.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 16000));
		}
		final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header.array());
		out.writeBytes(pcm.array());
		return out.toByteArray();
	}

	private static HttpServer serve() throws Exception {
		final byte[] wav = tone();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path ending in .wav gets the tone; every other path gets the page.
			final boolean sound = exchange.getRequestURI().getPath().endsWith(".wav");
			final byte[] body = sound ? wav : PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", sound ? "audio/wav" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void mediaElementsAreRecordedMeasuredAndReadByTheAi() throws Exception {
		final Path folder = SampleProject.copy();
		final Path properties = folder.resolve(".atsProjectProperties");
		final HttpServer server = serve();
		try (LlmStub llm = new LlmStub()) {
			// Inserts a provider block before the closing tag, pointing at the stub's URL, and
			// routes both the media and the audio needs to its label.
			Files.writeString(properties, Files.readString(properties).replace("</atsProject>", "<aiproviders><provider name=\"openai\" label=\"oa\" "
					+ "model=\"gpt-4o\"><apiUrl>" + llm.url() + "/v1</apiUrl><apiKey>local</apiKey></provider>"
					+ "<need id=\"media\" providers=\"oa\"/><need id=\"audio\" providers=\"oa\"/></aiproviders></atsProject>"));
			Files.writeString(Files.createDirectories(folder.resolve("src/main/ats/media")).resolve("Read.ats"), SCRIPT);
			final Path suite = folder.resolve("src/exec/media.xml");
			Files.writeString(suite, "<suite name=\"media\"><parameter name=\"baseUrl\" value=\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/\"/><test name=\"media\"><classes><class name=\"media.Read\"/></classes></test></suite>");
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 0);
		} finally {
			server.stop(0);
		}
		final List<String> values = new ArrayList<>();
		// The non-greedy DOTALL match takes the first value after each property-media action, so
		// values keep the order of the script.
		final Matcher m = Pattern.compile("<action type=\"ActionPropertyMedia\">.*?<value>(.*?)</value>", Pattern.DOTALL)
				.matcher(Files.readString(folder.resolve("target/media/media.Read_xml/actions.xml")));
		while (m.find()) {
			values.add(m.group(1));
		}
		// the tone of one second at half scale, its sound handed to the AI (16 kHz, 16 bits: 32044 bytes)
		assertEquals(values.get(0), "true,1.00,-6.2,audio of 32044 bytes");
		// the moving square and the still one; the pictures differ while the square moves; five keyframes seen by the AI
		final String[] video = values.get(1).split(",", 3);
		assertEquals(video[0], "2");
		assertTrue(Double.parseDouble(video[1]) > 0, video[1]);
		assertTrue(video[2].contains("(5 image(s))"), video[2]);
	}
}
