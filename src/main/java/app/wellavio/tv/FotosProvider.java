/*
 * Exposes the photo folder through a content provider. query lists the photos with inline
 * thumbnails or returns the settings, and openFile accepts new images into "entrada". delete
 * removes photos, update changes the settings, and call("tidy") imports whatever was uploaded.
 * Uploads are only written here and become photos once tidy runs.
 */
package app.wellavio.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Acceso a las fotos: lista, ajustes, entrada de fotos nuevas, borrado e importación.
 */
public class FotosProvider extends ContentProvider {
  private boolean ajustes(Uri uri) {
    List<String> ruta = uri.getPathSegments();
    // True only for a path of exactly one segment, "ajustes".
    return ruta.size() == 1 && ruta.get(0).equals("ajustes");
  }

  /** Sin ruta, fotos: name, size, time (ms), mini (en base64). Con /ajustes: lo guardado. */
  @Override
  public Cursor query(Uri uri, String[] cols, String where, String[] args, String sort) {
    if (ajustes(uri)) {
      // Returns a single row: interval in seconds, clock as 1 or 0, and the photo limit.
      MatrixCursor c = new MatrixCursor(new String[] { "interval", "clock", "max" });
      c.addRow(new Object[] { Fotos.prefs(getContext()).getInt("interval", Fotos.INTERVAL),
          Fotos.prefs(getContext()).getBoolean("clock", true) ? 1 : 0, Fotos.MAX });
      return c;
    }
    MatrixCursor c = new MatrixCursor(new String[] { "name", "size", "time", "mini" });
    for (File f : Fotos.photos(getContext()))
      c.addRow(new Object[] { f.getName(), f.length(), f.lastModified(), mini(f) });
    return c;
  }

  /** Miniatura en base64, o vacío si falta o no se puede leer. */
  private static String mini(File f) {
    File m = Fotos.mini(f);
    if (!m.isFile() || m.length() > 12 * 1024) return ""; // no se mandan si pesan más de 12 KB
    // The array is sized to the whole file, which is at most 12 KB after the check above.
    byte[] b = new byte[(int) m.length()];
    try (InputStream in = new FileInputStream(m)) {
      // Loops because one read may return fewer bytes than requested, and stops when the array is
      // full or the stream ends.
      for (int p = 0, n; p < b.length && (n = in.read(b, p, b.length - p)) > 0; p += n);
    } catch (Exception e) {
      return "";
    }
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  /** Solo escritura, en content://…/entrada/<nombre>: fotos nuevas que luego importa tidy. */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> ruta = uri.getPathSegments();
    File d = Fotos.dir(getContext());
    // Opens only write modes on entrada/<name> with a valid name; anything else is reported as not
    // found. validName keeps the file inside "entrada".
    if (d == null || !mode.contains("w") || ruta.size() != 2
        || !ruta.get(0).equals("entrada") || !Fotos.validName(ruta.get(1)))
      throw new FileNotFoundException(String.valueOf(uri));
    // The file is created or truncated, so sending the same name again replaces the earlier
    // upload.
    return ParcelFileDescriptor.open(new File(new File(d, "entrada"), ruta.get(1)),
        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE);
  }

  /** Sin ruta, todas. Borra la foto con su miniatura. */
  @Override
  public int delete(Uri uri, String where, String[] args) {
    List<String> ruta = uri.getPathSegments();
    int borrados = 0;
    for (File f : Fotos.photos(getContext())) {
      // An empty path deletes every photo, and one segment deletes the photo with exactly that
      // name. Only files that photos lists can be deleted.
      if (ruta.isEmpty() || (ruta.size() == 1 && ruta.get(0).equals(f.getName()))) {
        // The thumbnail is removed first, and its result isn't counted.
        Fotos.mini(f).delete();
        if (f.delete()) borrados++;
      }
    }
    return borrados;
  }

  /** Solo /ajustes: interval (segundos, de 5 a 3600) y/o clock (0 o 1). */
  @Override
  public int update(Uri uri, ContentValues v, String where, String[] args) {
    if (!ajustes(uri)) return 0;
    SharedPreferences.Editor e = Fotos.prefs(getContext()).edit();
    Integer interval = v.getAsInteger("interval");
    // The value is clamped, so 2 becomes 5 and 7200 becomes 3600.
    if (interval != null) e.putInt("interval", Math.max(5, Math.min(3600, interval)));
    Integer clock = v.getAsInteger("clock");
    // Any nonzero value turns the clock on.
    if (clock != null) e.putBoolean("clock", clock != 0);
    // 1 si se guardó.
    return e.commit() ? 1 : 0;
  }

  /** Importa las fotos que se hayan puesto en la entrada y devuelve los contadores. */
  @Override
  public Bundle call(String metodo, String arg, Bundle extras) {
    // Solo para quien tenga WRITE_SECURE_SETTINGS.
    if (getContext().checkCallingPermission(
        android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED)
      throw new SecurityException("WRITE_SECURE_SETTINGS");
    // The permission check above runs first, and any method name other than "tidy" returns null.
    return "tidy".equals(metodo) ? Fotos.tidy(getContext()) : null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }
}
