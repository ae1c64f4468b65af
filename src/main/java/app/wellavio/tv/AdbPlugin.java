/*
 * Exposes Capacitor calls that drive a TV over network ADB through dadb: shell commands, app icons
 * and resources, screenshots, file pushes and APK installs, plus local pickers for photos and
 * APKs. All ADB work runs on the single-thread executor io, so the shared fields dadb,
 * connectedHost, lastHost and lastPort are used in order from that thread, except the direct
 * close() in handleOnDestroy. connect() must succeed once to set lastHost. After that, live()
 * reopens the link on demand whenever close() has dropped it, as happens on pause, on resume or
 * after a failed shell. pickApk leaves its file in the cache under PICKED for installApk, and
 * pickPhotos leaves numbered JPEGs in photosDir for push.
 */
package app.wellavio.tv;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.Dadb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// Habla ADB con la tele por la red usando dadb: órdenes, iconos, capturas, envío de ficheros e instalación
// de APK.
@CapacitorPlugin(name = "Adb")
public class AdbPlugin extends Plugin {
    /**
     * Cache file name shared by pickApkResult, which writes the chosen APK there, and installApk,
     * which sends it and then deletes it.
     */
    private static final String PICKED = "picked.apk";
    /**
     * One worker thread for all ADB calls, so requests from JS run one after another in submission
     * order and never use the connection at the same time; it is shut down in handleOnDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The open connection, or null after close(); live() treats null as the cue to reconnect.
     */
    private Dadb dadb;
    /**
     * Host of the open connection, set together with dadb and cleared by close().
     */
    private String connectedHost;

    // Último host y puerto con los que se conectó, para que live() pueda rehacer la conexión si se cerró.
    private String lastHost;
    /**
     * Only meaningful while lastHost is non-null; connect sets both after a successful echo, and
     * disconnect clears lastHost so live() stops reconnecting.
     */
    private int lastPort;

    // Clave RSA con la que nos autenticamos ante la depuración de la tele (la que esta tiene que autorizar).
    // Se guarda en los archivos de la app para no tener que autorizar el móvil de nuevo cada vez.
    private AdbKeyPair keyPair() throws Exception {
        File dir = getContext().getFilesDir();
        File priv = new File(dir, "adbkey");
        File pub = new File(dir, "adbkey.pub");
        // If either half is missing, a new pair is generated into both paths, so losing only the
        // public file also replaces the private key, and the TV has to authorize the new key.
        if (!priv.exists() || !pub.exists()) AdbKeyPair.Companion.generate(priv, pub);
        return AdbKeyPair.Companion.read(priv, pub);
    }

    /**
     * Drops the connection and ignores any close error, since the link may already be dead; dadb
     * and connectedHost always end up null, while lastHost is kept so live() can reconnect.
     */
    private void close() {
        try { if (dadb != null) dadb.close(); } catch (Exception ignored) {}
        dadb = null;
        connectedHost = null;
    }

    // La conexión de una llamada a otra: si ya estamos enganchados, la usamos sin más; si no, y antes hubo
    // alguna, la rehacemos.
    private Dadb live() throws Exception {
        if (dadb != null) return dadb;
        if (lastHost == null) throw new IllegalStateException("Sin conexión con la depuración");
        Dadb d = null;
        try {
            // The same create-then-echo probe as connect: the shell round trip has to succeed
            // before the connection is stored, so a link that never answered is not kept in dadb.
            d = Dadb.Companion.create(lastHost, lastPort, keyPair());
            d.shell("echo ok");
            dadb = d;
            connectedHost = lastHost;
            return d;
        } catch (Exception e) {
            // Any failure, an unauthorized key included, leaves no half-built connection behind
            // and is replaced by a message for the user; lastHost stays, so the next call tries
            // again.
            try { if (d != null) d.close(); } catch (Exception ignored) {}
            close();
            throw new IllegalStateException("No hay conexión con la tele. ¿Está encendida y en la misma Wi-Fi?");
        }
    }

    // A veces la excepción viene con mensaje vacío y JS se queda con un `undefined` muy poco útil; al menos que
    // quede el nombre de la clase.
    private static String message(Exception e) {
        // For example, a NullPointerException with no message reaches JS as "NullPointerException"
        // rather than as an empty text.
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    // Las IPs IPv4 de este propio aparato: de ahí se saca la red donde está la tele y, de paso, sirven para
    // reconocer la que aparezca en el barrido pero que sea nuestro propio móvil.
    private static List<InterfaceAddress> ownAddresses() {
        List<InterfaceAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped and only IPv4 addresses are
                // kept; an error while listing returns whatever was gathered so far, possibly an
                // empty list.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses())
                    if (ia.getAddress() instanceof Inet4Address) out.add(ia);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // Puerto 5555 por defecto. Si se da un host, se prueba solo ese; si no, el loopback (127.0.0.1) y a
    // continuación la IP de cada interfaz de red de este propio aparato. Se queda con el primero que conteste.
    @PluginMethod
    public void connect(PluginCall call) {
        String h = call.getString("host");
        // The port defaults to 5555 and is used for every candidate host.
        int port = call.getInt("port", 5555);
        List<String> hosts = new ArrayList<>();
        // A missing host and an empty string both count as no host given.
        if (h != null && !h.isEmpty()) {
            hosts.add(h);
        } else {
            hosts.add("127.0.0.1");
            // Example: on a phone with one Wi-Fi interface the candidates are the loopback and
            // then that interface's address, tried in that order.
            for (InterfaceAddress ia : ownAddresses()) hosts.add(ia.getAddress().getHostAddress());
        }
        io.execute(() -> {
            // Cleared first so that, if every candidate fails, live() cannot reconnect to a host
            // from an earlier connect.
            lastHost = null;
            StringBuilder tried = new StringBuilder();
            for (String host : hosts) {
                try {
                    // Closes any previous or half-made connection before each attempt, so only one
                    // link is held at a time.
                    close();
                    dadb = Dadb.Companion.create(host, port, keyPair());
                    AdbShellResponse r = dadb.shell("echo ok");
                    connectedHost = host;
                    lastHost = host;
                    lastPort = port;
                    JSObject ret = new JSObject();
                    // connected is true only when the echo comes back as exactly "ok"; any other
                    // answer still resolves and keeps the host, with connected false.
                    ret.put("connected", r.getAllOutput().trim().equals("ok"));
                    ret.put("host", host);
                    call.resolve(ret);
                    return;
                } catch (Exception e) {
                    close();
                    // Each failure is appended as "host: reason; ", so the rejection lists every
                    // address tried together with its own reason.
                    tried.append(host).append(": ").append(message(e)).append("; ");
                }
            }
            // Reached only when every candidate failed; dadb is already null from the last
            // close().
            call.reject(tried.toString());
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Clearing lastHost as well as closing stops live() from reconnecting until connect
        // succeeds again.
        io.execute(() -> { close(); lastHost = null; call.resolve(); });
    }

    // Ejecuta una orden en la tele por la conexión abierta y devuelve su salida y su código de salida.
    @PluginMethod
    public void shell(PluginCall call) {
        // A missing command becomes the empty string, which is still sent to the TV.
        String command = call.getString("command", "");
        io.execute(() -> {
            Dadb d;
            // Failing to get a connection is reported with live()'s own message; a failure during
            // the command itself is treated as a lost link.
            try { d = live(); } catch (Exception e) { call.reject(message(e), e); return; }
            try {
                AdbShellResponse r = d.shell(command);
                JSObject ret = new JSObject();
                ret.put("output", r.getAllOutput());
                ret.put("exitCode", r.getExitCode());
                call.resolve(ret);
            } catch (Exception e) {
                // Closing here makes the next call rebuild the connection through live() instead
                // of reusing one that just failed.
                close();
                call.reject("Se ha perdido la conexión con la tele: vuelve a intentarlo.", e);
            }
        });
    }

    // Icono y nombre visible de una app instalada en la tele, leídos por esta misma conexión (RemoteIcons).
    @PluginMethod
    public void icon(PluginCall call) {
        String pkg = call.getString("pkg", "");
        int size = call.getInt("size", 96);
        io.execute(() -> {
            try {
                RemoteIcons.Result r = RemoteIcons.load(live(), getContext(), pkg, size);
                JSObject ret = new JSObject();
                // Each field is left out when RemoteIcons.load returned null for it, so JS may get
                // a result with neither.
                if (r.icon != null) ret.put("icon", r.icon);
                if (r.label != null) ret.put("label", r.label);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(message(e), e);
            } catch (OutOfMemoryError e) {
                call.reject("Sin memoria para leer el icono");
            }
        });
    }

    // Captura de la pantalla de la tele como data-url JPEG, reducida como mucho al ancho pedido.
    @PluginMethod
    public void screenshot(PluginCall call) {
        // Although the option is called width, it caps only the output width; the height follows
        // the aspect ratio.
        int maxSide = call.getInt("width", 960);
        io.execute(() -> {
            File png = new File(getContext().getCacheDir(), "shot.png");
            try {
                Dadb d = live();
                // The TV writes the PNG to a fixed temp path, the phone pulls it into its cache,
                // and the remote copy is removed straight after. The fixed name works because io
                // never runs two captures at once.
                d.shell("screencap -p /data/local/tmp/wellavio-shot.png");
                d.pull(png, "/data/local/tmp/wellavio-shot.png");
                d.shell("rm -f /data/local/tmp/wellavio-shot.png");
                BitmapFactory.Options b = new BitmapFactory.Options();
                // Bounds-only pass: it reads the real width and height without allocating pixels,
                // and those are the values returned as width and height.
                b.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(png.getPath(), b);
                // outWidth stays non-positive when the pulled file cannot be decoded as an image.
                if (b.outWidth <= 0) throw new IllegalStateException("La tele no devolvió ninguna imagen");
                // Primero la decodificación barata (así el móvil no tiene que abrir una captura de 4K entera
                // solo para tirarla), y luego lo justo de exacta.
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Power-of-two subsampling that never goes below maxSide. A 2560-wide capture with
                // maxSide 960 gives 2560/960 = 2, so it decodes at 1280 and the exact step brings
                // it to 960. A 3840-wide capture gives a factor of 4 and decodes straight to 960.
                // Narrower captures give 0, which is raised to 1.
                o.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(1, b.outWidth / maxSide)));
                Bitmap bmp = BitmapFactory.decodeFile(png.getPath(), o);
                if (bmp.getWidth() > maxSide) {
                    // The height keeps the aspect ratio: 1280x720 scaled to width 960 gives
                    // round(720*960/1280) = 540.
                    int h = Math.round((float) bmp.getHeight() * maxSide / bmp.getWidth());
                    bmp = Bitmap.createScaledBitmap(bmp, maxSide, h, true);
                }
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // JPEG at quality 72, base64-encoded without line breaks so the data-url is one
                // unbroken string.
                bmp.compress(Bitmap.CompressFormat.JPEG, 72, jpg);
                JSObject ret = new JSObject();
                ret.put("image", "data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP));
                ret.put("width", b.outWidth);
                ret.put("height", b.outHeight);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(message(e), e);
            } catch (OutOfMemoryError e) {
                call.reject("Sin memoria para la captura");
            } finally {
                // The local copy in the cache is removed on every path, success or failure.
                png.delete();
            }
        });
    }

    // Empuja un fichero a la tele: una foto traída con pickPhotos, un texto dado o un asset de esta app. El
    // texto y el asset pasan por un fichero temporal.
    @PluginMethod
    public void push(PluginCall call) {
        // The source is picked by priority: photo first, then text, then asset; only one is used
        // even if several are given.
        String asset = call.getString("asset");
        String text = call.getString("text");
        String photo = call.getString("photo");
        // Ruta de la tele donde va el fichero: la decide quien llama, pero solo por debajo de /data/local/tmp.
        String remote = call.getString("remote", "");
        io.execute(() -> {
            File tmp = new File(getContext().getCacheDir(), "push.tmp");
            try {
                // The destination must be a single name directly under /data/local/tmp, made of
                // letters, digits, underscore, dot or dash. For example, /data/local/tmp/a.txt
                // passes, while /data/local/tmp/x/y.txt or a name with a space is refused before
                // anything is sent.
                if (!remote.matches("/data/local/tmp/[A-Za-z0-9_.-]+")) throw new IllegalArgumentException("Destino no válido");
                // Si nos pasan una foto, tiene que ser de las que trajimos nosotros (un número y .jpg, sin barras),
                // nunca una ruta suelta del aparato.
                if (photo != null) {
                    File img = new File(photosDir(), photo);
                    if (!photo.matches("[0-9]+\\.jpg") || !img.isFile()) throw new IllegalArgumentException("Foto no válida");
                    // Photos are pushed straight from photosDir without a temp copy. Each is
                    // deleted locally only after a successful push, so a failed push leaves the
                    // photo in place for another try.
                    live().push(img, remote, 420, System.currentTimeMillis());
                    img.delete();
                    call.resolve();
                    return;
                }
                // Text and asset both go through the same temp file, which is rewritten on each
                // call and deleted in finally.
                try (OutputStream out = new FileOutputStream(tmp)) {
                    if (text != null) {
                        // The text is sent as its UTF-8 bytes, with nothing added.
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    } else {
                        // Los assets son los de esta propia app, pero filtramos la ruta igual: que no puedan
                        // escaparse del directorio (este nombre lo trae quien llame desde el otro lado).
                        if (asset == null || !asset.matches("[A-Za-z0-9_./-]+") || asset.contains("..")) throw new IllegalArgumentException("Archivo no válido");
                        // Assets are read from under public/ in the app's assets, so the asset
                        // name "img/logo.png" opens public/img/logo.png.
                        try (InputStream in = getContext().getAssets().open("public/" + asset)) {
                            // The copy runs in 64 KiB chunks until read reports no more bytes.
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                    }
                }
                // El tercer parámetro son los permisos que tendrá en la tele (420 = 0644): legibles, no ejecutables.
                live().push(tmp, remote, 420, System.currentTimeMillis());
                call.resolve();
            } catch (Exception e) {
                call.reject(message(e), e);
            } finally {
                tmp.delete();
            }
        });
    }

    // Dónde dejamos las fotos que trae pickPhotos hasta que se empujan a la tele. La carpeta no tiene copia
    // de seguridad.
    private File photosDir() {
        return new File(getContext().getNoBackupFilesDir(), "fotos");
    }

    // Selector de fotos de este aparato: el del sistema en Android 13 o más nuevo, si no GET_CONTENT.
    @PluginMethod
    public void pickPhotos(PluginCall call) {
        // A max below 1 is raised to 1, so max 0 still allows one photo.
        int max = Math.max(1, call.getInt("max", 100));
        Intent i;
        if (Build.VERSION.SDK_INT >= 33) {
            i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // The system picker is told a limit only when more than one photo is wanted, and never
            // more than it supports; with a max of 1 the picker stays in single-selection mode.
            if (max > 1) i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(max, MediaStore.getPickImagesMaxLimit()));
        } else {
            i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            // The older picker has only a multiple flag and no count limit; the count is enforced
            // afterwards in pickPhotosResult.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
        }
        try {
            // The name given here must match the method annotated with @ActivityCallback below,
            // which receives the result.
            startActivityForResult(call, i, "pickPhotosResult");
        } catch (Exception e) {
            // Any failure to launch the picker is reported as the device having no photo picker.
            call.reject("Este aparato no tiene selector de fotos");
        }
    }

    @ActivityCallback
    private void pickPhotosResult(PluginCall call, ActivityResult res) {
        // With no call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        Intent data = res.getData();
        List<Uri> uris = new ArrayList<>();
        if (res.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multiple selection arrives in ClipData, while a single pick may come only through
            // getData, so both are read, ClipData first.
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
        }
        // The same max rule as pickPhotos, read again from the call because the older picker did
        // not limit the count.
        int max = Math.max(1, call.getInt("max", 100));
        // Decodificar y reducir no es gratis, así que fuera del hilo de la app.
        new Thread(() -> {
            File dir = photosDir();
            // Photos from any earlier pick are deleted first, so names restart at 0.jpg; any that
            // were not yet pushed are lost.
            File[] viejas = dir.listFiles();
            if (viejas != null) for (File f : viejas) f.delete();
            dir.mkdirs();
            // Each URI is first copied whole into foto.in and then reduced into its numbered JPEG;
            // foto.in is reused for every photo and removed at the end.
            File in = new File(dir, "foto.in");
            JSArray photos = new JSArray();
            int failed = 0;
            // Only the first max URIs are processed and the rest are counted in over; for example,
            // 7 picked with max 5 handles 5 and reports over as 2.
            for (Uri uri : uris.subList(0, Math.min(uris.size(), max))) {
                try (InputStream is = getContext().getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(in)) {
                    // A null stream counts as a failed photo like any other read error, and the
                    // loop moves on to the next URI.
                    if (is == null) throw new IllegalStateException();
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                } catch (Exception e) { failed++; continue; }
                // Names follow the count of photos kept, not the loop index, so they stay gapless
                // and match push's digits-plus-.jpg rule. If the second of three fails, the files
                // are 0.jpg and 1.jpg.
                String name = photos.length() + ".jpg";
                // Fotos.reduce gets the stored-photo limits; a false return counts as a failure and
                // no name is added.
                if (Fotos.reduce(in, new File(dir, name), Fotos.W, Fotos.H, Fotos.QUALITY)) photos.put(name);
                else failed++;
            }
            in.delete();
            JSObject ret = new JSObject();
            // cancelled is inferred only from receiving no URIs, whether the picker was cancelled
            // or returned nothing.
            ret.put("cancelled", uris.isEmpty());
            ret.put("photos", photos);
            ret.put("failed", failed);
            ret.put("over", Math.max(0, uris.size() - max));
            call.resolve(ret);
        }).start();
    }

    // Instala en la tele, con "-r" (encima si ya está), el APK de esta misma app.
    @PluginMethod
    public void installSelf(PluginCall call) {
        io.execute(() -> {
            try {
                Dadb d = live();
                // sourceDir of this app's own ApplicationInfo is the path of its installed APK, so
                // the phone sends its own package to the TV.
                String apk = getContext().getApplicationInfo().sourceDir;
                d.install(new File(apk), "-r");
                call.resolve();
            } catch (Exception e) {
                String m = message(e);
                // The raw error text is matched against install failure codes in order. The first
                // match wins, and anything else passes through unchanged.
                if (m.contains("INSUFFICIENT_STORAGE")) m = "La tele no tiene espacio para WellaVio";
                else if (m.contains("UPDATE_INCOMPATIBLE")) m = "La tele tiene otra copia de WellaVio firmada de otra forma: desinstálala antes";
                else if (m.contains("OLDER_SDK") || m.contains("MIN_SDK")) m = "WellaVio necesita Android 7 o más nuevo en la tele";
                else if (m.contains("VERSION_DOWNGRADE")) m = "La tele ya tiene una versión de WellaVio más nueva que la de este móvil";
                call.reject(m, e);
            }
        });
    }

    // Selector de archivos con filtro de APK. El archivo elegido se copia a caché en pickApkResult y se
    // instala luego con installApk.
    @PluginMethod
    public void pickApk(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.android.package-archive", "application/octet-stream"});
        try {
            startActivityForResult(call, i, "pickApkResult");
        } catch (Exception e) {
            call.reject("Este aparato no tiene selector de archivos");
        }
    }

    @ActivityCallback
    private void pickApkResult(PluginCall call, ActivityResult res) {
        if (call == null) return;
        Uri uri = (res.getData() == null) ? null : res.getData().getData();
        // A cancelled picker or a result without a URI resolves with cancelled true instead of
        // rejecting.
        if (res.getResultCode() != Activity.RESULT_OK || uri == null) {
            JSObject cancel = new JSObject();
            cancel.put("cancelled", true);
            call.resolve(cancel);
            return;
        }
        // Copiar el archivo y leerle el paquete molesta un poco en el hilo de la app, así que pasamos a otro hilo.
        new Thread(() -> {
            // This overwrites any APK picked earlier, so only the latest choice can be installed.
            File out = new File(getContext().getCacheDir(), PICKED);
            try (InputStream in = getContext().getContentResolver().openInputStream(uri); OutputStream o = new FileOutputStream(out)) {
                if (in == null) throw new IllegalStateException("No se pudo leer el archivo");
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            } catch (Exception e) {
                // A partial copy is removed so that installApk cannot find and send a broken file.
                out.delete();
                call.reject(message(e), e);
                return;
            }
            try {
                PackageManager pm = getContext().getPackageManager();
                // The copied archive is parsed with flags 0 for its package name and version; a
                // null result, or one without applicationInfo, means it is not a single APK.
                PackageInfo info = pm.getPackageArchiveInfo(out.getPath(), 0);
                if (info == null || info.applicationInfo == null) {
                    out.delete();
                    call.reject("Ese archivo no es una app de Android (APK). Los paquetes .apks o .xapk no se pueden instalar así.");
                    return;
                }
                ApplicationInfo a = info.applicationInfo;
                // An ApplicationInfo parsed from an archive has no source path set, so both paths
                // are pointed at the copy; loadLabel and loadIcon read the archive's resources
                // through them.
                a.sourceDir = a.publicSourceDir = out.getPath();
                JSObject ret = new JSObject();
                ret.put("cancelled", false);
                ret.put("file", displayName(uri));
                ret.put("pkg", info.packageName);
                ret.put("label", String.valueOf(a.loadLabel(pm)));
                ret.put("version", info.versionName == null ? "" : info.versionName);
                // size is the length of the copied file in bytes.
                ret.put("size", out.length());
                try {
                    Drawable icon = a.loadIcon(pm);
                    // Icon failures are ignored, so the result can lack icon while every other
                    // field is present.
                    ret.put("icon", DeviceToolsPlugin.png(icon, 96, 96));
                } catch (Exception ignored) {}
                call.resolve(ret);
            } catch (Exception e) {
                out.delete();
                call.reject(message(e), e);
            }
        }).start();
    }

    // Nombre "bonito" del archivo elegido (para que se entienda cuál se eligió sin mostrar la ruta rara).
    private String displayName(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Only the first row's DISPLAY_NAME is used; no row, a null cursor or an error falls
            // back to "app.apk".
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return "app.apk";
    }

    // Lee recursos por nombre ("tipo/nombre": string, bool, integer o array) de una app instalada en la tele:
    // baja su base.apk por esta conexión y los carga con Resources. No hace nada con ellos: quien llama es el
    // que sabe para qué los quiere.
    @PluginMethod
    public void resources(PluginCall call) {
        String pkg = call.getString("pkg", "");
        JSArray names = call.getArray("names", new JSArray());
        // The package must be a letter, then word characters, then at least one dotted part.
        // com.example.app passes, while anything with spaces or shell characters is refused before
        // it reaches the pm path command.
        if (!pkg.matches("[A-Za-z]\\w*(\\.\\w+)+")) { call.reject("Paquete no válido"); return; }
        io.execute(() -> {
            File apk = new File(getContext().getCacheDir(), "resources.apk");
            try {
                Dadb d = live();
                String base = null;
                // pm path prints one "package:" line per APK of the app, and only a path ending in
                // /base.apk is kept, so split APKs are not read. If several lines match, the last
                // one wins.
                for (String line : d.shell("pm path " + pkg).getAllOutput().split("\n")) {
                    String p = line.replace("package:", "").trim();
                    if (p.endsWith("/base.apk")) base = p;
                }
                if (base == null) throw new IllegalStateException(pkg + " no está instalada");
                // The base APK is pulled into a fixed cache file, which is deleted in finally.
                d.pull(apk, base);
                PackageManager pm = getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
                if (info == null || info.applicationInfo == null) throw new IllegalStateException("No se pudo leer " + pkg);
                ApplicationInfo a = info.applicationInfo;
                // The same source-path step as in pickApkResult, so that
                // getResourcesForApplication opens the pulled archive.
                a.sourceDir = a.publicSourceDir = apk.getPath();
                Resources res = pm.getResourcesForApplication(a);
                JSObject out = new JSObject();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String[] parts = name.split("/", 2);
                    // A name is split at its first slash into type and entry, so "string/app_name"
                    // looks up entry app_name of type string. Names without a slash, or not found,
                    // give 0 and are skipped.
                    int id = parts.length == 2 ? res.getIdentifier(parts[1], parts[0], info.packageName) : 0;
                    if (id == 0) continue;
                    // Types other than string, bool, integer and array are skipped silently even
                    // when the id exists; the result key is always the full name as requested.
                    switch (parts[0]) {
                        case "string": out.put(name, res.getString(id)); break;
                        case "bool": out.put(name, res.getBoolean(id)); break;
                        case "integer": out.put(name, res.getInteger(id)); break;
                        case "array":
                            JSArray arr = new JSArray();
                            for (String s : res.getStringArray(id)) arr.put(s);
                            out.put(name, arr);
                            break;
                    }
                }
                call.resolve(out);
            } catch (Exception e) {
                call.reject(message(e), e);
            } finally {
                apk.delete();
            }
        });
    }

    // Instala en la tele el APK elegido con pickApk (ya copiado a caché). Lo sobrescribe si ya existe ("-r"),
    // así que sirve tanto para una app nueva como para actualizar una que se tenía.
    @PluginMethod
    public void installApk(PluginCall call) {
        io.execute(() -> {
            File apk = new File(getContext().getCacheDir(), PICKED);
            try {
                // Installing needs an earlier pickApk; without the cached file this rejects before
                // touching the connection.
                if (!apk.exists()) throw new IllegalStateException("Elige antes el archivo");
                Dadb d = live();
                d.install(apk, "-r");
                call.resolve();
            } catch (Exception e) {
                String m = message(e);
                if (m.contains("INSUFFICIENT_STORAGE")) m = "La tele no tiene espacio para esta app";
                else if (m.contains("NO_MATCHING_ABIS")) m = "Esta APK no es para el procesador de esta tele";
                else if (m.contains("UPDATE_INCOMPATIBLE")) m = "Ya hay otra versión de esta app firmada por otro autor: desinstálala antes";
                else if (m.contains("OLDER_SDK") || m.contains("MIN_SDK")) m = "Esta app necesita una versión de Android más nueva que la de la tele";
                call.reject(m, e);
            } finally {
                // The cached APK is deleted after every attempt, success or failure, so another
                // try needs a new pick.
                apk.delete();
            }
        });
    }

    // Busca la tele en la red: barre en paralelo la subred /24 de cada interfaz IPv4 propia y prueba a abrir un
    // socket al puerto de la depuración (5555 por defecto). Devuelve el listado de los que contestan y nuestras
    // propias IPs; el que toque lo conecta luego el usuario.
    @PluginMethod
    public void scan(PluginCall call) {
        int port = call.getInt("port", 5555);
        // timeout is the connect timeout for each host, in milliseconds.
        int timeout = call.getInt("timeout", 400);
        new Thread(() -> {
            List<String> mine = new ArrayList<>();
            List<String> hosts = new ArrayList<>();
            for (InterfaceAddress ia : ownAddresses()) {
                byte[] a = ia.getAddress().getAddress();
                mine.add(ia.getAddress().getHostAddress());
                // Only the first three octets are used, so each interface is swept as a /24
                // whatever its real mask, hosts .1 to .254.
                String prefix = (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + ".";
                for (int i = 1; i < 255; i++) {
                    String h = prefix + i;
                    // Hosts shared by two interfaces on the same /24 are listed once.
                    if (!hosts.contains(h)) hosts.add(h);
                }
            }
            // Los que responden se quedan en una cola concurrente, porque escriben en ella muchos hilos a la vez.
            ConcurrentLinkedQueue<String> found = new ConcurrentLinkedQueue<>();
            // 48 probes run at once. With the 400 ms default, one /24 of 254 hosts takes six
            // rounds, about 2.4 seconds at worst.
            ExecutorService pool = Executors.newFixedThreadPool(48);
            for (String host : hosts)
                pool.execute(() -> {
                    // A host counts as found as soon as a TCP connect to the port succeeds. No ADB
                    // exchange happens here, and the socket is closed right away.
                    try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, port), timeout); found.add(host); }
                    catch (Exception ignored) {}
                });
            pool.shutdown();
            try {
                // Waits at most 30 seconds; found is then read as it stands, and probes still
                // running may be missing from it.
                pool.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still reports whatever was found.
                Thread.currentThread().interrupt();
            }
            JSArray out = new JSArray();
            for (String host : found) {
                JSObject tv = new JSObject();
                tv.put("host", host);
                // self marks a responder that is one of this phone's own addresses.
                tv.put("self", mine.contains(host));
                out.put(tv);
            }
            JSObject ret = new JSObject();
            ret.put("hosts", out);
            ret.put("own", new JSArray(mine));
            call.resolve(ret);
        }).start();
    }

    // Al pasar a segundo plano o volver, se cierra la conexión; live() la rehace en la siguiente llamada.
    @Override
    protected void handleOnPause() { io.execute(this::close); }

    /**
     * close is queued on io rather than run here, so it happens only between calls and never while
     * a task is using the connection.
     */
    @Override
    protected void handleOnResume() { io.execute(this::close); }

    /**
     * On destroy, close runs directly on the calling thread and io is then stopped with
     * shutdownNow, which interrupts the running task and leaves queued calls unrun.
     */
    @Override
    protected void handleOnDestroy() { close(); io.shutdownNow(); }
}
