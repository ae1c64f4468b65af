/*
 * Stand-in for the TV, a device that the app reaches over network ADB: a plain ADB daemon on TCP
 * that speaks the wire protocol as dadb uses it (CNXN without auth, shell v2 with exit codes, sync
 * push and pull, exec: for installs). It runs each command with /bin/sh on the real files of the
 * folder ROOT, which stands for the TV's storage: /data, /sdcard and /system in a command or a sync
 * path are ROOT/data, ROOT/sdcard and ROOT/system. ROOT/system/bin holds small stand-ins for pm
 * (path; install, reading the APK with aapt), cmd (package install, the APK on stdin) and
 * screencap (-p FILE writes SCREEN, the PNG given at start). ROOT/system/build.prop holds the TV's
 * SDK level, ABIs and data size, which pm checks; edit it to make the TV another. Start it with
 *   java stubs/java/app/wellavio/tv/stubs/TvAdb.java ROOT SCREEN [PORT [ADDRESS]]
 * (port 5555 on loopback by default); it prints where it listens.
 */
package app.wellavio.tv.stubs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each accepted socket gets a daemon thread running serve, which reads 24-byte little-endian
 * headers and keeps a map of open streams. An OPEN starts another thread running shell, sync or
 * exec on a Stream; the link thread fills that Stream's queue with WRTE payloads, and replies go
 * out through send, locked on the link's output. close stops accepting, cuts the links and waits
 * for the acceptor.
 */
public final class TvAdb implements AutoCloseable {
  private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
      CLSE = 0x45534c43, WRTE = 0x45545257;
  private static final int MAX_PAYLOAD = 256 * 1024;
  private static final byte[] BANNER =
      "device::ro.product.model=TV stand-in;features=shell_v2,cmd".getBytes(StandardCharsets.UTF_8);
  /** An absolute TV path in a command: /data, /sdcard or /system at the start of a word. */
  private static final Pattern TV_PATH = Pattern.compile("(?<![\\w./-])/(data|sdcard|system)\\b");

  /** The folder that stands for the TV's storage. */
  public final File root;
  public final InetAddress address;
  public final int port;
  private final File screen;
  private final ServerSocket server;
  private final Thread acceptor;
  private final Set<Socket> links = ConcurrentHashMap.newKeySet();
  private final AtomicInteger ids = new AtomicInteger();

  public TvAdb(File root, File screen, InetAddress address, int port) throws IOException {
    this.root = root.getAbsoluteFile();
    this.screen = screen.getAbsoluteFile();
    File bin = new File(this.root, "system/bin");
    bin.mkdirs();
    new File(this.root, "data/local/tmp").mkdirs();
    new File(this.root, "data/app").mkdirs();
    script(new File(bin, "pm"), PM);
    script(new File(bin, "cmd"), CMD);
    script(new File(bin, "screencap"), SCREENCAP);
    File props = new File(this.root, "system/build.prop");
    if (!props.exists()) Files.writeString(props.toPath(), BUILD_PROP);
    server = new ServerSocket(port, 50, address);
    this.address = address;
    this.port = server.getLocalPort();
    acceptor = daemon(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          daemon(() -> serve(s));
        } catch (IOException e) {
          // closed
        }
      }
    });
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: TvAdb ROOT SCREEN.png [PORT [ADDRESS]]");
      System.exit(2);
    }
    InetAddress at = args.length > 3 ? InetAddress.getByName(args[3]) : InetAddress.getLoopbackAddress();
    TvAdb tv = new TvAdb(new File(args[0]), new File(args[1]), at, args.length > 2 ? Integer.parseInt(args[2]) : 5555);
    System.out.println("TV listening on " + at.getHostAddress() + ":" + tv.port + ", its files in " + tv.root);
    Thread.currentThread().join();
  }

  /** Cuts every open link, as a TV that went off the network would; new links are taken again. */
  public void drop() {
    for (Socket s : links) {
      try {
        s.close();
      } catch (IOException ignored) {
        // already gone
      }
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
    drop();
    try {
      acceptor.join(); // the port is free only once accept has returned
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r, "tv-adb");
    t.setDaemon(true);
    t.start();
    return t;
  }

  private static void script(File f, String text) throws IOException {
    Files.writeString(f.toPath(), text);
    f.setExecutable(true);
  }

  // ── the link: ADB messages ───────────────────────────────────────────────

  private void serve(Socket s) {
    links.add(s);
    Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    try (s; DataInputStream in = new DataInputStream(s.getInputStream())) {
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      while (true) {
        ByteBuffer h = ByteBuffer.wrap(in.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
        if (h.capacity() < 24) return;
        int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
        // The checksum and magic words are skipped and the length is not held to MAX_PAYLOAD,
        // whereas adbd checks the magic and rejects an oversized payload.
        byte[] data = in.readNBytes(h.getInt());
        if (cmd == CNXN) {
          send(out, CNXN, 0x01000000, MAX_PAYLOAD, BANNER);
        } else if (cmd == OPEN) {
          Stream st = new Stream(out, ids.incrementAndGet(), arg0);
          streams.put(st.local, st);
          // Every OPEN gets OKAY before its service is known; adbd answers an unknown service with
          // CLSE alone, but here it gets OKAY and then CLSE from open.
          send(out, OKAY, st.local, arg0, new byte[0]);
          String dest = new String(data, StandardCharsets.UTF_8).replace("\0", "");
          daemon(() -> open(st, dest, streams));
        } else if (cmd == WRTE) {
          Stream st = streams.get(arg1);
          if (st != null) {
            st.queue.add(data);
            send(out, OKAY, arg1, arg0, new byte[0]);
          }
        } else if (cmd == CLSE) {
          Stream st = streams.remove(arg1);
          if (st != null) st.queue.add(Stream.END);
        }
      }
    } catch (IOException e) {
      // the link went
    } finally {
      links.remove(s);
      for (Stream st : streams.values()) st.queue.add(Stream.END);
    }
  }

  private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
    int sum = 0;
    for (byte b : data) sum += b & 0xff;
    ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
    h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd);
    synchronized (out) {
      out.write(h.array());
      out.write(data);
      out.flush();
    }
  }

  /** One stream of a link: what the phone writes arrives in queue, and ends with END. */
  private static final class Stream extends InputStream {
    static final byte[] END = new byte[0];
    final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    final OutputStream out;
    final int local;
    final int remote;
    private byte[] chunk = new byte[0];
    private int at;

    Stream(OutputStream out, int local, int remote) {
      this.out = out;
      this.local = local;
      this.remote = remote;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      while (at == chunk.length) {
        if (chunk == END) return -1;
        try {
          chunk = queue.take();
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        at = 0;
      }
      int n = Math.min(len, chunk.length - at);
      System.arraycopy(chunk, at, b, off, n);
      at += n;
      return n;
    }

    void write(byte[] data, int from, int to) throws IOException {
      // Chunks go out without waiting for the host's OKAY, unlike adbd, which holds back a
      // stream's next WRTE until the last one is acknowledged.
      for (int i = from; i < to; i += 65536) send(out, WRTE, local, remote, Arrays.copyOfRange(data, i, Math.min(to, i + 65536)));
    }
  }

  // ── services ──────────────────────────────────────────────────────────────

  private void open(Stream st, String dest, Map<Integer, Stream> streams) {
    try {
      if (dest.startsWith("shell,v2,raw:")) shell(st, dest.substring("shell,v2,raw:".length()));
      else if (dest.equals("sync:")) sync(st);
      else if (dest.startsWith("exec:")) exec(st, dest.substring("exec:".length()));
    } catch (IOException | InterruptedException e) {
      // the link went
    }
    try {
      streams.remove(st.local);
      send(st.out, CLSE, st.local, st.remote, new byte[0]);
    } catch (IOException ignored) {
      // the link went
    }
  }

  private Process process(String command, boolean mergeErrors) throws IOException {
    Matcher m = TV_PATH.matcher(command);
    ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", m.replaceAll(Matcher.quoteReplacement(root.getPath()) + "$0"))
        .directory(root).redirectErrorStream(mergeErrors);
    Map<String, String> env = pb.environment();
    env.put("TV_ROOT", root.getPath());
    env.put("TV_SCREEN", screen.getPath());
    env.put("TV_KEYTOOL", System.getProperty("java.home") + "/bin/keytool");
    env.put("PATH", new File(root, "system/bin") + File.pathSeparator + env.get("PATH"));
    return pb.start();
  }

  /** shell v2: packets of an id (1 stdout, 2 stderr, 3 exit) and a length, then the bytes. */
  private void shell(Stream st, String command) throws IOException, InterruptedException {
    Process p = process(command, false);
    // Stdin is closed at once and nothing the host writes on the stream is read, unlike adbd's
    // shell v2, which passes stdin packets (id 0) to the command.
    p.getOutputStream().close();
    Thread errors = new Thread(() -> packets(p.getErrorStream(), st, 2));
    errors.start();
    packets(p.getInputStream(), st, 1);
    errors.join();
    st.write(new byte[] {3, 1, 0, 0, 0, (byte) p.waitFor()}, 0, 6);
  }

  private static void packets(InputStream in, Stream st, int id) {
    byte[] buf = new byte[65536 + 5];
    try (in) {
      for (int n; (n = in.read(buf, 5, 65536)) > 0; ) {
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(n);
        st.write(buf, 0, n + 5);
      }
    } catch (IOException ignored) {
      // the link went
    }
  }

  /** exec: the raw stream is the command's stdin, and its output comes back raw. */
  private void exec(Stream st, String command) throws IOException, InterruptedException {
    Process p = process(command, true);
    daemon(() -> {
      byte[] buf = new byte[65536];
      try (OutputStream in = p.getOutputStream()) {
        for (int n; (n = st.read(buf)) > 0; in.flush()) in.write(buf, 0, n);
      } catch (IOException ignored) {
        // the command stopped reading
      }
    });
    byte[] buf = new byte[65536];
    try (InputStream out = p.getInputStream()) {
      for (int n; (n = out.read(buf)) > 0; ) st.write(buf, 0, n);
    }
    p.waitFor();
  }

  /** sync: SEND path,mode then DATA… DONE, RECV path, QUIT; each request an id and a length. */
  private void sync(Stream st) throws IOException {
    DataInputStream in = new DataInputStream(st);
    while (true) {
      byte[] h = in.readNBytes(8);
      if (h.length < 8) return;
      String id = new String(h, 0, 4, StandardCharsets.US_ASCII);
      String arg = new String(in.readNBytes(le(h)), StandardCharsets.UTF_8);
      // The mode after the comma is not applied, and neither is the time carried by DONE, unlike
      // adbd, which applies both.
      if (id.equals("SEND")) receive(in, st, new File(root, arg.substring(0, arg.lastIndexOf(','))));
      else if (id.equals("RECV")) give(st, new File(root, arg));
      else return;
    }
  }

  private static int le(byte[] h) {
    return ByteBuffer.wrap(h, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  private static void receive(DataInputStream in, Stream st, File f) throws IOException {
    String failure = null;
    OutputStream out = null;
    try {
      f.getParentFile().mkdirs();
      out = new FileOutputStream(f);
    } catch (IOException e) {
      failure = e.getMessage();
    }
    while (true) {
      byte[] h = in.readNBytes(8);
      if (h.length < 8) throw new IOException("sync ended");
      if (new String(h, 0, 4, StandardCharsets.US_ASCII).equals("DONE")) break;
      byte[] data = in.readNBytes(le(h));
      if (out != null) out.write(data);
    }
    if (out != null) out.close();
    reply(st, failure == null ? "OKAY" : "FAIL", failure == null ? "" : failure);
  }

  private static void give(Stream st, File f) throws IOException {
    if (!f.isFile()) {
      reply(st, "FAIL", "No such file or directory");
      return;
    }
    byte[] buf = new byte[8 + 64000];
    try (InputStream in = new FileInputStream(f)) {
      for (int n; (n = in.readNBytes(buf, 8, 64000)) > 0; ) {
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).put("DATA".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        st.write(buf, 0, n + 8);
      }
    }
    reply(st, "DONE", "");
  }

  private static void reply(Stream st, String id, String message) throws IOException {
    byte[] m = message.getBytes(StandardCharsets.UTF_8);
    ByteBuffer b = ByteBuffer.allocate(8 + m.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(m.length).put(m);
    st.write(b.array(), 0, b.capacity());
  }

  // ── the TV's files ────────────────────────────────────────────────────────

  private static final String BUILD_PROP = """
      # The TV stand-in's settings, read by its pm: Android's SDK level, the processor's ABIs and
      # the bytes that /data holds.
      ro.build.version.sdk=30
      ro.product.cpu.abilist=arm64-v8a,armeabi-v7a,armeabi
      tv.data.bytes=4000000000
      """;

  /**
   * path prints a fixed /data/app/PKG/base.apk, while Android adds generated parts to the folder
   * names under /data/app.
   */
  private static final String PM = """
      #!/bin/sh
      # Stand-in for the TV's pm: path PKG, install [-r] [-d] FILE (on the files under $TV_ROOT).
      prop() { sed -n "s/^$1=//p" "$TV_ROOT/system/build.prop"; }
      fail() { echo "Failure [$1]"; exit 1; }
      certs() { "$TV_KEYTOOL" -printcert -jarfile "$1" 2>/dev/null | grep 'SHA256:'; }
      code() { c=$(aapt dump badging "$1" 2>/dev/null | sed -n "s/^package: .* versionCode='\\([0-9]*\\)'.*/\\1/p"); echo "${c:-0}"; }
      case "$1" in
      path)
        [ -f "$TV_ROOT/data/app/$2/base.apk" ] || exit 1
        echo "package:/data/app/$2/base.apk" ;;
      install)
        shift; down=
        while [ $# -gt 1 ]; do [ "$1" = -d ] && down=1; shift; done
        apk=$1
        info=$(aapt dump badging "$apk" 2>/dev/null) || fail "INSTALL_PARSE_FAILED_NOT_APK: $apk is not an APK"
        pkg=$(echo "$info" | sed -n "s/^package: name='\\([^']*\\)'.*/\\1/p")
        sdk=$(echo "$info" | sed -n "s/^sdkVersion:'\\([0-9]*\\)'/\\1/p")
        tv=$(prop ro.build.version.sdk)
        [ "${sdk:-1}" -le "$tv" ] || fail "INSTALL_FAILED_OLDER_SDK: Requires newer sdk version #$sdk (current version is #$tv)"
        abis=$(echo "$info" | sed -n "s/^native-code: //p" | tr -d "'")
        if [ -n "$abis" ]; then
          ok=
          for a in $abis; do case ",$(prop ro.product.cpu.abilist)," in *",$a,"*) ok=1 ;; esac; done
          [ -n "$ok" ] || fail "INSTALL_FAILED_NO_MATCHING_ABIS: Failed to extract native libraries, res=-113"
        fi
        old=$TV_ROOT/data/app/$pkg/base.apk
        if [ -f "$old" ]; then
          [ "$(certs "$old")" = "$(certs "$apk")" ] || fail "INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package $pkg signatures do not match previously installed version; ignoring!"
          [ -n "$down" ] || [ "$(code "$apk")" -ge "$(code "$old")" ] || fail "INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected on package $pkg"
        fi
        used=$(du -sb "$TV_ROOT/data" | cut -f1)
        [ $((used + $(stat -c %s "$apk"))) -le "$(prop tv.data.bytes)" ] || fail "INSTALL_FAILED_INSUFFICIENT_STORAGE"
        mkdir -p "$TV_ROOT/data/app/$pkg" && cp "$apk" "$old" && echo Success ;;
      *)
        echo "pm: not in this stand-in: $*" >&2; exit 1 ;;
      esac
      """;

  private static final String CMD = """
      #!/bin/sh
      # Stand-in for the TV's cmd: only package install -S SIZE [OPTIONS], with the APK on stdin.
      [ "$1 $2 $3" = "package install -S" ] || { echo "cmd: not in this stand-in: $*" >&2; exit 1; }
      size=$4; shift 4
      apk=$(mktemp --suffix=.apk)
      head -c "$size" > "$apk"
      pm install "$@" "$apk"; code=$?
      rm -f "$apk"; exit $code
      """;

  /**
   * Only -p FILE is taken; Android's screencap given no file writes the image to stdout.
   */
  private static final String SCREENCAP = """
      #!/bin/sh
      # Stand-in for the TV's screencap: -p FILE writes the screen, the PNG the stand-in was given.
      [ "$1" = -p ] && [ -n "$2" ] || { echo "usage: screencap -p FILE" >&2; exit 1; }
      cp "$TV_SCREEN" "$2"
      """;
}
