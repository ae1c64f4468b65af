/*
 * Starts the app through Host and checks that the Capacitor bridge has the Adb, DeviceTools and
 * Updater plugins registered and that its WebView background is #0B0C10.
 */
package app.wellavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import app.wellavio.tv.host.Host;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithThePluginsOnADarkBackground() {
    Bridge bridge = Host.start(line -> { }).bridge;
    for (String plugin : new String[] { "Adb", "DeviceTools", "Updater" })
      assertNotNull(plugin, bridge.getPlugin(plugin));
    // The shadow keeps the colour set on the WebView, compared here as the int from parseColor.
    assertEquals(Color.parseColor("#0B0C10"), shadowOf(bridge.getWebView()).getBackgroundColor());
  }
}
