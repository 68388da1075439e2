package com.ats.script.actions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.Variable;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.logger.ExecutionLogger;
import com.sun.net.httpserver.HttpServer;

public class PropertyMediaTest {

	/* An audio element playing a one second tone, and a video drawn from a canvas where a square moves */
	private static final String PAGE = "<!DOCTYPE html><html><body><audio id='sound' src='tone.wav'></audio>"
			+ "<canvas id='c' width='80' height='60'></canvas><video id='film' width='80' height='60'></video><script>"
			+ "var c=document.getElementById('c'),g=c.getContext('2d'),x=0;"
			+ "setInterval(function(){g.fillStyle='#fff';g.fillRect(0,0,80,60);g.fillStyle='#00f';g.fillRect(x%60,20,12,12);g.fillRect(50,45,8,8);x+=7;},50);"
			+ "document.getElementById('film').srcObject=c.captureStream(20);</script></body></html>";

	private final ActionTestScript script = new ActionTestScript(new ExecutionLogger());
	private HttpServer server;

	private static byte[] tone() {
		final int rate = 8000;
		final ByteBuffer pcm = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < rate; i++) {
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

	@BeforeClass
	public void openPage() throws Exception {
		final byte[] wav = tone();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final boolean sound = exchange.getRequestURI().getPath().endsWith(".wav");
			final byte[] body = sound ? wav : PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", sound ? "audio/wav" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final ActionStatus status = new ActionStatus();
		script.startChannel(status, "media", "chrome", new ArrayList<>());
		assertTrue(status.isPassed(), status.getMessage());
		script.getCurrentChannel().getDriverEngine().getAtsRemoteDriver().get("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass(alwaysRun = true)
	public void close() {
		script.closeChannels();
		server.stop(0);
	}

	private List<String> read(String properties, String element, int variables) {
		final List<Variable> vars = new ArrayList<>();
		for (int i = 0; i < variables; i++) {
			vars.add(script.getVariable("v" + i, true));
		}
		final ActionPropertyMedia action = new ActionPropertyMedia(script, new ExecuteOptions(), 1, properties, vars,
				new ArrayList<>(List.of("@RECORD [duration = 1]", element)));
		action.execute(script, "media.Read", 0, 0);
		assertTrue(action.getStatus().isPassed(), action.getStatus().getMessage());
		return vars.stream().map(Variable::getData).toList();
	}

	@Test
	public void audioLevelsAreMeasuredOnTheRecordedStretch() {
		final List<String> values = read("audio-has-sound, audio-duration, audio-peak-db", "AUDIO [id = sound]", 3);
		assertEquals(values, List.of("true", "1.00", "-6.2"));
	}

	@Test
	public void videoPicturesGiveShapesAndMotion() {
		final List<String> values = read("shapes-count, video-motion", "VIDEO [id = film]", 2);
		// the moving square and the still one; the pictures differ while the square moves
		assertEquals(values.get(0), "2");
		assertTrue(Double.parseDouble(values.get(1)) > 0, values.get(1));
	}
}
