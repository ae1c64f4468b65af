/*
 * The example host: it starts the real MainActivity under Robolectric and plays the part of the
 * web layer, which is not in the sources. A plugin call goes to the bridge's "androidBridge"
 * interface as the JavaScript of native-bridge.js sends it, and the answers come back the way the
 * bridge gives them to the page, as window.Capacitor.fromNative(...) scripts (RecordingWebView).
 * Lines also reach FotosProvider through a ContentResolver and start FotosDream.
 */
package app.wellavio.tv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.UiModeManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.wellavio.tv.FotosDream;
import app.wellavio.tv.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.android.internal.policy.PhoneWindow;
import com.getcapacitor.MessageHandler;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

public class Host {
  private static final long TIMEOUT_MS = 60_000;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final Bridge bridge;
  private final MessageHandler androidBridge;
  private final Consumer<String> out;
  private final Map<String, String> listeners = new HashMap<>();
  private final Map<String, JSONObject> answers = new HashMap<>();
  /** Every event a listener got, as "Plugin.event {data}", in order. */
  public final List<String> events = new ArrayList<>();
  private ServiceController<FotosDream> dream;
  private int callbacks;
  /** The id and name of the call whose picker is open. */
  private String[] picking;

  private Host(Consumer<String> out) {
    this.out = out;
    TvInputs.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Starts MainActivity; what the lines give is handed to out. */
  public static Host start(Consumer<String> out) {
    return new Host(out);
  }

  /**
   * Calls a plugin method as the page would and waits for its answer: {success, data} or
   * {success: false, error: {message, code}}. addListener answers only with events.
   */
  public JSONObject call(String plugin, String method, JSONObject options) {
    String id = String.valueOf(++callbacks);
    JSObject message = new JSObject();
    message.put("type", "message");
    message.put("callbackId", id);
    message.put("pluginId", plugin);
    message.put("methodName", method);
    message.put("options", options);
    if (method.equals("addListener")) listeners.put(id, plugin + "." + options.optString("eventName"));
    forgetApks();
    androidBridge.postMessage(message.toString());
    if (method.equals("addListener")) return null;
    return await(id, plugin + "." + method);
  }

  /** The answer to call id; null while a picker that it opened waits for pick. */
  private JSONObject await(String id, String name) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!answers.containsKey(id)) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException("no answer to " + name);
      pump();
      ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
      if (started != null && started.requestCode >= 0) {
        picking = new String[] {id, name};
        return null;
      }
    }
    return answers.remove(id);
  }

  /**
   * Robolectric keeps each APK that it has opened by path for the whole run, where Android reads the
   * file again; the app reuses cache paths for other APKs (picked.apk, resources.apk), so the
   * entries under its data folder are dropped before each call.
   */
  private void forgetApks() {
    try {
      Class<?> cache = Class.forName("org.robolectric.res.android.ApkAssetsCache");
      Field f = cache.getDeclaredField("cachedApkAssetsPtrs");
      f.setAccessible(true);
      Method path = Class.forName(cache.getName() + "$Key").getMethod("path");
      String data = activity.getCacheDir().getParent();
      Map<?, ?> cached = (Map<?, ?>) f.get(null);
      List<Object> stale = new ArrayList<>();
      for (Object k : cached.keySet()) if (((String) path.invoke(k)).startsWith(data)) stale.add(k);
      cached.keySet().removeAll(stale);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper once, reads the bridge's answers and waits a little. */
  public void pump() {
    shadowOf(Looper.getMainLooper()).idle();
    for (String script : RecordingWebView.take()) {
      String prefix = "window.Capacitor.fromNative(";
      if (!script.startsWith(prefix)) continue;
      try {
        JSONObject a = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        String event = listeners.get(a.getString("callbackId"));
        if (event != null) {
          String line = event + " " + a.optJSONObject("data");
          events.add(line);
          out.accept("event " + line);
        } else {
          answers.put(a.getString("callbackId"), a);
        }
      } catch (Exception e) {
        throw new IllegalStateException(script, e);
      }
    }
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Runs one line and hands what it gives to out. */
  public void line(String line) throws Exception {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    String[] w = line.split("\\s+", 3);
    switch (w[0]) {
      case "content": content(w[1], w.length > 2 ? w[2] : ""); return;
      case "dream": dream(w[1], w.length > 2 ? w[2] : "0"); return;
      case "tv": tv(line.split("\\s+")); return;
      case "pick": pick(w.length > 1 ? line.substring(5).trim() : ""); return;
      case "pause": controller.pause().stop(); out.accept("paused"); return;
      case "resume": controller.restart().start().resume(); out.accept("resumed"); return;
      default:
    }
    JSONObject a = call(w[0], w[1], new JSONObject(w.length > 2 ? w[2] : "{}"));
    if (a == null) out.accept(w[0] + "." + w[1] + (w[1].equals("addListener") ? " listening" : " waits for pick"));
    else answer(w[0] + "." + w[1], a);
    for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) out.accept("started " + i.toUri(0));
  }

  private void answer(String name, JSONObject a) throws Exception {
    if (a.getBoolean("success")) out.accept(name + " resolve " + a.optJSONObject("data"));
    else out.accept(name + " reject " + a.opt("error"));
  }

  /** content query|update|delete|call|write URI [...], as adb shell content would. */
  private void content(String verb, String rest) throws Exception {
    String[] w = rest.split("\\s+", 2);
    Uri uri = Uri.parse(w[0]);
    String arg = w.length > 1 ? w[1] : null;
    android.content.ContentResolver r = activity.getContentResolver();
    // The caller is the shell, as with adb shell content, and the shell holds WRITE_SECURE_SETTINGS.
    // Robolectric checks a caller's permissions as the app's own, so they are the app's meanwhile.
    String secure = "android.permission.WRITE_SECURE_SETTINGS";
    boolean had = activity.checkSelfPermission(secure) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    shadowOf(activity.getApplication()).grantPermissions(secure);
    try {
      content(r, verb, uri, arg);
    } finally {
      if (!had) shadowOf(activity.getApplication()).denyPermissions(secure);
    }
  }

  private void content(android.content.ContentResolver r, String verb, Uri uri, String arg) throws Exception {
    switch (verb) {
      case "query":
        try (Cursor c = r.query(uri, null, null, null, null)) {
          while (c != null && c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
            out.accept("row " + row);
          }
        }
        out.accept("end");
        return;
      case "update": {
        ContentValues v = new ContentValues();
        JSONObject o = new JSONObject(arg);
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
          String key = k.next();
          v.put(key, o.get(key).toString());
        }
        out.accept("updated " + r.update(uri, v, null, null));
        return;
      }
      case "delete":
        out.accept("deleted " + r.delete(uri, null, null));
        return;
      case "call": {
        Bundle b = r.call(uri, arg, null, null);
        JSONObject o = new JSONObject();
        if (b != null) for (String k : b.keySet()) o.put(k, b.get(k));
        out.accept("result " + (b == null ? "null" : o.toString()));
        return;
      }
      case "write":
        try (ParcelFileDescriptor fd = r.openFileDescriptor(uri, "w");
            OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            FileInputStream in = new FileInputStream(arg)) {
          in.transferTo(os);
        }
        out.accept("written " + uri);
        return;
      default:
        throw new IllegalArgumentException(verb);
    }
  }

  /**
   * tv grant|revoke PERMISSION, tv usage allow|deny, tv television, tv memory TOTAL AVAILABLE,
   * tv storage TOTAL FREE (bytes), tv app PKG LABEL [leanback|launcher|none] [APP DATA CACHE bytes],
   * tv installs allow|deny, tv input ID TYPE LABEL [PARENT]: the TV's own state, as its system or adb would set it.
   */
  private void tv(String[] w) throws Exception {
    Application app = activity.getApplication();
    switch (w[1]) {
      case "grant": shadowOf(app).grantPermissions(w[2]); break;
      case "revoke": shadowOf(app).denyPermissions(w[2]); break;
      case "usage":
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
            w[2].equals("allow") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        break;
      case "television":
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        break;
      case "memory": {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = Long.parseLong(w[2]);
        mi.availMem = Long.parseLong(w[3]);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        break;
      }
      case "storage":
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
            (int) (Long.parseLong(w[2]) / 4096), 0, (int) (Long.parseLong(w[3]) / 4096));
        break;
      case "app":
        app(w[2], w[3], w.length > 4 ? w[4] : "launcher");
        if (w.length > 7) {
          StorageStats st = new StorageStats();
          st.codeBytes = Long.parseLong(w[5]);
          st.dataBytes = Long.parseLong(w[6]);
          st.cacheBytes = Long.parseLong(w[7]);
          shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
              .addStorageStats(StorageManager.UUID_DEFAULT, w[2], Process.myUserHandle(), st);
        }
        break;
      case "installs": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(w[2].equals("allow")); break;
      case "input": TvInputs.add(w[2], w[3], w[4], w.length > 5 ? w[5] : null); break;
      default: throw new IllegalArgumentException(w[1]);
    }
    out.accept("tv " + w[1]);
  }

  /** Installs a package on the TV (once), with a launcher activity of the given kind (or none). */
  public void app(String pkg, String label, String launcher) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    p.applicationInfo.nonLocalizedLabel = label;
    p.applicationInfo.enabled = true;
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    if (pm.getInternalMutablePackageInfo(pkg) == null) pm.installPackage(p);
    if (launcher.equals("none")) return;
    ComponentName c = new ComponentName(pkg, pkg + "." + launcher);
    pm.addActivityIfNotPresent(c);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(launcher.equals("leanback") ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(c, f);
  }

  /** dream start|show|stop|wait SECONDS: FotosDream as the system runs a screensaver. */
  private void dream(String verb, String arg) throws Exception {
    switch (verb) {
      case "start": {
        // Frames come only as the clock is moved on (a first one here, then dream wait).
        ShadowChoreographer.setPaused(true);
        dream = Robolectric.buildService(FotosDream.class).create();
        DreamService d = dream.get();
        // The system hands a dream the window of its DreamActivity, with what to run once that
        // window is attached (onDreamingStarted), then adds the window: here a PhoneWindow of the
        // service's own, through the same private hand-over.
        Window window = new PhoneWindow(d);
        WindowManager wm = (WindowManager) d.getSystemService(Context.WINDOW_SERVICE);
        window.setWindowManager(wm, null, "FotosDream");
        Field after = DreamService.class.getDeclaredField("mDispatchAfterOnAttachedToWindow");
        after.setAccessible(true);
        after.set(d, (Runnable) d::onDreamingStarted);
        Method created = DreamService.class.getDeclaredMethod("onWindowCreated", Window.class);
        created.setAccessible(true);
        created.invoke(d, window);
        wm.addView(window.getDecorView(), window.getAttributes());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        out.accept("dreaming");
        return;
      }
      case "show":
        out.accept("shows " + describe(dream.get().getWindow().getDecorView()));
        return;
      case "wait": {
        // The screensaver's clock runs on in 100 ms steps; after each, what its loader has in hand
        // is finished and handed over, as on a TV that keeps up.
        Field worker = FotosDream.class.getDeclaredField("worker");
        worker.setAccessible(true);
        for (int i = 0; i < Integer.parseInt(arg) * 10; i++) {
          shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
          ExecutorService w = (ExecutorService) worker.get(dream.get());
          if (w != null) w.submit(() -> { }).get();
          shadowOf(Looper.getMainLooper()).idle();
        }
        out.accept("waited " + arg + " s");
        return;
      }
      case "stop":
        // As the system wakes: the dream stops, its window goes and the service is destroyed.
        dream.get().onDreamingStopped();
        dream.get().getWindowManager().removeViewImmediate(dream.get().getWindow().getDecorView());
        dream.destroy();
        out.accept("stopped");
        return;
      default:
        throw new IllegalArgumentException(verb);
    }
  }

  /** The visible texts and pictures (their sizes) of a view tree. */
  public static JSONObject describe(View root) throws Exception {
    JSONObject o = new JSONObject();
    o.put("texts", new org.json.JSONArray());
    o.put("images", new org.json.JSONArray());
    walk(root, o);
    return o;
  }

  private static void walk(View v, JSONObject o) throws Exception {
    if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
    if (v instanceof TextView && ((TextView) v).length() > 0) o.getJSONArray("texts").put(((TextView) v).getText());
    if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
      o.getJSONArray("images").put(((ImageView) v).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) v).getDrawable().getIntrinsicHeight());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), o);
  }

  /**
   * Answers the picker that a plugin started, as the user picking the given files would, and
   * gives the answer of the call that opened it.
   */
  public JSONObject pick(String files) throws Exception {
    ShadowActivity s = shadowOf(activity);
    ShadowActivity.IntentForResult started = s.getNextStartedActivityForResult();
    if (started == null) throw new IllegalStateException("no picker is open");
    Intent data = new Intent();
    String[] f = files.isEmpty() ? new String[0] : files.split("\\s+");
    if (f.length == 1) data.setData(Uri.fromFile(new java.io.File(f[0])));
    else if (f.length > 1) {
      android.content.ClipData clip = android.content.ClipData.newRawUri("", Uri.fromFile(new java.io.File(f[0])));
      for (int i = 1; i < f.length; i++) clip.addItem(new android.content.ClipData.Item(Uri.fromFile(new java.io.File(f[i]))));
      data.setClipData(clip);
    }
    forgetApks();
    s.receiveResult(started.intent, f.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    out.accept("picked " + f.length);
    JSONObject a = await(picking[0], picking[1]);
    answer(picking[1], a);
    return a;
  }
}
