/*
 * Drives the app's screens under Robolectric: the settings line and how MainActivity reads it, the
 * page viewer, the clock, the order form's checks and server errors, and the photo button's plate
 * check. Settings are written with Pomoc.ustawienia and read back through the activities' fields
 * and views. The network cases use a closed local port or a small HttpServer on 127.0.0.1.
 */
package pelnenix.cv_img;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsSavedServerName() throws Exception {
        Pomoc.ustawienia("ftp.warsztat.example#mech#haslo#/zdjecia#7#127.0.0.1#8080");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ftp.warsztat.example", Pomoc.tekst(a, R.id.ser_nazwa));
        // SERVER_PORT comes from the seventh field of the line.
        assertEquals("8080", a.SERVER_PORT);

        // a line without the HTTP server's address and port keeps their defaults
        Pomoc.ustawienia("ftp.warsztat.example#mech#haslo#/zdjecia#7");
        // Five fields end before the address and port, so SERVER_PORT stays at "80".
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ftp.warsztat.example", Pomoc.tekst(a, R.id.ser_nazwa));
        assertEquals("80", a.SERVER_PORT);
    }

    /**
     * Fills all seven settings fields in POLA order and saves; the returned activity has already
     * called finish().
     */
    private static Main2Activity zapiszUstawienia(String port) {
        Main2Activity s = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Pomoc.wpisz(s, R.id.par_serwer, "ftp.nowy.example");
        Pomoc.wpisz(s, R.id.par_user, "mech");
        Pomoc.wpisz(s, R.id.par_haslo, "tajne");
        Pomoc.wpisz(s, R.id.par_folder, "/zdjecia");
        Pomoc.wpisz(s, R.id.par_prac, "8");
        Pomoc.wpisz(s, R.id.par_ip, "127.0.0.1");
        Pomoc.wpisz(s, R.id.par_port, port);
        Pomoc.kliknij(s, R.id.fb_save);
        return s;
    }

    @Test
    public void settingsScreenSavesLineThatMainActivityShows() {
        Main2Activity s = zapiszUstawienia("8181");
        assertTrue(s.isFinishing());

        // Save starts MainActivity; building it from that intent checks that the saved line is
        // what it reads.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("ftp.nowy.example", Pomoc.tekst(a, R.id.ser_nazwa));
        assertEquals("8181", a.SERVER_PORT);
        // The fifth field, "8", becomes the int akt_prac.
        assertEquals(8, a.akt_prac);

        // A fresh settings screen reloads every field from the file written above.
        Main2Activity again = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals("tajne", Pomoc.tekst(again, R.id.par_haslo));
        assertEquals("8181", Pomoc.tekst(again, R.id.par_port));
    }

    @Test
    public void settingsWithEmptyPortStartWithPort80() {
        zapiszUstawienia("");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ftp.nowy.example", Pomoc.tekst(a, R.id.ser_nazwa));
        assertEquals("80", a.SERVER_PORT);
        // An empty port field gives both the string "80" and the int SERVERPORT 80.
        assertEquals(80, a.SERVERPORT);
    }

    @Test
    public void historyScreenShowsWhatItWasGiven() {
        Intent i = new Intent().putExtra("tx_hst", "<html>historia pojazdu</html>");
        Main4Activity h = Robolectric.buildActivity(Main4Activity.class, i).setup().get();
        assertEquals("<html>historia pojazdu</html>", strona(h));
        // Only "tx_hst" is given, so there is one page and the step button is gone.
        assertEquals(View.GONE, h.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void threePagesStepOnWithTheButton() {
        Intent i = new Intent().putExtra("tx_to_disp1", "strona 1").putExtra("tx_to_disp2", "strona 2")
                .putExtra("tx_to_disp3", "strona 3");
        Main4Activity h = Robolectric.buildActivity(Main4Activity.class, i).setup().get();
        assertEquals("strona 1", strona(h));
        Pomoc.kliknij(h, R.id.fab);
        assertEquals("strona 2", strona(h));
        Pomoc.kliknij(h, R.id.fab);
        assertEquals("strona 3", strona(h));
        Pomoc.kliknij(h, R.id.fab);
        // The third click wraps back to the first page.
        assertEquals("strona 1", strona(h));
    }

    /**
     * The HTML last passed to loadDataWithBaseURL, which is the page on screen.
     */
    static String strona(Main4Activity h) {
        return shadowOf((WebView) h.findViewById(R.id.info_screen)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void clockShowsTheTimeMovingOn() throws Exception {
        Intent i = new Intent().putExtra("prac_nr", "7").putExtra("zlec_nr", "102");
        Main7Activity z = Robolectric.buildActivity(Main7Activity.class, i).setup().get();
        String first = Pomoc.tekst(z, R.id.zegar);
        assertTrue(first, first.contains("Pracownik: 7") && first.contains("Zlecenie: 102"));
        // Real time has to pass for the formatted second to change; idleFor then runs the tik that
        // was posted one second ahead.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(first, Pomoc.tekst(z, R.id.zegar));
    }

    // the order form for a new order of WA12345, sent to the HTTP server on this port
    private static Main6Activity formularz(int port) {
        Intent i = new Intent().putExtra("prac_nr", "7").putExtra("POZYCJA", "0").putExtra("ZLECENIE", "0")
                .putExtra("LICZNIK", "0").putExtra("PALIWO", "0").putExtra("UWAGI", "").putExtra("DATA", "1970-01-01")
                .putExtra("VIN", "").putExtra("MARKA", "").putExtra("MODEL", "").putExtra("NR_REJ", "WA12345")
                .putExtra("TYP_ZLEC", "").putExtra("SERVER_IP", "127.0.0.1").putExtra("SERVER_PORT", String.valueOf(port));
        return Robolectric.buildActivity(Main6Activity.class, i).setup().get();
    }

    @Test
    public void orderFormRefusesBadVinAndShortPlateAndSendsNothing() {
        Main6Activity f = formularz(80);
        // A six-character VIN is refused, since the form takes 17 characters or none.
        Pomoc.wpisz(f, R.id.pole_vin, "ABC123");
        Pomoc.kliknij(f, R.id.fb_save);
        assertEquals("Numer nadwozia musi mieć dokładnie 17 znaków (lub pozostaw pusty)", ShadowToast.getTextOfLatestToast());
        assertNull(Pomoc.widok(f, "OTWÓRZ ZLECENIE"));

        Pomoc.wpisz(f, R.id.pole_vin, "");
        // Only letters and digits count: "wa-12" has four, below the six required, so the message
        // ends in 4.
        Pomoc.wpisz(f, R.id.pole_nrj, "wa-12");
        Pomoc.kliknij(f, R.id.fb_save);
        assertEquals("Numer rejestracyjny jest wymagany i musi mieć co najmniej sześć znaków (liter i cyfr) a ma: 4",
                ShadowToast.getTextOfLatestToast());
        assertNull(Pomoc.widok(f, "OTWÓRZ ZLECENIE"));
        assertFalse(f.isFinishing());
    }

    @Test
    public void orderFormStaysOpenWhenNotSavedAndReadsAnErrorPageAsNoVehicle() throws Exception {
        // Binding port 0 and then closing the socket gives a local port that nothing listens on,
        // so the save request fails and the form stays open.
        ServerSocket wolny = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        wolny.close();
        Main6Activity f = formularz(wolny.getLocalPort());
        Pomoc.kliknij(f, R.id.fb_save);
        Pomoc.akcja(f, "OTWÓRZ ZLECENIE");
        Pomoc.czekaj(() -> "Zlecenie nie zostało zapisane".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isFinishing());

        // Answers 200 with an HTML error page; the form still finishes and returns POZYCJA "0",
        // the value it was given.
        HttpServer strona = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        strona.createContext("/", ex -> {
            // A length of 0 makes the body chunked, so the handler can write it after the headers.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>Błąd serwera</html>".getBytes());
            ex.close();
        });
        strona.start();
        try {
            Main6Activity g = formularz(strona.getAddress().getPort());
            Pomoc.kliknij(g, R.id.fb_save);
            Pomoc.akcja(g, "OTWÓRZ ZLECENIE");
            Pomoc.czekaj(g::isFinishing);
            assertEquals("0", shadowOf(g).getResultIntent().getStringExtra("POZYCJA"));
        } finally {
            strona.stop(0);
        }
    }

    @Test
    public void photoWithShortPlateShowsItsMessage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "WA12" is too short, so only a toast appears and no camera request is started.
        Pomoc.wpisz(a, R.id.get_nrj, "WA12");
        Pomoc.kliknij(a, R.id.fb_take);
        assertEquals("Numer rejestracyjny musi mieć co najmniej 6 znaków a zlecenie przynajmniej jedną cyfrę",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
