/*
 * Application subclass with no code of its own, so it behaves exactly like the base Application.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import android.app.Application;

public class AnalyticsApplication extends Application {
}
