package app.wellavio.tv;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Herramientas del dispositivo expuestas al JS: capacidades, estado, apps,
 * RAM, entradas HDMI y DNS privado.
 */
@CapacitorPlugin(name = "DeviceTools")
public class DeviceToolsPlugin extends Plugin {

  private boolean hasUsageStats() {
    AppOpsManager ao = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
    // On API 29 and above the unsafe variant is used, with the same arguments as the older
    // checkOpNoThrow below it; only MODE_ALLOWED counts as granted.
    int mode = Build.VERSION.SDK_INT >= 29
        ? ao.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getContext().getPackageName())
        : ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getContext().getPackageName());
    return mode == AppOpsManager.MODE_ALLOWED;
  }

  private boolean hasSecureSettings() {
    return getContext().checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Permisos disponibles, fabricante, modelo, versión Android y si el dispositivo es una tele. */
  @PluginMethod
  public void capabilities(PluginCall call) {
    JSObject r = new JSObject();
    r.put("usageStats", hasUsageStats());
    r.put("secureSettings", hasSecureSettings());
    r.put("manufacturer", Build.MANUFACTURER);
    r.put("model", Build.MODEL);
    r.put("android", Build.VERSION.RELEASE);
    r.put("tv", isTv());
    // device = codename del dispositivo.
    r.put("device", Build.DEVICE);
    call.resolve(r);
  }

  private boolean isTv() {
    UiModeManager uim = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
    PackageManager pm = getContext().getPackageManager();
    // Either the current UI mode or the leanback feature is enough to count as a TV.
    return (uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  /**
   * Free RAM in bytes, read fresh on each call so freeRam can compare before and after.
   */
  private long availMem() {
    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    return mi.availMem;
  }

  /** Estado del sistema: RAM, almacenamiento y DNS privado. */
  @PluginMethod
  public void status(PluginCall call) {
    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
    JSObject r = new JSObject();
    r.put("memTotal", mi.totalMem);
    r.put("memAvailable", mi.availMem);
    r.put("storageTotal", sf.getTotalBytes());
    r.put("storageFree", sf.getAvailableBytes());
    // private_dns_mode: off | opportunistic (automático) | hostname (proveedor en
    // private_dns_specifier).
    r.put("dnsMode", Settings.Global.getString(getContext().getContentResolver(),
        "private_dns_mode"));
    r.put("dnsHost", Settings.Global.getString(getContext().getContentResolver(),
        "private_dns_specifier"));
    call.resolve(r);
  }

  /**
   * Lista de apps instaladas con etiqueta, tamaño y marcas de sistema.
   * Corre en un hilo aparte: queryStatsForPackage hace una llamada al sistema
   * por paquete.
   */
  @PluginMethod
  public void apps(PluginCall call) {
    // Runs off the calling thread because the loop makes several system calls per package.
    new Thread(() -> {
      try {
        PackageManager pm = getContext().getPackageManager();
        StorageStatsManager ssm = null;
        // Sizes need both usage-access permission and API 26, where StorageStatsManager first
        // exists; otherwise every app is listed without byte fields and "sizes" is false.
        if (hasUsageStats() && Build.VERSION.SDK_INT >= 26) {
          ssm = (StorageStatsManager) getContext().getSystemService(Context.STORAGE_STATS_SERVICE);
        }
        boolean canSize = ssm != null;
        // MATCH_DISABLED_COMPONENTS keeps disabled apps in the list, so their "enabled" flag can
        // be false.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS);
        JSArray arr = new JSArray();
        for (ApplicationInfo a : apps) {
          JSObject o = new JSObject();
          o.put("pkg", a.packageName);
          o.put("label", pm.getApplicationLabel(a).toString());
          o.put("system", (a.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
          o.put("updatedSystem", (a.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
          o.put("enabled", a.enabled);
          // Solo las que tienen pantalla de lanzamiento se pueden "abrir".
          boolean launchable = pm.getLeanbackLaunchIntentForPackage(a.packageName) != null
              || pm.getLaunchIntentForPackage(a.packageName) != null;
          o.put("launchable", launchable);
          if (canSize) {
            try {
              StorageStats st = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT,
                  a.packageName, Process.myUserHandle());
              o.put("appBytes", st.getAppBytes());
              // dataBytes incluye la caché: se resta para obtener el DATOS real.
              o.put("dataBytes", st.getDataBytes() - st.getCacheBytes());
              o.put("cacheBytes", st.getCacheBytes());
            } catch (Exception ignored) {
            }
          }
          arr.put(o);
        }
        JSObject r = new JSObject();
        r.put("apps", arr);
        r.put("sizes", canSize);
        call.resolve(r);
      } catch (Exception e) {
        call.reject(e.getMessage(), e);
      }
    }).start();
  }

  /** Etiqueta e icono real (data: URI PNG) de los paquetes pedidos. */
  @PluginMethod
  public void appInfo(PluginCall call) {
    final JSArray names = call.getArray("packages", new JSArray());
    // With no iconSize given, icons come out 96 by 96 pixels.
    final int size = call.getInt("iconSize", 96);
    new Thread(() -> {
      PackageManager pm = getContext().getPackageManager();
      JSObject out = new JSObject();
      try {
        for (int i = 0; i < names.length(); i++) {
          String pkg = names.getString(i);
          JSObject o = new JSObject();
          try {
            ApplicationInfo a = pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
            o.put("label", pm.getApplicationLabel(a).toString());
            o.put("icon", png(pm.getApplicationIcon(a), size, size));
          } catch (PackageManager.NameNotFoundException ignored) {
            // Paquete no encontrado: sale sin etiqueta ni icono.
          }
          // Every requested package gets a key, empty when it is not installed, so the caller can
          // tell the missing ones apart.
          out.put(pkg, o);
        }
        call.resolve(out);
      } catch (Exception e) {
        call.reject(e.getMessage(), e);
      }
    }).start();
  }

  /** Drawable de la app a data-URI PNG. */
  static String png(Drawable d, int w, int h) {
    Bitmap bmp;
    // Bitmap drawables are scaled directly; any other drawable, or one without a bitmap, is drawn
    // into a fresh ARGB_8888 canvas of w by h.
    if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
      bmp = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), w, h, true);
    } else {
      bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, w, h);
      d.draw(canvas);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 has no effect.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    return "data:image/png;base64,"
        + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  /** Cierra apps en segundo plano y devuelve la RAM libre antes y después. */
  @PluginMethod
  public void freeRam(PluginCall call) {
    new Thread(() -> {
      ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
      long before = availMem();
      String self = getContext().getPackageName();
      // Flag 0 lists only enabled apps, unlike apps() and appInfo().
      List<ApplicationInfo> apps = getContext().getPackageManager().getInstalledApplications(0);
      for (ApplicationInfo a : apps) {
        // Our own package is skipped so the app does not try to kill itself.
        if (!a.packageName.equals(self)) am.killBackgroundProcesses(a.packageName);
      }
      try {
        // The wait gives the system time to reclaim memory before "after" is read; if interrupted,
        // the flag is restored and the reading is taken early.
        Thread.sleep(1500);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
      JSObject r = new JSObject();
      r.put("before", before);
      r.put("after", availMem());
      call.resolve(r);
    }).start();
  }

  /** Lanza el diálogo de desinstalación del sistema (el usuario confirma). */
  @PluginMethod
  public void uninstall(PluginCall call) {
    String pkg = call.getString("pkg", "");
    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
    Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  /** Abre una app instalada, con preferencia por su lanzador de TV (leanback). */
  @PluginMethod
  public void launch(PluginCall call) {
    String pkg = call.getString("pkg", "");
    PackageManager pm = getContext().getPackageManager();
    // The TV launcher entry is tried first; the regular launcher is only the fallback.
    Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
    if (i == null) i = pm.getLaunchIntentForPackage(pkg);
    if (i == null) {
      call.reject("Esta app no tiene pantalla que abrir");
      return;
    }
    getContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    call.resolve();
  }

  /**
   * Abre la pantalla de información de una app en Ajustes, donde el usuario
   * puede forzar la parada o desactivarla.
   */
  @PluginMethod
  public void openAppDetails(PluginCall call) {
    String pkg = call.getString("pkg", "");
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  /** Entradas HDMI del TV Input Framework. */
  @PluginMethod
  public void inputs(PluginCall call) {
    JSArray arr = new JSArray();
    TvInputManager tim = (TvInputManager) getContext().getSystemService(Context.TV_INPUT_SERVICE);
    if (tim != null) {
      for (TvInputInfo t : tim.getTvInputList()) {
        // Only HDMI inputs are returned; tuners and other input types are skipped.
        if (t.getType() != TvInputInfo.TYPE_HDMI) continue;
        JSObject o = new JSObject();
        o.put("id", t.getId());
        // loadLabel devuelve CharSequence.
        o.put("label", String.valueOf(t.loadLabel(getContext())));
        o.put("passthrough", t.isPassthroughInput());
        o.put("parent", t.getParentId()); // id de la entrada padre, o null
        arr.put(o);
      }
    }
    JSObject r = new JSObject();
    r.put("inputs", arr);
    call.resolve(r);
  }

  /**
   * Cambia a la entrada pedida lanzando su URI de passthrough; si el sistema
   * lo rechaza, se avisa para que el usuario cambie con el mando.
   */
  @PluginMethod
  public void openInput(PluginCall call) {
    String id = call.getString("id", "");
    // The passthrough URI is built from the input id; an empty id still builds a URI, and a failed
    // launch ends in the reject below.
    Intent i = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(id))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("Esta tele no deja cambiar de entrada desde una app: "
          + "hazlo con el mando (botón Entradas).", e);
    }
  }

  /**
   * DNS privado: private_dns_mode=hostname con el host del proveedor, o
   * opportunistic (automático) en cualquier otro caso.
   */
  @PluginMethod
  public void setPrivateDns(PluginCall call) {
    // Without WRITE_SECURE_SETTINGS, writes to Settings.Global would fail, so the call is rejected
    // before anything is touched.
    if (!hasSecureSettings()) {
      call.reject("Falta el permiso WRITE_SECURE_SETTINGS: concédelo una vez "
          + "desde WellaVio en el PC o el móvil");
      return;
    }
    String mode = call.getString("mode", "off"); // hostname | off
    String host = call.getString("host", "");
    ContentResolver cr = getContext().getContentResolver();
    if ("hostname".equals(mode)) {
      // The specifier is written before the mode so that switching to hostname mode already finds
      // the provider host in place.
      Settings.Global.putString(cr, "private_dns_specifier", host);
      Settings.Global.putString(cr, "private_dns_mode", "hostname");
    } else {
      // Any mode other than "hostname", including the default "off", ends up as opportunistic.
      Settings.Global.putString(cr, "private_dns_mode", "opportunistic");
    }
    call.resolve();
  }
}
