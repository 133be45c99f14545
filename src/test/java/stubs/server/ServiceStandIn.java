/*
 * Starts the service stand-in (stubs.server.StandInServer, the replacement for the hosts of jobs.md 3.1)
 * for the tests and the start command: in a process of its own, so that LanguageTool and WordNet load
 * outside the Robolectric sandbox, with this JVM's test class path. One that already listens is used as
 * it is. The stand-in lives until this JVM exits.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ServiceStandIn {

	private static final long START_TIMEOUT_MS = 180000;

	private ServiceStandIn() {
	}

	/** Returns once the stand-in answers on 127.0.0.1. */
	public static synchronized void ensureRunning() {
		if (listening())
			return;
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs-truststore.p12")).getAbsoluteFile();
		File keyStore = new File(trustStore.getParentFile(), "stubs-keystore.p12");
		File log = new File(trustStore.getParentFile(), "stubs-server.log");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process process;
		try {
			process = new ProcessBuilder(java, "-Xmx1g", "-cp", classPath, StandInServer.class.getName(), keyStore.getPath())
					.redirectErrorStream(true).redirectOutput(log).start();
		} catch (IOException e) {
			throw new IllegalStateException("the service stand-in does not start", e);
		}
		// the hook keeps the process (and so its standard input, whose end stops it) until this JVM exits
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (!listening()) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the service stand-in did not come up, see " + log);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", StandInServer.HTTPS_PORT), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
