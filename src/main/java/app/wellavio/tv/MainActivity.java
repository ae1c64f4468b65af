package app.wellavio.tv;

import android.graphics.Color;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Antes de super.onCreate para que los métodos queden registrados en el bridge.
    registerPlugin(AdbPlugin.class);
    // DeviceTools is registered under the name "DeviceTools" set in its annotation, which the JS
    // side must use.
    registerPlugin(DeviceToolsPlugin.class);
    registerPlugin(UpdaterPlugin.class);
    super.onCreate(savedInstanceState);
    load();
    // Fondo oscuro del WebView: evita el flash blanco al abrir.
    getBridge().getWebView().setBackgroundColor(Color.parseColor("#0B0C10"));
  }
}
