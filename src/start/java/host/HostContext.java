// Host's part of the start and of the app's tests: binds each service the app and its libraries bind to its real
// implementation, created once, as Android does; Robolectric alone hands a null binder to every bindService.
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import com.welnemex.Variable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
  private static final Map<String, Service> SERVICES = new HashMap<>();

  @Implementation
  @Override
  @SuppressWarnings("unchecked")
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    ComponentName name = intent.getComponent();
    new Handler(Looper.getMainLooper()).post(() -> {
      Service service = SERVICES.get(name.getClassName());
      if (service == null) {
        try {
          Class<Service> type = (Class<Service>) Class.forName(name.getClassName());
          service = Robolectric.buildService(type, intent).create().get();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        SERVICES.put(name.getClassName(), service);
      }
      connection.onServiceConnected(name, service.onBind(intent));
    });
    return true;
  }

  /** A new process: no service bound yet, and none of the SDK's process-wide singletons. */
  @Resetter
  public static void reset() {
    SERVICES.clear();
    try {
      for (Class<?> type : new Class<?>[] {Variable.class, EventBus.class}) {
        Field single = type.getDeclaredField(type == Variable.class ? "INSTANCE" : "defaultInstance");
        single.setAccessible(true);
        single.set(null, null);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
