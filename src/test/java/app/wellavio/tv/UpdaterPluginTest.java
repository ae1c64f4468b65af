/*
 * Robolectric tests for the Updater plugin against a local UpdateServer that serves files from the
 * test's temporary folder. Setup writes a 300,000-byte update.apk there and records its SHA-256 as
 * lowercase hex. It then starts the server, hands its trust store to UpdateServer.trust and starts
 * a host. Tests call download with url and sha256, then install, and check the cached APK,
 * progress events, error messages and started intents. The server is closed after each test.
 */
package app.wellavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.wellavio.tv.host.Host;
import app.wellavio.tv.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final List<String> out = new ArrayList<>();
  private UpdateServer server;
  private Host host;
  private String sha256;
  private File apk;

  @Before
  public void start() throws Exception {
    byte[] bytes = new byte[300_000];
    // i * 31 cast to byte gives a varied, repeating pattern, so the digest depends on every byte's
    // value and position.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
    Files.write(folder.getRoot().toPath().resolve("update.apk"), bytes);
    StringBuilder hex = new StringBuilder();
    // %02x yields two lowercase hex digits per byte. The bad-input test relies on the uppercase
    // form being refused.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    sha256 = hex.toString();
    server = new UpdateServer(folder.getRoot(), 0);
    UpdateServer.trust(server.trustStore);
    host = Host.start(out::add);
    // FileProvider keeps its roots in a static cache, kept from the last test's folders.
    ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
        androidx.core.content.FileProvider.class, "sCache")).clear();
    // Download target in the app's cache. Tests check it exists only after a transfer whose digest
    // matches.
    apk = new File(host.activity.getCacheDir(), "update.apk");
  }

  @After
  public void stop() {
    server.close();
  }

  /**
   * Any string can be passed as sha, so tests can send malformed or wrong digests.
   */
  private JSONObject call(String method, String url, String sha) throws Exception {
    return host.call("Updater", method, new JSONObject().put("url", url).put("sha256", sha));
  }

  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void downloadReportsProgressAndThenInstallStartsTheInstaller() throws Exception {
    host.call("Updater", "addListener", new JSONObject().put("eventName", "progress"));
    JSONObject a = call("download", server.url + "update.apk", sha256);
    assertTrue(a.toString(), a.getBoolean("success"));
    assertTrue(apk.isFile());
    host.pump();
    assertTrue(host.events.toString(), host.events.size() > 2);
    assertEquals("Updater.progress {\"share\":1}", host.events.get(host.events.size() - 1));
    // The progress listener is the only one added, so every event is a progress event. Each share
    // must rise strictly, stay at most 1, and the last must be exactly 1.
    double last = -1;
    for (String e : host.events) {
      double share = new JSONObject(e.substring(e.indexOf('{'))).getDouble("share");
      assertTrue(e, share > last && share <= 1);
      last = share;
    }

    // With installs allowed, install starts ACTION_VIEW for the APK MIME type. It uses a content
    // URI under the app's FileProvider authority with read permission, and the URI reads back all
    // 300,000 bytes.
    host.line("tv installs allow");
    assertTrue(host.call("Updater", "install", new JSONObject()).getBoolean("success"));
    Intent i = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertEquals("content", i.getData().getScheme());
    assertEquals("app.wellavio.tv.fileprovider", i.getData().getAuthority());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (java.io.InputStream in = host.activity.getContentResolver().openInputStream(i.getData())) {
      assertEquals(300_000, in.readAllBytes().length);
    }
  }

  @Test
  public void downloadRefusesBadInputBeforeAnyTransferAndAWrongDigestOrAnswer() throws Exception {
    String invalid = "Datos de la versión nueva no válidos";
    // An http URL or an uppercase digest is refused with the same message before any transfer: the
    // server's request count stays 0.
    assertEquals(invalid, error(call("download", server.url.replace("https:", "http:") + "update.apk", sha256)));
    assertEquals(invalid, error(call("download", server.url + "update.apk", sha256.toUpperCase())));
    assertEquals(0, server.requests.get());

    assertEquals("La descarga no coincide con la publicada: no se instala.",
        error(call("download", server.url + "update.apk", sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'))));
    assertFalse(apk.exists());
    // A missing file reports the server's status code, and again no file is left in the cache.
    assertEquals("No se pudo descargar la versión nueva: el servidor respondió 404",
        error(call("download", server.url + "missing.apk", sha256)));
    assertFalse(apk.exists());
  }

  @Test
  public void installNeedsADownloadAndFirstOpensTheUnknownSourcesScreen() throws Exception {
    // install before any download fails. After a download, with installs denied, it fails with
    // code PERMISSION and opens the unknown-sources settings for this package.
    assertEquals("Primero hay que descargar la versión nueva", error(host.call("Updater", "install", new JSONObject())));
    assertTrue(call("download", server.url + "update.apk", sha256).getBoolean("success"));
    host.line("tv installs deny");
    JSONObject a = host.call("Updater", "install", new JSONObject());
    assertEquals("Permite que WellaVio instale apps y vuelve a pulsar Actualizar.", error(a));
    assertEquals("PERMISSION", a.getJSONObject("error").getString("code"));
    Intent i = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals(Uri.parse("package:app.wellavio.tv"), i.getData());
  }
}
