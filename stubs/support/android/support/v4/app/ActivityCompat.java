// Stand-in for the Android support library (support-v4), which no registry here serves: hands on to the framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Calls the API 23 method directly; the library also covers older APIs.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
