/*
 * Reads an installed package's icon and readable label from a TV over ADB and caches the result in
 * a local file. load checks the package name and runs a fresh instance, which asks the remote
 * package manager for the APK paths and checks a cache file keyed by the base APK's size, its
 * mtime and the requested icon size. On a miss it pulls the density and language splits, plus
 * either the whole base APK or, above 24 MiB, a rebuilt APK holding only the entries it needs. The
 * icon is rendered and the label read from the resources of that APK set. The work folder and the
 * remote temp folder are wiped whether or not this succeeds.
 */
package app.wellavio.tv;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import dadb.Dadb;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Obtiene el icono y el nombre legible de un paquete instalado en la TV,
 * leyendo su APK por ADB.
 *
 * Las APK pequeñas se bajan enteras. De las grandes solo se bajan las
 * entradas necesarias y se rearma con ellas una APK (resources.arsc sin
 * comprimir) que el sistema pueda abrir.
 */
final class RemoteIcons {
  /**
   * Outcome returned to callers and stored in the cache file; both fields stay null when nothing
   * could be read.
   */
  static final class Result {
    String icon; // icono en texto, o null si no se obtuvo
    String label; // nombre legible, o null si no se pudo leer
  }

  /**
   * Base APKs up to 24 MiB are pulled whole; larger ones go through inParts.
   */
  private static final long WHOLE_LIMIT = 24L * 1024 * 1024;
  /**
   * fetch skips entries larger than 16 MiB on the TV, so they never reach the rebuilt APK.
   */
  private static final long ENTRY_LIMIT = 16L * 1024 * 1024;
  /**
   * Remote scratch folder where fetch unzips entries; it is removed before each extraction and at
   * the end of run.
   */
  private static final String TMP = "/data/local/tmp/wellavio-icons";

  private final Dadb dadb;
  private final Context ctx;
  /**
   * Local scratch folder under the app cache, deleted at the start and end of run.
   */
  private final File work;
  /**
   * Gives each rebuilt APK in inParts its own file name, so a pass never overwrites the file
   * opened by an earlier pass.
   */
  private int seq;

  private RemoteIcons(final Dadb dadb, final Context ctx) {
    this.dadb = dadb;
    this.ctx = ctx;
    this.work = new File(ctx.getCacheDir(), "icon-work");
  }

  /**
   * Rejects names that do not match PKG before any is put into a shell command: "com.example.app"
   * passes, while "app" (no dot) or "a;rm" fails.
   */
  static Result load(
    final Dadb dadb,
    final Context ctx,
    final String pkg,
    final int size
  ) throws Exception {
    if (!PKG.matcher(pkg).matches()) throw new IllegalArgumentException(
      "Paquete no válido"
    );
    return new RemoteIcons(dadb, ctx).run(pkg, size);
  }

  // ── shell remoto ────────────────────────────────────────────────────────

  private String sh(final String cmd) throws Exception {
    // Returns the command's output as text; the exit status is not checked, so callers parse the
    // text itself.
    return dadb.shell(cmd).getAllOutput();
  }

  // Cita una ruta para el shell remoto; rechaza las que llevan comillas
  // simples.
  private static String q(final String s) {
    // Wraps the path in single quotes, so /data/app/x/base.apk becomes '/data/app/x/base.apk'; a
    // quote inside the path would end the quoting early, so it is refused.
    if (s.contains("'")) throw new IllegalArgumentException(
      "Ruta no válida: " + s
    );
    return "'" + s + "'";
  }

  // ── orquestación ────────────────────────────────────────────────────────

  private Result run(final String pkg, final int size) throws Exception {
    final List<String> apks = new ArrayList<>();
    // pm path prints one "package:<path>" line for each APK of the package, base and splits; any
    // other line is ignored.
    for (final String line : sh("pm path " + pkg).split("\n")) {
      final String l = line.trim();
      if (l.startsWith("package:")) apks.add(l.substring("package:".length()));
    }
    // No paths means the package was not found or pm failed; the empty result is returned without
    // caching.
    if (apks.isEmpty()) return new Result();
    // Prefers the path ending in /base.apk, falling back to the first one listed.
    String base = apks.get(0);
    for (final String a : apks) {
      if (a.endsWith("/base.apk")) base = a;
    }

    // La clave de caché incluye el tamaño y la fecha de la APK y el tamaño
    // pedido del icono.
    final String st = sh("stat -c '%s %Y' " + q(base)).trim();
    // stat prints "size mtime", so "52428800 1234567" gives the file
    // <pkg>@52428800_1234567_<size>.txt; a missing mtime becomes 0.
    final String[] f = st.split("\\s+");
    final long baseSize = Long.parseLong(f[0]);
    final File cacheDir = new File(ctx.getCacheDir(), "remote-icons");
    //noinspection ResultOfMethodCallIgnored
    cacheDir.mkdirs();
    // The trailing @ keeps the files of com.a from matching those of com.ab when old caches are
    // cleared.
    final String prefix = pkg + "@";
    final File cache = new File(
      cacheDir,
      prefix +
      f[0] +
      "_" +
      (f.length > 1 ? f[1] : "0") +
      "_" +
      size +
      ".txt"
    );
    // A hit skips all transfers; a change in APK size, mtime or requested size gives another file
    // name and so a miss.
    if (cache.exists()) return read(cache);

    // Starting from an empty folder keeps entries from an earlier run out of this run's zip.
    deleteTree(work);
    //noinspection ResultOfMethodCallIgnored
    work.mkdirs();
    final Result res = new Result();
    try {
      // Se traen los splits de densidad y el del idioma de la tele.
      final String lang =
        "/split_config." + Locale.getDefault().getLanguage() + ".apk";
      final List<String> splits = new ArrayList<>();
      for (final String a : apks) {
        // DPI_SPLIT matches names such as /split_config.xhdpi.apk. Matching splits are pulled as
        // split0.apk, split1.apk and so on, and passed to open so that density- and
        // language-specific resources resolve.
        if (DPI_SPLIT.matcher(a).find() || a.endsWith(lang)) {
          final File f2 = new File(work, "split" + splits.size() + ".apk");
          dadb.pull(f2, a);
          splits.add(f2.getPath());
        }
      }
      final Opened op =
        baseSize <= WHOLE_LIMIT
          ? whole(base, splits)
          : inParts(pkg, base, splits);
      if (op != null) {
        // 0 means no icon, banner or logo was found, so icon stays null.
        final int icon = iconId(op.info);
        if (icon != 0) res.icon =
          DeviceToolsPlugin.png(
            op.res.getDrawable(icon, null),
            size,
            size
          );
        // A label resource is resolved against the pulled resources; otherwise the literal label
        // from the manifest is used.
        final CharSequence label =
          op.info.labelRes != 0
            ? op.res.getText(op.info.labelRes, null)
            : op.info.nonLocalizedLabel;
        if (label != null && label.length() > 0) res.label =
          label.toString();
      }
    } finally {
      // Runs even when an exception is thrown; a failing remote rm is swallowed so it cannot
      // replace the original outcome.
      deleteTree(work);
      try {
        sh("rm -rf " + TMP);
      } catch (final Exception ignored) {
        // basura menor de /data/local/tmp
      }
    }
    // Se borran las cachés viejas de este paquete.
    final File[] old = cacheDir.listFiles((dir, name) ->
      name.startsWith(prefix)
    );
    // Removes every earlier cache file of this package, including those for other icon sizes,
    // before writing the new one.
    if (old != null) for (final File o : old) //noinspection ResultOfMethodCallIgnored
    o.delete();
    // Written even when both fields are null, so later calls for the same APK get the empty result
    // from the cache.
    write(cache, res);
    return res;
  }

  // ── apertura ────────────────────────────────────────────────────────────

  private static final class Opened {
    ApplicationInfo info;
    Resources res;
  }

  /** Abre un conjunto de APK como si fuera el paquete entero. */
  private Opened open(final File base, final List<String> splits) {
    final PackageManager pm = ctx.getPackageManager();
    final PackageInfo pi = pm.getPackageArchiveInfo(
      base.getPath(),
      PackageManager.GET_ACTIVITIES
    );
    if (pi == null || pi.applicationInfo == null) return null;
    final ApplicationInfo ai = pi.applicationInfo;
    ai.sourceDir = ai.publicSourceDir = base.getPath();
    ai.splitSourceDirs =
    ai.splitPublicSourceDirs = splits.isEmpty()
      ? null
      : splits.toArray(new String[0]);
    // Si <application> no tiene icono, se usa el de la primera actividad
    // que lo tenga.
    if (ai.icon == 0 && pi.activities != null) {
      for (final ActivityInfo a : pi.activities) {
        if (a.icon != 0) {
          ai.icon = a.icon;
          break;
        }
      }
    }
    try {
      final Opened r = new Opened();
      r.info = ai;
      r.res = pm.getResourcesForApplication(ai);
      return r;
    } catch (final PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Order is application icon, then TV banner, then logo: an icon of 0 with a banner of 0x7f080012
   * gives the banner.
   */
  private static int iconId(final ApplicationInfo ai) {
    return ai.icon != 0 ? ai.icon : ai.banner != 0 ? ai.banner : ai.logo;
  }

  // ── iconos ──────────────────────────────────────────────────────────────

  private Opened whole(final String base, final List<String> splits)
    throws Exception {
    // Pulls the whole base APK into the work folder and opens it together with the splits already
    // pulled.
    final File apk = new File(work, "base.apk");
    dadb.pull(apk, base);
    return open(apk, splits);
  }

  /**
   * Builds a minimal APK over up to six passes. Each pass fetches the wanted entries, rezips all
   * entries got so far, opens the result and asks needed which res/ files the icon refers to;
   * paths not yet asked for become the next pass's wants. Example: pass 0 gets the manifest and
   * table, pass 1 an adaptive-icon XML, pass 2 the drawables it names.
   */
  private Opened inParts(
    final String pkg,
    final String base,
    final List<String> splits
  ) throws Exception {
    final File dir = new File(work, "entries");
    final Set<String> got = new LinkedHashSet<>();
    final Set<String> asked = new LinkedHashSet<>();
    Set<String> want = new LinkedHashSet<>();
    want.add("AndroidManifest.xml");
    want.add("resources.arsc");
    for (int pass = 0; pass < 6; pass++) {
      got.addAll(fetch(base, want, dir));
      asked.addAll(want);
      // Without the manifest or the resources table the archive cannot be opened, so the search
      // gives up.
      if (!got.contains("AndroidManifest.xml") || !got.contains("resources.arsc")) return null;
      final File apk = new File(work, pkg + "-" + seq++ + ".apk");
      zip(dir, got, apk);
      final Opened op = open(apk, splits);
      if (op == null) return null;
      final Set<String> next = new LinkedHashSet<>();
      needed(op.res, iconId(op.info), got, next, 0);
      // Removing asked, not just got, stops entries that were too big or absent on the TV from
      // being requested again forever.
      next.removeAll(asked);
      if (next.isEmpty()) return op;
      want = next;
    }
    // Six passes without settling give up.
    return null;
  }

  /**
   * Reúne las rutas bajo res/ que necesita el recurso, siguiendo las
   * referencias de los XML que ya se han bajado.
   */
  private static void needed(
    final Resources res,
    final int id,
    final Set<String> got,
    final Set<String> out,
    final int depth
  ) {
    // The depth limit bounds long chains and cycles of references between XML drawables.
    if (id == 0 || depth > 6) return;
    final TypedValue v = new TypedValue();
    try {
      // Resolving references gives the final value; for a file resource its string is the path
      // inside the APK, e.g. res/mipmap-anydpi-v26/ic_launcher.xml.
      res.getValue(id, v, true);
    } catch (final Resources.NotFoundException e) {
      return;
    }
    if (v.string == null) return;
    final String p = v.string.toString();
    if (!p.startsWith("res/")) return;
    out.add(p);
    // Only XML already downloaded can be parsed; a newly found XML is recorded now and followed on
    // the next pass, after it is fetched.
    if (!p.endsWith(".xml") || !got.contains(p)) return;
    try (XmlResourceParser x = res.getXml(id)) {
      while (true) {
        final int ev = x.next();
        if (ev == XmlPullParser.END_DOCUMENT) return;
        if (ev != XmlPullParser.START_TAG) continue;
        for (int i = 0; i < x.getAttributeCount(); i++) {
          // Each attribute holding a resource reference is followed, such as the drawables named
          // by an adaptive icon.
          final int a = x.getAttributeResourceValue(i, 0);
          if (a != 0) needed(res, a, got, out, depth + 1);
        }
      }
    } catch (final Exception ignored) {
      // un XML ilegible: se queda con lo reunido
    }
  }

  /** Baja del APK remoto las entradas pedidas que existan y pesen poco. */
  private List<String> fetch(
    final String apk,
    final Set<String> names,
    final File dir
  ) throws Exception {
    // Returns the names actually pulled into dir, which may be fewer than asked.
    final List<String> kept = new ArrayList<>();
    final StringBuilder sel = new StringBuilder();
    for (final String n : names) {
      // Names that fail ENTRY or contain ".." are dropped, so only plain relative paths reach the
      // unzip command.
      if (ENTRY.matcher(n).matches() && !n.contains("..")) sel
        .append(' ')
        .append(q(n));
    }
    // With nothing valid to ask for, no shell command is run.
    if (sel.length() == 0) return kept;
    // Extrae las entradas en la TV y lista el tamaño de cada una.
    final String out =
      sh(
        "rm -rf " +
        TMP +
        "; mkdir -p " +
        TMP +
        " && unzip -o -q -d " +
        TMP +
        " " +
        q(apk) +
        sel +
        " >/dev/null 2>&1; cd " +
        TMP +
        " && for f in" +
        sel +
        "; do [ -f \"$f\" ] && echo \"$(stat -c %s \"$f\") $f\"; done"
      );
    // Each line reads "<bytes> <name>" and is printed only for files unzip produced; splitting in
    // two keeps the name whole.
    for (final String line : out.split("\n")) {
      final String[] parts = line.trim().split(" ", 2);
      if (parts.length < 2) continue;
      final String name = parts[1];
      // Skips any line that is not one of the requested names, such as stray shell output.
      if (!names.contains(name)) continue;
      try {
        if (Long.parseLong(parts[0]) > ENTRY_LIMIT) continue;
      } catch (final NumberFormatException e) {
        continue;
      }
      // Keeps the entry's folders, so res/drawable/a.png lands at dir/res/drawable/a.png for zip
      // to find.
      final File local = new File(dir, name);
      //noinspection ResultOfMethodCallIgnored
      local.getParentFile().mkdirs();
      dadb.pull(local, TMP + "/" + name);
      kept.add(name);
    }
    return kept;
  }

  // ── ZIP rearmado ────────────────────────────────────────────────────────

  /** Arma una APK con las entradas, con resources.arsc sin comprimir. */
  private static void zip(
    final File dir,
    final Set<String> entries,
    final File out
  ) throws Exception {
    // A STORED entry needs its size, compressed size and CRC before it is written, so
    // resources.arsc is read twice: once for the CRC and once to copy. The other entries use the
    // default deflate method.
    final byte[] buf = new byte[65536];
    try (
      ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(out))
    ) {
      final File arsc = new File(dir, "resources.arsc");
      final CRC32 crc = new CRC32();
      try (InputStream in = new FileInputStream(arsc)) {
        for (int n; (n = in.read(buf)) > 0;) crc.update(buf, 0, n);
      }
      final ZipEntry e = new ZipEntry("resources.arsc");
      e.setMethod(ZipEntry.STORED);
      e.setSize(arsc.length());
      e.setCompressedSize(arsc.length());
      e.setCrc(crc.getValue());
      zs.putNextEntry(e);
      try (InputStream in = new FileInputStream(arsc)) {
        for (int n; (n = in.read(buf)) > 0;) zs.write(buf, 0, n);
      }
      zs.closeEntry();
      for (final String name : entries) {
        if (name.equals("resources.arsc")) continue;
        zs.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(new File(dir, name))) {
          for (int n; (n = in.read(buf)) > 0;) zs.write(buf, 0, n);
        }
        zs.closeEntry();
      }
    }
  }

  // ── caché ───────────────────────────────────────────────────────────────

  private static Result read(final File cache) throws Exception {
    // Line one holds the icon text and line two the label; limit -1 keeps an empty trailing label,
    // and empty lines map back to null.
    final String[] lines = new String(
      Files.readAllBytes(cache.toPath()),
      StandardCharsets.UTF_8
    ).split("\n", -1);
    final Result r = new Result();
    if (lines.length > 0 && !lines[0].isEmpty()) r.icon = lines[0];
    if (lines.length > 1 && !lines[1].isEmpty()) r.label = lines[1];
    return r;
  }

  private static void write(final File cache, final Result r)
    throws Exception {
    // Newlines become spaces so the label stays on the second line that read expects.
    final String label = r.label == null
      ? ""
      : r.label.replace('\n', ' ');
    Files.write(
      cache.toPath(),
      ((r.icon != null ? r.icon : "") + "\n" + label).getBytes(
        StandardCharsets.UTF_8
      )
    );
  }

  /**
   * Deletes depth first; a missing file lists as null, and failed deletes are ignored.
   */
  private static void deleteTree(final File f) {
    final File[] kids = f.listFiles();
    if (kids != null) for (final File k : kids) deleteTree(k);
    //noinspection ResultOfMethodCallIgnored
    f.delete();
  }

  /**
   * Needs at least two dot-separated parts, the first starting with a letter or underscore:
   * com.example.app matches, while app or com..x do not.
   */
  private static final Pattern PKG = Pattern.compile(
    "^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$"
  );
  // Nombres de entrada que se admiten en el comando remoto.
  private static final Pattern ENTRY = Pattern.compile(
    "^[A-Za-z0-9_+.-]+(/[A-Za-z0-9_+.-]+)*$"
  );
  /**
   * Matches density splits such as split_config.hdpi.apk or split_config.xxxhdpi.apk.
   */
  private static final Pattern DPI_SPLIT = Pattern.compile(
    "/split_config\\.\\w*dpi\\.apk$"
  );
}
