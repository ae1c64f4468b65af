/*
 * Tests the Adb plugin end to end. Before each test a TvAdb is started over a temporary folder,
 * with a PNG as the TV's screen, the real MainActivity is started through Host, and the plugin is
 * connected to the TvAdb's port. Calls go through Host.call as the page would send them, pickers
 * are answered with host.pick, and each answer is checked by its success flag, its data or its
 * error message. APKs for the install tests are packed with aapt from src/test/resources/tvapp,
 * and the scan test runs ExampleHost inside network namespaces of its own.
 */
package app.wellavio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import app.wellavio.tv.host.Host;
import app.wellavio.tv.stubs.TvAdb;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdbPluginTest {
  /**
   * The message a shell call rejects with once the TV link has gone under it; the call after it
   * reconnects.
   */
  private static final String LOST = "Se ha perdido la conexión con la tele: vuelve a intentarlo.";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final List<String> out = new ArrayList<>();
  private TvAdb tv;
  private Host host;
  private File screen;

  @Before
  public void start() throws Exception {
    // 320x180, the size the screenshot test expects as the TV's; the picker tests also use it as a
    // third photo and as a file that is not an APK.
    screen = FotosTest.image(folder, "screen.png", 320, 180, Bitmap.CompressFormat.PNG);
    // Its listening port is read back from tv.port; installed() and the file checks look under
    // tv.root.
    tv = new TvAdb(folder.newFolder("tv"), screen, InetAddress.getLoopbackAddress(), 0);
    host = Host.start(out::add);
    // Every test starts connected, so a failed connect fails before the test body runs.
    assertTrue(call("connect", "{\"host\":\"127.0.0.1\",\"port\":" + tv.port + "}").getBoolean("success"));
  }

  @After
  public void stop() throws Exception {
    tv.close();
  }

  /** The small app of src/test/resources/tvapp, packed by aapt with the given options. */
  private File apk(String name, String... options) throws Exception {
    File f = new File(folder.getRoot(), name);
    // The APK is written to the folder root under name, overwritten if there (-f); this needs aapt
    // on the PATH and framework-res.apk at that path.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-M", "src/test/resources/tvapp/AndroidManifest.xml",
        "-S", "src/test/resources/tvapp/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath()));
    // Extra options such as --version-name 1.3 or --min-sdk-version 31 change what the packed app
    // declares.
    cmd.addAll(List.of(options));
    run(cmd.toArray(new String[0]));
    return f;
  }

  private static String run(String... cmd) throws Exception {
    // Errors are merged into the output so that a failing command shows everything in the
    // assertion message.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the process never blocks on a full pipe.
    String text = new String(p.getInputStream().readAllBytes());
    // A non-zero exit fails the test, with the output as its message.
    assertEquals(text, 0, p.waitFor());
    return text;
  }

  private File installed(String pkg) {
    // Where the TV keeps an installed package's APK; tests copy files here to put an app on the
    // TV.
    return new File(tv.root, "data/app/" + pkg + "/base.apk");
  }

  private JSONObject call(String method, String options) throws Exception {
    // Gives null for addListener or while a picker waits; pickApk and pickPhotos callers drop that
    // null and take the answer from host.pick.
    return host.call("Adb", method, new JSONObject(options));
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A resolve without data gives an empty object, so callers can read fields without a null
    // check.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private String refusedShell(String command) throws Exception {
    return error(call("shell", new JSONObject().put("command", command).toString()));
  }

  /** pickApk answered with the file, then installApk: null when it installs, else its message. */
  private String pickAndInstall(File apk) throws Exception {
    // The null this gives is dropped; the pick's answer must succeed before installApk runs.
    call("pickApk", "{}");
    data(host.pick(apk.getPath()));
    JSONObject a = call("installApk", "{}");
    return a.getBoolean("success") ? null : error(a);
  }

  @Test
  public void connectWithoutHostFindsLoopbackAndDisconnectEndsTheLink() throws Exception {
    // With no host given, connect finds the TV on loopback and reports the address it chose.
    JSONObject c = data(call("connect", "{\"port\":" + tv.port + "}"));
    assertEquals("{\"connected\":true,\"host\":\"127.0.0.1\"}", c.toString());
    data(call("disconnect", "{}"));
    // After disconnect the shell is refused with the no-link message instead of reconnecting.
    assertEquals("Sin conexión con la depuración", refusedShell("echo ok"));
    // With the TV closed the port no longer answers, so connect rejects with a message that starts
    // with the host and a colon.
    tv.close();
    assertTrue(error(call("connect", "{\"host\":\"127.0.0.1\",\"port\":" + tv.port + "}")).startsWith("127.0.0.1: "));
  }

  @Test
  public void shellGivesOutputAndExitCodeAndReconnectsAfterPauseOrALostLink() throws Exception {
    // The whole line runs in one shell: cd applies to ls, which lists only tmp there, and exit 3
    // becomes exitCode.
    JSONObject r = data(call("shell", "{\"command\":\"cd /data/local && echo hi; ls; exit 3\"}"));
    assertEquals("hi\ntmp\n", r.getString("output"));
    assertEquals(3, r.getInt("exitCode"));
    // Leaving and coming back must not lose the link: the next shell call still works.
    host.line("pause");
    host.line("resume");
    assertEquals("ok\n", data(call("shell", "{\"command\":\"echo ok\"}")).getString("output"));
    // After a dropped link the first call rejects with LOST and the second reconnects.
    tv.drop();
    assertEquals(LOST, refusedShell("echo ok"));
    assertEquals("ok\n", data(call("shell", "{\"command\":\"echo ok\"}")).getString("output"));

    // A TV that takes the link but refuses the shell: each failed reconnect closes its link.
    host.line("pause");
    // Closing the TV frees its port for the refusing socket on the same port.
    tv.close();
    try (ServerSocket refusing = new ServerSocket(tv.port, 50, InetAddress.getLoopbackAddress())) {
      AtomicInteger links = refuseEveryStream(refusing);
      // Both attempts fail the same way, and each must close the link it opened.
      for (int i = 0; i < 2; i++) assertEquals("No hay conexión con la tele. ¿Está encendida y en la misma Wi-Fi?", refusedShell("echo ok"));
      // Gives the plugin up to 5 s, in 100 ms steps, to close every link.
      for (int i = 0; i < 50 && links.get() > 0; i++) Thread.sleep(100);
      assertEquals("links the phone still holds", 0, links.get());
    }
  }

  /** Answers each link's CNXN and each OPEN with CLSE; counts the links the phone has not closed. */
  private static AtomicInteger refuseEveryStream(ServerSocket server) {
    // Accepted links minus those whose reading thread has ended.
    AtomicInteger links = new AtomicInteger();
    new Thread(() -> {
      while (true) {
        Socket s;
        try {
          // accept throws once the server socket is closed at the end of the test's try block,
          // which ends this thread.
          s = server.accept();
        } catch (Exception e) {
          return;
        }
        links.incrementAndGet();
        new Thread(() -> {
          try (s; DataInputStream in = new DataInputStream(s.getInputStream())) {
            // Each message is read as a 24-byte header; a shorter read means the stream ended.
            for (byte[] h; (h = in.readNBytes(24)).length == 24; ) {
              ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
              // The payload length is the int at byte 12 of the header, and the payload is
              // skipped.
              int cmd = b.getInt(), arg0 = b.getInt();
              in.readNBytes(b.getInt(12));
              boolean cnxn = cmd == 0x4e584e43;
              // Only a CNXN reply carries a banner, one offering shell_v2.
              byte[] banner = cnxn ? "device::features=shell_v2".getBytes() : new byte[0];
              // CNXN back to a CNXN, and CLSE to anything else, such as an OPEN.
              s.getOutputStream().write(ByteBuffer.allocate(24 + banner.length).order(ByteOrder.LITTLE_ENDIAN)
                  .putInt(cnxn ? cmd : 0x45534c43).putInt(cnxn ? 0x01000000 : 0).putInt(cnxn ? 4096 : arg0)
                  .putInt(banner.length).putInt(0).putInt(0).put(banner).array());
            }
          } catch (Exception ignored) {
            // the link went
          }
          // Reached when the phone closes its end or the read fails.
          links.decrementAndGet();
        }).start();
      }
    }).start();
    return links;
  }

  @Test
  public void screenshotIsScaledToTheWidthAndGivesTheTvSize() throws Exception {
    // Width 160 scales the 320x180 screen to 160x90, keeping its shape, while width and height
    // report the TV's full size.
    JSONObject s = data(call("screenshot", "{\"width\":160}"));
    assertEquals(320, s.getInt("width"));
    assertEquals(180, s.getInt("height"));
    // The image comes as a JPEG data URL; the prefix is cut off before decoding.
    byte[] jpg = Base64.decode(s.getString("image").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
    Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    assertEquals(160 + "x" + 90, b.getWidth() + "x" + b.getHeight());
    // The capture file left on the TV is removed afterwards.
    assertFalse(new File(tv.root, "data/local/tmp/wellavio-shot.png").exists());
  }

  @Test
  public void pushSendsTextAndAssetsOnlyToANameUnderDataLocalTmp() throws Exception {
    data(call("push", "{\"text\":\"año\",\"remote\":\"/data/local/tmp/a.txt\"}"));
    // readString reads UTF-8, so the ñ must arrive as UTF-8.
    assertEquals("año", Files.readString(new File(tv.root, "data/local/tmp/a.txt").toPath()));
    data(call("push", "{\"asset\":\"index.html\",\"remote\":\"/data/local/tmp/index.html\"}"));
    assertArrayEquals(Files.readAllBytes(new File("src/main/assets/public/index.html").toPath()),
        Files.readAllBytes(new File(tv.root, "data/local/tmp/index.html").toPath()));
    // A subfolder, a path outside /data/local/tmp and a name with a space are each refused.
    for (String remote : new String[] {"/data/local/tmp/x/a.txt", "/sdcard/a.txt", "/data/local/tmp/a b"})
      assertEquals("Destino no válido", error(call("push", new JSONObject().put("text", "x").put("remote", remote).toString())));
    // A name climbing out with ../ is refused for assets and for photos alike.
    assertEquals("Archivo no válido", error(call("push", "{\"asset\":\"../index.html\",\"remote\":\"/data/local/tmp/a\"}")));
    assertEquals("Foto no válida", error(call("push", "{\"photo\":\"../a.jpg\",\"remote\":\"/data/local/tmp/a\"}")));
  }

  @Test
  public void pickedPhotosAreReducedUprightUpToMaxAndPushedOnce() throws Exception {
    // 200x100 but tagged as turned 90 degrees, so upright it is 100x200.
    File rot = FotosTest.image(folder, "rot.jpg", 200, 100, Bitmap.CompressFormat.JPEG);
    ExifInterface exif = new ExifInterface(rot.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // 3840x1080; it comes out as 1920x540, the same shape.
    File big = FotosTest.image(folder, "big.png", 3840, 1080, Bitmap.CompressFormat.PNG);
    call("pickPhotos", "{\"max\":2}");
    // Three files against max 2: the first two are kept as 0.jpg and 1.jpg, and the third counts
    // in over.
    JSONObject p = data(host.pick(rot + " " + big + " " + screen));
    assertEquals("{\"cancelled\":false,\"photos\":[\"0.jpg\",\"1.jpg\"],\"failed\":0,\"over\":1}", p.toString());
    // The kept photos live under the no-backup files folder, in fotos.
    File fotos = new File(host.activity.getNoBackupFilesDir(), "fotos");
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(new File(fotos, "0.jpg").getPath(), o);
    assertEquals("100x200", o.outWidth + "x" + o.outHeight);
    BitmapFactory.decodeFile(new File(fotos, "1.jpg").getPath(), o);
    assertEquals("1920x540", o.outWidth + "x" + o.outHeight);
    // The pushed bytes must equal the stored file, and a second push of the same name is refused.
    byte[] sent = Files.readAllBytes(new File(fotos, "1.jpg").toPath());
    data(call("push", "{\"photo\":\"1.jpg\",\"remote\":\"/data/local/tmp/1.jpg\"}"));
    assertArrayEquals(sent, Files.readAllBytes(new File(tv.root, "data/local/tmp/1.jpg").toPath()));
    assertEquals("Foto no válida", error(call("push", "{\"photo\":\"1.jpg\",\"remote\":\"/data/local/tmp/1.jpg\"}")));
  }

  @Test
  public void iconAndResourcesAreReadFromTheAppOnTheTv() throws Exception {
    // The app counts as installed on the TV once its APK sits at the data/app path.
    installed("com.example.tvapp").getParentFile().mkdirs();
    Files.copy(apk("tvapp.apk").toPath(), installed("com.example.tvapp").toPath());
    JSONObject i = data(call("icon", "{\"pkg\":\"com.example.tvapp\",\"size\":48}"));
    assertEquals("Tele Demo", i.getString("label"));
    assertTrue(i.getString("icon").length() > 100);
    JSONObject r = data(call("resources", "{\"pkg\":\"com.example.tvapp\",\"names\":"
        + "[\"string/app_name\",\"bool/is_tv\",\"integer/columns\",\"array/channels\",\"string/none\",\"app_name\"]}"));
    // string/none and app_name, a name without a type, are left out of the answer; replace undoes
    // the JSON escaping of slashes.
    assertEquals("{\"string/app_name\":\"Tele Demo\",\"bool/is_tv\":true,\"integer/columns\":4,\"array/channels\":[\"Uno\",\"Dos\"]}",
        r.toString().replace("\\/", "/"));
    assertEquals("com.example.other no está instalada", error(call("resources", "{\"pkg\":\"com.example.other\"}")));
    // A name without a dot, one with a semicolon and one starting with a digit are each refused by
    // both methods.
    for (String pkg : new String[] {"tvapp", "com.example.tvapp;reboot", "1com.example"}) {
      assertEquals("Paquete no válido", error(call("resources", new JSONObject().put("pkg", pkg).toString())));
      assertEquals("Paquete no válido", error(call("icon", new JSONObject().put("pkg", pkg).toString())));
    }
  }

  @Test
  public void installSelfSendsThisAppUnlessTheTvHasANewerOne() throws Exception {
    data(call("installSelf", "{}"));
    // installSelf must send this app's own APK, byte for byte, to the TV's data/app path.
    assertArrayEquals(Files.readAllBytes(new File(host.activity.getApplicationInfo().sourceDir).toPath()),
        Files.readAllBytes(installed("app.wellavio.tv").toPath()));
    // The tvapp renamed to this app's package with version code 99 stands on the TV as a newer
    // install.
    Files.copy(apk("newer.apk", "--rename-manifest-package", "app.wellavio.tv", "--version-code", "99").toPath(),
        installed("app.wellavio.tv").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    assertEquals("La tele ya tiene una versión de WellaVio más nueva que la de este móvil", error(call("installSelf", "{}")));
  }

  @Test
  public void pickedApkShowsItsLabelVersionAndIconAndInstalls() throws Exception {
    call("pickApk", "{}");
    // The pick's answer already gives the package, label, version and a PNG icon before anything
    // is installed.
    JSONObject p = data(host.pick(apk("tvapp.apk", "--version-name", "1.3").getPath()));
    assertEquals("com.example.tvapp Tele Demo 1.3", p.getString("pkg") + " " + p.getString("label") + " " + p.getString("version"));
    assertTrue(p.getString("icon").startsWith("data:image/png;base64,"));
    data(call("installApk", "{}"));
    assertTrue(installed("com.example.tvapp").isFile());
    // The picked APK is used up by the install, so a second installApk asks for a file first.
    assertEquals("Elige antes el archivo", error(call("installApk", "{}")));
    call("pickApk", "{}");
    // A PNG is refused at the pick itself: the pickApk call rejects.
    assertEquals("Ese archivo no es una app de Android (APK). Los paquetes .apks o .xapk no se pueden instalar así.",
        error(host.pick(screen.getPath())));
  }

  @Test
  public void installApkExplainsWhyTheTvRefusesIt() throws Exception {
    assertEquals("Esta app necesita una versión de Android más nueva que la de la tele",
        pickAndInstall(apk("new.apk", "--min-sdk-version", "31")));
    File x86 = apk("x86.apk");
    // Closing the zip file system writes the added lib/x86 native library into the APK.
    try (FileSystem zip = FileSystems.newFileSystem(x86.toPath())) {
      Files.createDirectories(zip.getPath("lib/x86"));
      Files.write(zip.getPath("lib/x86/libtv.so"), new byte[] {0x7f, 'E', 'L', 'F'});
    }
    assertEquals("Esta APK no es para el procesador de esta tele", pickAndInstall(x86));
    File unsigned = apk("tvapp.apk");
    // The same package, unsigned, installs.
    assertEquals(null, pickAndInstall(unsigned));
    File signed = apk("signed.apk");
    String bin = System.getProperty("java.home") + "/bin/";
    String keys = new File(folder.getRoot(), "keys").getPath();
    // A fresh key, so the signed build differs from the unsigned one that went in above and is
    // refused.
    run(bin + "keytool", "-genkeypair", "-keystore", keys, "-storepass", "secret", "-alias", "a", "-keyalg", "RSA", "-dname", "CN=a");
    run(bin + "jarsigner", "-keystore", keys, "-storepass", "secret", signed.getPath(), "a");
    assertEquals("Ya hay otra versión de esta app firmada por otro autor: desinstálala antes", pickAndInstall(signed));
    // With tv.data.bytes=1000 in build.prop, the APK that installed above is refused for lack of
    // space.
    Files.writeString(new File(tv.root, "system/build.prop").toPath(), "ro.build.version.sdk=30\ntv.data.bytes=1000\n");
    assertEquals("La tele no tiene espacio para esta app", pickAndInstall(unsigned));
  }

  @Test
  public void scanFindsTheTvInANetworkOfItsOwn() throws Exception {
    // The phone and the TV each in a network namespace of their own, joined by a veth pair.
    File calls = folder.newFile("calls");
    // ExampleHost runs this one line, through -Dcalls.
    Files.writeString(calls.toPath(), "Adb scan {}\n");
    String java = System.getProperty("java.home") + "/bin/java";
    String script = String.join("\n",
        "set -e; ip link set lo up",
        "ip link add phone type veth peer name tv",
        "ip addr add 10.77.0.1/24 dev phone; ip link set phone up",
        "unshare -n bash -c 'until ip link show tv >/dev/null 2>&1; do sleep 0.1; done",
        "  ip addr add 10.77.0.9/24 dev tv; ip link set tv up",
        "  exec " + java + " stubs/java/app/wellavio/tv/stubs/TvAdb.java \"$0\" \"$1\" 5555 10.77.0.9' "
            + new File(folder.getRoot(), "tv2") + " " + screen + " >&2 &",
        "TV=$!; trap 'kill $TV' EXIT",
        "until [ \"$(readlink /proc/$TV/ns/net)\" != \"$(readlink /proc/self/ns/net)\" ]; do sleep 0.1; done",
        "ip link set tv netns $TV",
        "for i in $(seq 600); do (: </dev/tcp/10.77.0.9/5555) 2>/dev/null && break; sleep 0.1; done",
        java + " -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dcalls=" + calls
            + " -cp " + System.getProperty("java.class.path") + " org.junit.runner.JUnitCore app.wellavio.tv.host.ExampleHost");
    // The TV's folder must exist before the script starts TvAdb on it.
    new File(folder.getRoot(), "tv2").mkdirs();
    // Needs the rights to create network namespaces; a non-zero exit fails the test.
    String printed = run("unshare", "-n", "bash", "-c", script);
    assertTrue(printed, printed.contains("Adb.scan resolve {\"hosts\":[{\"host\":\"10.77.0.9\",\"self\":false}],\"own\":[\"10.77.0.1\"]}"));
  }
}
