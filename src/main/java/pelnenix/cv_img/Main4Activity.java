/*
 * Shows HTML pages handed over as intent extras in a WebView, one at a time. onCreate collects
 * "tx_hst" and then "tx_to_disp1" to "tx_to_disp3", in that order, into strony and skips any that
 * are absent. akt_strona picks the page that pokaz_strone loads.
 */
package pelnenix.cv_img;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

public class Main4Activity extends AppCompatActivity {

    private WebView webView;
    final ArrayList<String> strony = new ArrayList<String>();   // strony HTML do pokazania
    /**
     * Index into strony; the click handler keeps it below strony.size().
     */
    int akt_strona = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // historia, obrót lub komunikaty (tx_hst) albo trzy strony przerobu (tx_to_disp1..3)
        Intent i = getIntent();
        if (i.getStringExtra("tx_hst") != null) strony.add(i.getStringExtra("tx_hst"));
        for (int nr = 1; nr <= 3; nr++) {
            if (i.getStringExtra("tx_to_disp" + nr) != null) strony.add(i.getStringExtra("tx_to_disp" + nr));
        }
        webView = (WebView) findViewById(R.id.info_screen);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // With a single page the button has nothing to step to, so it is hidden.
        if (strony.size() > 1) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Wraps around: with three pages the index goes 0, 1, 2, 0.
                    akt_strona = (akt_strona + 1) % strony.size();
                    pokaz_strone();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
        pokaz_strone();
    }

    void pokaz_strone() {
        // There is no base URL, so the string is rendered as given, as text/html in UTF-8.
        webView.loadDataWithBaseURL(null, strony.get(akt_strona), "text/html", "UTF-8", null);
    }
}
