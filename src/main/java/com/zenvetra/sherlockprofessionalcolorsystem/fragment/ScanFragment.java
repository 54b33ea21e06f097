/*
 * Lets the user pick one of two Bluetooth color readers, connects it, takes readings and reports a
 * color value to the host activity. The reader is either Muse, through the Variable SDK, or Nix,
 * through NixDeviceScanner and NixDevice. The scan button's click listener is the central
 * dispatcher: it checks location permission, asks for a reader if none is selected, then connects,
 * calibrates or scans depending on selectedScanner and each reader's DeviceState. Both readers end
 * in colorCaptured with an XYZ triple, which either sends one Lab reading to a compare slot or
 * collects three readings, averages them in Lab and reports the mean through ScanFragmentListener.
 * Muse connections are gated by a serial check, while Nix connections remember the last device
 * address in shared preferences so an LE scan can find that device again. Timers guard connecting
 * and scanning, and disconnects, errors and timeouts all return the UI to the unconnected state.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.IDeviceListener;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.nixsensor_lib.NixDevice;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.sherlockprofessionalcolorsystem.MainActivity;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.SherlockLibraryMatchesAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.JSONParser;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibraryUtils;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;
import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnBatteryLevelCaptureListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnCalibrationResultListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.error.ZeroColorimetersDiscoveredException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Muse connection, error, capture, button and battery events and the serial check result are all
 * delivered to this object as listener; Nix events arrive separately through the mDeviceCallback
 * field.
 */
public class ScanFragment extends Fragment implements
    Variable.OnVariableColorInitializeListener,
    DeviceConnectionListener,
    OnErrorListener,
    OnColorCaptureListener,
    OnButtonPressListener,
    OnBatteryLevelCaptureListener,
    SherlockLibraryUtils.CheckSerialTaskCompleted {
    private static final String TAG = ScanFragment.class.getSimpleName();

    private static final String screenName = "Scan Page";
    /**
     * Number of readings averaged into one result; colorCaptured pre-increments scanCount and
     * compares it with this, so the third reading completes a set.
     */
    private static final int maxScans = 3;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, which
     * reruns the scan handler when everything was granted.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 111;

    //interface for passing data back to main activity
    ScanFragmentListener mScanFragmentListener;

    //UI elements
    SherlockSwatchFragment swatchFragment;
    TextView tvCompletedCount;
    TextView tvCompletedLabel;
    TextView tvLabValue;
    TextView tvMatchesHeading;
    Button bScan;
    ProgressBar pBar;
    private ListView mListView;
    ImageView batteryIcon;
    ImageButton museButton, nixButton;
    LinearLayout scannerLayout;
    /**
     * Loaded from settings in onViewCreated; when true, setScanMatchesList opens the formula
     * calculator for the first match at once.
     */
    Boolean autoFormula;

    //scanning related vars
    int scanCount = 0;
    /**
     * True while the next reading belongs to a compare slot instead of the three-reading set;
     * colorCaptured, museCalibrate and the compare cancel path clear it.
     */
    Boolean scanForCompare = false;
    /**
     * Slot index sent back with the compare reading in colorCaptured.
     */
    int compareSlot = 0;
    /**
     * Reference white for the XYZ/Lab conversions in averageScanData; init sets it to D50 with the
     * 2° observer.
     */
    private double[] refOut;

    //storage
    ArrayList<double[]> collectedColors;
    /**
     * Filled in place by averageScanData; colorScanned receives a clone, so the next average
     * cannot change the array the listener holds.
     */
    double[] avgLab;
    /**
     * Replaced, not filled, by averageScanData and passed to the swatch for the finished set.
     */
    double[] avgXyz;

    private SherlockLibraryMatchesAdapter adapter;

    /**
     * Matches shown in mListView; list clicks index into it, so it must stay the list the current
     * adapter was built from.
     */
    private List<SherlockLibrarySample> scanMatchesList = new ArrayList<>();

    //Nix stuff
    public NixDevice mReader;
    /**
     * Set to the host activity in onCreate and used for toasts, preferences, the Nix scanner and
     * the Nix reader.
     */
    Context context;
    /**
     * Device info shown in the settings list, filled by getDeviceData from whichever reader
     * selectedScanner names.
     */
    public String firmwareRevision, hardwareRevision, manufacturer, serialNumber, softwareRevision;
    /**
     * Raw level reported by the reader; setBatteryIcon maps it to an icon, and the Nix paths cap
     * its text at 100%.
     */
    public int batteryStatus;
    public String batteryString;

    //Muse stuff
    public Variable variableSDK;
    /**
     * Tracked per reader: Muse events change only museDeviceState and Nix callbacks change only
     * nixDeviceState.
     */
    public DeviceState museDeviceState, nixDeviceState;
    /**
     * Values stored in selectedScanner; comparing the Integer against them unboxes it, which is
     * why each comparison is preceded by a null check.
     */
    public final int COLOR_MUSE = 0, NIX = 1;
    /**
     * Null means no reader chosen, and the scan button then shows the selection layout; both
     * disconnect resets set it back to null.
     */
    public Integer selectedScanner = null;
    /**
     * Shared by the Muse connect timeout and the Nix LE search timeout; the Muse onDeviceReady
     * cancels whatever it holds.
     */
    CountDownTimer timer;
    /**
     * Ten-second Muse scan timeout started in museScan and cancelled by onColorCapture or onError.
     */
    CountDownTimer scanTimer;
    /**
     * Set only by a calibration result; the scan handler requires it before scanning, and the
     * reason-1 reset in onStateChange clears it.
     */
    private boolean museCalibrated = false;
    private JSONParser jsonParser = new JSONParser();

    // Shared Preferences
    SharedPreferences settings;

    // Nix Scanner
    private NixDeviceScanner mScanner;

    //Used to save the address of the last connected device to avoid pairing it every time
    private String savedDeviceAddress;

    /**
     * Packs the instance number into the arguments bundle under argsInstance.
     */
    public static ScanFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        ScanFragment f = new ScanFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * The host activity must implement ScanFragmentListener; onCreate already calls through it, so
     * this cast has to succeed before creation.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mScanFragmentListener = (ScanFragmentListener) activity;
        }
        catch (ClassCastException cce) {
            // Rethrown with the activity's text so the failing host can be identified.
            throw new ClassCastException(activity.toString()
                    + " must implement ScanFragmentListener");
        }
    }

    /**
     * Runs after onAttach, so mScanFragmentListener is already set when the fragment's tag is
     * reported to the host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        context = getActivity();
        mScanFragmentListener.createdScanFragmentTag(this.getTag());
    }

    /**
     * The inflated view is kept in the view field and returned again on later calls, so init and
     * all listener wiring run only once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_scan, container, false);
            init();
        }
        return view;
    }

    View view;

    /**
     * Binds views and listeners, sets the starting states, loads the remembered Nix address,
     * creates the Nix scanner and starts Variable SDK initialization. The SDK object arrives later
     * in onInitialize, so variableSDK stays null until then.
     */
    public void init() {

        // Created here but attached only in onViewCreated, which relies on this having run first.
        swatchFragment = SherlockSwatchFragment.newInstance(0);

        //grab UI elements
        tvCompletedLabel = view.findViewById(R.id.tvCompletedLabel);
        tvCompletedCount = view.findViewById(R.id.tvCompletedCount);
        tvLabValue = view.findViewById(R.id.tvLabValue);
        tvMatchesHeading = view.findViewById(R.id.tvMatchesHeading);
        bScan = view.findViewById(R.id.scanButton);
        pBar = view.findViewById(R.id.progressBar);
        mListView = view.findViewById(R.id.listMatches);
        batteryIcon = view.findViewById(R.id.batteryIcon);

        museButton = view.findViewById(R.id.muse_button);
        nixButton = view.findViewById(R.id.nix_button);
        scannerLayout = view.findViewById(R.id.scanner_selection_layout);

        museButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a started SDK there is no ColorMuse to discover or connect.
                if (variableSDK == null) {
                    Toast.makeText(context, R.string.sdk_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
                // Hiding the selection layout and showing the scan button returns to the normal
                // screen once a reader is picked.
                scannerLayout.setVisibility(View.GONE);
                bScan.setVisibility(View.VISIBLE);
                selectedScanner = COLOR_MUSE;
                museDeviceState = DeviceState.searching;
                ((MainActivity) getActivity()).setUseLAB2(true);
                connectMuse();
            }
        });

        nixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scannerLayout.setVisibility(View.GONE);
                bScan.setVisibility(View.VISIBLE);
                selectedScanner = NIX;
                ((MainActivity) getActivity()).setUseLAB2(false);
                // A remembered address with no live connection starts a search for that one device
                // instead of the device list: for example, a stored address and state disconnected
                // lead to scanLeDevice, with the spinner shown and the button hidden.
                if(nixDeviceState == DeviceState.disconnected && !savedDeviceAddress.isEmpty()){
                    Toast.makeText(context, getString(R.string.memorized_device_search), Toast.LENGTH_LONG).show();

                    nixDeviceState = DeviceState.searching;
                    scanLeDevice();
                    bScan.setVisibility(View.INVISIBLE);
                    pBar.setVisibility(View.VISIBLE);
                }
                else {
                    // Otherwise the scan handler decides: a connected reader scans, and any other
                    // state gets the device list dialog.
                    mScanOnClickListener.onClick(view);
                }
            }
        });

        // Starts hidden; the scan handler shows it when selectedScanner is null.
        scannerLayout.setVisibility(View.GONE);
        batteryIcon.setImageBitmap(null);

        //set scan button listener
        bScan.setOnClickListener(mScanOnClickListener);

        //config local vars
        refOut = Illuminant.D50_2;
        collectedColors = new ArrayList<>(0);
        avgLab = new double[3];
        avgXyz = new double[3];

        //Nix stuff
        nixDeviceState = DeviceState.disconnected;
        museDeviceState = DeviceState.disconnected;

        // Shared preferences
        settings = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
        //Get saved device address if exists
        savedDeviceAddress = settings.getString("SavedDeviceAddress", "");

        // Nix scanner
        mScanner = new NixDeviceScanner(context);

        // Muse
        Variable.initialize(new Configuration.Builder(getActivity().getApplicationContext())
            .setDeveloperToken("YOUR_DEVELOPER_TOKEN")
            .create(), this, e -> Toast.makeText(context, R.string.sdk_not_available, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init swatch fragment
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The child transaction places the swatch created in init into its container.
        transaction.replace(R.id.swatchFragmentContainer, swatchFragment);
        transaction.commit();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes scanMatchesList, the same list the current adapter was
                // built from.
                mScanFragmentListener.showFormulaCalculator(scanMatchesList.get(position));
            }
        });

        //Auto mode
        autoFormula = settings.getBoolean("autoMode", SherlockDefaults.MODE_AUTO);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The support action bar can be absent, so title and Up arrow are set only when it exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.scan_color));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Shows an explanation first, and only OK opens the Muse device list. That list cannot be
     * dismissed by tapping outside, and Cancel leaves museDeviceState as the caller set it.
     */
    private void connectMuse() {
        new AlertDialog.Builder(getActivity())
            .setTitle(getResources().getText(R.string.discovery_mode))
            .setMessage(getResources().getText(R.string.discover_description))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FragmentManager fm = getChildFragmentManager();
                    MuseDevicesDialogList devicesDialogList = new MuseDevicesDialogList();
                    devicesDialogList.setCancelable(false);
                    devicesDialogList.show(fm, "DevicesDialogList");
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Called with the device picked in the Muse list. It starts a 10 s timeout whose finish calls
     * onStateChange with reason 1, resetting to disconnected unless onDeviceReady cancels it
     * first, and passes this fragment as both connection and error listener.
     */
    public void connectMuseDevice(BluetoothDevice museDevice) {
        pBar.setVisibility(View.VISIBLE);
        bScan.setVisibility(View.INVISIBLE);
        timer = new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                onStateChange(3, 1, null);
            }
        }.start();
        //Connect to discovered muse
        variableSDK.getConnectionManager().connect(museDevice, this, this);
    }
    /**
     * Any denied entry shows an error and stops; otherwise the scan handler reruns with bScan so
     * the click that needed the permission continues. An empty result array skips the loop and
     * reaches the handler, which rechecks the permissions itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), getResources().getText(R.string.permission_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Can't access location permission, scan will be impossible");
                    return;
                }
            }
            mScanOnClickListener.onClick(bScan);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Muse only. The serial stored under device_serial decides the path: an empty or different
     * serial goes through checkSerial and serialValid, while a matching one finishes the
     * connection directly with the same steps serialValid uses for a valid result.
     */
    @Override
    public void onDeviceReady(ColorInstrument connectedColorInstrument) {
        // Stops the 10 s timeout from connectMuseDevice; without this the reason-1 reset would
        // tear down a working connection.
        timer.cancel();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SherlockUserID", 0);
        String serial = sharedPreferences.getString("device_serial", "");
        if(serial.equals(""))
            checkSerial(variableSDK.getConnectionManager().getConnectedPeripheral().getSerial());
        else if (serial.equals(variableSDK.getConnectionManager().getConnectedPeripheral().getSerial())) {
            variableSDK.getConnectionManager().getConnectedPeripheral().setButtonPressListener(this);
            swatchFragment.showBars(false);
            pBar.setVisibility(View.INVISIBLE);
            // selectedScanner must be COLOR_MUSE before getDeviceData runs, or that method would
            // read from the Nix reader instead.
            selectedScanner = COLOR_MUSE;

            getDeviceData();
            Toast.makeText(context, getString(R.string.device_connected), Toast.LENGTH_LONG).show();

            // The level arrives later in onBatteryLevel, which updates the icon and the settings
            // list.
            variableSDK.getConnectionManager().getConnectedPeripheral().requestBattery(this::onBatteryLevel);

            // Only now is the Muse reader treated as connected, after the serial matched.
            museDeviceState = DeviceState.connected;
            mScanFragmentListener.updateSettingsListDeviceInfo();

            bScan.setVisibility(View.VISIBLE);
        }
        else {
            checkSerial(variableSDK.getConnectionManager().getConnectedPeripheral().getSerial());
        }
    }

    /**
     * Reads the stored credentials, which are empty strings when absent, and runs the serial check
     * asynchronously; the result comes back through serialValid because this fragment is passed as
     * the callback.
     */
    private void checkSerial(String serial) {
        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("SherlockUserID", Context.MODE_PRIVATE);
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");
        SherlockLibraryUtils.GetSerialAsync async = new SherlockLibraryUtils.GetSerialAsync(getContext(), this, serial);
        async.execute(username, password);
    }

    /**
     * Three outcomes. Null and false both disconnect and reset through reason 1, each with its own
     * message; true finishes the connection exactly as a matching stored serial does in
     * onDeviceReady.
     */
    @Override
    public void serialValid(Boolean result) {
        if (result == null) {
            // The peripheral may already be gone, so the disconnect is guarded.
            if (variableSDK.getConnectionManager().getConnectedPeripheral() != null) {
                variableSDK.getConnectionManager().getConnectedPeripheral().disconnect();
            }
            // Reason 1 runs the full reset branch of onStateChange; the first argument is not read
            // there.
            onStateChange(2, 1, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getText(R.string.serial_not_valid))
                    .setMessage(getResources().getText(R.string.serial_null))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else if (result) {
            variableSDK.getConnectionManager().getConnectedPeripheral().setButtonPressListener(this);
            swatchFragment.showBars(false);
            pBar.setVisibility(View.INVISIBLE);
            selectedScanner = COLOR_MUSE;

            getDeviceData();
            Toast.makeText(context, getString(R.string.device_connected), Toast.LENGTH_LONG).show();

            variableSDK.getConnectionManager().getConnectedPeripheral().requestBattery(this::onBatteryLevel);

            museDeviceState = DeviceState.connected;
            mScanFragmentListener.updateSettingsListDeviceInfo();

            bScan.setVisibility(View.VISIBLE);
        }
        else {
            if (variableSDK.getConnectionManager().getConnectedPeripheral() != null) {
                variableSDK.getConnectionManager().getConnectedPeripheral().disconnect();
            }
            onStateChange(2, 1, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getText(R.string.serial_not_valid))
                    .setMessage(getResources().getText(R.string.serial_not_valid_desc))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Only the reason code is read, and state and data are ignored; codes other than 3, 6 and 1
     * change nothing.
     */
    @Override
    public void onStateChange(int state, int stateChangeReason, Object data){
        // stateChangeReason codes as reported by the Variable SDK
        switch (stateChangeReason){
            // Reason 3 shows the connecting state: the button hides behind the spinner and is
            // relabelled for when it returns.
            case 3:
                museDeviceState = DeviceState.connecting;
                mScanFragmentListener.updateSettingsListDeviceInfo();
                bScan.setVisibility(View.INVISIBLE);
                bScan.setText(getString(R.string.start_scan));
                swatchFragment.showBars(false);
                pBar.setVisibility(View.VISIBLE);
                break;
            case 6:
                museDeviceState = DeviceState.connected;
                break;
            // Reason 1 is a full reset, also reached by the connect and scan timeouts, by onError
            // and by failed serial checks. It clears the remembered Nix address too, so the next
            // Nix button press goes to the scan handler instead of the remembered-device search.
            case 1:
                selectedScanner = null;
                museCalibrated = false;

                tvLabValue.setVisibility(View.INVISIBLE);
                batteryIcon.setImageBitmap(null);
                // Clearing the swatch color before hiding the bars leaves no old reading behind.
                swatchFragment.swatchRgbColor = 0;
                swatchFragment.showBars(false);
                setScanMatchesList(new ArrayList<>());
                tvMatchesHeading.setVisibility(View.INVISIBLE);
                bScan.setText(getString(R.string.connect_to_device));
                bScan.setVisibility(View.VISIBLE);
                museDeviceState = DeviceState.disconnected;
                pBar.setVisibility(View.INVISIBLE);

                savedDeviceAddress = "";
                settings.edit().putString("SavedDeviceAddress", savedDeviceAddress).apply();
                mScanFragmentListener.updateSettingsListDeviceInfo();
                break;
        }
    }

    /**
     * Muse battery callback, also passed as the requestBattery handler; unlike the Nix paths, the
     * text here is not capped at 100%.
     */
    @Override
    public void onBatteryLevel(ColorInstrument colorInstrument, int level, double voltage) {
        batteryStatus = level;

        // Battery string
        batteryString = String.format(Locale.US, "%d%%", batteryStatus);

        // Battery icon
        setBatteryIcon();

        mScanFragmentListener.updateSettingsListDeviceInfo();
    }

    /**
     * Two steps: requestCalibration captures one scan, which is then submitted as the single
     * calibration scan, and that result sets museCalibrated. The spinner and button are restored
     * after a result and on either error path.
     */
    private void museCalibrate(){
        ColorInstrument colorInstrument = variableSDK.getConnectionManager().getConnectedPeripheral();
        if(colorInstrument == null){
            Toast.makeText(getActivity(), getResources().getText(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        pBar.setVisibility(View.VISIBLE);
        bScan.setVisibility(View.INVISIBLE);

        colorInstrument.requestCalibration(new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
                // Calibrate device with result from the cap scan
                colorInstrument.setCalibrationScans(Arrays.asList(colorScan), new OnCalibrationResultListener() {
                    @Override
                    public void onCalibrationResult(ColorInstrument colorInstrument, boolean calibrated) {
                        museCalibrated = calibrated;

                        new AlertDialog.Builder(getActivity())
                                .setMessage(getResources().getText(R.string.calibration) + " " +
                                        (calibrated ? getResources().getString(R.string.calibrate_pass) :
                                                getResources().getString(R.string.calibrate_fail)))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();

                        // A compare that was waiting on calibration ends here and sends zeros with
                        // slot 99, the same values the cancel path of startScanForCompare sends.
                        if(scanForCompare){
                            scanForCompare=false;
                            mScanFragmentListener.sendLabValuesForCompare(new double[]{0,0,0}, 99);
                        }

                        pBar.setVisibility(View.INVISIBLE);
                        bScan.setVisibility(View.VISIBLE);
                    }
                }, new OnErrorListener<VariableException>() {
                    @Override
                    public void onError(VariableException e) {
                        Log.d("SCAN", "CALIBRATION ERROR "+e.toString());
                        pBar.setVisibility(View.INVISIBLE);
                        bScan.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Spectrum results are ignored during calibration; only the color capture calibrates.
            @Override
            public void onSpectrumCapture(ColorInstrument colorInstrument, ColorScan colorScan) {

            }
        }, new OnErrorListener() {
            @Override
            public void onError(VariableException e) {
                pBar.setVisibility(View.INVISIBLE);
                bScan.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Scans only when the device itself reports calibration, a check separate from the
     * museCalibrated flag used by the click handler. The 10 s scanTimer disconnects and resets if
     * neither onColorCapture nor onError arrives in time.
     */
    private void museScan(){
        ColorInstrument colorInstrument = variableSDK.getConnectionManager().getConnectedPeripheral();
        if(colorInstrument == null){
            Toast.makeText(getActivity(), getResources().getText(R.string.not_connected), Toast.LENGTH_SHORT).show();
            // The caller has already hidden the button behind the spinner, so both are restored
            // before returning.
            pBar.setVisibility(View.INVISIBLE);
            bScan.setVisibility(View.VISIBLE);
            return;
        }

        if(colorInstrument.isCalibrated()) {
            scanTimer = new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if(variableSDK != null && variableSDK.getConnectionManager().getConnectedPeripheral() != null)
                        variableSDK.getConnectionManager().getConnectedPeripheral().disconnect();
                    museDeviceState = DeviceState.disconnected;
                    onStateChange(3, 1, null);
                }
            }.start();
            // This fragment receives both the captured color and any scan error.
            colorInstrument.requestColorScan(this, this);
        }
        else {
            // An uncalibrated device offers calibration instead of scanning; Cancel leaves the
            // spinner state as the caller set it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getText(R.string.not_calibrated))
                    .setMessage(getResources().getText(R.string.calibration_description))
                    .setPositiveButton(getResources().getText(R.string.calibrate), (dialog, which) -> museCalibrate())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * A press of the reader's own button acts like a tap on the scan button; the handler does not
     * read its view argument.
     */
    @Override
    public void onButtonPress(ColorInstrument colorInstrument) {
        mScanOnClickListener.onClick(getView());
    }

    /**
     * Takes the Lab adjusted for illuminant D50 and the 2° observer, converts it to XYZ with the
     * matching D50_2 white, and hands it to colorCaptured, so both readers enter that method as
     * XYZ.
     */
    @Override
    public void onColorCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
        museDeviceState = DeviceState.connected;
        // Cancelling here keeps the 10 s scan timeout from disconnecting a reader that answered in
        // time.
        scanTimer.cancel();
        final double[] lab = new double[3];
        LabColor labColor = colorScan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE);
        lab[0] = labColor.getL();
        lab[1] = labColor.getA();
        lab[2] = labColor.getB();
        final double[] xyz = ColorUtils.labToXyz(lab, Illuminant.D50_2);

        colorCaptured(xyz);
    }

    /**
     * A spectrum result is handled exactly like a color capture.
     */
    @Override
    public void onSpectrumCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
        onColorCapture(colorInstrument, colorScan);
    }

    /**
     * Restores the button, shows a message chosen by exception type, then always resets through
     * reason 1; an error that found no reader shows nothing but still resets.
     */
    @Override
    public void onError(VariableException scanError) {
        // A failed scan ends its 10 s timeout, which would otherwise disconnect a reader connected
        // after this reset.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        pBar.setVisibility(View.INVISIBLE);
        bScan.setVisibility(View.VISIBLE);
        FragmentActivity currentActivity = getActivity();

        if(scanError instanceof NetworkException){
            new AlertDialog.Builder(currentActivity)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.network_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else if(scanError instanceof BluetoothDiscoveryException){
            int errorCode = ((BluetoothDiscoveryException) scanError).getScanError();
            // The numeric scan error is appended to the message text.
            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_error) + errorCode, Toast.LENGTH_LONG).show();
        }
        else if(scanError instanceof ZeroColorimetersDiscoveredException) {
            //Muse Error
        }
        else if(scanError instanceof DeviceBatchException) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.device_error) + ((DeviceBatchException) scanError).getSerial())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else if(scanError instanceof CalibrationException) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.device_error) + ((CalibrationException) scanError).getSerial())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        onStateChange(2, 1, null);
    }

    /**
     * variableSDK is null until this runs, and the Muse button checks for that before starting
     * discovery.
     */
    @Override
    public void onInitialize(Variable variableSDK) {
        this.variableSDK = variableSDK;
    }

    /**
     * Common endpoint for both readers, taking XYZ. Compare mode converts it to Lab and sends it
     * to compareSlot without touching the current set; otherwise the reading joins collectedColors
     * and counts toward maxScans.
     */
    private void colorCaptured(final double[] xyz) {
        //clean up UI
        pBar.setVisibility(View.INVISIBLE);
        bScan.setVisibility(View.VISIBLE);

        if (scanForCompare) {
            double[] labscan = ColorUtils.xyzToLab(xyz, Illuminant.D50_2);
            mScanFragmentListener.sendLabValuesForCompare(labscan,compareSlot);
            scanForCompare = false;
        }
        else {
            collectedColors.add(xyz);
            //process and display scan
            if (++scanCount < maxScans) {
                bScan.setText(getString(R.string.next_scan));
                tvCompletedCount.setText(String.format(Locale.US, "%d / %d", scanCount, maxScans));
                tvCompletedLabel.setVisibility(View.VISIBLE);
                tvCompletedCount.setVisibility(View.VISIBLE);
                swatchFragment.setXyzColor(xyz);
                swatchFragment.showSwatch();

            } else {
                //scanning has completed
                scanCount = 0;
                bScan.setText(getString(R.string.start_scan));
                tvCompletedLabel.setVisibility(View.VISIBLE);
                tvCompletedCount.setVisibility(View.VISIBLE);
                // Must run before the clear below, since it reads collectedColors.
                averageScanData();
                collectedColors.clear();
                swatchFragment.setXyzColor(avgXyz);
                swatchFragment.showSwatch();

                String formatStr = String.format(Locale.US, "%.1f, %.1f, %.1f", avgLab[0], avgLab[1], avgLab[2]);
                tvLabValue.setText(getText(R.string.scanned_lab) + " " + formatStr);
                tvLabValue.setVisibility(View.VISIBLE);
                tvCompletedCount.setVisibility(View.INVISIBLE);
                tvCompletedLabel.setVisibility(View.INVISIBLE);

                // A copy is sent because averageScanData later refills avgLab in place.
                mScanFragmentListener.colorScanned(avgLab.clone());

                tvMatchesHeading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Central dispatcher used by the scan button, the Nix button fallback, the reader's hardware
     * button and the permission result. Order: location permissions first, then reader selection,
     * then a per-reader connect, calibrate or scan.
     */
    private View.OnClickListener mScanOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Both location permissions are needed before any Bluetooth action; missing ones are
            // requested and this click ends, resuming through onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                // Nothing to do
            }
            else{
                requestPermissions(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                return;
            }

            // No reader chosen yet: the button gives way to the selection layout, brought to the
            // front so it is not covered.
            if(selectedScanner == null){
                bScan.setVisibility(View.GONE);
                scannerLayout.bringToFront();
                scannerLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Nix: a connected reader scans and the result returns through onScanComplete; any
            // other state opens the device list.
            if(selectedScanner == NIX) {
                if (nixDeviceState == DeviceState.connected) {
                    nixDeviceState = DeviceState.scanning;

                    swatchFragment.showBars(false);
                    pBar.setVisibility(View.VISIBLE);
                    tvLabValue.setVisibility(View.INVISIBLE);
                    bScan.setVisibility(View.INVISIBLE);
                    tvMatchesHeading.setVisibility(View.INVISIBLE);
                    setScanMatchesList(new ArrayList<>(0));
                    // nixDeviceState stays scanning until onScanComplete resets it to connected.
                    mReader.runScan();
                }
                else {
                    if(ContextCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        // Nothing to do
                    }
                    else{
                        requestPermissions(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                        return;
                    }
                    FragmentManager fm = getChildFragmentManager();
                    DevicesDialogList devicesDialogList = new DevicesDialogList();
                    devicesDialogList.setCancelable(false);
                    devicesDialogList.show(fm, "DevicesDialogList");
                }
            }
            else if(selectedScanner == COLOR_MUSE){
                // Muse: connected and calibrated scans, connected but uncalibrated offers
                // calibration, and not connected starts discovery.
                if(variableSDK.getConnectionManager().getConnectedPeripheral() != null){
                    if(museCalibrated) {
                        museDeviceState = DeviceState.scanning;

                        swatchFragment.showBars(false);
                        pBar.setVisibility(View.VISIBLE);
                        tvLabValue.setVisibility(View.INVISIBLE);
                        bScan.setVisibility(View.INVISIBLE);
                        tvMatchesHeading.setVisibility(View.INVISIBLE);
                        setScanMatchesList(new ArrayList<>(0));
                        museScan();
                    }
                    else {

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getText(R.string.not_calibrated))
                                .setMessage(getResources().getText(R.string.calibration_description))
                                .setPositiveButton(getResources().getText(R.string.calibrate), (dialog, which) -> museCalibrate())
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
                else {
                    if(ContextCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        //Connect
                        connectMuse();
                    }
                    else{
                        requestPermissions(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Called from the device list or from the LE search once the remembered address is seen. It
     * stops any LE scan so the callback cannot pick the device again, builds the reader with
     * mDeviceCallback, and drops any partial reading set from an earlier reader.
     */
    public void setNixDevice(BluetoothDevice device) {
        if (mScanner.isScanning())
            mScanner.stopDevicesScan();

        mReader = new NixDevice(context, device, mDeviceCallback);

        collectedColors.clear();
        scanCount = 0;
    }

    /**
     * Nix reader events; they move nixDeviceState through connecting and connected and back to
     * disconnected.
     */
    private IDeviceListener mDeviceCallback = new IDeviceListener() {
        @Override
        public void onConnectingStarted() {
            nixDeviceState = DeviceState.connecting;

            bScan.setVisibility(View.INVISIBLE);
            bScan.setText(getString(R.string.start_scan));

            swatchFragment.showBars(false);
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDeviceReady() {
            // Only the first ready event after connecting sets up the connection and stores the
            // address, which lets the Nix button search for this device next time; later ready
            // events only restore the button.
            if(nixDeviceState == DeviceState.connecting){
                swatchFragment.showBars(false);
                pBar.setVisibility(View.INVISIBLE);
                nixDeviceState = DeviceState.connected;

                // selectedScanner must be NIX before getDeviceData, which reads mReader for
                // anything but COLOR_MUSE.
                selectedScanner = NIX;
                getDeviceData();
                Toast.makeText(context, getString(R.string.device_connected), Toast.LENGTH_LONG).show();

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("SavedDeviceAddress", mReader.getAddress());
                editor.apply();

                mScanFragmentListener.updateSettingsListDeviceInfo();
            }

            // The button stays hidden while a scan is running.
            if (nixDeviceState != DeviceState.scanning)
                bScan.setVisibility(View.VISIBLE);
        }

        @Override
        public void onScanComplete(double[] xyz) {
            // Back to connected so the next click runs another scan.
            nixDeviceState = DeviceState.connected;
            colorCaptured(xyz);
        }

        @Override
        public void onDeviceDisconnected() {
            selectedScanner = null;

            tvLabValue.setVisibility(View.INVISIBLE);
            batteryIcon.setImageBitmap(null);
            swatchFragment.swatchRgbColor = 0;
            swatchFragment.showBars(false);
            setScanMatchesList(new ArrayList<>());
            tvMatchesHeading.setVisibility(View.INVISIBLE);

            bScan.setText(getString(R.string.connect_to_device));
            bScan.setVisibility(View.VISIBLE);
            // The toast shows only on a real state change, so a second disconnect call does not
            // repeat it.
            if (nixDeviceState != DeviceState.disconnected) {
                Toast.makeText(context, getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
                nixDeviceState = DeviceState.disconnected;
            }
            pBar.setVisibility(View.INVISIBLE);

            // Forgetting the address makes the next Nix button press go to the scan handler
            // instead of searching.
            savedDeviceAddress = "";
            settings.edit().putString("SavedDeviceAddress", savedDeviceAddress).apply();
            mScanFragmentListener.updateSettingsListDeviceInfo();
        }

        @Override
        public void onBatteryChanged(){
            // The text caps at 100% while the icon clamps its own index; for example 130 shows
            // "100%" and the full icon.
            batteryStatus = mReader.getBatteryStatus();

            // Battery string
            batteryString = String.format(Locale.US, "%d%%", (batteryStatus <= 100 ? batteryStatus : 100));

            // Battery icon
            setBatteryIcon();

            mScanFragmentListener.updateSettingsListDeviceInfo();
        }

        // Resets exactly as a disconnect, then shows the serial with a button that copies it to
        // the clipboard.
        @Override
        public void onApiLocked(String serialNumber){
            onDeviceDisconnected();

            savedDeviceAddress = "";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("SavedDeviceAddress", savedDeviceAddress);
            editor.apply();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(getString(R.string.api_check_fail_title));
            alertDialogBuilder.setMessage(getString(R.string.api_check_fail_message) + "\n\n"
                    + getString(R.string.serial_number) + ": " + serialNumber);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(getString(R.string.copy), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // The serial is copied as plain text labelled deviceSerial.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("deviceSerial", serialNumber);
                    clipboard.setPrimaryClip(clip);
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }


        @Override
        public void onUsbConnectionChanged() {
            //empty
        }
    };

    /**
     * Fills the device info fields from the Muse peripheral when selectedScanner is COLOR_MUSE,
     * and from mReader in every other case including null, so mReader must exist on that path.
     */
    public void getDeviceData() {
        if (selectedScanner != null && selectedScanner == COLOR_MUSE) {
            if (variableSDK.getConnectionManager().getConnectedPeripheral() != null) {
                firmwareRevision = variableSDK.getConnectionManager().getConnectedPeripheral().getFirmwareText(getActivity());
                hardwareRevision = variableSDK.getConnectionManager().getConnectedPeripheral().getModel();
                manufacturer = "XXXX";
                serialNumber = variableSDK.getConnectionManager().getConnectedPeripheral().getSerial();
                softwareRevision = variableSDK.getConnectionManager().getConnectedPeripheral().getFirmwareText(getActivity());
            }
        }
        else {
            // Same 100% cap as onBatteryChanged, applied to the text only.
            batteryStatus = mReader.getBatteryStatus();
            // Battery string
            batteryString = String.format(Locale.US, "%d%%", (batteryStatus <= 100 ? batteryStatus : 100));
            firmwareRevision = mReader.getFirmwareRevision();
            hardwareRevision = mReader.getHardwareRevision();
            manufacturer = mReader.getManufacturer();
            serialNumber = mReader.getSerialNumber();
            softwareRevision = mReader.getSoftwareRevision();
        }

    }

    private void setBatteryIcon() {
        // Battery icon
        final int[] iconIds = {R.drawable.battery_0, R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3,
                R.drawable.battery_4, R.drawable.battery_5, R.drawable.battery_6, R.drawable.battery_7,
                R.drawable.battery_8, R.drawable.battery_9, R.drawable.battery_10};
        // Divides by 10 and clamps to the 11 icons: 57 gives 5, 100 gives 10, 120 gives 12 clamped
        // to 10, and -15 gives -1 clamped to 0.
        int index = batteryStatus / 10;
        index = (index < 0) ? 0 : ( (index > 10) ? 10 : index );
        batteryIcon.setImageResource(iconIds[index]);
    }

    public void setScanButtonEnabled(Boolean newState) {
        bScan.setEnabled(newState);
    }

    //calculate a single L* from multiple L* scans

    private void averageScanData() {
        // Zeroing is needed because avgLab accumulates in place. The average is taken in Lab, not
        // XYZ: each stored XYZ is converted with refOut and adds its Lab divided by the set size,
        // so L* values of 50, 52 and 54 give 52, and avgXyz is then derived back from that mean.
        Arrays.fill(avgLab, 0);
        for (int a = 0; a < collectedColors.size(); a++) {
            double lab[] = ColorUtils.xyzToLab(collectedColors.get(a), refOut);
            for (int i = 0; i < 3; i++) avgLab[i] += lab[i] / collectedColors.size();
        }
        avgXyz = ColorUtils.labToXyz(avgLab, refOut);
    }


    /**
     * Replaces the match list and rebuilds the adapter with the Lab2 flag from MainActivity, using
     * false if that lookup throws, for example when the activity is not a MainActivity. In auto
     * mode the first match opens the formula calculator at once; an empty list, as passed when a
     * scan starts or on disconnect, does not.
     */
    public void setScanMatchesList(ArrayList<SherlockLibrarySample> newMatches) {
        scanMatchesList = newMatches;

        boolean useLab2;
        try {
            useLab2 = ((MainActivity) getActivity()).getUseLAB2();
        } catch (Exception e) {
            e.printStackTrace();
            useLab2 = false;
        }
        adapter = new SherlockLibraryMatchesAdapter(context.getApplicationContext(), R.layout.library_match_row, scanMatchesList, useLab2);
        if (adapter != null)
            mListView.setAdapter(adapter);

        if(autoFormula && !scanMatchesList.isEmpty()) {
            mScanFragmentListener.showFormulaCalculator(scanMatchesList.get(0));
        }
    }

    /**
     * Starts an LE scan for the remembered Nix address and only shows a toast if the scanner does
     * not report scanning. Otherwise a 20 s timer, whose ticks do nothing, forgets the address and
     * resets through onDeviceDisconnected if the state is still searching, meaning no connection
     * was started.
     */
    private void scanLeDevice() {
        mScanner.startDevicesScan(mLeScanCallback);
        if(!mScanner.isScanning()) {
            Toast.makeText(context, R.string.bluetooth_state_error, Toast.LENGTH_LONG).show();
        }else{
            timer = new CountDownTimer(20000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Remove saved device address
                    if(nixDeviceState == DeviceState.searching){
                        SharedPreferences.Editor editor = settings.edit();
                        savedDeviceAddress = "";
                        editor.putString("SavedDeviceAddress", savedDeviceAddress);
                        editor.apply();
                        mDeviceCallback.onDeviceDisconnected();
                    }
                }
            }.start();
        }
    }

    /**
     * Callbacks the host activity must provide; onAttach enforces this with its cast.
     */
    public interface ScanFragmentListener {
        /**
         * Receives a copy of the averaged Lab value of a completed set.
         */
        void colorScanned(double[] lab);

        /**
         * Receives the tapped match, or the first match in auto mode.
         */
        void showFormulaCalculator(SherlockLibrarySample matchSample);

        void createdScanFragmentTag(String tag);

        /**
         * Receives one Lab reading and its slot; the calibration and cancel paths send zeros with
         * 99.
         */
        void sendLabValuesForCompare(double[] lab, int scanIndex);

        /**
         * Called after connection, battery and disconnect changes so the settings list can reread
         * the public device fields.
         */
        void updateSettingsListDeviceInfo();
    }

    /**
     * Matches scan results by address only; every other device is ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device.getAddress().equals(savedDeviceAddress))
                setNixDevice(device);
        }
    };

    /**
     * Flags compare mode before scanning so colorCaptured sends the reading to the slot. If
     * neither reader is connected, nothing starts and the flag stays set for the next reading.
     */
    public void startScanForCompare(int slotSelected) {
        scanForCompare=true;
        compareSlot = slotSelected;

        // The reader that MainActivity.scanNewColor found connected takes the reading:
        // selectedScanner can name the other kind, picked later and left unconnected.
        if(nixDeviceState == DeviceState.connected)
            mReader.runScan();
        else if(museDeviceState == DeviceState.connected) {
            // Uses the fragment's calibration flag; museScan then checks the device's own flag as
            // well.
            if(museCalibrated)
                museScan();
            else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Device not calibrated")
                        .setMessage("Place cap onto the device before continuing")
                        .setPositiveButton("Calibrate", (dialog, which) -> museCalibrate())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            // Cancelling ends compare mode and sends zeros with slot 99.
                            scanForCompare=false;
                            mScanFragmentListener.sendLabValuesForCompare(new double[]{0,0,0}, 99);
                        })
                        .show();
            }
        }
    }

    /**
     * Per-reader connection stage; the scan handler sets scanning, and a capture puts the reader
     * back to connected.
     */
    public enum DeviceState {
        disconnected, searching, connecting, connected, scanning
    }

}
