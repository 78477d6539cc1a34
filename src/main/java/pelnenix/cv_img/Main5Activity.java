/*
 * Sends a free-text message attached to an order to the HTTP server whose address and port come
 * with the intent. onCreate reads the worker number, order number and server address. The send
 * button builds form fields with params, posts them on a background thread and then returns to the
 * UI thread to report the answer. A non-empty reply is shown and closes the screen; an empty one
 * leaves it open for another try.
 */
package pelnenix.cv_img;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Main5Activity extends AppCompatActivity {

    String SERVER_IP = "";
    String SERVER_PORT = "";
    /**
     * Parsed with Integer.parseInt from the "prac_nr" extra, so that extra must hold a decimal
     * number.
     */
    int akt_prac = 0;
    String zlec_nr = "";
    /**
     * Stays "" unless the READ_PHONE_STATE check below sets it to the MAC address.
     */
    String device_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        akt_prac = Integer.parseInt(i.getStringExtra("prac_nr"));
        zlec_nr = i.getStringExtra("zlec_nr");
        SERVER_IP = i.getStringExtra("SERVER_IP");
        SERVER_PORT = i.getStringExtra("SERVER_PORT");
        setTitle("Wiadomość do zlecenia: " + zlec_nr);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            device_id = Utils.getMACAddress(null);
        }

        findViewById(R.id.fb_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "#" separates the order number from the text in WARTOSC, so a typed "#" becomes
                // "_"; for example, order 102 with "A#1" sends "102#A_1".
                String tekst = String.valueOf(((EditText) findViewById(R.id.sms_tekst)).getText()).replace("#", "_");
                final String POST_PARAMS = params("SMS", zlec_nr + "#" + tekst, akt_prac);

                // Android refuses network calls on the main thread, so the POST runs on its own
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        String odp = "";
                        try {
                            HttpURLConnection c = (HttpURLConnection) new URL("http://" + SERVER_IP + ":" + SERVER_PORT + "/").openConnection();
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            OutputStream os = c.getOutputStream();
                            os.write(POST_PARAMS.getBytes());
                            os.flush();
                            os.close();
                            // Only a 200 answer is read, with its lines joined without line
                            // breaks; any other code leaves odp empty.
                            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    odp += line;
                                }
                                in.close();
                            }
                        } catch (IOException e) {
                            // A connection or I/O failure leaves odp as "", which the UI step
                            // reports as not sent.
                            Log.i("CV_TEST", "Ogólnie nie wyszło...");
                        }
                        final String wynik = odp;
                        // Toasts and finish() have to run on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (wynik.length() > 0) {
                                    showMsg(wynik);
                                    finish();
                                } else {
                                    showMsg("Nie udało się wysłać wiadomości...");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    // te same pola formularza co w pozostałych zapytaniach do CV_SRV
    String params(String rodzaj, String wartosc, int pracownik) {
        // USER is taken from the akt_prac field, while PRACOWNIK is the argument. RODZAJ goes in
        // without form_value, so callers pass a plain word such as "SMS".
        return "API=CV_IMG"
                + "&IP=" + Main6Activity.form_value(Utils.getIPAddress(true))
                + "&MAC=" + Main6Activity.form_value(Utils.getMACAddress(null))
                + "&IMEI=" + Main6Activity.form_value(device_id)
                + "&USER=" + String.valueOf(akt_prac)
                + "&RODZAJ=" + rodzaj
                + "&WARTOSC=" + Main6Activity.form_value(wartosc)
                + "&PRACOWNIK=" + String.valueOf(pracownik);
    }

    void showMsg(String strmsg) {
        Toast toast = Toast.makeText(this, strmsg, Toast.LENGTH_SHORT);
        // Centres the toast and halves its default offsets.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }
}
