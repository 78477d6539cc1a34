package pelnenix.cv_img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import cv_srv.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The start of CV_IMG, with Robolectric as its host (not a test): starts the workshop's servers on 127.0.0.1, writes
// the settings line that points the app at them, starts MainActivity with graphics drawn for real, saves its window
// as target/start.png and prints what the screen shows. Run by name: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A port 21 or 18080 already in use makes this throw.
        Launcher serwery = new Launcher(new File("target/ftp"));
        try {
            // Written before setup(), which runs onCreate, onStart and onResume.
            Pomoc.ustawienia(Launcher.ustawienia(7));
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            View okno = a.getWindow().getDecorView();
            // Width and height come from the layout setup() did; createBitmap throws if either is
            // zero.
            Bitmap obraz = Bitmap.createBitmap(okno.getWidth(), okno.getHeight(), Bitmap.Config.ARGB_8888);
            okno.draw(new Canvas(obraz));
            FileOutputStream out = new FileOutputStream("target/start.png");
            obraz.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("CV_IMG: serwer " + Pomoc.tekst(a, R.id.ser_nazwa) + ", pracownik nr " + a.akt_prac
                    + ", " + Pomoc.tekst(a, R.id.show_ilz) + "; ekran: target/start.png");
        } finally {
            // Runs even when the activity or drawing fails, freeing both ports for the next run.
            serwery.stop();
        }
    }
}
