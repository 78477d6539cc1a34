/*
 * Shows a clock screen with the worker and order numbers from the intent and the current time,
 * updated each second while the screen is in the foreground. onResume starts the self-reposting
 * tik, and onPause stops it through the shared zegarHandler.
 */
package pelnenix.cv_img;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Main7Activity extends AppCompatActivity {

    String prac_nr = "";
    String zlec_nr = "";
    TextView zegar;
    final Handler zegarHandler = new Handler();

    // co sekundę pokaż aktualny czas
    final Runnable tik = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            zegar.setText("Pracownik: " + prac_nr + "\nZlecenie: " + zlec_nr + "\n" + sdf.format(new Date()));
            // Each run schedules the next one, so a single removeCallbacks ends the chain.
            zegarHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        prac_nr = i.getStringExtra("prac_nr");
        zlec_nr = i.getStringExtra("zlec_nr");
        zegar = (TextView) findViewById(R.id.zegar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once straight away, so the text appears without waiting a second.
        tik.run();
    }

    @Override
    protected void onPause() {
        zegarHandler.removeCallbacks(tik);
        super.onPause();
    }
}
