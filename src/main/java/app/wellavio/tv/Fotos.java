/*
 * Manages the app's private photo folder, which the screensaver and the content provider both use.
 * It finds or creates the folder and its "mini" and "entrada" subfolders, lists the stored .jpg
 * photos oldest first, and turns any readable image into an upright JPEG within a size limit. tidy
 * turns files dropped into "entrada" into stored photos. It then keeps "mini" in step, so each
 * photo has a thumbnail with the same file name and no thumbnail is left without its photo.
 * Interval and clock settings are kept in the "fotos" shared preferences.
 */
package app.wellavio.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Carpeta de fotos y funciones comunes al protector, al contenedor y a la importación. */
final class Fotos {
  /**
   * tidy checks this against the photo count before each import, and files beyond it are counted
   * as full and then deleted.
   */
  static final int MAX = 100;          // fotos que caben en la carpeta
  static final int W = 1920;           // ancho máximo de una foto a guardar
  static final int H = 1080;           // alto máximo
  static final int QUALITY = 88;       // JPEG al guardar
  static final int MINI_W = 192;       // miniaturas para el contenedor
  static final int MINI_H = 108;
  static final int MINI_QUALITY = 60;  // bajo: viajan por binder
  static final int INTERVAL = 30;      // segundos por foto

  // Sin puntos ni barras, así ni «..» ni otra carpeta pueden salirse de la suya.
  private static final String NAME = "[A-Za-z0-9_-]{1,64}";

  private Fotos() {
  }

  /** Carpeta de fotos, con las de entrada y miniaturas dentro, o null si falta el almacenamiento externo. */
  static File dir(Context ctx) {
    // getExternalFilesDir returns null when external storage isn't available, and every caller
    // treats a null folder as having no photos.
    File base = ctx.getExternalFilesDir(null);
    if (base == null) return null;
    File d = new File(base, "fotos");
    // Calling mkdirs on each subfolder also creates the parent, so d exists afterwards unless
    // creation failed.
    new File(d, "mini").mkdirs();
    new File(d, "entrada").mkdirs();
    return d.isDirectory() ? d : null;
  }

  static boolean validName(String n) {
    // The name part can't contain dots, so only one extension is accepted, and it is matched
    // case-insensitively: "beach_01.JPG" passes, while "a.b.jpg" and "../x.jpg" fail.
    return n != null && n.matches(NAME + "\\.(?i)(jpe?g|png|webp|heic|heif)");
  }

  /** Fotos de la tele (solo las .jpg), de la más antigua a la más nueva. */
  static List<File> photos(Context ctx) {
    File d = dir(ctx);
    File[] t = d == null ? null
        : d.listFiles((x, n) -> n.matches(NAME + "\\.jpg") && new File(x, n).isFile());
    List<File> fotos = t == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(t));
    // When two files have the same modification time, name order decides, so the listing stays
    // stable.
    fotos.sort((a, b) -> a.lastModified() != b.lastModified()
        ? Long.compare(a.lastModified(), b.lastModified())
        : a.getName().compareTo(b.getName()));
    return fotos;
  }

  static File mini(File foto) {
    return new File(new File(foto.getParentFile(), "mini"), foto.getName());
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("fotos", Context.MODE_PRIVATE);
  }

  /** Grados que hay que girar según lo que la cámara apunta en el EXIF; 0 si no se puede leer. */
  private static int rotation(File f) {
    try {
      // If reading the EXIF data fails in any way, the result is 0 and the image is kept as
      // decoded.
      switch (new ExifInterface(f.getPath())
          .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      case ExifInterface.ORIENTATION_ROTATE_90:
      case ExifInterface.ORIENTATION_TRANSPOSE:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
      case ExifInterface.ORIENTATION_TRANSVERSE:
        return 270;
      default:
        return 0;
      }
    } catch (Exception e) {
      return 0;
    }
  }

  /** Reduce src a caber en sw×sh, enderezada y a JPEG; false si no se pudo. */
  static boolean reduce(File src, File out, int sw, int sh, int quality) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    // The first pass reads only the dimensions and MIME type, without allocating any pixels.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(src.getPath(), o);
    if (o.outWidth <= 0 || o.outHeight <= 0) return false;
    int rot = rotation(src);
    boolean rotado = rot == 90 || rot == 270;
    // s is the final scale and is capped at 1, so images are never enlarged. For 90 or 270 degrees
    // the source sides are swapped, so the limits apply to the upright image. For example,
    // 4000×3000 with no rotation into 1920×1080 gives min(0.48, 0.36) = 0.36.
    float s = Math.min(1f, Math.min(sw / (float) (rotado ? o.outHeight : o.outWidth),
        sh / (float) (rotado ? o.outWidth : o.outHeight)));
    // Se escribe en un .tmp y se renombra al acabar.
    File tmp = new File(out.getPath() + ".tmp");
    try {
      if (s == 1f && rot == 0 && "image/jpeg".equals(o.outMimeType)) {
        // Ya cabe y está derecha: se copia sin volver a comprimir.
        copy(src, tmp);
      } else {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = 1;
        // The sample size doubles while the next halving would still be at or above the target, so
        // decoding uses a power of two and the matrix does the rest. In the example the target is
        // 1440×1080: a size of 2 gives 2000×1500, and 4 would give only 1000 wide, so it stays at
        // 2.
        while (o.outWidth / (o2.inSampleSize * 2) >= o.outWidth * s
            && o.outHeight / (o2.inSampleSize * 2) >= o.outHeight * s) o2.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeFile(src.getPath(), o2);
        if (b == null) return false;
        // s2 fits the decoded bitmap to the limits. For 2000×1500 it is min(0.96, 0.72) = 0.72,
        // which gives 1440×1080.
        float s2 = Math.min(1f, Math.min((rotado ? sh : sw) / (float) b.getWidth(),
            (rotado ? sw : sh) / (float) b.getHeight()));
        Matrix m = new Matrix();
        m.postScale(s2, s2);
        if (rot != 0) m.postRotate(rot);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        try (OutputStream os = new FileOutputStream(tmp)) {
          if (!r.compress(Bitmap.CompressFormat.JPEG, quality, os)) return false;
        }
      }
      // The output appears under its final name only once it is complete. The delete in finally
      // removes the temporary file after any failure and finds nothing after a successful rename.
      return tmp.renameTo(out);
    } catch (Exception | OutOfMemoryError e) {
      return false;
    } finally {
      tmp.delete();
    }
  }

  private static void copy(File src, File out) throws Exception {
    try (InputStream in = new FileInputStream(src);
        OutputStream os = new FileOutputStream(out)) {
      byte[] buf = new byte[65536];
      // Copies in 64 KB blocks until read reports the end of the stream.
      for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
    }
  }

  /**
   * Importa lo que haya en la entrada (reducido), rellena las miniaturas que falten y borra las
   * que sobren. Uno solo a la vez.
   * @return contadores para el aviso: added, failed, full, count.
   */
  static synchronized Bundle tidy(Context ctx) {
    Bundle r = new Bundle();
    File d = dir(ctx);
    int added = 0, failed = 0, full = 0;
    if (d != null) {
      int count = photos(ctx).size();
      // Only regular files in "entrada" are handled, and they are taken in name order.
      File[] in = new File(d, "entrada").listFiles(File::isFile);
      if (in != null) {
        Arrays.sort(in, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : in) {
          // This drops the last extension, so "trip.jpeg" becomes "trip".
          String base = f.getName().replaceFirst("\\.[^.]*$", "");
          if (validName(f.getName())) {
            if (count >= MAX) {
              full++;
            } else {
              File out = new File(d, base + ".jpg");
              // Nothing is overwritten: if trip.jpg exists, the next names tried are trip-2.jpg,
              // trip-3.jpg and so on, the base cut short where the name would pass 64 characters.
              for (int n = 2; out.exists(); n++)
                out = new File(d, base.substring(0, Math.min(base.length(), 63 - String.valueOf(n).length())) + "-" + n + ".jpg");
              if (reduce(f, out, W, H, QUALITY)) {
                added++;
                count++;
              } else failed++;
            }
          } else failed++;
          // Each input file is removed whether it was imported, rejected or over the limit, so
          // every run empties "entrada".
          f.delete();
        }
      }
      // The folder is listed again so that photos just imported also get thumbnails.
      List<File> fotos = photos(ctx);
      for (File f : fotos) {
        File m = mini(f);
        if (!m.exists()) reduce(f, m, MINI_W, MINI_H, MINI_QUALITY);
      }
      File md = new File(d, "mini");
      File[] minis = md.listFiles(File::isFile);
      if (minis != null) {
        // Removes any thumbnail whose photo no longer exists.
        for (File m : minis) if (!new File(d, m.getName()).exists()) m.delete();
      }
      // count is set only when the folder exists, while added, failed and full are always set.
      r.putInt("count", fotos.size());
    }
    r.putInt("added", added);
    r.putInt("failed", failed);
    r.putInt("full", full);
    return r;
  }
}
