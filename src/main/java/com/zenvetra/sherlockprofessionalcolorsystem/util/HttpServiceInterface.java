/*
 * Callbacks that receive an HttpService result on the UI thread; the four-argument form carries
 * the two environment header values.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

public interface HttpServiceInterface {

    void onRequestComplete(String response, int responseCode);

    void onRequestComplete(String response, int responseCode, String brainsEnv, String brainsRegion);

}
