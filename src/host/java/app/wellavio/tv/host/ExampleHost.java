/*
 * The start: `tools/host.sh [FILE]` runs this under Robolectric. It reads lines from FILE, or from
 * stdin, and prints what each gives:
 *   Plugin method {json options}     e.g. Adb connect {"host":"127.0.0.1","port":5555}
 *   content query|update|delete|call|write URI [json values | method | local file]
 *   dream start|show|stop            FotosDream as the system starts a screensaver
 *   pick FILE...                     answers the picker a plugin opened (none given: cancelled)
 *   pause | resume                   the activity leaves and comes back
 */
package app.wellavio.tv.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import app.wellavio.tv.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  @Test
  public void run() throws Exception {
    String file = System.getProperty("calls");
    // The update server's stand-in (stubs/) is trusted when its store is given.
    if (System.getenv("WELLAVIO_TRUST") != null) UpdateServer.trust(new java.io.File(System.getenv("WELLAVIO_TRUST")));
    Host host = Host.start(System.out::println);
    try (BufferedReader in = file == null || file.isEmpty()
        ? new BufferedReader(new InputStreamReader(System.in))
        : Files.newBufferedReader(Path.of(file))) {
      for (String line; (line = in.readLine()) != null; ) {
        try {
          host.line(line);
        } catch (Exception e) {
          System.out.println("error " + e);
        }
      }
    }
  }
}
