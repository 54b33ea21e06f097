// The start: runs the app's MainActivity in its Android host, Robolectric, with the server stand-in, prints what the
// screen shows, then takes one command a line from standard input (see the README) and prints the screen after each.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.appcompat.widget.Toolbar;
import com.zenvetra.sherlockprofessionalcolorsystem.MainActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import nixreader.SimulatedNixReader;
import musereader.SimulatedColorMuse;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import sdkreader.SimulatedReader;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs run() as a test on an emulated device; HostContext replaces the context shadow
 * so service binds connect, and the qualifiers fix the screen at 411 by 891 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class, qualifiers = "w411dp-h891dp")
public class Start {
  /**
   * How many toasts have already been printed, so each print reports only the toasts shown since
   * the previous one.
   */
  private int toasts;
  /**
   * Set by readers and used by the cap and press commands, so those two commands need readers to
   * have run first.
   */
  private static SimulatedColorMuse muse;

  public static void main(String[] args) {
    // A value the caller already passed is kept; only otherwise is Robolectric told not to use its
    // preinstrumented jars.
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false");
    }
    // Pairs each argument with the next one, so "--colour 50,0,0" sets the colour, while a
    // trailing "--colour" with no value after it is ignored.
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--colour")) System.setProperty("start.colour", args[i + 1]);
    }
    // run() below is the only test; each failure prints its stack trace, and the process exits
    // with 1, or with 0 on success.
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Starts MainActivity as Android would, with the server stand-in running; the caller stops both. */
  public static ActivityController<MainActivity> launch() {
    // Resetting first means no bound service or singleton carries over from an earlier launch in
    // the same JVM.
    HostContext.reset();
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone's screen, as the user touches it
    // the user allowed the location access the app asks for before a Bluetooth scan
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION);
    // setup takes the activity through create, start and resume to a visible window before the
    // queue is settled.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle(1000);
    return controller;
  }

  /** Runs the main thread's queue, and what background work posts to it, for about the given time. */
  public static void settle(long millis) {
    // With millis 1000 this idles the queue 21 times, with 50 ms of real sleep between, giving
    // background threads real time to post; idleFor then moves the looper clock on by the full
    // time so delayed messages due within it run too. An interrupt returns at once and skips that
    // last step.
    for (long waited = 0; waited <= millis; waited += 50) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void run() throws Exception {
    // The server starts before the readers and the activity, and the finally below stops it even
    // when launch fails.
    StubServer server = StubServer.start();
    // --colour L,a,b (Lab D50/2 degrees, Barn Red by default): one simulated reader of each kind in range
    readers(Arrays.stream(System.getProperty("start.colour", "38.9,40.8,23.1").split(","))
        .mapToDouble(Double::parseDouble).toArray());
    try (ActivityController<MainActivity> controller = launch()) {
      Activity activity = controller.get();
      print(activity);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      // Ends at end of input or at a line that is "quit" once trimmed; blank lines are skipped
      // with no echo and no print.
      for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
        if (line.isBlank()) continue;
        System.out.println("> " + line);
        try {
          // At most three words, so the last keeps its spaces: "type name Barn Red" gives type,
          // name and "Barn Red".
          command(activity, line.trim().split("\\s+", 3));
        } catch (RuntimeException e) {
          System.out.println("! " + e);
        }
        settle(1000);
        print(activity);
      }
    } finally {
      server.stop();
    }
  }

  /** Bluetooth on, and one simulated reader of each kind in range, pointed at that sample (Lab D50/2°). */
  private static void readers(double[] lab) {
    // Bluetooth is switched on before any reader exists.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Signal strengths fall from -55 to -70 across the readers, and the THERMA reader is not
    // pointed at the sample.
    muse = new SimulatedColorMuse("C0:FF:EE:12:34:56", -55, lab[0], lab[1], lab[2]);
    new SimulatedNixReader("4E:49:58:00:00:01", -55, lab[0], lab[1], lab[2]);
    new SimulatedReader(SimulatedReader.Kind.SPECTRO, "C0:FF:EE:00:00:02", -60).pointAt(lab[0], lab[1], lab[2]);
    new SimulatedReader(SimulatedReader.Kind.PRO, "C0:FF:EE:00:00:03", -65).pointAt(lab[0], lab[1], lab[2]);
    new SimulatedReader(SimulatedReader.Kind.THERMA, "C0:FF:EE:00:00:01", -70);
  }

  /** Runs one command of the start (the words of its line); the tests drive the app with them too. */
  public static void command(Activity activity, String[] word) {
    switch (word[0]) {
      case "tap": {
        // The touch comes before the click so the activity handles the finger first, as it would
        // on a device.
        View view = find(activity, word[1]);
        touch(activity, view);
        view.performClick();
        break;
      }
      case "item": {
        AdapterView<?> list = (AdapterView<?>) find(activity, word[1]);
        int position = Integer.parseInt(word[2]);
        // The row view is built fresh from the adapter, with no view to reuse, and passed along
        // with its position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        break;
      }
      case "type": {
        TextView view = (TextView) find(activity, word[1]);
        // the field takes the focus, as the user's tap into it gives it
        if (view.requestFocus() && view.getRootView() == activity.getWindow().getDecorView()) shadowOf(activity).setCurrentFocus(view);
        // With no text word the field is cleared.
        view.setText(word.length > 2 ? word[2] : "");
        break;
      }
      case "menu": {
        ListView popup = popup();
        // Every row of a showing popup whose item id matches is clicked; with no popup showing,
        // the toolbar's menu performs the action directly.
        for (int i = 0; popup != null && i < popup.getCount(); i++) {
          if (((MenuItem) popup.getItemAtPosition(i)).getItemId() == id(activity, word[1])) popup.performItemClick(null, i, i);
        }
        if (popup == null) ((Toolbar) find(activity, "toolbar")).getMenu().performIdentifierAction(id(activity, word[1]), 0);
        break;
      }
      case "button": {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "positive" and "negative" pick those buttons; any other word picks the neutral one.
        int which = word[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
            : word[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
            : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        break;
      }
      case "back": activity.onBackPressed(); break;
      // Seconds to milliseconds: "wait 3" settles for 3000 ms.
      case "wait": settle(Long.parseLong(word[1]) * 1000); break;
      // Only "on" puts the cap on; any other word takes it off.
      case "cap": muse.setOnCap(word[1].equals("on")); break;
      case "press": muse.pressButton(); break;
      default: System.out.println("! commands: tap ID | item ID N | type ID TEXT | menu ID | button positive|negative|neutral | back | wait S | cap on|off | press | quit");
    }
  }

  /** A finger put down on the view and taken off, as the activity sees it first (before the view's click). */
  private static void touch(Activity activity, View view) {
    // A view in a dialog or popup window gets no touch, only the click.
    if (view.getRootView() != activity.getWindow().getDecorView()) return;
    int[] at = new int[2];
    view.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    // The finger goes down at the view's centre, then the same event is sent again as a cancel, so
    // the touch alone never clicks; a view that lost its focus through the touch is then cleared
    // from the activity's record.
    MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
    activity.dispatchTouchEvent(event);
    event.setAction(MotionEvent.ACTION_CANCEL);
    activity.dispatchTouchEvent(event);
    View focus = activity.getCurrentFocus();
    if (focus != null && !focus.isFocused()) shadowOf(activity).setCurrentFocus(null);
  }

  private static int id(Activity activity, String name) {
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    // getIdentifier returns 0 for a name with no such id.
    if (id == 0) throw new IllegalArgumentException("no id " + name);
    return id;
  }

  /** The view with that id in the latest dialog still showing, else in the activity. */
  private static View find(Activity activity, String name) {
    int id = id(activity, name);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dialog that is no longer showing is not searched.
    View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    if (view == null) view = activity.findViewById(id);
    if (view == null) throw new IllegalArgumentException("not on screen: " + name);
    return view;
  }

  private void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName());
    print(activity, activity.getWindow().getDecorView(), "");
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        System.out.println("== dialog");
        print(activity, dialog.getWindow().getDecorView(), "");
      }
    }
    ListView popup = popup();
    for (int i = 0; popup != null && i < popup.getCount(); i++) {
      MenuItem item = (MenuItem) popup.getItemAtPosition(i);
      System.out.println((i == 0 ? "== popup menu\n" : "") + "MenuItem #" + activity.getResources().getResourceEntryName(item.getItemId()) + " \"" + item.getTitle() + "\"");
    }
    // Prints the latest toast once whenever the count has grown: with toasts at 0 and two toasts
    // shown, one line with the second toast's text is printed and toasts becomes 2.
    for (; toasts < ShadowToast.shownToastCount(); toasts = ShadowToast.shownToastCount()) {
      System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }
    // getNextStartedActivity removes each intent it returns, so every started activity is printed
    // once.
    for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("== started: " + started);
    }
  }

  /** The list of the popup menu showing (a PopupWindow's own window), else null. */
  private static ListView popup() {
    for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
      View root = WindowManagerGlobal.getInstance().getRootView(name);
      // The first shown root whose class name contains "PopupDecorView" is taken as the popup.
      if (root.getClass().getName().contains("PopupDecorView") && root.isShown()) return list(root);
    }
    return null;
  }

  private static ListView list(View view) {
    // Searches depth first and returns the first ListView it meets, or null.
    if (view instanceof ListView) return (ListView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ListView list = list(((ViewGroup) view).getChildAt(i));
      if (list != null) return list;
    }
    return null;
  }

  private static void print(Activity activity, View view, String indent) {
    // An invisible or gone view hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // For a TextView this holds at least the two quotes, so it is never empty, and every visible
    // TextView is printed even when it has no text.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    // && binds before ||, so a view is printed when its id is an app resource id (top byte 0x7f,
    // as in 0x7f0a0123) or it has text; children get two more spaces of indent only under a
    // printed view.
    if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f || !text.isEmpty()) {
      String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + activity.getResources().getResourceEntryName(view.getId()) : "";
      System.out.println(indent + view.getClass().getSimpleName() + id + text);
      indent += "  ";
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(activity, group.getChildAt(i), indent);
    }
  }
}
