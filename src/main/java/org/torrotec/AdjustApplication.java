/*
 * Registers AdjustCallbacks for activity lifecycle events as soon as the application object is
 * created.
 */
package org.torrotec;

import android.app.Application;

public class AdjustApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new AdjustCallbacks());
    }
}
