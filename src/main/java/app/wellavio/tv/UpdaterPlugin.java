/*
 * Offers two calls to the web layer through Capacitor. download fetches an APK over HTTPS into the
 * app cache on a background thread, sends progress events and checks the file's SHA-256 against
 * the expected value. install gives that cached file to the system installer, so it needs the file
 * that an earlier download left; a failed or mismatched download deletes it.
 */
package app.wellavio.tv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Actualizador de WellaVio: descarga la versión nueva, comprueba su
 * SHA-256 y le pide a Android que la instale.
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

  /**
   * A fixed name, so each download replaces the previous one.
   */
  private static final String FILE = "update.apk";

  private File apk() {
    return new File(getContext().getCacheDir(), FILE);
  }

  /** Baja la APK a la caché y avisa del avance. No instala nada todavía. */
  @PluginMethod
  public void download(final PluginCall call) {
    final String url = call.getString("url", "");
    final String sha256 = call.getString("sha256", "");
    // Needs an https URL and a 64-digit lowercase hex digest, the same form built below; an
    // uppercase digest is rejected.
    if (
      !url.startsWith("https://") || !sha256.matches("[0-9a-f]{64}")
    ) {
      call.reject("Datos de la versión nueva no válidos");
      return;
    }
    // Network work runs off the calling thread; the call is resolved or rejected from this thread
    // when it ends.
    new Thread(() -> {
      final File out = apk();
      HttpURLConnection http = null;
      try {
        http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        http.setInstanceFollowRedirects(true);
        final int status = http.getResponseCode();
        if (status != 200) throw new IOException(
          "el servidor respondió " + status
        );
        // -1 when the server sends no length; in that case no progress events are sent.
        final long total = http.getContentLengthLong();
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (
          InputStream in = http.getInputStream();
          OutputStream os = new FileOutputStream(out)
        ) {
          final byte[] buf = new byte[65536];
          long seen = 0;
          int lastShare = -1;
          for (int n; (n = in.read(buf)) > 0;) {
            os.write(buf, 0, n);
            md.update(buf, 0, n);
            seen += n;
            // A whole percent, so events fire at most once per percent: 5,000,000 of 20,000,000
            // bytes gives 25, sent as share 0.25.
            final int share = total > 0
              ? (int) ((seen * 100) / total)
              : -1;
            if (share != lastShare && share >= 0) {
              final JSObject p = new JSObject();
              p.put("share", share / 100.0);
              notifyListeners("progress", p);
              lastShare = share;
            }
          }
        }
        // Si la huella no coincide con la esperada, la descarga se borra.
        final StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, matching the form checked at the start.
        for (final byte b : md.digest()) {
          hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equals(sha256)) {
          //noinspection ResultOfMethodCallIgnored
          out.delete();
          call.reject(
            "La descarga no coincide con la publicada: no se instala."
          );
          return;
        }
        // Resolves only after the digest matched; any exception, a non-200 status included,
        // deletes the partial file and rejects the call.
        call.resolve();
      } catch (final Exception e) {
        //noinspection ResultOfMethodCallIgnored
        out.delete();
        call.reject(
          "No se pudo descargar la versión nueva: " + e.getMessage()
        );
      } finally {
        if (http != null) http.disconnect();
      }
    }).start();
  }

  /**
   * Abre el instalador con la APK descargada. Si falta el permiso para
   * instalar apps, abre antes su pantalla de ajustes.
   */
  @PluginMethod
  public void install(final PluginCall call) {
    final Context ctx = getContext();
    final File out = apk();
    if (!out.exists()) {
      call.reject("Primero hay que descargar la versión nueva");
      return;
    }
    // From Android 8.0 the app needs permission to install unknown apps. The call opens that
    // settings screen and is rejected with PERMISSION so the user can retry, or with
    // PERMISSION_MANUAL when the screen is missing.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !ctx.getPackageManager().canRequestPackageInstalls()
    ) {
      try {
        final Intent grant = new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + ctx.getPackageName())
        );
        grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(grant);
        call.reject(
          "Permite que WellaVio instale apps y vuelve a pulsar Actualizar.",
          "PERMISSION"
        );
      } catch (final ActivityNotFoundException e) {
        call.reject(
          "Esta tele no tiene la pantalla para dar el permiso.",
          "PERMISSION_MANUAL"
        );
      }
      return;
    }
    // Shares the file as a content URI from the app's FileProvider, whose authority is the package
    // name plus ".fileprovider".
    final Uri uri = FileProvider.getUriForFile(
      ctx,
      ctx.getPackageName() + ".fileprovider",
      out
    );
    final Intent view = new Intent(Intent.ACTION_VIEW);
    view.setDataAndType(uri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI.
    view.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
    );
    try {
      ctx.startActivity(view);
      // Resolves once the installer opens; whether the user finishes the install is not reported.
      call.resolve();
    } catch (final ActivityNotFoundException e) {
      call.reject("Esta tele no tiene instalador de apps.");
    }
  }
}
