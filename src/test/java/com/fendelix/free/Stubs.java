package com.fendelix.free;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Test helper: starts the stubs server (stubs/stubserver) in its own JVM, once, for the tests that reach
 * the app's outside servers. The test JVM resolves their names to 127.0.0.1 and trusts the server's
 * certificate through the system properties that pom.xml gives it.
 */
final class Stubs {
	private static Process server;

	private Stubs() {
	}

	static synchronized void start() {
		if (listening())
			return;
		try {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			server = new ProcessBuilder(java, "-Dstubs.dir=" + System.getProperty("stubs.dir"),
					"-Dstubs.data=" + System.getProperty("stubs.data"), "-cp", System.getProperty("stubs.classes"),
					"stubserver.StubsServer").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (!listening()) {
				if (!server.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("the stubs server did not start");
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
