/*
 * An Android screen for opening a new work order for a vehicle, or updating the current one.
 * onCreate reads the order and vehicle state from the launching intent's extras into the akt_
 * fields, and init_scr copies that state into the form. On save, the registration and VIN are
 * filtered and checked on the UI thread, and a Snackbar asks for confirmation. A background thread
 * then POSTs a form-encoded NEW_ZLEC request to the configured server. Only a non-empty HTTP 200
 * reply is decoded by dekoduj_pojazd into the same akt_ fields, and then close() returns them to
 * the caller as the activity result.
 */
package pelnenix.cv_img;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Main6Activity extends AppCompatActivity {

  /**
   * Current order and vehicle state. onCreate fills it from the intent, init_scr shows it,
   * dekoduj_pojazd overwrites it from the server reply, and close() sends it back. An order or
   * vehicle number of 0 means none, and init_scr shows a placeholder text instead.
   */
  int akt_zlec=0;
  Date akt_data=new Date(0);
  String akt_typ_zlec="";
  int akt_prac=0;
  String akt_prac_opis="";
  int akt_pojazd=0;
  String akt_nr_rej="";
  String akt_vin ="";
  String akt_marka="";
  String akt_model="";
  /**
   * Kept as the raw string so it can be shown and returned unchanged. It is parsed to an int only
   * when the request is built.
   */
  String akt_licznik="0";
  int akt_paliwo=0;
  String akt_uwagi="";

  /**
   * Only defaults: onCreate always replaces both from the SERVER_IP and SERVER_PORT extras, and
   * the request URL is built from SERVER_IP and the string SERVER_PORT.
   */
  String SERVER_IP ="192.168.0.2";
  int SERVERPORT =80;
  String SERVER_PORT ="80";


  String device_id="";

  final Context context = this;
  /**
   * Whitelist for registration and VIN characters. Input is upper-cased one character at a time
   * before the lookup, so lower-case letters survive and everything else is dropped.
   */
  final String allowedChars = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890";
  final String digits = "1234567890";
  /**
   * Shared by onCreate to parse the DATA extra and by init_scr to display it, so both use the same
   * yyyy-MM-dd layout.
   */
  final SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
  /**
   * The two lists let set_typ and set_pal make their checkboxes act as one-choice groups. init_scr
   * fills them, so they must not be used before it runs.
   */
  final ArrayList<CheckBox> Checks_typ =new ArrayList<CheckBox>();
  final ArrayList<CheckBox> Checks_pal =new ArrayList<CheckBox>();

  /**
   * Each extra read here must be present, because trim() is called on the result of
   * getStringExtra. PALIWO, POZYCJA, ZLECENIE, prac_nr and SERVER_PORT must also hold integers, or
   * startup throws.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main6);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);


    Intent akt_intencja = getIntent();
    akt_prac=Integer.parseInt(akt_intencja.getStringExtra("prac_nr").trim());
    akt_zlec=Integer.parseInt(akt_intencja.getStringExtra("ZLECENIE").trim());
    String akt_data_str=akt_intencja.getStringExtra("DATA").trim();
    // If DATA does not parse, akt_data keeps its initial epoch value rather than failing the
    // screen.
    try {
      akt_data=format.parse(akt_data_str);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    akt_pojazd=Integer.parseInt(akt_intencja.getStringExtra("POZYCJA").trim());
    akt_marka=akt_intencja.getStringExtra("MARKA").trim();
    akt_model=akt_intencja.getStringExtra("MODEL").trim();
    akt_vin=akt_intencja.getStringExtra("VIN").trim();
    akt_nr_rej=akt_intencja.getStringExtra("NR_REJ").trim();
    akt_uwagi=akt_intencja.getStringExtra("UWAGI").trim();
    akt_typ_zlec=akt_intencja.getStringExtra("TYP_ZLEC").trim();
    akt_licznik=akt_intencja.getStringExtra("LICZNIK").trim();
    akt_paliwo=Integer.parseInt(akt_intencja.getStringExtra("PALIWO").trim());

    SERVER_IP=akt_intencja.getStringExtra("SERVER_IP").trim();
    SERVER_PORT=akt_intencja.getStringExtra("SERVER_PORT").trim();
    SERVERPORT=Integer.valueOf(SERVER_PORT);

    // init_scr must run after the fields are set, since it copies them into the views.
    init_scr();


    TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
    {
      device_id=Utils.getMACAddress(null);
    }

    // Validation runs on the UI thread before any network work, so a bad input only shows a toast
    // and sends nothing.
    findViewById(R.id.fb_save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Raw text is kept in finals so the background thread can filter it again from the same
        // values.
        final String nr_rej_org=String.valueOf (((EditText) findViewById(R.id.pole_nrj)).getText());
        final String vin_org=String.valueOf (((EditText) findViewById(R.id.pole_vin)).getText());
        String buf;

        // zostawiam tylko litery i cyfry
        String nr_rej= "";
        // Example: "wa 12-345" becomes "WA12345", which has 7 characters and passes the
        // six-character minimum below.
        for (int i=0; i<nr_rej_org.length(); i++){
          buf=nr_rej_org.substring(i, i+1).toUpperCase();
          if (allowedChars.contains(buf)) nr_rej+=buf;
        }
        nr_rej=nr_rej.replace("#","_");

        Log.i("CV_TEST", "Nowe zlecenie > -4");

        String vin= "";
        for (int i=0; i<vin_org.length(); i++){
          buf=vin_org.substring(i, i+1).toUpperCase();
          if (allowedChars.contains(buf)) vin+=buf;
        }

        vin=vin.replace("#","_");

        Log.i("CV_TEST", "Nowe zlecenie > -3");

        String msg ="Zaktualizować zlecenie?";
        String ok = "AKTUALIZUJ";

        if (akt_zlec==0) {
          msg="Otworzyć nowe zlecenie?";
          ok = "OTWÓRZ ZLECENIE";
        }

        Log.i("CV_TEST", "Nowe zlecenie > -2");

        // An empty VIN is allowed. A non-empty one must have exactly 17 kept characters after
        // filtering, not 17 typed ones.
        if (vin.length()>0)
        {
          if (vin.length()!=17) {
            showMsg("Numer nadwozia musi mieć dokładnie 17 znaków (lub pozostaw pusty)");
            return; //VIN musi mieć 17 znaków lub być pusty

          }
        }
        // The rule counts filtered characters only, so "AB-12 3" counts as 5 and is rejected.
        if ((nr_rej.length()<6)) {
          showMsg("Numer rejestracyjny jest wymagany i musi mieć co najmniej sześć znaków (liter i cyfr) a ma: "+String.valueOf(nr_rej.length()));
          return;
        }

        Log.i("CV_TEST", "Nowe zlecenie > -1");

        Log.i("CV_TEST", "Nowe zlecenie > 0");
        // The request is sent only when the user taps the Snackbar action. Dismissing it or
        // letting it time out sends nothing. The prompt and action label depend on whether an
        // order exists (akt_zlec non-zero).
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).setAction(ok, new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            Log.i("CV_TEST", "Nowe zlecenie > +1");
            // The remarks and odometer text are read on the UI thread before the worker starts and
            // are passed in as finals.
            final String uwagi=String.valueOf (((EditText) findViewById(R.id.pole_uwagi)).getText());
            final CheckBox ch_P = (CheckBox) findViewById(R.id.ch_P);
            final CheckBox ch_G = (CheckBox) findViewById(R.id.ch_G);
            final CheckBox ch_B = (CheckBox) findViewById(R.id.ch_B);

            final CheckBox ch_0 = (CheckBox) findViewById(R.id.ch_0);
            final CheckBox ch_25 = (CheckBox) findViewById(R.id.ch_25);
            final CheckBox ch_50 = (CheckBox) findViewById(R.id.ch_50);
            final CheckBox ch_75 = (CheckBox) findViewById(R.id.ch_75);
            final CheckBox ch_100 = (CheckBox) findViewById(R.id.ch_100);

            final String licznik =String.valueOf (((EditText) findViewById(R.id.pole_licznik)).getText());

            Log.i("CV_TEST", "Nowe zlecenie > +2");

            // The network call runs off the main thread. Its result flows back only through the
            // akt_ fields and the zapisane flag.
            Thread thread = new Thread(new Runnable(){
              @Override
              public void run() {
                boolean zapisane=false;
                try {


                  String vin_str="";
                  String nr_rej_str="";
                  String buf;

                  for (int i=0; i<nr_rej_org.length(); i++){
                    buf=nr_rej_org.substring(i, i+1).toUpperCase();
                    if (allowedChars.contains(buf)) nr_rej_str+=buf;
                  }
                  nr_rej_str=nr_rej_str.replace("#","_");



                  for (int i=0; i<vin_org.length(); i++){
                    buf=vin_org.substring(i, i+1).toUpperCase();
                    if (allowedChars.contains(buf)) vin_str+=buf;
                  }
                  vin_str=vin_str.replace("#","_");

                  Log.i("CV_TEST", "Nowe zlecenie > +3");
                  // Defaults to P. G wins over B, so if no type box is checked the order is sent
                  // as P.
                  String TYP_ZLEC = "P";

                  if (ch_G.isChecked()) TYP_ZLEC = "G"; else {
                    if (ch_B.isChecked()) TYP_ZLEC = "B";
                  }
                  // The first checked box from 25 upward wins. If none of them is checked, fuel is
                  // sent as 0, which also covers a state where no box is checked at all.
                  String PALIWO = "0";
                  if (ch_25.isChecked()) PALIWO = "25"; else {
                    if (ch_50.isChecked()) PALIWO = "50"; else {
                      if (ch_75.isChecked()) PALIWO = "75"; else {
                        if (ch_100.isChecked()) PALIWO="100";
                      }
                    }
                  }
                  String uwagi_str=uwagi.replace("#","_");
                  // An empty or non-integer odometer is sent as 0.
                  int licznik_i;
                  try {licznik_i=Integer.valueOf(licznik);} catch (NumberFormatException e) {licznik_i=0;}
                  // Fields are joined with '#', so '#' in the remarks is replaced with '_' first.
                  // Example: order 0, type G, vehicle 12, "WA12345", empty VIN, odometer "abc",
                  // fuel 50 and remarks "a#b" give "0#G#12#WA12345##0#50#a_b".
                  String str_nowe_zlecenie=String.valueOf(akt_zlec)+"#"+TYP_ZLEC+"#"+String.valueOf(akt_pojazd)+"#"+nr_rej_str+"#"+vin_str+"#"+String.valueOf(licznik_i)+"#"+PALIWO+"#"+uwagi_str;
                  // The whole joined string becomes one URL-encoded WARTOSC value, and akt_prac is
                  // sent as both USER and PRACOWNIK.
                  String akt_parms=params("NEW_ZLEC",str_nowe_zlecenie,akt_prac);
                  Log.i("CV_TEST", "Nowe zlecenie > +4 - "+str_nowe_zlecenie);
                  // Plain HTTP to the root path of the configured host and port.
                  HttpURLConnection urlConnection = (HttpURLConnection) new URL("http://"+SERVER_IP+":"+SERVER_PORT+"/").openConnection();
                  urlConnection.setRequestMethod("POST");

                  // setDoOutput must come before getOutputStream so the parameters can be written
                  // as the POST body.
                  urlConnection.setDoOutput(true);

                  OutputStream wr = urlConnection.getOutputStream();
                  wr.write(akt_parms.getBytes());
                  wr.flush();
                  wr.close();

                  // getResponseCode completes the request. A connect or write failure lands in the
                  // IOException handler, leaving zapisane false.
                  int responseCode = urlConnection.getResponseCode();
                  Log.i("CV_TEST", "POST Response Code: " + responseCode);

                  // The body is decoded only on HTTP 200 with a non-empty body. In all other cases
                  // the order is not saved and the form stays open.
                  if(responseCode == HttpURLConnection.HTTP_OK){
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                    String inputLine;
                    StringBuffer ws_odp = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                      ws_odp.append(inputLine);
                    }
                    in.close();
                    Log.i("CV_TEST", "Odpowiedź serwera: "+ws_odp.toString());

                    // The reply lines are joined without separators, which get_node does not need
                    // because it searches by tag text.
                    if (ws_odp.toString().length()>0)
                    {
                      Log.i("CV_TEST", "Dekodowanie w funkcji dekoduj");
                      dekoduj_pojazd(ws_odp.toString());
                      zapisane=true;
                      Log.i("CV_TEST", "Po dekodowaniu: "+String.valueOf(akt_pojazd)+", zlec: "+String.valueOf(akt_zlec));
                      Log.i("CV_TEST", "Nowe zlecenie - koniec 1");

                    }
                    else
                    {
                      Log.i("CV_TEST", "Brak odpowiedzi...");
                    }
                  }else{
                    Log.i("CV_TEST", "POST request did not work.");
                  }

                } catch (IOException e) {
                  e.printStackTrace();
                  Log.i("CV_TEST", "Ogólnie nie wyszło...");
                }

                Log.i("CV_TEST", "Nowe zlecenie - koniec 2 - close");
                // The activity finishes only when the server's reply was decoded. Otherwise it says
                // so and stays open, so the user can send again or leave with fb_end.
                if (!zapisane) {
                  // A Toast must be shown from the UI thread, so the message is posted there from
                  // the worker.
                  runOnUiThread(new Runnable() { public void run() { showMsg("Zlecenie nie zostało zapisane"); } });
                  return;
                }
                // Reached only after a decoded reply, so the returned result holds the server's
                // version of the order.
                close();
              }
            });
            thread.start();

          }
        }).show();
      }

    });

    // Leaves without saving and returns the current akt_ state unchanged, which may still be what
    // onCreate received.
    findViewById(R.id.fb_end).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        close();
      }
    });
  }


  /**
   * Fills the form from the akt_ fields and wires the two checkbox groups. It must run once,
   * because each call appends the boxes to Checks_typ and Checks_pal again.
   */
  void init_scr()
  {

    //wypełniam pola formularza aktualnymi danymi



    EditText pole_zlec = (EditText) findViewById(R.id.pole_zlec);
    // The order field is read-only: it shows the number and date, or a placeholder when akt_zlec
    // is 0.
    if (akt_zlec>0) pole_zlec.setText(String.valueOf(akt_zlec)+", z dnia: "+format.format(akt_data));
    else pole_zlec.setText("brak aktywnego zlecenia");

    pole_zlec.setEnabled(false);


    EditText pole_poj = (EditText) findViewById(R.id.pole_poj);
    if (akt_pojazd>0) pole_poj.setText("["+String.valueOf(akt_pojazd)+"] "+akt_marka+" "+akt_model);
    else pole_poj.setText("nie wprowadzono pojazdu");
    pole_poj.setEnabled(false);




    EditText pole_nrj = (EditText) findViewById(R.id.pole_nrj);
    // Empty values leave whatever text the layout already holds.
    if (akt_nr_rej.length()>0) pole_nrj.setText(akt_nr_rej);

    EditText pole_vin = (EditText) findViewById(R.id.pole_vin);
    if (akt_vin.length()>0) pole_vin.setText(akt_vin);

    EditText pole_uwagi = (EditText) findViewById(R.id.pole_uwagi);
    if (akt_uwagi.length()>0) pole_uwagi.setText(akt_uwagi);

    EditText pole_licznik = (EditText) findViewById(R.id.pole_licznik);

    pole_licznik.setText(akt_licznik);

    final CheckBox ch_P = (CheckBox) findViewById(R.id.ch_P);
    final CheckBox ch_B = (CheckBox) findViewById(R.id.ch_B);
    final CheckBox ch_G = (CheckBox) findViewById(R.id.ch_G);

    // An unknown or empty type falls back to P, so exactly one type box starts checked.
    if ("P".equals(akt_typ_zlec)) ch_P.setChecked(true); else {
      if ("B".equals(akt_typ_zlec)) ch_B.setChecked(true); else {
        if ("G".equals(akt_typ_zlec)) ch_G.setChecked(true); else ch_P.setChecked(true);
      }
    }


    Checks_typ.add(ch_P);
    Checks_typ.add(ch_G);
    Checks_typ.add(ch_B);

    ch_P.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_typ (ch_P);
      }
    });

    ch_G.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_typ (ch_G);
      }
    });

    ch_B.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_typ (ch_B);
      }
    });

    final CheckBox ch_0 = (CheckBox) findViewById(R.id.ch_0);
    final CheckBox ch_25 = (CheckBox) findViewById(R.id.ch_25);
    final CheckBox ch_50 = (CheckBox) findViewById(R.id.ch_50);
    final CheckBox ch_75 = (CheckBox) findViewById(R.id.ch_75);
    final CheckBox ch_100 = (CheckBox) findViewById(R.id.ch_100);

    // Any fuel value other than 0, 25, 50, 75 or 100 leaves all fuel boxes unchecked. The save
    // code then sends 0.
    if (akt_paliwo==0) ch_0.setChecked(true); else {
      if (akt_paliwo==25) ch_25.setChecked(true); else {
        if (akt_paliwo==50) ch_50.setChecked(true); else {
          if (akt_paliwo==75) ch_75.setChecked(true); else {
            if (akt_paliwo==100) ch_100.setChecked(true);
          }
        }
      }
    }

    Checks_pal.add(ch_0);
    Checks_pal.add(ch_25);
    Checks_pal.add(ch_50);
    Checks_pal.add(ch_75);
    Checks_pal.add(ch_100);

    ch_0.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_pal (ch_0);
      }
    });

    ch_25.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_pal (ch_25);
      }
    });

    ch_50.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_pal (ch_50);
      }
    });

    ch_75.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_pal (ch_75);
      }
    });

    ch_100.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        set_pal (ch_100);
      }
    });


  }

  /**
   * Clearing every other box keeps at most one type checked. Tapping the checked box again still
   * unchecks it, leaving none selected.
   */
  final void set_typ (CheckBox ch)
  {
    for (int i=0; i<Checks_typ.size(); i++)
    {
      if (Checks_typ.get(i)!=ch) Checks_typ.get(i).setChecked(false);
    }
  }

  /**
   * Same one-choice rule for the fuel boxes, with the same possibility of none being checked.
   */
  final void set_pal (CheckBox ch)
  {
    for (int i=0; i<Checks_pal.size(); i++)
    {
      if (Checks_pal.get(i)!=ch) Checks_pal.get(i).setChecked(false);
    }
  }

  /**
   * Sends the akt_ state back with the extra keys that onCreate reads, without SERVER_IP and
   * SERVER_PORT. akt_paliwo is sent as it is, since dekoduj_pojazd never sets it.
   */
  void close() //przekazuje dane jako wynik aktywności i ją zamyka
  {
    SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd");
    // An unparsed or reset date is sent as the epoch date in yyyy-MM-dd form.
    String akt_data_dzis=simpl.format(akt_data);
    Intent intencja = new Intent(Main6Activity.this, Main6Activity.class);
    intencja.putExtra("prac_nr", String.valueOf(akt_prac));

    intencja.putExtra("POZYCJA", String.valueOf(akt_pojazd));
    intencja.putExtra("ZLECENIE", String.valueOf(akt_zlec));
    intencja.putExtra("DATA", akt_data_dzis);
    intencja.putExtra("LICZNIK", akt_licznik);
    intencja.putExtra("PALIWO", String.valueOf(akt_paliwo));
    intencja.putExtra("UWAGI", String.valueOf(akt_uwagi));
    intencja.putExtra("TYP_ZLEC",String.valueOf(akt_typ_zlec));

    intencja.putExtra("MARKA",akt_marka);
    intencja.putExtra("MODEL",akt_model);
    intencja.putExtra("VIN",akt_vin);
    intencja.putExtra("NR_REJ",akt_nr_rej);

    setResult(RESULT_OK, intencja);

    Log.i("CV_TEST", "FINISH - (res: "+String.valueOf(RESULT_OK)+")");
    finish();
  }


  /**
   * Shows a short toast near the centre of the screen, with half of the default offsets.
   */
  void showMsg (String str) //wyświetla wiadomość pop-up
  {
    Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
    toast.show();
  }

  /**
   * Builds the form-encoded POST body, for example
   * "API=CV_IMG&IP=..&MAC=..&USER=7&RODZAJ=NEW_ZLEC&WARTOSC=..&PRACOWNIK=7". Each value is encoded
   * separately, so the '#' separators inside WARTOSC travel as %23.
   */
  String params(String rodzaj, String wartosc, int pracownik)
  {
    String API="API=CV_IMG";
    String IP="&IP="+form_value(Utils.getIPAddress(true));
    String MAC="&MAC="+form_value(Utils.getMACAddress(null)); //mac to stale dla danego device
    String USER="&USER="+form_value(String.valueOf(akt_prac));
    String RODZAJ="&RODZAJ="+form_value(rodzaj);
    String WARTOSC="&WARTOSC="+form_value(wartosc);
    String PRACOWNIK="&PRACOWNIK="+form_value(String.valueOf(pracownik));
    return API+IP+MAC+USER+RODZAJ+WARTOSC+PRACOWNIK;
  }

  /**
   * A null value becomes an empty parameter instead of the text "null". UTF-8 is a charset every
   * Java platform must support, so the catch only wraps a checked exception.
   */
  static String form_value(String value)
  {
    if (value == null) return "";
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * This returns the text between the first <param> and the first </param>, or "" when either tag
   * is missing. Tags with attributes are not matched.
   */
  String get_node (String res, String param) //wyciąga zawartość węzła z odpowiedzi serwera
  {
    String str_pocz="<"+param+">";
    String str_kon="</"+param+">";
    // Example: for "<VIN>ABC</VIN>" and "VIN", the start is 0+5=5 and the end is 8, giving "ABC".
    int pos_start=res.indexOf(str_pocz)+str_pocz.length();
    int pos_end=res.indexOf(str_kon);
    if (pos_end<pos_start) return "";
    return res.substring(pos_start,pos_end);
  }

  /**
   * Resets the order fields and then refills them from the reply's tags, so any value the reply
   * lacks ends up empty rather than keeping its old value. It returns a display text of the
   * vehicle and order.
   */
  String dekoduj_pojazd(String res) //pobiera z odpowiedzi serwera dane pojazdu i zlecenia oraz zwraca opis pojazdu
  {

    // The reset happens before parsing, so a reply without a valid POZYCJA leaves no vehicle and
    // no order. akt_nr_rej is not part of this reset.
    akt_pojazd=0;
    akt_zlec=0;
    akt_data=new Date(0);
    akt_vin ="";
    akt_prac_opis="";
    akt_marka="";
    akt_model="";
    akt_typ_zlec="";
    akt_licznik="0";
    akt_uwagi="";

    String akt_nazwa_opis="";
    Log.i("CV_TEST", "dekodowanie pojazdu - 3...");
    // Every node is read before any check. A missing tag reads as "".
    String pozycja=get_node(res, "POZYCJA");
    String akt_zlec_str=get_node(res, "ZLECENIE");
    String typ_zlec_str=get_node(res, "TYP_ZLEC");
    String marka_str=get_node(res, "MARKA");
    String model_str=get_node(res, "MODEL");
    String vin_str=get_node(res, "VIN");
    String nr_rej_str=get_node(res, "NR_REJ");
    String data_str=get_node(res, "DATA");
    String uwagi_str=get_node(res, "UWAGI");
    String licznik_str=get_node(res, "LICZNIK");
    String prac_imie=get_node(res, "IMIE");
    String prac_nazwisko=get_node(res, "NAZWISKO");

    Log.i("CV_TEST", "dekodowanie pojazdu - 4...");

    // A non-numeric POZYCJA reads as 0, no vehicle.
    try {akt_pojazd=Integer.valueOf(pozycja);} catch (NumberFormatException e) {akt_pojazd=0;}
    // The other values are taken only when a vehicle number above 0 is present. Otherwise they
    // stay at the reset values.
    if (akt_pojazd>0)
    {
      akt_nr_rej=nr_rej_str;
      akt_vin=vin_str;
      akt_marka=marka_str;
      akt_model=model_str;
      try {akt_zlec=Integer.valueOf(akt_zlec_str);} catch (NumberFormatException e) {akt_zlec=0;}
      akt_uwagi=uwagi_str;
      akt_licznik=licznik_str;
      // A bad DATA keeps the epoch date set by the reset.
      SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
      try {
        akt_data=format.parse(data_str);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      akt_typ_zlec=typ_zlec_str;
      akt_prac_opis="Prac.["+String.valueOf(akt_prac)+"] "+prac_imie+" "+prac_nazwisko;
      String akt_nr_poj_str="["+String.valueOf(akt_pojazd)+"] ";
      akt_nazwa_opis=akt_nr_poj_str+akt_marka+" "+akt_model+" [";
      akt_nazwa_opis+=akt_nr_rej+"] "+System.getProperty("line.separator")+akt_vin;

      // The order line is added to the text only when ZLECENIE parsed to a positive number.
      if (akt_zlec>0)
      {
        akt_nazwa_opis+=System.getProperty("line.separator")+" Zlec: "+String.valueOf(akt_zlec)+" "+akt_typ_zlec+", z dnia: ";
      }
    }
    else //pustka...
    {
      // Shown when POZYCJA is missing, non-numeric or not positive.
      akt_nazwa_opis="Pojazd nie został zdefiniowany...";
    }


    Log.i("CV_TEST", "dekodowanie pojazdu - ["+String.valueOf(akt_pojazd)+"] "+akt_nazwa_opis);
    return akt_nazwa_opis;
  }

}
