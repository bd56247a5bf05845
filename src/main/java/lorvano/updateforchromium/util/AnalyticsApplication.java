/*
 * Application class that builds one analytics Tracker from the global_tracker configuration on
 * first request and gives that same instance to every later caller.
 */
package lorvano.updateforchromium.util;

import lorvano.updateforchromium.R;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    //Tracker de la aplicacion, creado una sola vez
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
