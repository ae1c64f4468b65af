/*
 * A Robolectric shadow for the bridge's WebView that keeps every script the bridge evaluates, in
 * order, so that the example host reads each answer (Robolectric's own keeps only the last).
 * robolectric.properties names it.
 */
package app.wellavio.tv.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  private static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    synchronized (scripts) {
      scripts.add(script);
    }
  }

  /** The scripts evaluated since the last take. */
  static List<String> take() {
    synchronized (scripts) {
      List<String> s = new ArrayList<>(scripts);
      scripts.clear();
      return s;
    }
  }
}
