/*
 * A stand-in for the TV's input service ("tv_input"), which Robolectric does not have: the
 * TvInputManager that DeviceToolsPlugin reads lists the inputs added here, as the TV input
 * framework would list the TV's ports. Every other call of the service answers nothing.
 */
package app.wellavio.tv.host;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public final class TvInputs {
  private static final List<TvInputInfo> inputs = new ArrayList<>();

  private TvInputs() {
  }

  /** Publishes the service, with no inputs yet; done before the app first asks for it. */
  static void install() {
    inputs.clear();
    Object service = Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
        new Class<?>[] { ITvInputManager.class }, (proxy, method, args) -> {
          if (method.getName().equals("getTvInputList")) return new ArrayList<>(inputs);
          Class<?> r = method.getReturnType();
          if (r == boolean.class) return false;
          if (r == int.class) return 0;
          if (r == long.class) return 0L;
          return null;
        });
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
        (ITvInputManager) service);
  }

  /** Adds an input of the given type (a TvInputInfo TYPE_ name: hdmi, tuner, ...). */
  public static void add(String id, String type, String label, String parentId) throws Exception {
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "android";
    ri.serviceInfo.name = "TvInputService";
    int t = TvInputInfo.class.getField("TYPE_" + type.toUpperCase()).getInt(null);
    for (Constructor<?> c : TvInputInfo.class.getDeclaredConstructors()) {
      if (c.getParameterCount() != 18) continue;
      c.setAccessible(true);
      // service, id, type, hardware, label, labelResId, three icons, setup activity, can record,
      // can pause recording, tuner count, HDMI device, on an HDMI switch, position, parent, extras
      inputs.add((TvInputInfo) c.newInstance(ri, id, t, t != TvInputInfo.TYPE_TUNER, label, 0,
          null, null, null, null, false, false, 0, null, parentId != null, 0, parentId, null));
    }
  }
}
