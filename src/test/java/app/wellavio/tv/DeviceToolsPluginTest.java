/*
 * Robolectric tests for the DeviceTools plugin, each starting a fresh Host. Text commands passed
 * to host.line set up the fake device: usage access, granted permissions, memory, storage, apps
 * and TV inputs. host.call invokes a plugin method with JSON options and returns its JSON answer.
 * Assertions read that answer, Settings.Global, or the intents the host activity started. The data
 * and error helpers fix whether a call must succeed or fail, and on a mismatch they put the whole
 * answer in the failure message.
 */
package app.wellavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.wellavio.tv.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsPluginTest {
  /**
   * Sink for the lines the host prints. Host.start needs one, though no test in this class reads
   * it.
   */
  private final List<String> out = new ArrayList<>();
  private Host host;

  @Before
  public void start() {
    // Runs before every test, so each test's host.line commands start from a newly started host.
    host = Host.start(out::add);
  }

  /**
   * Asserts success and returns the data object. optJSONObject is used, so an answer without data
   * gives null rather than throwing.
   */
  private JSONObject data(String method, String options) throws Exception {
    JSONObject a = host.call("DeviceTools", method, new JSONObject(options));
    assertTrue(a.toString(), a.getBoolean("success"));
    return a.optJSONObject("data");
  }

  /**
   * Counterpart of data: asserts failure and returns error.message. getJSONObject throws if a
   * failed answer carries no error object.
   */
  private String error(String method, String options) throws Exception {
    JSONObject a = host.call("DeviceTools", method, new JSONObject(options));
    assertFalse(a.toString(), a.getBoolean("success"));
    return a.getJSONObject("error").getString("message");
  }

  /**
   * Takes the next started intent off the shadow's queue, or null when none is left. Each call
   * consumes one start, so a later call sees the following one.
   */
  private Intent started() {
    return shadowOf(host.activity).getNextStartedActivity();
  }

  /**
   * Permissions and the tv flag are all false after the deny command and turn true only through
   * host commands. The second host shows tv is also true from the leanback system feature alone,
   * with no tv television command sent.
   */
  @Test
  public void capabilitiesReportPermissionsAndATvByUiModeOrLeanback() throws Exception {
    host.line("tv usage deny");
    JSONObject c = data("capabilities", "{}");
    assertFalse(c.getBoolean("usageStats"));
    assertFalse(c.getBoolean("secureSettings"));
    assertFalse(c.getBoolean("tv"));
    host.line("tv usage allow");
    host.line("tv grant android.permission.WRITE_SECURE_SETTINGS");
    host.line("tv television");
    c = data("capabilities", "{}");
    assertTrue(c.getBoolean("usageStats"));
    assertTrue(c.getBoolean("secureSettings"));
    assertTrue(c.getBoolean("tv"));

    // A separate host with a no-op sink and no tv commands, so nothing granted on the first host
    // applies to it.
    Host phone = Host.start(line -> { });
    shadowOf(phone.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertTrue(phone.call("DeviceTools", "capabilities", new JSONObject()).getJSONObject("data").getBoolean("tv"));
  }

  /**
   * Values set by the memory and storage commands come back unchanged as longs. The DNS fields
   * echo Settings.Global under private_dns_mode and private_dns_specifier.
   */
  @Test
  public void statusGivesMemoryStorageAndPrivateDns() throws Exception {
    host.line("tv memory 2000000000 800000000");
    host.line("tv storage 8192000 4096000");
    Settings.Global.putString(host.activity.getContentResolver(), "private_dns_mode", "hostname");
    Settings.Global.putString(host.activity.getContentResolver(), "private_dns_specifier", "dns.example");
    JSONObject s = data("status", "{}");
    assertEquals(2000000000L, s.getLong("memTotal"));
    assertEquals(800000000L, s.getLong("memAvailable"));
    assertEquals(8192000L, s.getLong("storageTotal"));
    assertEquals(4096000L, s.getLong("storageFree"));
    assertEquals("hostname", s.getString("dnsMode"));
    assertEquals("dns.example", s.getString("dnsHost"));
  }

  /**
   * Linear scan for the entry whose pkg matches, so tests don't depend on list order. It fails
   * with the whole listing when the package is absent.
   */
  private JSONObject app(JSONObject apps, String pkg) throws Exception {
    JSONArray a = apps.getJSONArray("apps");
    for (int i = 0; i < a.length(); i++)
      if (a.getJSONObject(i).getString("pkg").equals(pkg)) return a.getJSONObject(i);
    throw new AssertionError(pkg + " not listed in " + apps);
  }

  /**
   * The command for com.tv.one gives 100, 200 and 50. The test expects appBytes 100, cacheBytes 50
   * and dataBytes 150, which is 200 minus the 50 of cache. The none category is expected to make
   * an app not launchable.
   */
  @Test
  public void appsListLabelsLaunchableAndSizesOnlyWithUsageAccess() throws Exception {
    host.line("tv app com.tv.one Uno leanback 100 200 50");
    host.line("tv app com.tv.two Dos none");
    host.line("tv usage allow");
    JSONObject apps = data("apps", "{}");
    assertTrue(apps.getBoolean("sizes"));
    JSONObject one = app(apps, "com.tv.one");
    assertEquals("Uno", one.getString("label"));
    assertTrue(one.getBoolean("launchable"));
    assertFalse(one.getBoolean("system"));
    assertEquals(100, one.getLong("appBytes"));
    assertEquals(150, one.getLong("dataBytes"));
    assertEquals(50, one.getLong("cacheBytes"));
    assertFalse(app(apps, "com.tv.two").getBoolean("launchable"));

    // Without usage access the sizes flag turns false, and entries drop the byte fields altogether
    // instead of reporting zero.
    host.line("tv usage deny");
    apps = data("apps", "{}");
    assertFalse(apps.getBoolean("sizes"));
    assertFalse(app(apps, "com.tv.one").has("appBytes"));
  }

  /**
   * A known package maps to its label and an icon given as a PNG data URI. A package that is not
   * installed maps to an empty object, and the call as a whole still succeeds.
   */
  @Test
  public void appInfoGivesLabelAndPngIconOrAnEmptyEntry() throws Exception {
    host.line("tv app com.tv.one Uno launcher");
    JSONObject info = data("appInfo", "{\"packages\":[\"com.tv.one\",\"no.such\"],\"iconSize\":16}");
    assertEquals("Uno", info.getJSONObject("com.tv.one").getString("label"));
    assertTrue(info.getJSONObject("com.tv.one").getString("icon").startsWith("data:image/png;base64,iVBOR"));
    assertEquals(0, info.getJSONObject("no.such").length());
  }

  @Test
  public void freeRamKillsOtherPackagesOnlyAndReportsBeforeAndAfter() throws Exception {
    ActivityManager am = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
    host.line("tv memory 2000 700");
    JSONObject r = data("freeRam", "{}");
    assertEquals(700, r.getLong("before"));
    assertEquals(700, r.getLong("after"));
    // The shadow records the package passed to killBackgroundProcesses, so null means the plugin
    // skipped its own package.
    assertNull("the app kills itself", shadowOf(am).getBackgroundPackage());
    host.line("tv app com.tv.one Uno launcher");
    data("freeRam", "{}");
    // Once another package exists it is the one killed.
    assertEquals("com.tv.one", shadowOf(am).getBackgroundPackage());
  }

  @Test
  public void launchPrefersTheLeanbackScreenAndRefusesAppsWithout() throws Exception {
    // The same package is registered under both launcher and leanback, so launch has a choice. The
    // expected class name is that of the leanback entry, and the intent must carry
    // FLAG_ACTIVITY_NEW_TASK.
    host.app("com.tv.one", "Uno", "launcher");
    host.app("com.tv.one", "Uno", "leanback");
    data("launch", "{\"pkg\":\"com.tv.one\"}");
    Intent i = started();
    assertEquals("com.tv.one.leanback", i.getComponent().getClassName());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    host.line("tv app com.tv.two Dos none");
    // An app registered with category none fails with this message, and the null from started()
    // confirms nothing was launched.
    assertEquals("Esta app no tiene pantalla que abrir", error("launch", "{\"pkg\":\"com.tv.two\"}"));
    assertNull(started());
  }

  @Test
  public void uninstallAndOpenAppDetailsStartTheSystemScreens() throws Exception {
    // Both calls succeed without the test registering the package and start system screens
    // addressed by a package: URI.
    data("uninstall", "{\"pkg\":\"com.tv.one\"}");
    Intent i = started();
    assertEquals(Intent.ACTION_DELETE, i.getAction());
    assertEquals("package:com.tv.one", i.getDataString());
    data("openAppDetails", "{\"pkg\":\"com.tv.one\"}");
    i = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals("package:com.tv.one", i.getDataString());
  }

  @Test
  public void inputsListOnlyHdmiAndOpenInputSwitchesOrAsksForTheRemote() throws Exception {
    // Of the three inputs only the two of type hdmi are listed, in the order added. The trailing
    // hw1 on the third command comes back as its parent, and the first hdmi input reports
    // passthrough true.
    host.line("tv input hw1 hdmi HDMI1");
    host.line("tv input tuner1 tuner Antena");
    host.line("tv input hw2 hdmi Consola hw1");
    JSONArray inputs = data("inputs", "{}").getJSONArray("inputs");
    assertEquals(2, inputs.length());
    assertEquals("HDMI1", inputs.getJSONObject(0).getString("label"));
    assertTrue(inputs.getJSONObject(0).getBoolean("passthrough"));
    assertEquals("hw1", inputs.getJSONObject(1).getString("parent"));

    // openInput starts ACTION_VIEW on the TV passthrough content URI built from the input id.
    data("openInput", "{\"id\":\"hw1\"}");
    Intent i = started();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("content://android.media.tv/passthrough/hw1", i.getDataString());
    // With checkActivities(true), starting an activity that no handler resolves throws. The same
    // openInput then fails, and its message asks the user to use the remote.
    shadowOf(host.activity.getApplication()).checkActivities(true);
    assertTrue(error("openInput", "{\"id\":\"hw1\"}").contains("hazlo con el mando"));
  }

  @Test
  public void setPrivateDnsNeedsSecureSettingsAndWritesHostnameOrOpportunistic() throws Exception {
    android.content.ContentResolver cr = host.activity.getContentResolver();
    // Without the grant the call fails and private_dns_mode stays unset.
    assertTrue(error("setPrivateDns", "{\"mode\":\"hostname\",\"host\":\"dns.example\"}")
        .startsWith("Falta el permiso WRITE_SECURE_SETTINGS"));
    assertNull(Settings.Global.getString(cr, "private_dns_mode"));
    host.line("tv grant android.permission.WRITE_SECURE_SETTINGS");
    data("setPrivateDns", "{\"mode\":\"hostname\",\"host\":\"dns.example\"}");
    assertEquals("hostname", Settings.Global.getString(cr, "private_dns_mode"));
    assertEquals("dns.example", Settings.Global.getString(cr, "private_dns_specifier"));
    // Mode off is written as opportunistic, not as off.
    data("setPrivateDns", "{\"mode\":\"off\"}");
    assertEquals("opportunistic", Settings.Global.getString(cr, "private_dns_mode"));
  }
}
