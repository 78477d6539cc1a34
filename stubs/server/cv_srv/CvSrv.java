// Stand-in for CV_SRV, the workshop's HTTP server, which can't be had here. It answers CV_IMG's POSTs to "/"
// (form fields API, IP, MAC, IMEI, USER, RODZAJ, WARTOSC, PRACOWNIK) with the <NAME>value</NAME> tags that the
// app reads, computed from data held in memory, seeded from dane.txt and changed by the app's requests.
package cv_srv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CvSrv implements HttpHandler {

    static class Pojazd {
        int nr;
        String marka, model, vin, nrRej;
    }

    static class Zlecenie {
        int nr, pojazd, paliwo, prac;
        String typ, licznik, uwagi;
        LocalDate data;
        final List<String> wiadomosci = new ArrayList<>();
    }

    final Map<Integer, String[]> pracownicy = new HashMap<>();   // nr -> imię, nazwisko
    final TreeMap<Integer, Pojazd> pojazdy = new TreeMap<>();
    final TreeMap<Integer, Zlecenie> zlecenia = new TreeMap<>();
    final Map<Integer, String[]> depozyty = new HashMap<>();     // pojazd -> id, data, ilość, nazwa, lok., magazyn
    private final HttpServer server;

    public CvSrv(String host, int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                CvSrv.class.getResourceAsStream("dane.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("#", -1);
            switch (f[0]) {
                case "PRACOWNIK":
                    pracownicy.put(Integer.parseInt(f[1]), new String[]{f[2], f[3]});
                    break;
                case "POJAZD":
                    nowy_pojazd(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5]);
                    break;
                case "ZLECENIE":
                    Zlecenie z = new Zlecenie();
                    z.nr = Integer.parseInt(f[1]);
                    z.pojazd = Integer.parseInt(f[2]);
                    z.data = LocalDate.parse(f[4]);
                    z.prac = Integer.parseInt(f[8]);
                    ustaw(z, f[3], f[5], f[6], f[7]);
                    zlecenia.put(z.nr, z);
                    break;
                case "DEPOZYT":
                    depozyty.put(Integer.parseInt(f[2]), new String[]{f[1], f[3], f[4], f[5], f[6], f[7]});
                    break;
                case "WIADOMOSC":
                    zlecenia.get(Integer.parseInt(f[1])).wiadomosci.add(f[2]);
                    break;
            }
        }
        in.close();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> pola = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String para : body.split("&")) {
            String[] kv = para.split("=", 2);
            if (kv.length == 2) pola.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String odp = odpowiedz(pola.getOrDefault("RODZAJ", ""), pola.getOrDefault("WARTOSC", ""),
                liczba(pola.get("PRACOWNIK")));
        byte[] bajty = (odp == null ? "Nieznany rodzaj zapytania" : odp).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(odp == null ? 400 : 200, bajty.length);
        OutputStream os = ex.getResponseBody();
        os.write(bajty);
        os.close();
    }

    synchronized String odpowiedz(String rodzaj, String wartosc, int prac) {
        switch (rodzaj) {
            case "ZLECENIE":
                Zlecenie z = zlecenia.get(liczba(wartosc));
                return pojazd(z == null ? null : pojazdy.get(z.pojazd), z, prac);
            case "NUM.REJ.":
                Pojazd p = po_nr_rej(wartosc.split("#")[0]);
                return pojazd(p, p == null ? null : najnowsze(p.nr), prac);
            case "NEW_ZLEC":
                return nowe_zlecenie(wartosc.split("#", -1), prac);
            case "HISTORIA":
                String hist = "";
                for (Zlecenie h : zlecenia_gdzie(liczba(wartosc), 0)) {
                    hist += h.data + " zlec. " + h.nr + " (" + h.typ + "), licznik: " + h.licznik + " - " + h.uwagi + "<br>";
                }
                return tag("HISTORIA", html(hist.isEmpty() ? "Brak historii pojazdu" : hist));
            case "OBROT":
                LocalDate dzis = LocalDate.now();
                LocalDate tydzien = dzis.with(DayOfWeek.MONDAY), miesiac = dzis.withDayOfMonth(1);
                int w_tygodniu = 0, w_miesiacu = 0, poprzedni = 0;
                for (Zlecenie o : zlecenia_gdzie(0, liczba(wartosc))) {
                    if (!o.data.isBefore(tydzien)) w_tygodniu++;
                    if (!o.data.isBefore(miesiac)) w_miesiacu++;
                    if (o.data.isBefore(miesiac) && !o.data.isBefore(miesiac.minusMonths(1))) poprzedni++;
                }
                return tag("OBROT", html("Pracownik: " + wartosc + "<br>Przerób od początku tygodnia: " + w_tygodniu
                        + "<br>Przerób od początku miesiąca: " + w_miesiacu + "<br>Przerób poprzedni miesiąc: " + poprzedni));
            case "KOMUNIKATOR":
                Zlecenie k = zlecenia.get(liczba(wartosc));
                String wiad = "";
                if (k != null) for (String w : k.wiadomosci) wiad += w + "<br>";
                return tag("KOMUNIKATOR", html(wiad.isEmpty() ? "Brak wiadomości do zlecenia " + wartosc : wiad));
            case "SMS":
                String[] sms = wartosc.split("#", 2);
                Zlecenie s = zlecenia.get(liczba(sms[0]));
                if (s == null) return "Nie ma zlecenia " + sms[0] + ", wiadomość nie została zapisana";
                s.wiadomosci.add("[Prac. " + prac + "] " + (sms.length > 1 ? sms[1] : ""));
                return "Wiadomość zapisana do zlecenia " + s.nr;
        }
        return null;
    }

    // NEW_ZLEC: zlecenie#typ#pojazd#nr rej.#VIN#licznik#paliwo#uwagi; zlecenie 0 otwiera nowe
    String nowe_zlecenie(String[] f, int prac) {
        Zlecenie z = zlecenia.get(liczba(f[0]));
        if (liczba(f[0]) == 0) {
            Pojazd p = liczba(f[2]) > 0 ? pojazdy.get(liczba(f[2])) : po_nr_rej(f[3]);
            if (p == null) p = nowy_pojazd(nastepny(pojazdy), "", "", f[4], f[3]);
            z = new Zlecenie();
            z.nr = nastepny(zlecenia);
            z.pojazd = p.nr;
            z.data = LocalDate.now();
            z.prac = prac;
            zlecenia.put(z.nr, z);
        }
        if (z == null) return pojazd(null, null, prac);
        Pojazd p = pojazdy.get(z.pojazd);
        if (!f[3].isEmpty()) p.nrRej = f[3];
        if (!f[4].isEmpty()) p.vin = f[4];
        ustaw(z, f[1], f[5], f[6], f[7]);
        return pojazd(p, z, prac);
    }

    String pojazd(Pojazd p, Zlecenie z, int prac) {
        String[] os = pracownicy.getOrDefault(prac, new String[]{"", ""});
        String[] dep = p == null ? null : depozyty.get(p.nr);
        return tag("POZYCJA", p == null ? "0" : String.valueOf(p.nr))
                + tag("ZLECENIE", z == null ? "0" : String.valueOf(z.nr))
                + tag("TYP_ZLEC", z == null ? "" : z.typ)
                + tag("MARKA", p == null ? "" : p.marka)
                + tag("MODEL", p == null ? "" : p.model)
                + tag("VIN", p == null ? "" : p.vin)
                + tag("NR_REJ", p == null ? "" : p.nrRej)
                + tag("DATA", z == null ? "" : z.data.toString())
                + tag("UWAGI", z == null ? "" : z.uwagi)
                + tag("LICZNIK", z == null ? "0" : z.licznik)
                + tag("PALIWO", z == null ? "0" : String.valueOf(z.paliwo))
                + tag("IMIE", os[0]) + tag("NAZWISKO", os[1])
                + tag("DEP_ID", dep == null ? "0" : dep[0])
                + tag("DEP_DATA", dep == null ? "" : dep[1])
                + tag("DEP_ILOSC", dep == null ? "0" : dep[2])
                + tag("DEP_NAZWA", dep == null ? "" : dep[3])
                + tag("DEP_LOK", dep == null ? "" : dep[4])
                + tag("DEP_MAG", dep == null ? "" : dep[5]);
    }

    Pojazd nowy_pojazd(int nr, String marka, String model, String vin, String nrRej) {
        Pojazd p = new Pojazd();
        p.nr = nr;
        p.marka = marka;
        p.model = model;
        p.vin = vin;
        p.nrRej = nrRej;
        pojazdy.put(nr, p);
        return p;
    }

    static void ustaw(Zlecenie z, String typ, String licznik, String paliwo, String uwagi) {
        z.typ = typ;
        z.licznik = licznik;
        z.paliwo = liczba(paliwo);
        z.uwagi = uwagi;
    }

    Pojazd po_nr_rej(String nrRej) {
        for (Pojazd p : pojazdy.values()) if (p.nrRej.equalsIgnoreCase(nrRej.trim())) return p;
        return null;
    }

    Zlecenie najnowsze(int pojazd) {
        List<Zlecenie> l = zlecenia_gdzie(pojazd, 0);
        return l.isEmpty() ? null : l.get(0);
    }

    // zlecenia pojazdu lub pracownika (0 = dowolny), od najnowszego
    List<Zlecenie> zlecenia_gdzie(int pojazd, int prac) {
        List<Zlecenie> l = new ArrayList<>();
        for (Zlecenie z : zlecenia.values()) {
            if ((pojazd == 0 || z.pojazd == pojazd) && (prac == 0 || z.prac == prac)) l.add(z);
        }
        l.sort(Comparator.comparing((Zlecenie z) -> z.data).thenComparing(z -> z.nr).reversed());
        return l;
    }

    static int nastepny(TreeMap<Integer, ?> m) {
        return m.isEmpty() ? 1 : m.lastKey() + 1;
    }

    static int liczba(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String tag(String nazwa, String wartosc) {
        return "<" + nazwa + ">" + wartosc + "</" + nazwa + ">";
    }

    static String html(String tresc) {
        return "<html><body>" + tresc + "</body></html>";
    }
}
