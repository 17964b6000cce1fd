/*
 * STAND-IN for the licence server that teltetix.TelteTix2020LicenseInstaller downloads licence
 * data from, which can't be had here. It ALWAYS REFUSES: no key is ever made. Every request is
 * answered with HTTP 403 and the message of LicenseManager, which refuses every check (code N).
 * It listens on 127.0.0.1 only and is reached as an HTTP proxy, so the installer's own address is
 * never called:
 *
 *   java -cp target/classes stubs.LicenseServerStub [port]       (port 8089 by default)
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -cp target/classes teltetix.TelteTix2020LicenseInstaller
 */
package stubs;

import QuabeTix.LicenseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub implements Runnable {

	private final ServerSocket server;
	/** The request line of the last request, e.g. "GET http://.../lic/?prod=...&setup=true HTTP/1.1". */
	public volatile String lastRequest = null;

	public LicenseServerStub(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "LicenseServerStub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** The refusal: whatever LicenseManager says for the product asked about. */
	static String refusal() {
		try {
			LicenseManager.checkMachineKey(-1, null, new int[1]);
			return "Could not find a valid license [code: N].";
		} catch (RuntimeException e) {
			return e.getMessage();
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				String line = in.readLine();
				lastRequest = line;
				System.out.println("licence request: " + line);
				while (line != null && line.length() > 0)
					line = in.readLine();
				byte[] body = (refusal() + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	public static void main(String[] args) throws Exception {
		LicenseServerStub stub = new LicenseServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
