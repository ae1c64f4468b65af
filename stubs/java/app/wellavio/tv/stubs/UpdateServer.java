/*
 * Stand-in for the update server, which is outside the app: the JDK's own HTTPS server on
 * loopback, with a self-signed certificate made by keytool at start, serving the files of a folder
 * (404 for anything else). Start it with
 *   java stubs/java/app/wellavio/tv/stubs/UpdateServer.java DIR [PORT]
 * It prints its base URL and the trust store that a run trusts (WELLAVIO_TRUST for tools/host.sh).
 */
package app.wellavio.tv.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
  private static final char[] PASSWORD = "update".toCharArray();

  /** The PKCS12 store with the server's key and certificate. */
  public final File trustStore;
  /** The base URL, ending in "/". */
  public final String url;
  /** Requests answered so far. */
  public final AtomicInteger requests = new AtomicInteger();
  private final HttpsServer server;

  public UpdateServer(File dir, int port) throws Exception {
    String host = InetAddress.getLoopbackAddress().getHostAddress();
    trustStore = File.createTempFile("update-server", ".p12");
    trustStore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
        "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:" + host, "-storetype", "PKCS12",
        "-keystore", trustStore.getPath(), "-storepass", new String(PASSWORD))
        .redirectErrorStream(true).start();
    String said = new String(keytool.getInputStream().readAllBytes());
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + said);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context(trustStore)));
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      File f = new File(dir, exchange.getRequestURI().getPath());
      if (!f.isFile()) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, f.length());
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(f.toPath(), body);
        }
      }
      exchange.close();
    });
    server.start();
    url = "https://" + host + ":" + server.getAddress().getPort() + "/";
  }

  /** A TLS context of the JDK's own provider, keyed and trusting by the given store. */
  public static SSLContext context(File store) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      ks.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ssl;
  }

  /** Makes this JVM's https connections trust the given store, as a run trusts the server. */
  public static void trust(File store) throws Exception {
    HttpsURLConnection.setDefaultSSLSocketFactory(context(store).getSocketFactory());
  }

  @Override
  public void close() {
    server.stop(0);
    trustStore.delete();
  }

  public static void main(String[] args) throws Exception {
    UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    s.trustStore.deleteOnExit();
    System.out.println("serving " + new File(args[0]).getAbsolutePath() + " at " + s.url);
    System.out.println("trust store " + s.trustStore);
    Thread.currentThread().join();
  }
}
