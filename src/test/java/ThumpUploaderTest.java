/*
 * Starts one ThumpUploader sketch for all tests, waits until its server accepts connections on
 * port 4344, then checks its replies over raw HTTP/1.0 sockets. The fixture folders of patterned
 * .wav files are written before the sketch starts, so the server can see them. The tests cover the
 * preset listing, one sample download compared byte for byte, and the 404 replies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs in surefire's working directory under target/, where it makes its own samples/ folder.
 * The sketch, and so its server on port 4344, is started once for all tests.
 */
public class ThumpUploaderTest {
	static ThumpUploader sketch;

	@BeforeClass
	public static void startSketch() throws Exception {
		makePreset("samples/Dance", 9);
		makePreset("samples/My Kit", 9);
		// With eight files, Broken is expected to be left out of the root listing, as is the
		// hidden folder below.
		makePreset("samples/Broken", 8);
		makePreset("samples/.hidden", 9);
		// A complete folder beside samples, used to check that a ../ path is refused.
		makePreset("outside", 9);
		sketch = new ThumpUploader();
		PApplet.runSketch(new String[] { "--bgcolor=#FFFFFF", "ThumpUploader" }, sketch);
		// Opens and closes a connection every 100 ms until one succeeds; after 20 seconds the last
		// connection error is rethrown.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("localhost", 4344).close();
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(100);
			}
		}
	}

	static void makePreset(String folder, int count) throws Exception {
		new File(folder).mkdirs();
		for (int i = 1; i <= count; i++) {
			// Each file has a different length: file 3 is 3007 bytes, so a wrong file fails the
			// Content-Length check.
			byte[] data = new byte[1000 * i + 7];
			for (int j = 0; j < data.length; j++) data[j] = (byte) (j * 31 + i);
			Files.write(new File(folder, i + ".wav").toPath(), data);
		}
	}

	/** Sends a GET and returns the whole reply, headers and body, read until the server closes. */
	static byte[] get(String path) throws Exception {
		try (Socket socket = new Socket("localhost", 4344)) {
			OutputStream out = socket.getOutputStream();
			// No keep-alive is asked for, so the read loop below ends only when the server closes
			// the connection.
			out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) reply.write(buffer, 0, n);
			return reply.toByteArray();
		}
	}

	static String text(byte[] reply) {
		// ISO-8859-1 maps each byte to one char, so string indices match byte offsets, as the
		// header length used for slicing needs.
		return new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void setupRunsAndDrawingGoesOn() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (sketch.frameCount < 10 && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertTrue("frames drawn: " + sketch.frameCount, sketch.frameCount >= 10);
		assertFalse(sketch.ip.isEmpty());
	}

	@Test
	public void rootListsCompletePresetsOnly() throws Exception {
		String reply = text(get("/"));
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
		String[] lines = body.split("\n");
		// Sorted because the listing order is not asserted.
		Arrays.sort(lines);
		assertArrayEquals(new String[] { "<preset>Dance</preset>", "<preset>My Kit</preset>" }, lines);
	}

	@Test
	public void sampleIsSentWithTypeAndLength() throws Exception {
		// %20 stands for the space in "My Kit"; the query picks sample 3.
		byte[] reply = get("/My%20Kit?3");
		String whole = text(reply);
		String head = whole.substring(0, whole.indexOf("\r\n\r\n") + 4);
		byte[] expected = Files.readAllBytes(new File("samples/My Kit/3.wav").toPath());
		assertTrue(head, head.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(head, head.contains("Content-Type: audio/x-wav\r\n"));
		assertTrue(head, head.contains("Content-Length: " + expected.length + "\r\n"));
		assertArrayEquals(expected, Arrays.copyOfRange(reply, head.length(), reply.length));
	}

	@Test
	public void badRequestsGetTheNotFoundReply() throws Exception {
		// Not a number; a preset that lacks 0.wav; a complete folder that lies outside samples.
		for (String path : new String[] { "/Dance?x", "/Dance?0", "/../outside?3" }) {
			assertTrue(path, text(get(path)).startsWith("HTTP/1.0 404 Not Found\r\n"));
		}
	}
}
