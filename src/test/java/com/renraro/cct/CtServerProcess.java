/*
 * Launches the CT server script as a child Java process on loopback with the given UDP and TCP
 * ports, then lets a test type request lines into its stdin and poll what it prints. A daemon
 * thread echoes every output line and appends it to a shared list. printed scans that list, so the
 * constructor blocks until a line starting with "listening" appears. type is used after
 * construction, and stop ends the process and waits for it.
 */
package com.renraro.cct;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs the stand-in CT server (stubs/CtServer.java) on loopback, types its requests and reads what it prints. */
public final class CtServerProcess {
	private final Process process;
	private final Writer input;
	/**
	 * Written by the reader thread and scanned by printed on the test thread; every access holds
	 * the list's own lock.
	 */
	private final List<String> lines = new ArrayList<>();

	public CtServerProcess(int udpPort, int tcpPort) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Merging stderr into stdout means exception traces from the script also land in lines and
		// can be matched by printed.
		process = new ProcessBuilder(java, "stubs/CtServer.java", "" + udpPort, "" + tcpPort, "127.0.0.1")
				.redirectErrorStream(true).start();
		input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.ISO_8859_1);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.ISO_8859_1))) {
				for (String line; (line = out.readLine()) != null; ) {
					System.out.println("ct server: " + line);
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, the reader never keeps the test JVM alive once the process output stays
		// open.
		reader.setDaemon(true);
		reader.start();
		// The server prints its "listening on udp ..." line only after both sockets are bound. If
		// the bind fails, no such line comes and the constructor throws after 20 s.
		if (!printed("listening", 20000))
			throw new IllegalStateException("the CT server did not start");
	}

	/** Types one request, then leaves the link a moment so that each request travels on its own. */
	public void type(String request) throws Exception {
		input.write(request + "\n");
		input.flush();
		Thread.sleep(300);
	}

	/** Whether the server printed a line that starts with the given text, waiting up to the given time. */
	public boolean printed(String start, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			synchronized (lines) {
				for (String line : lines)
					if (line.startsWith(start))
						return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
