/*
 * Fetches the sample library and checks reader serial numbers over HTTPS through JSONParser, using
 * two AsyncTasks that each show a progress dialog and report to a listener on the UI thread.
 * GetAsync passes its first two execute arguments to the request, reads the "samples" array into
 * SherlockLibrarySample objects and replaces the saved library table through the content resolver.
 * If anything fails, it clears the stored username and password. GetSerialAsync sends the serial
 * to the readers endpoint and saves it in the "SherlockUserID" preferences only when the server
 * answers with status "ok".
 */
package com.zenvetra.sherlockprofessionalcolorsystem.remote;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.util.DatabaseConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SherlockLibraryUtils {
    private static final String TAG = SherlockLibraryUtils.class.getSimpleName();

    /**
     * Each array element becomes one sample. If any required top-level field is missing or of the
     * wrong type, the getter throws JSONException and the whole element is skipped. For example,
     * five elements with one lacking "color7" yield four samples. A malformed JSON array therefore
     * gives a shorter list, never an exception.
     */
    private static ArrayList<SherlockLibrarySample> parseJsonArrayToSamples(JSONArray jsonArray) {
        ArrayList<SherlockLibrarySample> samples = new ArrayList<>(0);

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // parse sample
                JSONObject jo = jsonArray.getJSONObject(i);

                SherlockLibrarySample s = new SherlockLibrarySample();
                s.id = jo.getInt("id");
                s.data_readed = jo.getString("data_readed");
                s.color_ref1 = jo.getString("color_ref1");
                s.color_ref2 = jo.getString("color_ref2");
                s.color_code1 = jo.getString("color_code1");
                s.color_code2 = jo.getString("color_code2");
                s.lab_values[0] = jo.getDouble("lab_value1");
                s.lab_values[1] = jo.getDouble("lab_value2");
                s.lab_values[2] = jo.getDouble("lab_value3");
                s.lab_reader2_values[0] = jo.getDouble("lab_reader2_value1");
                s.lab_reader2_values[1] = jo.getDouble("lab_reader2_value2");
                s.lab_reader2_values[2] = jo.getDouble("lab_reader2_value3");
                s.addictive_quantity = jo.getDouble("addictive_quantity");
                s.thinner_quantity = jo.getDouble("thinner_quantity");
                s.colors[0] = jo.getDouble("color0");
                s.colors[1] = jo.getDouble("color1");
                s.colors[2] = jo.getDouble("color2");
                s.colors[3] = jo.getDouble("color3");
                s.colors[4] = jo.getDouble("color4");
                s.colors[5] = jo.getDouble("color5");
                s.colors[6] = jo.getDouble("color6");
                s.colors[7] = jo.getDouble("color7");
                s.colors[8] = jo.getDouble("color8");
                s.colors[9] = jo.getDouble("color9");
                s.colors[10] = jo.getDouble("color10");
                s.colors[11] = jo.getDouble("color11");
                s.colors[12] = jo.getDouble("color12");
                s.colors[13] = jo.getDouble("color13");
                s.sample_total_weight = jo.getDouble("sample_total_weight");

                // Each nested object gets its own try so that a bad customer, manufacturer or
                // category keeps the sample. The defaults stay (id 0, empty text), and if "id"
                // parses but "name" fails, the id is kept with an empty name.
                try {
                    // parse customer
                    JSONObject jos = jo.getJSONObject("customer");

                    s.customer.id = jos.getInt("id");
                    s.customer.name = jos.getString("name");
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing sample 'customer'");
                }

                try {
                    // parse manufacturer
                    JSONObject jos = jo.getJSONObject("manufacturer");

                    s.manufacturer.id = jos.getInt("id");
                    s.manufacturer.name = jos.getString("name");
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing sample 'manufacturer'");
                }

                try {
                    // parse swatch_category
                    JSONObject jos = jo.getJSONObject("swatch_category");

                    s.swatch_category.id = jos.getInt("id");
                    s.swatch_category.value = jos.getString("value");
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing sample 'swatch_category'");
                }

                samples.add(s);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return samples;
    }




    /**
     * Flattens a sample into one row. The server id goes into "_id" as the row key, the Lab and
     * color arrays spread into numbered columns, and each nested object becomes an id/name (or
     * id/value) column pair. The constructor's allocations guarantee the arrays and nested objects
     * are non-null.
     */
    public static void addSampleToDatabase (Context context, SherlockLibrarySample sample) {
        ContentValues values = new ContentValues();

        values.put("_id", sample.id);
        values.put("data_readed", sample.data_readed);
        values.put("color_ref1", sample.color_ref1);
        values.put("color_ref2", sample.color_ref2);
        values.put("color_code1", sample.color_code1);
        values.put("color_code2", sample.color_code2);
        values.put("lab_value1", sample.lab_values[0]);
        values.put("lab_value2", sample.lab_values[1]);
        values.put("lab_value3", sample.lab_values[2]);
        values.put("lab_reader2_value1", sample.lab_reader2_values[0]);
        values.put("lab_reader2_value2", sample.lab_reader2_values[1]);
        values.put("lab_reader2_value3", sample.lab_reader2_values[2]);
        values.put("addictive_quantity", sample.addictive_quantity);
        values.put("thinner_quantity", sample.thinner_quantity);
        values.put("color0", sample.colors[0]);
        values.put("color1", sample.colors[1]);
        values.put("color2", sample.colors[2]);
        values.put("color3", sample.colors[3]);
        values.put("color4", sample.colors[4]);
        values.put("color5", sample.colors[5]);
        values.put("color6", sample.colors[6]);
        values.put("color7", sample.colors[7]);
        values.put("color8", sample.colors[8]);
        values.put("color9", sample.colors[9]);
        values.put("color10", sample.colors[10]);
        values.put("color11", sample.colors[11]);
        values.put("color12", sample.colors[12]);
        values.put("color13", sample.colors[13]);
        values.put("sample_total_weight", sample.sample_total_weight);
        values.put("customer_id", sample.customer.id);
        values.put("customer_name", sample.customer.name);
        values.put("manufacturer_id", sample.manufacturer.id);
        values.put("manufacturer_name", sample.manufacturer.name);
        values.put("swatch_category_id", sample.swatch_category.id);
        values.put("swatch_category_value", sample.swatch_category.value);

        context.getContentResolver().insert(DatabaseConstants.URI_LIBRARY_LIST, values);
    }

    /**
     * Runs the sample download. onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, so the dialog shown first is always dismissed at the end.
     */
    public static class GetAsync extends AsyncTask<String, String, ArrayList<SherlockLibrarySample>> {

        JSONParser jsonParser = new JSONParser();

        private static final String SAMPLES_URL = "https://readers-service.example/api/samples";

        ProgressDialog pDialog;
        Context mContext;
        GetSamplesTaskCompleted mListener;

        public GetAsync(Context context, GetSamplesTaskCompleted listener) {
            this.mContext = context;
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Needs a Context that can show a dialog, because ProgressDialog.show is called with
            // mContext.
            pDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.fetching_samples));
        }

        @Override
        protected ArrayList<SherlockLibrarySample> doInBackground(String... args) {
            ArrayList<SherlockLibrarySample> samples = new ArrayList<>(0);

            try {

                JSONObject json;

                Log.d("request", "starting");

                // try recover samples from server
                json = jsonParser.makeHttpsBasicRequest(SAMPLES_URL, args[0], args[1]);

                // parse json data
                JSONArray jsonArray = json.getJSONArray("samples");

                samples = parseJsonArrayToSamples(jsonArray);

                // The saved table is cleared and refilled only when at least one sample parsed. An
                // empty list falls through to null, which leaves the old rows in place but is
                // reported as a failure. If an insert throws partway, the table holds only the
                // rows written before it.
                if (samples.size() > 0) {
                    DatabaseHelper db = DatabaseHelper.getInstance(mContext);
                    db.clearAllSavedLibrarySamples();

                    for (int i = 0; i < samples.size(); i++) {
                        addSampleToDatabase(mContext, samples.get(i));
                    }

                    return samples;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SherlockLibrarySample> samples) {
            pDialog.dismiss();

            String toastMessage = "";

            // A null result covers network errors, unreadable responses and an empty sample list
            // alike. Each of these wipes the stored username and password before telling the
            // listener.
            if (samples == null) {
                // NOT OK case
                SharedPreferences settings = mContext.getSharedPreferences("SherlockUserID", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("username", "");
                editor.putString("password", "");
                editor.apply();

                toastMessage = mContext.getString(R.string.sample_download_error);
                mListener.samplesNotReceived();

            } else {
                // Locale.US keeps the count's digits the same whatever the device locale is.
                toastMessage = String.format(Locale.US,
                                             mContext.getString(R.string.samples_downloaded_count),
                                             samples.size());
                mListener.samplesReceived(samples);
            }

            Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks one serial number against the server. The serial comes from the constructor, and the
     * execute arguments are passed to the request the same way as in GetAsync.
     */
    public static class GetSerialAsync extends AsyncTask<String, String, JSONObject> {

        JSONParser jsonParser = new JSONParser();
        String serialNumber = "0";

        ProgressDialog pDialog;
        Context mContext;
        CheckSerialTaskCompleted mListener;

        public GetSerialAsync(Context context, CheckSerialTaskCompleted listener, String serial) {
            this.mContext = context;
            this.mListener = listener;
            this.serialNumber = serial;
        }

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.fetching_serial));
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                // The serial is appended to the query string exactly as given.
                String SERIAL_URL = "https://readers-service.example/api/readers/?sn=" + serialNumber;

                // check the serial on the server
                return jsonParser.makeHttpsBasicRequestSerial(SERIAL_URL, args[0], args[1]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            pDialog.dismiss();
            // The listener receives three outcomes: null when no response arrived or the request
            // threw, true for status "ok", and false otherwise.
            if (json == null) {
                mListener.serialValid(null);

            } else {
                try {

                    // A response without a "status" string throws here and is reported as false by
                    // the catch, not as null.
                    if (json.getString("status").equals("ok")) {

                        // save registered serial
                        SharedPreferences settings = mContext.getSharedPreferences("SherlockUserID", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        // The serial is stored only after the server accepts it, so a rejected
                        // serial never overwrites a previously saved one.
                        editor.putString("device_serial", serialNumber);
                        editor.apply();

                        mListener.serialValid(true);

                    } else {
                        mListener.serialValid(false);
                    }

                } catch (Exception e) {
                    mListener.serialValid(false);
                }
            }
        }
    }

    /**
     * Both methods are called from GetAsync.onPostExecute on the UI thread, and exactly one of
     * them is called per run.
     */
    public interface GetSamplesTaskCompleted {
        public void samplesReceived(ArrayList<SherlockLibrarySample> samples);
        public void samplesNotReceived();
    }

    public interface CheckSerialTaskCompleted {
        /**
         * checkResult is a boxed Boolean so null can mean "no answer", kept apart from an explicit
         * rejection (false).
         */
        public void serialValid(Boolean checkResult);
    }
}
