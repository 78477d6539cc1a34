/*
 * Shows the HTML page passed in by the launching Intent in a WebView, and keeps the numeric
 * prac_nr and zlec_nr extras and the SERVER, USER, PASS and FOLDER strings. When the floating
 * button is pressed, get_obr builds three HTML report pages from text files in the public
 * Downloads folder. The button then forwards those pages, the two numbers and the four strings to
 * Main4Activity and closes this screen. The click handler relies on the fields that onCreate
 * fills, so onCreate must run first.
 */
package pelnenix.cv_img;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Main3Activity extends AppCompatActivity {

    private WebView webView;
    /**
     * Holds the activity itself so the anonymous click listener can pass it to the Intent
     * constructor, since inside the listener "this" is the listener.
     */
    final Context context = this;
    /**
     * Filled in onCreate from the prac_nr and zlec_nr extras, then turned back into strings when
     * forwarded.
     */
    int akt_prac = 0;
    int akt_zlec = 0;
    /**
     * These start empty, but onCreate overwrites them with the matching extras, which are null
     * when the Intent lacks them.
     */
    public String SERVER = "";
    public String USER = "";
    public String PASS = "";
    public String FOLDER = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pages are built at click time, so they reflect the files and the clock at that
                // moment rather than at activity start.
                String glob_html1 = get_obr(1);
                String glob_html2 = get_obr(2);
                String glob_html3 = get_obr(3);
                String prac_nr = String.valueOf(akt_prac);
                String zlec_nr = String.valueOf(akt_zlec);
                Intent intent = new Intent(context, Main4Activity.class);
                intent.putExtra("tx_to_disp1", glob_html1);
                intent.putExtra("tx_to_disp2", glob_html2);
                intent.putExtra("tx_to_disp3", glob_html3);
                intent.putExtra("prac_nr", prac_nr);
                intent.putExtra("zlec_nr", zlec_nr);
                intent.putExtra("SERVER", SERVER);
                intent.putExtra("USER", USER);
                intent.putExtra("PASS", PASS);
                intent.putExtra("FOLDER", FOLDER);
                startActivity(intent);
                // The result is set before finish so a caller that used startActivityForResult
                // gets RESULT_OK, and finish drops this screen so going back from Main4Activity
                // skips it.
                setResult(RESULT_OK);
                finish();
            }
        });

        Intent i = getIntent();
        String info = i.getStringExtra("tx_to_disp");
        String prac_nr = i.getStringExtra("prac_nr");
        // parseInt throws NumberFormatException when the extra is missing or not numeric, so the
        // launcher must supply both numbers as digit strings.
        akt_prac = Integer.parseInt(prac_nr);
        String zlec_nr = i.getStringExtra("zlec_nr");
        akt_zlec = Integer.parseInt(zlec_nr);
        SERVER = i.getStringExtra("SERVER");
        USER = i.getStringExtra("USER");
        PASS = i.getStringExtra("PASS");
        FOLDER = i.getStringExtra("FOLDER");
        webView = (WebView) findViewById(R.id.info_screen);
        webView.loadDataWithBaseURL(null, info, "text/html", "UTF-8", null);
    }

    /**
     * Builds a complete HTML page: a head with CSS classes ws6 to ws20 in pixel sizes, an arrow
     * mark and title chosen by nr, the report file's lines, and a footer stamped with the
     * generation time.
     */
    String get_obr(int nr) {
        String glob_html = "";
        // The timestamp is taken once at the start and shown in red in the footer.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        glob_html = "<html>";
        glob_html += "<head>";

        glob_html += "<title>PELNENIX_MAIN</title>";
        glob_html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>";
        glob_html += "<meta http-equiv=\"Content-Language\" content=\"pl\">";

        glob_html += "<style type=\"text/css\">";
        glob_html += ".ws6 {font-size: 8px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws7 {font-size: 9.3px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws8 {font-size: 11px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws9 {font-size: 12px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws10 {font-size: 13px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws11 {font-size: 15px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws12 {font-size: 16px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws14 {font-size: 19px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws16 {font-size: 21px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws18 {font-size: 24px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += ".ws20 {font-size: 27px;font-family: \"Arial\";font-style: normal;font-weight: normal;}";
        glob_html += "</style>";
        glob_html += "</head>";
        glob_html += "<body>";
        String plk = "";
        // Values 1 to 3 pick the heading and the report file name; any other nr adds no heading
        // and leaves plk empty.
        switch (nr) {
            case 1:
                glob_html += "<font class=\"ws20\"><<<<</font></br></br>";
                glob_html += "<font class=\"ws14\">Przerób od początku tygodnia</font>";
                plk = "obrot_01.txt";
                break;
            case 2:
                glob_html += "<font class=\"ws20\"><<<< >>>></font></br></br>";
                glob_html += "<font class=\"ws14\">Przerób od początku miesiąca</font>";
                plk = "obrot_02.txt";
                break;
            case 3:
                glob_html += "<font class=\"ws20\">>>>></font></br></br>";
                glob_html += "<font class=\"ws14\">Przerób poprzedni miesiąc</font>";
                plk = "obrot_03.txt";
                break;
        }
        glob_html += "</br>";
        boolean ok = false;
        // look for the report file in the public Downloads folder
        File fol_src = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] pliki = fol_src.listFiles();
        // listFiles returns null if the folder is missing or cannot be listed, and an empty array
        // then makes the loop skip, so the "Brak danych" fallback is shown.
        if (pliki == null) pliki = new File[0];
        ArrayList<String> prodln = new ArrayList<String>();
        // The loop walks the listing from its end and appends each file whose name equals plk;
        // within one directory, names are unique.
        for (int i = pliki.length - 1; i >= 0; i--) {
            File plk1 = pliki[i];
            if (plk.equals(plk1.getName())) {
                StringBuilder text = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new FileReader(plk1))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so each line gets a </br> of its own; for
                        // example, a file "A\nB" becomes "A</br>B</br>". Lines go in as raw HTML,
                        // so any markup in the file is rendered.
                        text.append(line);
                        text.append("</br>");
                    }
                } catch (IOException e) {
                    // On a read error the partial text is dropped and ok stays unchanged, so an
                    // unreadable file shows the same as a missing one.
                    continue;
                }
                ok = true;
                glob_html += text.toString();
            }
        }
        // ok is set only after a matching file has been read in full, so this text appears only
        // when nothing was read.
        if (!ok) glob_html += "<font class=\"ws20\">Brak danych</font></br></br>";
        glob_html += "</br>";
        glob_html += "<font class=\"ws8\" color=\"gray\">KONIEC LISTY: <font color=\"red\">" + currentDateandTime + "</font>";
        glob_html += "</br>";
        glob_html += "</br>";
        glob_html += "</body></html>";
        return glob_html;
    }
}
