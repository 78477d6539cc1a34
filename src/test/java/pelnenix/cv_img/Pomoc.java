package pelnenix.cv_img;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// What the tests do as the phone and its user: settings on disk, typing, finding and clicking what the screen shows.
final class Pomoc {

    /**
     * Writes the same private file Main2Activity saves, ending in the same newline.
     */
    static void ustawienia(String linia) throws Exception {
        FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput("CV_IMG.TXT", Context.MODE_PRIVATE);
        fos.write((linia + "\n").getBytes());
        fos.close();
    }

    static String tekst(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void wpisz(Activity a, int id, String s) {
        TextView v = (TextView) a.findViewById(id);
        // Focus is set both on the view and in Robolectric's record of the activity's current
        // focus.
        v.requestFocus();
        shadowOf(a).setCurrentFocus(v);
        v.setText(s);
    }

    static void kliknij(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work posted to the main thread, such as a Snackbar or a runOnUiThread result,
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the view on the activity's window that shows this text, or null
    static View widok(Activity a, String tekst) {
        return szukaj(a.getWindow().getDecorView(), tekst);
    }

    private static View szukaj(View v, String tekst) {
        // Only shown views match, so text from a dismissed Snackbar is not found.
        if (v instanceof TextView && v.isShown() && tekst.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View w = szukaj(((ViewGroup) v).getChildAt(i), tekst);
                if (w != null) return w;
            }
        }
        return null;
    }

    // clicks the action of the Snackbar that the screen shows
    static void akcja(Activity a, String tekst) {
        View v = widok(a, tekst);
        if (v == null) fail("no action " + tekst + " on the screen");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the app's background threads have done what is awaited
    static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds, before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (warunek.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
