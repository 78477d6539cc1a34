/*
 * Checks each ftp_transfer import command by placing files in the FTP folder under serwery.ftpHome
 * and reading what lands in Downloads. start() gives each test fresh servers rooted in a
 * TemporaryFolder, and stop() stops them. polecenie builds a command for a station and order pair,
 * and pobrany and pobrane read the results back. The last test follows the turnover files through
 * Main3Activity into the pages of Main4Activity.
 */
package pelnenix.cv_img;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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

// ftp_transfer's import commands against the FTP server on 127.0.0.1:21, into the public Downloads folder.
@RunWith(RobolectricTestRunner.class)
public class FtpImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Launcher serwery;
    private File pobrane;

    @Before
    public void start() throws Exception {
        serwery = new Launcher(tmp.getRoot());
        pobrane = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder may not exist yet, and the downloads are written into it.
        pobrane.mkdirs();
    }

    @After
    public void stop() {
        serwery.stop();
    }

    private void naSerwerze(String nazwa, String tresc) throws Exception {
        File f = new File(serwery.ftpHome, Launcher.FOLDER + "/" + nazwa);
        // Creates subfolders, such as "historia", for nested names.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), tresc.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Results are read as soon as the constructor returns, so the tests rely on it finishing the
     * transfer itself; the sixth argument is null in every case here.
     */
    private ftp_transfer polecenie(String cmd, String stanowisko, String zlecenie, int n) throws Exception {
        return new ftp_transfer(cmd, Launcher.HOST, Launcher.USER, Launcher.PASS, Launcher.FOLDER, null,
                new ArrayList<String>(Arrays.asList(stanowisko, zlecenie)), n);
    }

    private String pobrany(String nazwa) throws Exception {
        return new String(Files.readAllBytes(new File(pobrane, nazwa).toPath()), StandardCharsets.UTF_8);
    }

    private String[] pobrane() {
        String[] l = pobrane.list();
        // The order of list() is not defined, so the names are sorted before arrays are compared.
        Arrays.sort(l);
        return l;
    }

    @Test
    public void listsOfMechanicsAndOrdersComeFromTheFolder() throws Exception {
        naSerwerze("LISTA_MECH_20261201.TXT", "7;Jan Kowalski");
        naSerwerze("LISTA_ZLEC_20261201.TXT", "102;WA12345");
        polecenie("PRC_IMP", "", "", 0);
        // The dated file on the server arrives under the fixed name LISTA_MECH.TXT.
        assertEquals("7;Jan Kowalski", pobrany("LISTA_MECH.TXT"));
        polecenie("ZLC_IMP", "", "", 0);
        assertEquals("102;WA12345", pobrany("LISTA_ZLEC.TXT"));
    }

    @Test
    public void historyOfTheVehicleComesAsHst000000() throws Exception {
        naSerwerze("historia/hst_000001.html", "<html>pojazd 1</html>");
        naSerwerze("historia/hst_000002.html", "<html>pojazd 2</html>");
        // n = 2 picks hst_000002.html, which is saved as hst_000000.html and is the only download.
        polecenie("HST_IMP", "", "", 2);
        assertEquals("<html>pojazd 2</html>", pobrany("hst_000000.html"));
        assertArrayEquals(new String[]{"hst_000000.html"}, pobrane());
    }

    @Test
    public void textsOfTheOrderAndStationAreFetchedAndCounted() throws Exception {
        // Three of the six files match order 000102 with station 000005 or 000000 and type MCH or
        // TXT; the others differ in station, order or type.
        naSerwerze("CV_MCH_000102_20261201_120000_01_000005.TXT", "stanowisko 5");
        naSerwerze("CV_MCH_000102_20261201_120500_01_000000.TXT", "alarm");
        naSerwerze("CV_TXT_000102_20261201_121000_01_000005.TXT", "tekst");
        naSerwerze("CV_MCH_000102_20261201_121500_01_000009.TXT", "inne stanowisko");
        naSerwerze("CV_MCH_000103_20261201_122000_01_000005.TXT", "inne zlecenie");
        naSerwerze("CV_CZP_000102_20261201_122500_01_000005.TXT", "inny typ");
        ftp_transfer imp = polecenie("TXT_IMP", "000005", "000102", 0);
        assertEquals(3, imp.ret_ilosc());
        assertArrayEquals(new String[]{"CV_MCH_000102_20261201_120000_01_000005.TXT",
                "CV_MCH_000102_20261201_120500_01_000000.TXT", "CV_TXT_000102_20261201_121000_01_000005.TXT"}, pobrane());
        assertEquals("alarm", pobrany("CV_MCH_000102_20261201_120500_01_000000.TXT"));

        assertEquals(2, polecenie("TXT_COUNT", "000005", "000102", 0).ret_ilosc());
    }

    @Test
    public void turnoverFilesOfTheStationShowOnMain3Pages() throws Exception {
        naSerwerze("CV_CZP_000000_20261201_120000_01_000007.TXT", "Zlecenia: 3\nKwota: 1200");
        naSerwerze("CV_CZP_000000_20261201_120000_02_000007.TXT", "Zlecenia: 9");
        naSerwerze("CV_CZP_000000_20261201_120000_03_000008.TXT", "inny pracownik");
        // Only files 01 and 02 belong to station 000007, and they arrive renamed obrot_01.txt and
        // obrot_02.txt.
        polecenie("CZP_IMP", "000007", "", 0);
        assertArrayEquals(new String[]{"obrot_01.txt", "obrot_02.txt"}, pobrane());

        // Main3Activity gets its page in "tx_to_disp", plus the FTP login as extras.
        Intent i = new Intent().putExtra("tx_to_disp", "<html>Przerób</html>").putExtra("prac_nr", "7")
                .putExtra("zlec_nr", "0").putExtra("SERVER", Launcher.HOST).putExtra("USER", Launcher.USER)
                .putExtra("PASS", Launcher.PASS).putExtra("FOLDER", Launcher.FOLDER);
        Main3Activity obr = Robolectric.buildActivity(Main3Activity.class, i).setup().get();
        assertEquals("<html>Przerób</html>",
                shadowOf((WebView) obr.findViewById(R.id.info_screen)).getLastLoadDataWithBaseURL().data);
        Pomoc.kliknij(obr, R.id.fab);
        Intent strony = shadowOf(obr).getNextStartedActivity();
        assertEquals(Main4Activity.class.getName(), strony.getComponent().getClassName());
        // Line breaks in the files become "</br>", and the missing third file gives a "Brak
        // danych" page.
        assertTrue(strony.getStringExtra("tx_to_disp1").contains("Zlecenia: 3</br>Kwota: 1200</br>"));
        assertTrue(strony.getStringExtra("tx_to_disp2").contains("Zlecenia: 9</br>"));
        assertTrue(strony.getStringExtra("tx_to_disp3").contains("Brak danych"));

        Main4Activity h = Robolectric.buildActivity(Main4Activity.class, strony).setup().get();
        assertTrue(AppTest.strona(h).contains("Przerób od początku tygodnia"));
        // The step button moves from the first turnover page to the second.
        Pomoc.kliknij(h, R.id.fab);
        assertTrue(AppTest.strona(h).contains("Zlecenia: 9"));
    }
}
