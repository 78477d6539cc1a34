/*
 * Lets the user edit the seven connection and worker settings, which are kept as one "#"-separated
 * line in a private app file. onCreate reads the line through czytaj_par and fills the fields in
 * POLA order. The save button joins the fields back in the same order, overwrites the file and
 * switches to MainActivity.
 */
package pelnenix.cv_img;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main2Activity extends AppCompatActivity {

    private static final String PAR_FILENAME = "CV_IMG.TXT";
    // pola w kolejności linii ustawień: Serwer#User#Password#Folder#Nr pracownika#Serwer IP#Serwer port
    private static final int[] POLA = {R.id.par_serwer, R.id.par_user, R.id.par_haslo, R.id.par_folder,
            R.id.par_prac, R.id.par_ip, R.id.par_port};

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // wypełnij pola zapisanymi wartościami
        String par_dane[] = czytaj_par().split("#", -1);
        // The split above uses limit -1, which keeps trailing empty fields, so "srv#usr##" yields
        // four parts. Checking both lengths leaves fields past a short line at their layout text
        // and ignores extra parts.
        for (int i = 0; i < POLA.length && i < par_dane.length; i++) {
            ((EditText) findViewById(POLA[i])).setText(par_dane[i]);
        }

        FloatingActionButton fb_save = (FloatingActionButton) findViewById(R.id.fb_save);
        fb_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dane = "";
                for (int i = 0; i < POLA.length; i++) {
                    if (i > 0) dane += "#";
                    // A "#" typed into a field becomes "_", so each value stays one column; for
                    // example "a#b" is saved as "a_b".
                    dane += String.valueOf(((EditText) findViewById(POLA[i])).getText()).replace("#", "_");
                }
                try {
                    // MODE_PRIVATE replaces the whole file, and czytaj_par reads only its first
                    // line.
                    FileOutputStream fos = openFileOutput(PAR_FILENAME, Context.MODE_PRIVATE);
                    fos.write((dane + "\n").getBytes());
                    fos.close();
                } catch (IOException e) {
                    // A failed write is only logged, and the screen still moves on to
                    // MainActivity.
                    Log.e("file", "Can not write file: " + e.toString());
                }
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Returns the file's first line, or "" when the file is missing, empty or unreadable, so the
     * caller can always split the result.
     */
    String czytaj_par() {
        String dane = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(PAR_FILENAME)));
            dane = br.readLine();
            br.close();
        } catch (IOException e) {
        }
        return dane == null ? "" : dane;
    }
}
