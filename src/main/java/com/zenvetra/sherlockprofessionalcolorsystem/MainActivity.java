/*
 * Hosts the five bottom-bar tabs, each with its own fragment stack, and relays calls between the
 * fragments. Each fragment reports its tag through a listener callback, and the activity later
 * finds it by that tag. So a callback that uses a tag works only after that fragment has reported
 * it. The library sample list is shared state: it is loaded from the database at start and
 * replaced after a login fetch. Scans rank it by colour difference, and the scan and library
 * screens read it. Creation also starts a version check and an announcement check, each trying up
 * to three endpoints in turn.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.CompareFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.DevicesDialogList;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.DisclaimersFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.FormulaCalculatorFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.FormulaDetailFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.LibraryBrowserFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.LoginDialogFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.MuseDevicesDialogList;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.ReadingProcedureFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.RegulatoryFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.RepairProcedureFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.SavedScanListFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.ScanFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.SettingsFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.WelcomeFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibraryUtils;
import com.zenvetra.sherlockprofessionalcolorsystem.util.HttpService;
import com.zenvetra.sherlockprofessionalcolorsystem.util.HttpServiceInterface;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every fragment and dialog listener, so fragments reach each other only through these
 * callbacks, never directly.
 */
public class MainActivity extends AppCompatActivity
    implements CompareFragment.CompareFragmentListener, DevicesDialogList.OnDeviceSelectedListener,
               FormulaCalculatorFragment.FormulaCalculatorFragmentListener, FormulaDetailFragment.FormulaDetailFragmentListener,
               LibraryBrowserFragment.LibraryBrowserFragmentListener, LoginDialogFragment.LoginDialogListener,
               SavedScanListFragment.SavedScanListFragmentListener, ScanFragment.ScanFragmentListener,
               SettingsFragment.SettingsListFragmentListener, WelcomeFragment.WelcomeFragmentListener,
               SherlockLibraryUtils.GetSamplesTaskCompleted, MuseDevicesDialogList.OnDeviceSelectedListener {

  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * Keeps one back stack per tab. The tab indices below are positions in the fragment list built
   * in onCreate.
   */
  private FragNavController fragNavController;

  Toolbar mToolbar;

  /**
   * Mirror endpoints for the minimum-version file. They are tried in order 1, 2, 3, and the next
   * one is used only when the previous request did not return 200 or 204.
   */
  private static final String VERSION_CHECK_PATH_1 = "https://cdn-a.example/base/app/version/sherlock.json";
  private static final String VERSION_CHECK_PATH_2 = "https://cdn-b.example/base/app/version/sherlock.json";
  private static final String VERSION_CHECK_PATH_3 = "https://cdn-c.example/base/app/version/sherlock.json";

  /**
   * Mirror endpoints for the announcement file, with the same fallback order as the version paths.
   */
  private static final String MAINTENANCE_CHECK_PATH_1 = "https://cdn-a.example/base/region/us/announcement.json";
  private static final String MAINTENANCE_CHECK_PATH_2 = "https://cdn-b.example/base/region/us/announcement.json";
  private static final String MAINTENANCE_CHECK_PATH_3 = "https://cdn-c.example/base/region/us/announcement.json";

  /**
   * These must match the order in which onCreate adds fragments to fragList: welcome, scan, saved,
   * compare, settings.
   */
  private final int TAB_WELCOME = 0;
  private final int TAB_SCAN = 1;
  private final int TAB_SAVED = 2;
  private final int TAB_COMPARE = 3;
  private final int TAB_MORE = 4;

  /**
   * Tags are filled in by the fragments' created callbacks and stay null until then.
   * findFragmentByTag uses them to reach live instances.
   */
  String tagWelcomeFragment;
  String tagScanFragment;
  String tagSettingsFragment;
  String tagCompareFragment;
  String tagFormulaCalculatorFragment;
  String tagLibraryBrowserFragment;

  /**
   * Shared library list. colorScanned sorts it in place, so its order after a scan is by deltaE,
   * and openedLibraryBrowserFragment hands this same list to the browser.
   */
  ArrayList<SherlockLibrarySample> sherlockLibrarySamples;

  /**
   * Scans since the last procedure reminder. It is loaded from preferences in onCreate and written
   * back only when it is reset to zero.
   */
  int scanCount = 0;

  /**
   * Selects whether colorScanned feeds scan values through setScanLab2 instead of setScanLab.
   */
  private Boolean useLAB2 = false;

  public Boolean getUseLAB2() {
    return useLAB2;
  }

  public void setUseLAB2(Boolean useLAB2) {
    this.useLAB2 = useLAB2;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);

    // Each fragment is the root of one tab's stack. Index 0 is opened first, as the last
    // constructor argument says.
    List<Fragment> fragList = new ArrayList<>(5);

    fragList.add(WelcomeFragment.newInstance(0));
    fragList.add(ScanFragment.newInstance(0));
    fragList.add(SavedScanListFragment.newInstance(0));
    fragList.add(CompareFragment.newInstance(0));
    fragList.add(SettingsFragment.newInstance(0));

    // Passing savedInstanceState lets the controller restore the stacks after recreation instead
    // of starting from the roots.
    fragNavController = new FragNavController(savedInstanceState, getSupportFragmentManager(), R.id.contentContainer, fragList, 0);

    BottomBar bottomBar = findViewById(R.id.bottomBar);
    bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
      @Override
      public void onTabSelected(int tabId) {
        boolean scanButtonEnabled = false;
        if (tabId == R.id.bottomBarItemOne) {
          fragNavController.switchTab(TAB_WELCOME);
        } else if (tabId == R.id.bottomBarItemSecond) {
          // Before entering the Scan tab, decides whether scanning is allowed. Scanning needs a
          // non-empty library and at least one sample whose first reader-2 value is non-zero. For
          // example, ten samples that all have reader2[0] == 0 show the outdated-library warning
          // and leave the button disabled.
          fragNavController.switchTab(TAB_SCAN);

          if (sherlockLibrarySamples.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                           getResources().getText(R.string.empty_library_warning),
                           Toast.LENGTH_LONG)
                .show();
          } else {
            // Count samples that carry reader 2 values
            int reader2Samples = 0;

            for (SherlockLibrarySample s : sherlockLibrarySamples) {
              if (s.lab_reader2_values.length > 0 && s.lab_reader2_values[0] != 0.0) {
                reader2Samples++;
              }
            }

            if (reader2Samples == 0) {
              Toast.makeText(getApplicationContext(),
                             getResources().getText(R.string.outdated_library_warning),
                             Toast.LENGTH_LONG)
                  .show();
            } else {
              scanButtonEnabled = true;
            }
          }

          // Relies on the scan fragment having already reported its tag through
          // createdScanFragmentTag.
          ScanFragment scanFragment =
              (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);

          scanFragment.setScanButtonEnabled(scanButtonEnabled);
        } else if (tabId == R.id.bottomBarItemThird) {
          fragNavController.switchTab(TAB_SAVED);
        } else if (tabId == R.id.bottomBarItemFourth) {
          fragNavController.switchTab(TAB_COMPARE);
        } else if (tabId == R.id.bottomBarItemFifth) {
          fragNavController.switchTab(TAB_MORE);
        }
      }
    });

    sherlockLibrarySamples = new ArrayList<>();

    DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());

    sherlockLibrarySamples.clear();
    // Replaces the empty list with the rows stored in the database, so the library is available
    // offline from the last successful fetch.
    sherlockLibrarySamples = dbHelper.getAllSavedLibrarySamples();

    SharedPreferences sharedPreferencesMain =
        getSharedPreferences("SherlockPreferencesMain", MODE_PRIVATE);

    // Restores the running scan count so the reminder threshold spans app restarts.
    scanCount = sharedPreferencesMain.getInt("scan_count", SherlockDefaults.DEFAULT_SCAN_COUNT);

    // Both checks run asynchronously. Their results arrive later as an update screen or an alert
    // dialog, not during onCreate.
    checkAppVersion(VERSION_CHECK_PATH_1);

    checkAppMaintenance(MAINTENANCE_CHECK_PATH_1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Shows the reminder at start if the count already passed the threshold, then persists the
    // reset so it is not shown again next start.
    if (scanCount > SherlockDefaults.SCAN_COUNT_REMINDER) {
      Toast.makeText(this,
                     getResources().getText(R.string.procedure_reminder),
                     Toast.LENGTH_LONG)
          .show();

      scanCount = 0;

      getSharedPreferences("SherlockPreferencesMain", MODE_PRIVATE)
          .edit()
          .putInt("scan_count", scanCount)
          .apply();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Toolbar up-navigation is handled the same way as the back button, popping within the current
    // tab first.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Pops within the current tab while its stack holds more than its root. Only from a root
    // fragment does back leave the activity.
    if (fragNavController.getCurrentStack().size() > 1) {
      fragNavController.pop();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Hides the soft keyboard when a touch lands outside the focused text field. The event is
    // still dispatched normally afterwards, so the touched view also receives it.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = this.getCurrentFocus();
      // Only act when an EditText currently has focus
      if (v instanceof EditText) {
        Rect outRect = new Rect();
        // Global visible rect and raw coordinates are both in screen space, so the containment
        // test compares like with like.
        v.getGlobalVisibleRect(outRect);
        // If we touch outside bounds close the keyboard
        if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
          v.clearFocus();
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          // After the keyboard closes, the formula calculator re-checks its inputs, because typing
          // may have ended without any other commit event.
          if (fragNavController.getCurrentFrag() instanceof FormulaCalculatorFragment) {
            ((FormulaCalculatorFragment) fragNavController.getCurrentFrag()).checkInputRange();
          }
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /* Version Check */
  public void checkAppVersion(final String versionCheckURL) {
    Log.d("APP VERSION:", "CHECKING...");

    // 200 and 204 are treated as success. Any other code moves on to the next mirror, and after
    // the third the check simply stops.
    HttpServiceInterface mHttpListener = new HttpServiceInterface() {
      @Override
      public void onRequestComplete(String json, int responseCode) {
        // Parse it here...
        if (responseCode == 200 || responseCode == 204) {
          try {
            JSONObject result = new JSONObject(json);
            JSONObject data_json = result.getJSONObject("data");
            Double minVersion;

            PackageInfo pInfo =
                getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);

            try {
              // Looks for a minimum version keyed by this app's package name first. It falls back
              // to versionminimumandroid when that key is empty or missing, because getString
              // throws JSONException for an absent key.
              if (!data_json.getString(pInfo.packageName).equals("")) {
                minVersion = Double.valueOf(data_json.getString(pInfo.packageName));
                Log.d("FOUND:", data_json.getString(pInfo.packageName));
              } else {
                minVersion = Double.valueOf(data_json.getString("versionminimumandroid"));
              }
            } catch (JSONException e) {
              minVersion = Double.valueOf(data_json.getString("versionminimumandroid"));
            }

            Log.d("VERSION_CHECK", "onResponse(): Found minAppVersion: " + minVersion);

            // Versions are compared as doubles. For example, versionName "2.1" against a minimum
            // of "2.3" gives 2.3 > 2.1 and opens the update screen. A name that does not parse as
            // a number throws, and the outer catch just logs it.
            Double currentVersion = Double.valueOf(pInfo.versionName);
            if (minVersion > currentVersion) {
              Log.d("APP OUTDATED", "Min version: " + minVersion.toString());

              Intent intent = new Intent(getApplicationContext(), AppUpdateViewActivity.class);

              startActivity(intent);
            } else {
              Log.d("APP UP-TO-DATE", "Current version: " + currentVersion.toString());
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Retry with another URL
          if (versionCheckURL.equals(VERSION_CHECK_PATH_1)) {
            checkAppVersion(VERSION_CHECK_PATH_2);
          } else if (versionCheckURL.equals(VERSION_CHECK_PATH_2)) {
            checkAppVersion(VERSION_CHECK_PATH_3);
          }
        }
      }

      @Override
      public void onRequestComplete(String json, int responseCode, String brainsEnv, String brainsRegion) {}
    };

    new HttpService(mHttpListener, versionCheckURL, HttpService.METHOD_GET, null).execute();
  }


  /**
   * Shows a blocking announcement if one is published. Each callback walks from the most specific
   * message to the most general and stops at the first non-empty one.
   */
  public void checkAppMaintenance(final String maintenanceURL) {
    Log.d("APP MAINTENANCE:", "CHECKING...");

    HttpServiceInterface mHttpListener = new HttpServiceInterface() {
      @Override
      public void onRequestComplete(String json, int responseCode) {
        // Parse it here...
        if (responseCode == 200 || responseCode == 204) {
          try {
            JSONObject result = new JSONObject(json);
            JSONObject data_json = result.getJSONObject("data");
            JSONObject audiences_json = data_json.getJSONObject("audience");

            JSONObject app_json =
                audiences_json.getJSONObject("sherlock")
                    .getJSONObject("platform")
                    .getJSONObject("app")
                    .getJSONObject("architecture");

            String message;

            // Order for the sherlock audience: android-specific message, then universal
            // architecture, then the universal audience. Missing objects throw and skip the dialog
            // entirely.
            message = app_json.getJSONObject("android").getString("message");

            if (message.equals("")) {
              message = app_json.getJSONObject("universal").getString("message");
            }

            if (message.equals("")) {
              message = audiences_json.getJSONObject("universal").getString("message");
            }

            // The dialog is not cancelable, so the user must tap OK to dismiss it.
            if (!message.equals("")) {
              new AlertDialog.Builder(MainActivity.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, null)
                  .setCancelable(false)
                  .create()
                  .show();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Retry with another URL
          if (maintenanceURL.equals(MAINTENANCE_CHECK_PATH_1)) {
            checkAppMaintenance(MAINTENANCE_CHECK_PATH_2);
          } else if (maintenanceURL.equals(MAINTENANCE_CHECK_PATH_2)) {
            checkAppMaintenance(MAINTENANCE_CHECK_PATH_3);
          }
        }
      }

      @Override
      public void onRequestComplete(String json, int responseCode, String brainsEnv, String brainsRegion) {
        // Parse it here...
        if (responseCode == 200 || responseCode == 204) {
          try {
            JSONObject result = new JSONObject(json);
            JSONObject data_json = result.getJSONObject("data");
            JSONObject audiences_json = data_json.getJSONObject("audience");

            JSONObject tech_json =
                audiences_json.getJSONObject("technician")
                    .getJSONObject("platform")
                    .getJSONObject("app")
                    .getJSONObject("architecture");

            String message;

            message = tech_json.getJSONObject("android").getString("message");

            if (message.equals("")) {
              message = tech_json.getJSONObject("universal").getString("message");
            }

            if (message.equals("")) {
              message =
                  audiences_json.getJSONObject("technician")
                      .getJSONObject("platform")
                      .getJSONObject("universal")
                      .getString("message");
            }

            if (message.equals("")) {
              message =
                  audiences_json.getJSONObject("universal").getString("message");
            }

            if (!message.equals("")) {
              new AlertDialog.Builder(MainActivity.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, null)
                  .setCancelable(false)
                  .create()
                  .show();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Retry with another URL
          if (maintenanceURL.equals(MAINTENANCE_CHECK_PATH_1)) {
            checkAppMaintenance(MAINTENANCE_CHECK_PATH_2);
          } else if (maintenanceURL.equals(MAINTENANCE_CHECK_PATH_2)) {
            checkAppMaintenance(MAINTENANCE_CHECK_PATH_3);
          }
        }
      }
    };

    new HttpService(mHttpListener, maintenanceURL, HttpService.METHOD_GET, null).execute();
  }

  /* CompareFragmentListener Methods */
  @Override
  public void compareFragmentCreated(String tag) {
    tagCompareFragment = tag;
  }

  @Override
  public void showSavedScanBrowser(int compareIndex) {
    SavedScanListFragment f = new SavedScanListFragment();

    f.isCompareBrowser = true;
    f.compareIndex = compareIndex;
    fragNavController.push(f);
  }

  @Override
  public void scanNewColor(int compareIndex) {
    if (tagScanFragment != null) {
      ScanFragment scanFragment =
          (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);
      CompareFragment compareFragment =
          (CompareFragment) getSupportFragmentManager().findFragmentByTag(tagCompareFragment);

      boolean connectedToDevice = false;

      if (scanFragment.nixDeviceState == ScanFragment.DeviceState.connected) {
        connectedToDevice = true;
      } else if (scanFragment.museDeviceState == ScanFragment.DeviceState.connected) {
        connectedToDevice = true;
      }

      if (connectedToDevice) {
        scanFragment.startScanForCompare(compareIndex);
        compareFragment.setProgressVisibility(true);
      } else {
        notConnected();
      }
    } else {
      notConnected();
    }
  }

  private void notConnected() {
    Toast.makeText(getApplication(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
  }

  /* OnDeviceSelectedListener Method Called From DevicesDialog */
  @Override
  public void onDeviceSelected(BluetoothDevice device) {
    ScanFragment sf =
        (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);

    /* Connect the selected device according to the chosen scanner type */
    if (sf.selectedScanner != null && sf.selectedScanner == 1) {
      sf.setNixDevice(device);
    } else if (sf.selectedScanner != null && sf.selectedScanner == 0) {
      sf.connectMuseDevice(device);
    }
  }

  /* FormulaCalculatorFragmentListener Method */
  @Override
  public void createdFormulaCalculatorFragment(String tag) {
    tagFormulaCalculatorFragment = tag;
  }

  /* FormulaDetailFragmentListener Methods */
  @Override
  public void popView() {
    onBackPressed();
  }

  @Override
  public void popFragment() {
    // Leaves the detail view and confirms the deletion with a success toast.
    fragNavController.pop();
    Toast.makeText(getApplication(), getString(R.string.delete_one_success), Toast.LENGTH_SHORT)
        .show();
  }

  @Override
  public void samplesReceived(ArrayList<SherlockLibrarySample> libSamples) {
    sherlockLibrarySamples.clear();

    sherlockLibrarySamples = libSamples;

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void samplesNotReceived() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /* LibraryBrowserFragmentListener Methods */
  @Override
  public void openedLibraryBrowserFragment(String tag) {
    tagLibraryBrowserFragment = tag;
    LibraryBrowserFragment f =
        (LibraryBrowserFragment) getSupportFragmentManager().findFragmentByTag(tag);
    // Gives the browser the shared list itself, which is in deltaE order if a scan has run.
    f.setScanMatchesList(sherlockLibrarySamples);
  }

  @Override
  public void showLibraryDetail(SherlockLibrarySample selectedSample) {
    FormulaDetailFragment f = new FormulaDetailFragment();

    f.setLibrarySample(selectedSample);
    f.isSavedDetail = false;

    fragNavController.push(f);
  }

  /* DialogListener Methods */
  @Override
  public void onLoginDialogPositiveClick(DialogFragment dialog) {
    Dialog loginDialog = dialog.getDialog();
    EditText usernameView = loginDialog.findViewById(R.id.username);
    EditText passwordView = loginDialog.findViewById(R.id.password);
    SharedPreferences.Editor editor =
        getApplicationContext()
            .getSharedPreferences("SherlockUserID", MODE_PRIVATE)
            .edit();

    // The dialog's values are stored under SherlockUserID and then passed as a two-element array
    // to the async fetch. Its results come back to samplesReceived or samplesNotReceived.
    editor.putString("username", usernameView.getText().toString());
    editor.putString("password", passwordView.getText().toString());

    editor.apply();

    String username = usernameView.getText().toString();
    String password = passwordView.getText().toString();

    // This activity is passed both as context and as the completion listener.
    SherlockLibraryUtils.GetAsync task = new SherlockLibraryUtils.GetAsync(this, this);

    task.execute(new String[] {username, password});

    // Keeps the screen on while the library downloads, until one of the two completion callbacks
    // clears it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onLoginDialogNegativeClick(DialogFragment dialog) {}

  /* SavedScanListFragmentListener Methods */
  @Override
  public void selectCompareData(double[] labData, int index) {
    CompareFragment f =
        (CompareFragment) getSupportFragmentManager().findFragmentByTag(tagCompareFragment);

    // Fills the chosen compare slot, then pops back from the saved-scan browser to the compare
    // screen.
    f.setLabValue(labData, index);

    fragNavController.pop();
  }

  @Override
  public void showSavedScanDetail(SherlockLibrarySample selectedScanHistoryRecord) {
    FormulaDetailFragment f = new FormulaDetailFragment();

    f.setLibrarySample(selectedScanHistoryRecord);
    f.isSavedDetail = true;

    fragNavController.push(f);
  }

  /* ScanFragmentListener Methods */
  @Override
  public void createdScanFragmentTag(String tag) {
    tagScanFragment = tag;
  }

  @Override
  public void colorScanned(double[] labData) {
    // Each scan counts toward the reminder. The count is persisted only when it crosses the
    // threshold and is reset.
    scanCount++;

    if (scanCount > SherlockDefaults.SCAN_COUNT_REMINDER) {
      Toast.makeText(this,
                     getResources().getText(R.string.procedure_reminder),
                     Toast.LENGTH_LONG)
          .show();

      scanCount = 0;

      getSharedPreferences("SherlockPreferencesMain", MODE_PRIVATE)
          .edit()
          .putInt("scan_count", scanCount)
          .apply();
    }

    // Stores the scanned values on every sample so each can compute its deltaE. useLAB2 chooses
    // which reader's reference values are used.
    if (!useLAB2) {
      for (int i = 0; i < sherlockLibrarySamples.size(); i++) {
        SherlockLibrarySample sherlockLibrarySample = sherlockLibrarySamples.get(i);
        sherlockLibrarySample.setScanLab(labData);

        sherlockLibrarySamples.set(i, sherlockLibrarySample);
      }
    } else {
      for (int i = 0; i < sherlockLibrarySamples.size(); i++) {
        SherlockLibrarySample sherlockLibrarySample = sherlockLibrarySamples.get(i);
        sherlockLibrarySample.setScanLab2(labData);

        sherlockLibrarySamples.set(i, sherlockLibrarySample);
      }
    }

    /* Sort samples by deltaE */
    Collections.sort(sherlockLibrarySamples, new SherlockLibrarySample.sortByDeltaE());

    ArrayList<SherlockLibrarySample> topMatches = new ArrayList<>(0);

    // Takes up to three matches: a library of two gives two, and an empty library gives an empty
    // list.
    int matchesNum = 3;

    if (sherlockLibrarySamples.size() < 3) {
      matchesNum = sherlockLibrarySamples.size();
    }

    for (int i = 0; i < matchesNum; i++) {
      topMatches.add(sherlockLibrarySamples.get(i));
    }

    ScanFragment f = (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);

    f.setScanMatchesList(topMatches);
  }

  @Override
  public void showFormulaCalculator(SherlockLibrarySample selectedScanMatch) {
    FormulaCalculatorFragment f = new FormulaCalculatorFragment();

    f.setLibrarySample(selectedScanMatch);

    SharedPreferences prefs =
        getApplication().getSharedPreferences("SherlockPreferencesMain", MODE_PRIVATE);

    // The amber threshold comes from settings as a float, with a default when unset. A match
    // strictly above it warns: with threshold 2.0, deltaE 2.5 warns and 2.0 does not.
    double threshold = prefs.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);

    /* Set the threshold for showing warnings here */
    if (selectedScanMatch.deltaE > threshold) {
      f.showWarning = true;
    } else {
      f.showWarning = false;
    }

    fragNavController.push(f);
  }

  /* Connection Status Methods */
  @Override
  public void updateSettingsListDeviceInfo() {
    ScanFragment scanFragment =
        (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);

    final SettingsFragment settingsFragment =
        (SettingsFragment) getSupportFragmentManager().findFragmentByTag(tagSettingsFragment);

    if (settingsFragment != null && scanFragment != null) {
      boolean isConnected = false;

      if (scanFragment.nixDeviceState == ScanFragment.DeviceState.connected
          || scanFragment.museDeviceState == ScanFragment.DeviceState.connected) {
        isConnected = true;
      }

      settingsFragment.connected = isConnected;

      if (settingsFragment.connected) {
        settingsFragment.batteryString = scanFragment.batteryString;
        settingsFragment.firmwareRevision = scanFragment.firmwareRevision;
        settingsFragment.hardwareRevision = scanFragment.hardwareRevision;
        settingsFragment.serialNumber = scanFragment.serialNumber;
      }

      settingsFragment.createMenu(isConnected);
    }
  }

  /* Send LAB Values to Compare array */
  @Override
  public void sendLabValuesForCompare(double[] labData, int compareIndex) {
    CompareFragment f =
        (CompareFragment) getSupportFragmentManager().findFragmentByTag(tagCompareFragment);

    f.setLabValue(labData, compareIndex);
  }

  /* SettingsListFragmentListener Methods */
  /* Settings List Fragment Tag Created */
  @Override
  public void settingsListFragmentTag(String tag) {
    tagSettingsFragment = tag;
  }

  /* Disconnect device from Settings List Fragment */
  @Override
  public void settingsListDisconnect() {
    // Disconnects whichever scanner connection exists. For the peripheral path, the scan fragment
    // is also notified through onStateChange after the disconnect.
    final ScanFragment scanFragment =
        (ScanFragment) getSupportFragmentManager().findFragmentByTag(tagScanFragment);

    if (scanFragment.mReader != null) {
      scanFragment.mReader.disconnect();
    }

    if (scanFragment.variableSDK != null) {
      if (scanFragment.variableSDK.getConnectionManager().getConnectedPeripheral() != null) {
        scanFragment.variableSDK.getConnectionManager().getConnectedPeripheral().disconnect();
        scanFragment.onStateChange(1, 1, null);
      }
    }
  }

  /* Show Regulatory Info from Settings List Fragment */
  @Override
  public void showRegInfo() {
    RegulatoryFragment f = new RegulatoryFragment();

    fragNavController.push(f);
  }

  /* Show Disclaimers from Settings List Fragment */
  @Override
  public void showDisclaimers() {
    DisclaimersFragment f = new DisclaimersFragment();

    fragNavController.push(f);
  }

  @Override
  public void clearLibrarySamples() {
    // Clears both the in-memory list and the stored rows, so the next start also begins with an
    // empty library.
    sherlockLibrarySamples.clear();

    DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());

    dbh.clearAllSavedLibrarySamples();

    CharSequence message_string = getResources().getText(R.string.user_cleared);

    Toast.makeText(getApplicationContext(), message_string, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void getDeviceState() {
    updateSettingsListDeviceInfo();
  }

  /* WelcomeFragmentListener Method Sets Tag for Welcome Fragment */
  @Override
  public void createdWelcomeFragment(String tag) {
    tagWelcomeFragment = tag;
  }

  @Override
  public void showLibraryBrowser() {
    LibraryBrowserFragment f = new LibraryBrowserFragment();

    fragNavController.push(f);
  }

  @Override
  public void showScanProcedure() {
    ReadingProcedureFragment f = new ReadingProcedureFragment();

    fragNavController.push(f);
  }

  @Override
  public void showRepairProcedure() {
    RepairProcedureFragment f = new RepairProcedureFragment();

    fragNavController.push(f);
  }
}
