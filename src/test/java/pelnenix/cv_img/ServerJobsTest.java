/*
 * Runs MainActivity's server jobs end to end against local servers started for each test in a
 * TemporaryFolder. The jobs covered are lookup by plate or order, the order form round trip, photo
 * capture, deletion and upload, and history, turnover and messages. start() writes the settings
 * line for worker 7 before building MainActivity. Helpers drive the UI through Pomoc and wait on
 * the main looper for background threads.
 */
package pelnenix.cv_img;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import cv_srv.Launcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

// MainActivity's jobs against the workshop's servers (the CV_SRV stand-in and a real FTP server) on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Launcher serwery;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        serwery = new Launcher(tmp.getRoot());
        Pomoc.ustawienia(Launcher.ustawienia(7));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        serwery.stop();
    }

    /**
     * Waits until poj_opis gets any text, so callers clear it first when it already holds an
     * earlier answer.
     */
    private void szukaj(String nr) throws Exception {
        Pomoc.wpisz(a, R.id.get_nrj, nr);
        Pomoc.kliknij(a, R.id.fb_ask);
        Pomoc.czekaj(() -> !Pomoc.tekst(a, R.id.poj_opis).isEmpty());
    }

    @Test
    public void askByPlateAndByOrderShowsVehicleOrderAndWorker() throws Exception {
        szukaj("WA12345");
        String opis = Pomoc.tekst(a, R.id.poj_opis);
        // A known plate fills the description with the vehicle, VIN, latest order and deposit, and
        // fills show_y with the worker.
        assertTrue(opis, opis.startsWith("[1] Toyota Corolla [WA12345] "));
        assertTrue(opis, opis.contains("JTDBR32E720123456") && opis.contains("Zlec: 102, 2026-11-20"));
        assertTrue(opis, opis.contains("Depozyt: 1, 2026-11-20, Regał A3"));
        assertEquals("Prac.[7] Jan Kowalski", Pomoc.tekst(a, R.id.show_y));

        ((TextView) a.findViewById(R.id.poj_opis)).setText("");
        // poj_opis was cleared so this wait really waits for the new answer; "103" is an order
        // number and finds that order's vehicle.
        szukaj("103");
        opis = Pomoc.tekst(a, R.id.poj_opis);
        assertTrue(opis, opis.startsWith("[2] Skoda Octavia [KR7788A] ") && opis.contains("Zlec: 103, 2026-11-28"));
    }

    @Test
    public void askForUnknownPlateSaysSoAndShortPlateSendsNothing() throws Exception {
        szukaj("ZZ99999");
        assertEquals("Pojazd nie został zdefiniowany...", Pomoc.tekst(a, R.id.poj_opis));

        ((TextView) a.findViewById(R.id.poj_opis)).setText("");
        // "WA12" is four characters, so MainActivity refuses it with a toast before any request.
        Pomoc.wpisz(a, R.id.get_nrj, "WA12");
        Pomoc.kliknij(a, R.id.fb_ask);
        assertEquals("Numer rej.lub zlecenie musi mieć co najmniej 6 znaków (liter i cyfr)", ShadowToast.getTextOfLatestToast());
        // Gives any stray request time to answer; the description must still be empty afterwards.
        Thread.sleep(300);
        Pomoc.czekaj(() -> true);
        assertEquals("", Pomoc.tekst(a, R.id.poj_opis));
    }

    // fb_akp opens the order form; its save goes to the server and the result comes back to MainActivity
    private Intent zapisz(String licznik, String uwagi, int typ, String akcja) throws Exception {
        // Hands the form's result back to MainActivity as if the form had returned, and returns
        // that result intent.
        Pomoc.kliknij(a, R.id.fb_akp);
        // fb_akp started Main6Activity for a result, and its intent carries the current vehicle
        // and order.
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        Main6Activity form = Robolectric.buildActivity(Main6Activity.class, f.intent).setup().get();
        Pomoc.wpisz(form, R.id.pole_licznik, licznik);
        Pomoc.wpisz(form, R.id.pole_uwagi, uwagi);
        Pomoc.kliknij(form, typ);
        Pomoc.kliknij(form, R.id.fb_save);
        // The form asks for confirmation through a Snackbar action, named for either a new order
        // or an update.
        Pomoc.akcja(form, akcja);
        Pomoc.czekaj(form::isFinishing);
        Intent wynik = shadowOf(form).getResultIntent();
        shadowOf(a).receiveResult(f.intent, shadowOf(form).getResultCode(), wynik);
        return wynik;
    }

    @Test
    public void orderFormOpensANewOrderThenUpdatesIt() throws Exception {
        // For GD55555 the form offers OTWÓRZ ZLECENIE, and the server numbers the new order 104.
        szukaj("GD55555");
        Intent nowe = zapisz("1500", "Wymiana oleju", R.id.ch_B, "OTWÓRZ ZLECENIE");
        String nr = nowe.getStringExtra("ZLECENIE");
        assertEquals("104", nr);
        assertEquals("1500", nowe.getStringExtra("LICZNIK"));
        // The type button ch_B comes back as "B".
        assertEquals("B", nowe.getStringExtra("TYP_ZLEC"));
        String opis = Pomoc.tekst(a, R.id.poj_opis);
        // The empty make and model leave blanks before the plate, and the order date is today.
        assertTrue(opis, opis.startsWith("[3]   [GD55555]") && opis.contains("Zlec: 104, " + LocalDate.now()));

        // Once the order exists, the action is AKTUALIZUJ and the number 104 is kept.
        Intent zmienione = zapisz("1520", "Wymiana oleju i filtra", R.id.ch_G, "AKTUALIZUJ");
        assertEquals("104", zmienione.getStringExtra("ZLECENIE"));
        assertEquals("1520", zmienione.getStringExtra("LICZNIK"));
        assertEquals("Wymiana oleju i filtra", zmienione.getStringExtra("UWAGI"));
        assertEquals("G", zmienione.getStringExtra("TYP_ZLEC"));

        ((TextView) a.findViewById(R.id.poj_opis)).setText("");
        szukaj("104");
        assertTrue(Pomoc.tekst(a, R.id.poj_opis).startsWith("[3]   [GD55555]"));
        // Looking up by order number reloads the odometer saved by the update.
        assertEquals("1520", a.akt_licznik);

        // an empty odometer is sent as 0
        assertEquals("0", zapisz("", "Wymiana oleju i filtra", R.id.ch_G, "AKTUALIZUJ").getStringExtra("LICZNIK"));
    }

    @Test
    public void orderFormEndReturnsTheValuesUnchanged() throws Exception {
        szukaj("WA12345");
        Pomoc.kliknij(a, R.id.fb_akp);
        Intent dane = shadowOf(a).getNextStartedActivityForResult().intent;
        Main6Activity form = Robolectric.buildActivity(Main6Activity.class, dane).setup().get();
        // The form is filled from the vehicle's last order; fb_end returns RESULT_OK with each of
        // the eleven extras as given.
        assertEquals("120500", Pomoc.tekst(form, R.id.pole_licznik));
        Pomoc.kliknij(form, R.id.fb_end);
        Intent wynik = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        for (String k : Arrays.asList("POZYCJA", "ZLECENIE", "DATA", "LICZNIK", "PALIWO", "UWAGI", "TYP_ZLEC", "MARKA",
                "MODEL", "VIN", "NR_REJ")) {
            assertEquals(k, dane.getStringExtra(k), wynik.getStringExtra(k));
        }
    }

    // plays the camera app: writes a JPEG where it was asked to and returns RESULT_OK
    private void zdjecie() throws Exception {
        Pomoc.kliknij(a, R.id.fb_take);
        ShadowActivity.IntentForResult aparat = shadowOf(a).getNextStartedActivityForResult();
        // MainActivity names the output URI in EXTRA_OUTPUT, and a 64x48 JPEG at quality 90 is
        // written there before RESULT_OK is returned.
        Uri uri = aparat.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).receiveResult(aparat.intent, Activity.RESULT_OK, new Intent());
    }

    // the phone's camera app, which fb_take asks for
    private static void aparat() {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so that resolving the camera intent
        // finds one.
        ResolveInfo aparat = new ResolveInfo();
        aparat.activityInfo = new ActivityInfo();
        aparat.activityInfo.packageName = "aparat";
        aparat.activityInfo.name = "aparat.Aparat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), aparat);
    }

    @Test
    public void photosAreCountedDeletedAndSentToTheFtpFolder() throws Exception {
        aparat();
        Pomoc.wpisz(a, R.id.get_nrj, "WA12345");
        zdjecie();
        assertEquals("Ilość zdjęć: 1", Pomoc.tekst(a, R.id.show_ilz));
        File foto = a.lista_plikow.get(0);
        assertTrue(foto.length() > 0);
        // The plate is cut to six characters, WA12345 to WA1234; then come eight digits and six
        // digits, and the worker field is 000007.
        assertTrue(foto.getName(), foto.getName().matches("CV_IMG_WA1234_\\d{8}_\\d{6}_00_000007_XXX_[0-9A-F]{15}\\.jpg"));

        // deletes only through the Snackbar's action, which goes away after its time
        Pomoc.kliknij(a, R.id.fb_del);
        // Without pressing SKASUJ, the Snackbar goes away after its time and the photo stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(Pomoc.widok(a, "SKASUJ"));
        assertEquals("Ilość zdjęć: 1", Pomoc.tekst(a, R.id.show_ilz));
        Pomoc.kliknij(a, R.id.fb_del);
        Pomoc.akcja(a, "SKASUJ");
        assertEquals("Ilość zdjęć: 0", Pomoc.tekst(a, R.id.show_ilz));

        zdjecie();
        zdjecie();
        assertEquals("Ilość zdjęć: 2", Pomoc.tekst(a, R.id.show_ilz));
        // Prześlij uploads the photos. The wait ends when the count shows 0, and then both files
        // must be in the FTP folder and not be empty.
        Pomoc.kliknij(a, R.id.fb_save);
        Pomoc.akcja(a, "Prześlij");
        Pomoc.czekaj(() -> "Ilość zdjęć: 0".equals(Pomoc.tekst(a, R.id.show_ilz)));
        String[] wyslane = new File(serwery.ftpHome, Launcher.FOLDER).list();
        Arrays.sort(wyslane);
        assertEquals(2, wyslane.length);
        assertTrue(wyslane[0], wyslane[0].startsWith("CV_IMG_WA1234_") && wyslane[1].contains("_01_000007_XXX_"));
        assertTrue(Files.size(new File(serwery.ftpHome, Launcher.FOLDER + "/" + wyslane[0]).toPath()) > 0);
    }

    @Test
    public void photosStayWhenTheFtpServerRefusesThem() throws Exception {
        // A wrong password replaces the one in the settings line, and MainActivity is rebuilt so
        // it reads the new line.
        Pomoc.ustawienia(Launcher.ustawienia(7).replace("#" + Launcher.PASS + "#/", "#zle#/"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        aparat();
        Pomoc.wpisz(a, R.id.get_nrj, "WA12345");
        zdjecie();
        Pomoc.kliknij(a, R.id.fb_save);
        Pomoc.akcja(a, "Prześlij");
        // Waits for the label to change, then expects "Pozostało: 1", the photo still on disk and
        // nothing in the FTP folder.
        Pomoc.czekaj(() -> !"Ilość zdjęć: 1".equals(Pomoc.tekst(a, R.id.show_ilz)));
        assertEquals("Pozostało: 1", Pomoc.tekst(a, R.id.show_ilz));
        assertTrue(a.lista_plikow.get(0).exists());
        assertEquals(0, new File(serwery.ftpHome, Launcher.FOLDER).list().length);
    }

    // a Snackbar action whose request opens Main4Activity with what the server answered
    private String informacja(int przycisk, String akcja) throws Exception {
        // Clicks the button and, if given, its Snackbar action; then waits until an activity is
        // started and returns its "tx_hst" page.
        Pomoc.kliknij(a, przycisk);
        if (akcja != null) Pomoc.akcja(a, akcja);
        // peek leaves the intent queued for getNextStartedActivity below.
        Pomoc.czekaj(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Main4Activity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("tx_hst");
    }

    @Test
    public void historyTurnoverAndMessagesOpenTheInfoScreen() throws Exception {
        szukaj("WA12345");
        String hist = informacja(R.id.fb_hist, "POBIERZ");
        // Newest order first: order 102 comes before 101, and order 103, which belongs to another
        // vehicle, is left out.
        assertTrue(hist, hist.indexOf("zlec. 102 (G), licznik: 120500") < hist.indexOf("zlec. 101 (P)"));
        assertFalse(hist, hist.contains("zlec. 103"));

        String obrot = informacja(R.id.fb_obr, "POBIERZ");
        // The order date counts toward this month's turnover only while the first day of the
        // current month is not after it, so the expected count is 1 or 0.
        int w_miesiacu = LocalDate.now().withDayOfMonth(1).isAfter(LocalDate.parse("2026-11-20")) ? 0 : 1;
        assertTrue(obrot, obrot.contains("Pracownik: 7<br>"));
        assertTrue(obrot, obrot.contains("Przerób od początku miesiąca: " + w_miesiacu));

        // fb_info needs no Snackbar action.
        String wiad = informacja(R.id.fb_info, null);
        assertTrue(wiad, wiad.contains("Klient prosi o telefon przed odbiorem"));
    }

    @Test
    public void messageIsSentToTheOrderAndShownByInfo() throws Exception {
        szukaj("WA12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // the phone's notification sound, which fb_sms's timer plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        Pomoc.kliknij(a, R.id.fb_sms);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("102", i.getStringExtra("zlec_nr"));
        Main5Activity sms = Robolectric.buildActivity(Main5Activity.class, i).setup().get();
        // Main5Activity turns "#" into "_", while "&" must reach the server intact, so the saved
        // text reads "_1 & 2".
        Pomoc.wpisz(sms, R.id.sms_tekst, "Auto gotowe do odbioru #1 & 2");
        Pomoc.kliknij(sms, R.id.fb_send);
        Pomoc.czekaj(sms::isFinishing);
        // The toast shows the server's reply, which also finished the screen.
        assertEquals("Wiadomość zapisana do zlecenia 102", ShadowToast.getTextOfLatestToast());

        String wiad = informacja(R.id.fb_info, null);
        // The new message follows the existing one on the order and is prefixed with the worker
        // number.
        assertTrue(wiad, wiad.contains("Klient prosi o telefon przed odbiorem<br>[Prac. 7] Auto gotowe do odbioru _1 & 2"));
    }
}
