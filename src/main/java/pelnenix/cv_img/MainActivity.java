/*
 * Runs the main screen of a photo and vehicle-intake client. It reads one settings line from a
 * local file, takes a typed plate or order number, POSTs queries to an HTTP server and decodes the
 * tag-delimited replies into the shared akt_* fields. Those fields are then passed to other
 * activities as Intent extras. Photos are taken through the camera intent, re-saved as JPEG and
 * queued in lista_plikow/lista_nazw, with il_zdj counting them. They are uploaded one at a time by
 * an FTP worker thread. Background threads report back through two Handlers, and get_par must run
 * before any query because it sets the server address and akt_prac.
 */
package pelnenix.cv_img;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * All state lives in instance fields shared between the UI thread, the query and upload threads,
 * and the activities it starts. The photo counter and upload index are static, so they persist
 * across instances within one process.
 */
public class MainActivity extends AppCompatActivity {


    private ArrayList<String>   arrayList;
    private TextView            ilz,es,opis_prac,vrops;

    /**
     * Settings file in the app's internal files directory. Only its first line is used, split on
     * '#' by get_par.
     */
    private static final String PAR_FILENAME = "CV_IMG.TXT";
    /**
     * Left non-final on purpose: fb_take rewrites it before each capture to P_FILE_PREFIX plus an
     * order number padded to six digits or the first six plate characters, then "_". For example,
     * order 42 gives "CV_IMG_000042_" and plate "WX12345" gives "CV_IMG_WX1234_".
     */
    private static String JPEG_FILE_PREFIX = "CV_IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String P_FILE_PREFIX = "CV_IMG_";
    /**
     * Menu item id, set beside ADRES (1) and PELNENIX (2) in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int ZAMKNIJ = 3;

    /**
     * Request code for the Main6Activity intake screen; its returned extras overwrite the akt_*
     * fields in onActivityResult.
     */
    private static final int NEW_ZLEC_CODE = 999;

    /**
     * Request code for the camera intent started by zrob_zdjecie.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    /**
     * Set by createImageFile before the camera starts. saveBitmap and add_to_list read it when the
     * result arrives, and onActivityResult then clears it, so it must stay valid across the camera
     * round trip.
     */
    private String mCurrentPhotoPath=null;  // nazwa ostatniego pliku - tego co z Intent-a
    private Uri mCurrentPhotoUri=null;

    // FTP params
    private String       SERVER_IP      ="192.168.0.2";
    /**
     * Integer copy of SERVER_PORT set by get_par; the HTTP URLs are built from the string form.
     */
    public  int          SERVERPORT     = 80;
    public  String       SERVER_PORT    = "80";

    /**
     * FTP settings from the first four '#' fields of the settings line. get_par replaces empty
     * ones with placeholders, and they are handed to ftp_transfer for each upload.
     */
    public  String SERVER="",USER="",PASS="",FOLDER="";
    public  String NR_PRAC="";

    private Context akt_cnt=this;

    /**
     * Filled from Utils.getMACAddress only when READ_PHONE_STATE is not granted; otherwise it
     * keeps its initial value. It is sent as IMEI in every query and padded into each photo file
     * name.
     */
    String device_id="";
    /**
     * Reference time for startTimer. It is reset each time the message screen is opened, and the
     * timer measures elapsed minutes from it.
     */
    Date currentTime= Calendar.getInstance().getTime();

    /**
     * Current order number. It is set by dekoduj_pojazd, by the Main6Activity result and by the
     * text watcher on each edit of the number field; 0 means no order.
     */
    int akt_zlec = 0;       // numer aktualnego zlecenia
    int akt_prac = 0;
    String akt_prac_opis = "";
    int akt_pojazd = 0;
    String akt_nr_rej="";
    String akt_vin="";
    Date   akt_data=new Date(0);
    String akt_marka="";
    String akt_model="";
    String akt_licznik = "0";
    int    akt_paliwo = 0;
    String akt_uwagi = "";
    String akt_typ_zlec = "";

    String akt_d_nazwa="";
    String akt_d_lokal="";
    String akt_d_magazyn="";
    Date   akt_d_data=new Date(0);
    int    akt_d_ilosc = 0;
    int    akt_d_id = 0;

    /**
     * Photos in the current batch. add_to_list increments it and resets the lists when it is 0;
     * the upload runs only when it equals lista_plikow.size().
     */
    public static int il_zdj=0;     // ilosc zdjęć w konkretnym przyjęciu
    /**
     * Index of the file the FTP runnable sends. It is passed through this field because
     * FTP_EXP_PHOTO.run takes no arguments, so upl_pics1 must set it before starting the thread.
     */
    public static int akt_file=0;   // aktualnie przesyłany plik
    ArrayList<String> lista_nazw=new ArrayList<String>();   // tablica nazw zdjęć
    ArrayList <File> lista_plikow=new ArrayList<File>();    // tablica plików zdjęć
    /**
     * Compared with ile_wiadomosci on each timer check; a value above ile_wiadomosci triggers the
     * notification sound.
     */
    static int ret_wiadomosci=0;
    int ile_wiadomosci=-1;

    /**
     * Timer length: 3600 s gives a one-hour countdown ticking every second.
     */
    int ile_sekund=3600;               // ile sekund dla zegara
    /**
     * Check interval in seconds, recomputed on every tick: 15 during the first five minutes after
     * currentTime, otherwise 30.
     */
    int co_ile_sekund=30;
    CountDownTimer main_tm=null;

    private ListView mList;
    private EditText nr_rej;

    final Context context = this;

    private static final int RequestPermissionCode = 1;

    // pozycje menu: 1-ustawienia FTP, 2-opis..., 3-zamknij program
    private static final int ADRES  = 1;
    private static final int PELNENIX = 2;

    /**
     * Sets up the toolbar, device id, settings and all button listeners. The initial tints grey
     * out ask, intake, message, delete, save and history, and leave time, take, turnover and end
     * green; later handlers turn buttons green as data arrives.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // identyfikator urządzenia
        TelephonyManager mTelephonyManager;
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The MAC-based id is taken only on the branch where phone-state permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                device_id=Utils.getMACAddress(null);
        }
        akt_cnt = this;

        // get_par runs before the view fields below are assigned, so it looks up the TextViews it
        // writes itself.
        get_par();
        nr_rej = (EditText) findViewById(R.id.get_nrj);
        es=(TextView) findViewById(R.id.ser_nazwa);
        ilz=(TextView) findViewById(R.id.show_ilz);
        opis_prac=(TextView) findViewById(R.id.show_y);
        vrops=(TextView) findViewById(R.id.show_x);

        final FloatingActionButton fb_ask = (FloatingActionButton) findViewById(R.id.fb_ask);
        fb_ask.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
        final FloatingActionButton fb_akp = (FloatingActionButton) findViewById(R.id.fb_akp);
        fb_akp.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
        FloatingActionButton fb_sms = (FloatingActionButton) findViewById(R.id.fb_sms);
        fb_sms.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));

        FloatingActionButton fb_time = (FloatingActionButton) findViewById(R.id.fb_time);
        fb_time.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));

        FloatingActionButton fb_take = (FloatingActionButton) findViewById(R.id.fb_take);
        fb_take.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
        FloatingActionButton fb_del = (FloatingActionButton) findViewById(R.id.fb_del);
        fb_del.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
        FloatingActionButton fb_save = (FloatingActionButton) findViewById(R.id.fb_save);
        fb_save.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));

        FloatingActionButton fb_hist = (FloatingActionButton) findViewById(R.id.fb_hist);
        fb_hist.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
        FloatingActionButton fb_obr = (FloatingActionButton) findViewById(R.id.fb_obr);
        fb_obr.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));

        FloatingActionButton fb_end = (FloatingActionButton) findViewById(R.id.fb_end);
        fb_end.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));

        // pobranie informacji o aktualnym obiekcie - pojeździe
        fb_ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Pobieranie danych czekaj...", Snackbar.LENGTH_LONG).setAction("...", null).show();

                // hide keyboard
                View v = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                assert v != null;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String nrej_raw=String.valueOf(nr_rej.getText());   // to co wpisałem
                String nrej=nrej_raw;                               // to co przetworzone
                String nrej_ch="";
                boolean is_only_num=true;
                // Marks the input as numeric only if every character is a digit; empty input stays
                // numeric. "1234" is numeric and "WX1234A" is not. The check runs on the raw text,
                // so "#123" is not numeric.
                for (int i=0;i<nrej_raw.length();i++){
                    nrej_ch=nrej_raw.substring(i,i+1).toUpperCase();
                    if (!"1234567890".contains(nrej_ch)) { is_only_num=false; }
                }
                // Drops one leading '#' after the digit test, so the length check below sees
                // "#WX1234" as "WX1234".
                String f_ch=(nrej.length() > 0 ? nrej.substring(0,1) : nrej);           // na razie jedynie zetnij # z przodu...
                if (f_ch.equals("#")) { nrej=nrej.substring(1); }

                Log.d("CV_TEST","Zapytanie: "+ (is_only_num?"zlecenie: ":"num.rej.")+" "+nrej);

                // Accepts a plate of six or more characters, or any digits-only value. For
                // example, "AB123" (5 characters) is rejected while "12" is sent as order 12.
                if (nrej.length()>5 || is_only_num) {

                    // A plate gets a trailing '#' before sending; order numbers are sent bare.
                    final String nrzast=nrej+(is_only_num?"":"#");    // # na końcu numeru rej. (jesli nr_rej)

                    final String POST_PARAMS =params((is_only_num?"ZLECENIE":"NUM.REJ."),nrzast,akt_prac);

                    // Network I/O runs off the UI thread. dekoduj_pojazd runs here too, so the
                    // akt_* fields are written from this thread, and only its text result reaches
                    // the UI through the handler message.
                    new Thread(new Runnable() {
                        public void run() {
                            HttpURLConnection c = null;
                            try {
                                URL u = new URL("http://" + SERVER_IP + ":" + SERVER_PORT + "/");
                                c = (HttpURLConnection) u.openConnection();
                                c.setRequestMethod("POST");
                                c.setDoOutput(true);
                                OutputStream os = c.getOutputStream();
                                os.write(POST_PARAMS.getBytes());
                                os.flush();
                                os.close();
                                int responseCode=c.getResponseCode();
                                Log.i("CV_TEST","POST Response Code: "+responseCode);
                                if (responseCode == HttpURLConnection.HTTP_OK) { //code 200 OK
                                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                    StringBuffer sb = new StringBuffer();
                                    String line = "";
                                    // readLine strips the line breaks, so the tags are searched in
                                    // one joined string.
                                    while ((line = in.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    in.close();
                                    Log.i("CV_TEST","Odpowiedź serwera: "+sb.toString());
                                    // An empty body posts nothing, so the screen keeps the
                                    // previous vehicle text.
                                    if(sb.toString().length() > 0) {
                                        Message msg = uiThreadHandler.obtainMessage();
                                        msg.obj=dekoduj_pojazd(sb.toString());
                                        uiThreadHandler.sendMessage(msg);
                                    } else {
                                        Log.i("CV_TEST","Brak odpowiedzi...");
                                    }

                                } else {
                                    Log.i("CV_TEST","POST request did not work.");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.i("CV_TEST","Ogólnie nie wyszło...");
                            }
                        }
                    }).start();

                } else {
                    showMsg("Numer rej.lub zlecenie musi mieć co najmniej 6 znaków (liter i cyfr)");
                }

            }
        });

        // aktywne przyjęcie
        fb_akp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Aktywne przyjęcie...", Snackbar.LENGTH_LONG).setAction("...", null).show();

                String nrej_raw=String.valueOf(nr_rej.getText());   // to co wpisałem
                String nrej=nrej_raw;                               // to co przetworzone
                String nrej_ch="";
                boolean is_only_num=true;
                for (int i=0;i<nrej_raw.length();i++){
                    nrej_ch=nrej_raw.substring(i,i+1).toUpperCase();
                    if (!"1234567890".contains(nrej_ch)) { is_only_num=false; }
                }

                String f_ch=(nrej.length() > 0 ? nrej.substring(0,1) : nrej);           // zetnij # z przodu...
                if (f_ch.equals("#")) { nrej=nrej.substring(1); }
                if (nrej.length() > 0 && !is_only_num) {
                    akt_nr_rej=nrej;      // jeśli numer (tylko cyfry) to nie uzupełniaj nr_rej-a
                }

                // With no decoded vehicle, akt_data is still Date(0), so the extra carries the
                // epoch date as seen in the device time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String strDate = dateFormat.format(akt_data);
                Intent intent = new Intent(context, Main6Activity.class);
                intent.putExtra("prac_nr",String.valueOf(akt_prac));
                intent.putExtra("POZYCJA",String.valueOf(akt_pojazd));
                intent.putExtra("ZLECENIE",String.valueOf(akt_zlec));
                intent.putExtra("LICZNIK",akt_licznik);
                intent.putExtra("PALIWO",String.valueOf(akt_paliwo));
                intent.putExtra("UWAGI",akt_uwagi);
                intent.putExtra("DATA",strDate);
                intent.putExtra("VIN",akt_vin);
                intent.putExtra("UWAGI",akt_uwagi);
                intent.putExtra("MARKA",akt_marka);
                intent.putExtra("MODEL",akt_model);
                intent.putExtra("NR_REJ",akt_nr_rej);
                intent.putExtra("TYP_ZLEC",akt_typ_zlec);
                intent.putExtra("SERVER_IP",SERVER_IP);
                intent.putExtra("SERVER_PORT",SERVER_PORT);

                startActivityForResult(intent,NEW_ZLEC_CODE);
            }
        });


        //skasuj zdjecie
        fb_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Skasować bieżące zdjęcia?", Snackbar.LENGTH_LONG)
                    .setAction("SKASUJ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImageView iv = (ImageView) findViewById(R.id.last_image);
                            iv.setImageBitmap(null);
                            il_zdj=0;
                            lista_plikow=new ArrayList<File>();
                            lista_nazw=new ArrayList<String>();
                            ilz.setText("Ilość zdjęć: "+String.valueOf(il_zdj));
                            fb_del.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                    }
            }).show();
            }
        });

        //wysylaj sms-a
        fb_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Wysyłanie wiadomości...", Snackbar.LENGTH_LONG).setAction("...", null).show();
                if(checkPermission()) {

                    Intent intent = new Intent(context, Main5Activity.class);
                    String prac_nr=String.valueOf(akt_prac);
                    String zlec_nr=String.valueOf(akt_zlec);
                    String poz_nr=String.valueOf(akt_pojazd);
                    intent.putExtra("prac_nr",prac_nr);
                    intent.putExtra("zlec_nr",zlec_nr);
                    intent.putExtra("poz_nr",poz_nr);
                    intent.putExtra("SERVER_IP",SERVER_IP);
                    intent.putExtra("SERVER_PORT",SERVER_PORT);
                    startActivity(intent);
                    currentTime= Calendar.getInstance().getTime();
                    startTimer(); // uruchom timer
                }
                else{
                    requestPermission();
                }
            }
        });

        // zegar czasu rzeczywistego
        fb_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Zegar czasu rzeczywistego...", Snackbar.LENGTH_LONG).setAction("...", null).show();
                if(checkPermission()) {

                    Intent intent_time = new Intent(context, Main7Activity.class);
                    String prac_nr=String.valueOf(akt_prac);
                    String zlec_nr=String.valueOf(akt_zlec);
                    intent_time.putExtra("prac_nr",prac_nr);
                    intent_time.putExtra("zlec_nr",zlec_nr);
                    intent_time.putExtra("SERVER_IP",SERVER_IP);
                    intent_time.putExtra("SERVER_PORT",SERVER_PORT);
                    startActivity(intent_time);
                }
                else{
                    requestPermission();
                }
            }
        });

        // zrob i zapisz zdjecie
        fb_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nrej_raw=String.valueOf(nr_rej.getText());   // to co wpisałem
                String nrej=nrej_raw;                               // to co przetworzone
                String nrej_ch="";
                boolean is_only_num=true, is_only_lat=true;
                for (int i=0;i<nrej_raw.length();i++){
                    nrej_ch=nrej_raw.substring(i,i+1).toUpperCase();
                    // Allowed characters are '#', Latin letters and digits, checked after
                    // upper-casing. Any other character, such as "WX-123", clears is_only_lat.
                    if (!"#QWERTYUIOPASDFGHJKLZXCVBNM1234567890".contains(nrej_ch)){ is_only_lat=false;}
                    if (!"1234567890".contains(nrej_ch)) { is_only_num=false; }
                }
                String f_ch=(nrej.length() > 0? nrej.substring(0,1) : nrej);           // zetnij # z przodu...
                if (f_ch.equals("#")) { nrej=nrej.substring(1); }

                // Rejects input that is neither all digits nor a plain plate of at least six
                // characters after the leading '#' is removed.
                if (((!is_only_lat || nrej.length()<6) && !is_only_num)){
                    showMsg("Numer rejestracyjny musi mieć co najmniej 6 znaków a zlecenie przynajmniej jedną cyfrę");
                } else {

                    // Empty input passes the check above as "digits only" but stops here on the
                    // length test.
                    if (nrej.length() > 0 && (is_only_num || is_only_lat)) {

                        Snackbar.make(view, "Zrób zdjęcie...", Snackbar.LENGTH_LONG)
                                .setAction("...", null).show();

                        if (is_only_num) {
                            // "%06d" pads to six digits: "42" becomes "000042". Longer numbers are
                            // kept whole, so 1234567 stays seven digits.
                            JPEG_FILE_PREFIX = P_FILE_PREFIX + String.format("%06d", Integer.valueOf(nrej)) + "_";
                            zrob_zdjecie(REQUEST_CAPTURE_IMAGE);
                        } else {
                            if (nrej.length() > 5) {
                                JPEG_FILE_PREFIX = P_FILE_PREFIX + nrej.substring(0, 6).toUpperCase() + "_";
                                zrob_zdjecie(REQUEST_CAPTURE_IMAGE);
                            }
                        }
                        // Delete and save turn green as soon as the camera is launched, before any
                        // photo is counted.
                        fb_del.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
                        fb_save.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));

                    } else {
                        showMsg("Numer rejestracyjny musi mieć co najmniej 6 znaków a zlecenie przynajmniej jedną cyfrę");
                    }
                }
            }
        });

        // zapisz na dysku zewnętrznym (ftp)
        fb_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Przesłać zdjęcia do CV_SRV?", Snackbar.LENGTH_LONG)
                    .setAction("Prześlij", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String nrej_raw = String.valueOf(nr_rej.getText());   // to co wpisałem
                            String nrej = nrej_raw;                               // to co przetworzone
                            String nrej_ch = "";
                            boolean is_lat = true, is_num=true;
                            for (int i = 0; i < nrej_raw.length(); i++) {
                                nrej_ch = nrej_raw.substring(i, i + 1).toUpperCase();
                                if (!"#QWERTYUIOPASDFGHJKLZXCVBNM1234567890".contains(nrej_ch)) {
                                    is_lat = false;
                                }
                                if (!"1234567890".contains(nrej_ch)) {
                                    is_num = false;
                                }
                            }
                            String f_ch = (nrej.length()>0?nrej.substring(0, 1):nrej);           // zetnij # z przodu...
                            if (f_ch.equals("#")) { nrej = nrej.substring(1); }

                            // Accepts letters, digits and '#' with six or more characters after
                            // the leading '#', or a digits-only value of any length.
                            if (is_lat && (nrej.length()>5 || is_num)) {

                                new Thread(new Runnable() {
                                    public void run() {
                                        boolean result = true;

                                        // Nothing is sent unless the list size matches il_zdj.
                                        // With 0 photos the loop is skipped and the final branch
                                        // still resets the display to "0".
                                        int il_dod = lista_plikow.size();
                                        if (il_dod == il_zdj) {
                                            il_dod = 0;
                                            for (int i = 0; i < il_zdj; i++) {
                                                result = upl_pics1(i);
                                                if (result) {
                                                    il_dod++;
                                                }

                                                // Posts the number of photos not yet sent after each
                                                // attempt. With 3 photos and the first one sent, "2"
                                                // is posted and shown as remaining.
                                                Message msg = uiThreadHandlerP.obtainMessage();
                                                String subj = String.valueOf(il_zdj - il_dod);
                                                msg.obj=subj;
                                                uiThreadHandlerP.sendMessage(msg);
                                            }
                                        }

                                        // Only a fully successful batch clears the count and
                                        // lists. After any failure both are kept, and the next tap
                                        // starts again from index 0.
                                        if (il_dod==il_zdj) {
                                            il_zdj=0;
                                            lista_plikow=new ArrayList<File>();
                                            lista_nazw=new ArrayList<String>();
                                            Message msg = uiThreadHandlerP.obtainMessage();
                                            msg.obj="0";
                                            uiThreadHandlerP.sendMessage(msg);
                                        }

                                    }
                                }).start();

                            } else {
                                showMsg("Numer rejestracyjny musi mieć co najmniej sześć znaków (liter i cyfr)");
                            }

                        }

                    }).show();
            }
        });

        // pobierz historię pojazdu
        fb_hist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Pobrać historię pojazdu?", Snackbar.LENGTH_LONG)
                    .setAction("POBIERZ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String nrpoj = String.valueOf(akt_pojazd);
                            final String POST_PARAMS =params("HISTORIA",nrpoj,akt_prac);

                            new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    HttpURLConnection c = null;
                                    try
                                    {
                                        URL u = new URL("http://" + SERVER_IP + ":" + SERVER_PORT + "/");
                                        c = (HttpURLConnection) u.openConnection();
                                        c.setRequestMethod("POST");

                                        c.setDoOutput(true);
                                        OutputStream os = c.getOutputStream();
                                        os.write(POST_PARAMS.getBytes());
                                        os.flush();
                                        os.close();

                                        int responseCode = c.getResponseCode();
                                        Log.i("CV_TEST", "POST Response Code: " + responseCode);
                                        if (responseCode == HttpURLConnection.HTTP_OK) //code 200 OK
                                        {
                                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                            StringBuffer sb = new StringBuffer();
                                            String line = "";
                                            while ((line = in.readLine()) != null)
                                            {
                                                sb.append(line);
                                            }
                                            in.close();
                                            Log.i("CV_TEST", "Odpowiedź serwera: " + sb.toString());

                                            if (sb.toString().length() > 0)
                                            {
                                                show_hist(dekoduj_hist("HISTORIA",sb.toString()));

                                            } else
                                            {
                                                Log.i("CV_TEST", "Brak odpowiedzi...");
                                            }

                                        } else
                                        {
                                            Log.i("CV_TEST", "POST request did not work.");
                                        }
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        Log.i("CV_TEST", "Ogólnie nie wyszło...");
                                    }
                                }
                            }).start();

                        }
                    }).show();
            }
        });

        // pobierz obrót pracownika
        fb_obr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Pobrać historię obrotu?", Snackbar.LENGTH_LONG)
                        .setAction("POBIERZ", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                final String POST_PARAMS =params("OBROT",String.valueOf(akt_prac),akt_prac);

                                new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        HttpURLConnection c = null;
                                        try
                                        {
                                            URL u = new URL("http://" + SERVER_IP + ":" + SERVER_PORT + "/");
                                            c = (HttpURLConnection) u.openConnection();
                                            c.setRequestMethod("POST");

                                            c.setDoOutput(true);
                                            OutputStream os = c.getOutputStream();
                                            os.write(POST_PARAMS.getBytes());
                                            os.flush();
                                            os.close();

                                            int responseCode = c.getResponseCode();
                                            Log.i("CV_TEST", "POST Response Code: " + responseCode);
                                            if (responseCode == HttpURLConnection.HTTP_OK) //code 200 OK
                                            {
                                                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                                StringBuffer sb = new StringBuffer();
                                                String line = "";
                                                while ((line = in.readLine()) != null)
                                                {
                                                    sb.append(line);
                                                }
                                                in.close();
                                                Log.i("CV_TEST", "Odpowiedź serwera: " + sb.toString());

                                                if (sb.toString().length() > 0)
                                                {
                                                    show_hist(dekoduj_hist("OBROT",sb.toString()));

                                                } else
                                                {
                                                    Log.i("CV_TEST", "Brak odpowiedzi...");
                                                }

                                            } else
                                            {
                                                Log.i("CV_TEST", "POST request did not work.");
                                            }
                                        } catch (IOException e)
                                        {
                                            e.printStackTrace();
                                            Log.i("CV_TEST", "Ogólnie nie wyszło...");
                                        }
                                    }
                                }).start();

                            }
                        }).show();
            }
        });

        // informacje / kontakt z centralą
        FloatingActionButton fb_info = (FloatingActionButton) findViewById(R.id.fb_info);
        // Info button: posts KOMUNIKATOR with the current order number without a confirmation
        // step, and shows the KOMUNIKATOR element.
        fb_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String nrj=String.valueOf(akt_zlec);
                final String POST_PARAMS =params("KOMUNIKATOR",nrj,akt_prac);

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        HttpURLConnection c = null;
                        try
                        {
                            URL u = new URL("http://" + SERVER_IP + ":" + SERVER_PORT + "/");
                            c = (HttpURLConnection) u.openConnection();
                            c.setRequestMethod("POST");

                            c.setDoOutput(true);
                            OutputStream os = c.getOutputStream();
                            os.write(POST_PARAMS.getBytes());
                            os.flush();
                            os.close();

                            int responseCode = c.getResponseCode();
                            Log.i("CV_TEST", "POST Response Code: " + responseCode);
                            if (responseCode == HttpURLConnection.HTTP_OK) //code 200 OK
                            {
                                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = "";
                                while ((line = in.readLine()) != null)
                                {
                                    sb.append(line);
                                }
                                in.close();
                                Log.i("CV_TEST", "Odpowiedź serwera: " + sb.toString());

                                if (sb.toString().length() > 0)
                                {
                                    show_hist(dekoduj_hist("KOMUNIKATOR",sb.toString()));

                                } else
                                {
                                    Log.i("CV_TEST", "Brak odpowiedzi...");
                                }

                            } else
                            {
                                Log.i("CV_TEST", "POST request did not work.");
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.i("CV_TEST", "Ogólnie nie wyszło...");
                        }
                    }
                }).start();

            }
        });


        // zamknij
        fb_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Zamknąć program?", Snackbar.LENGTH_LONG)
                    .setAction("ZAMKNIJ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                            System.exit(0);
                    }
            }).show();

            }
        });


        // po zmianie numeru: ustaw aktualne zlecenie i kolory przycisków
        EditText zleceniejv=(EditText)findViewById(R.id.get_nrj);
        zleceniejv.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                FloatingActionButton fbA=(FloatingActionButton) findViewById(R.id.fb_ask);
                FloatingActionButton fbS=(FloatingActionButton) findViewById(R.id.fb_sms);
                EditText zlecenie=(EditText)findViewById(R.id.get_nrj);

                fbA.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                fbS.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                if (s.length() > 0) {
                    fbA.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));// pobierz!
                    String zlecj = String.valueOf(zlecenie.getText());
                    akt_zlec=0;
                    try {
                        akt_zlec=Integer.parseInt(zlecj);
                    } catch (NumberFormatException e) {
                    }

                    if (s.length() > 6) {
                        // hide keyboard
                        View v = getCurrentFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        assert v != null;
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if (akt_zlec>0) {
                        fbS.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    /**
     * Opens Main4Activity to show the given text; used for history, turnover and messages.
     */
    void show_hist(String txt){
        Intent intent = new Intent(context, Main4Activity.class);
        intent.putExtra("tx_hst",txt);
        startActivity(intent);
    }

    /**
     * The first item shows SERVER as read by get_par, so the label reflects the settings at menu
     * creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0,ADRES, 0, "Ustawienia serwera FTP i HTTP (FTP: "+SERVER+")");
        menu.add(0,PELNENIX, 0, "Opis programu CV_IMG");
        menu.add(0,ZAMKNIJ, 0, "Zamknij program");
        return true;
    }

    /**
     * The settings item opens Main2Activity and then ends the process, so the next launch reads
     * the settings file again through get_par.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i=item.getItemId();
        if (i == R.id.action_settings) {
            return true;
        } else if (i == ADRES) {    // PARAMETRY
            Intent it = new Intent(MainActivity.this, Main2Activity.class);
            startActivity(it);
            finish();
            System.exit(0);
        } else if (i == ZAMKNIJ) {  // EXIT
            finish();
            System.exit(0);
        } else if (i == PELNENIX) { // INFO
            // Opens the program description page in the browser through ACTION_VIEW.
            Uri uri = Uri.parse("http://www.cv-img.example/opis_cv_img.php");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns every line of the named file in the app's files directory. A missing file or a read
     * error gives an empty list, never null.
     */
    private ArrayList<String> readFromFile_loc(String fname) {

        File file=null;
        ArrayList<String> lista = new ArrayList<String>();

        try {

            File fv=new File(getFilesDir().getAbsolutePath(),fname);

            boolean isf = fv.exists();
            Log.d("file","Czytam plik: "+fname+" - jest?: "+String.valueOf(isf));

            if (isf) {
                file=fv;
            } else {
                return lista;
            }

                // openFileInput resolves the name in the same files directory checked above.
                FileInputStream iss = openFileInput(fname);
                Log.d("file","Zaczynam: "+file);
                if ( iss != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(iss);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String s = "";
                    while ((s = bufferedReader.readLine()) != null) {
                        lista.add(s);
                    }
                    Log.d("file","Zakończyłem "+fname+", rekordów: "+String.valueOf(lista.size()));
                    iss.close();
                    return lista;
                }

        }
        catch (FileNotFoundException e) {
            Log.e("file", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("file", "Can not read file: " + e.toString());
        }

            return lista;

    }

    /**
     * Parses the first settings line into server, user, password, folder and worker number (fields
     * 0-4, all required), plus optional IP and port. For example, "srv#u#p#/f#12" sets akt_prac to
     * 12 and keeps the current SERVER_IP.
     */
    void get_par() {
    /*
    USTAWIENIA
    DANE:  Serwer#User#Password#Folder#Nr pracownika#Serwer IP#Serwer port
    */

        es=(TextView) findViewById(R.id.ser_nazwa);
        opis_prac=(TextView) findViewById(R.id.show_y);
        vrops=(TextView) findViewById(R.id.show_x);

        ArrayList<String> pparm=readFromFile_loc(PAR_FILENAME);
        String dane="";
        int sl=0;

        if (pparm!=null) {
            sl=pparm.size();
        }
        if (sl>0) {
            dane=pparm.get(0);
        }

        // The -1 limit keeps trailing empty fields, so "a#b#c#d#" still has five parts and its
        // empty worker number becomes "0". A missing file gives "" and one part, so only
        // placeholders are set.
        String par_dane[]=dane.split("#", -1);
        if (par_dane.length>4) {
            SERVER=par_dane[0];
            USER  =par_dane[1];
            PASS  =par_dane[2];
            FOLDER=par_dane[3];
            NR_PRAC=par_dane[4];
            if (par_dane.length>5) SERVER_IP=par_dane[5];
            if (par_dane.length>6) SERVER_PORT=par_dane[6];
        }
        if (SERVER.length()<1 || SERVER==null) {SERVER="podaj.nazwe.serwera";}
        if (USER.length() <1 || USER==null) {USER="podaj_user-a";}
        if (PASS.length() <1 || PASS==null) {PASS="podaj_haslo";}
        if (FOLDER.length() <1 || FOLDER==null) {FOLDER="/podaj/folder_na_serwerze";}

        if (NR_PRAC.length() <1 || NR_PRAC==null) {NR_PRAC="0";}
        if (SERVER_IP.length() <1 || SERVER_IP==null) {SERVER_IP="192.168.0.2";}
        if (SERVER_PORT.length() <1 || SERVER_PORT==null) {SERVER_PORT="80";SERVERPORT=80;}
        SERVERPORT=Integer.parseInt(SERVER_PORT);

        es.setText(SERVER);
        akt_prac=0;
        // A non-numeric worker number leaves akt_prac at 0.
        try {
            akt_prac=Integer.parseInt(NR_PRAC);
        } catch (NumberFormatException e) {
        }

    }

    /**
     * Short toast centred on screen, with its default offsets halved.
     */
    void showMsg(String strmsg) {
        final Toast toast = Toast.makeText(this, strmsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }
    // Handler dla wyświetlenia wyniku
    Handler uiThreadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String s = "";
            if (msg.obj==null) { s=""; } else {s=msg.obj.toString(); }
            if(s.length() > 0 ) {
                TextView t=(TextView)findViewById(R.id.poj_opis);
                t.setText(s);
                t=(TextView)findViewById(R.id.show_y);
                t.setText(akt_prac_opis);
                if (akt_nr_rej.length()>5){
                    FloatingActionButton fbakp = (FloatingActionButton) findViewById(R.id.fb_akp);
                    fbakp.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
                }
                // ikony -na zielono
                FloatingActionButton fbhist = (FloatingActionButton) findViewById(R.id.fb_hist);
                fbhist.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                if (akt_pojazd>0) {
                    fbhist.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
                }
                FloatingActionButton fbsms = (FloatingActionButton) findViewById(R.id.fb_sms);
                fbsms.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                if (akt_zlec>0) {
                    fbsms.setBackgroundTintList(getResources().getColorStateList(R.color.colorEnabled));
                }
            }
        }
    };

    // Handler dla wyświetlenia wyniku
    Handler uiThreadHandlerP = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String s = "";
            if (msg.obj==null) { s=""; } else {s=msg.obj.toString(); }
            if(s.length() > 0 ) {
                int i=0;
                try {
                    i=Integer.parseInt(s);
                } catch (NumberFormatException e) {
                }
                TextView t=(TextView)findViewById(R.id.show_ilz);
                if (i==0) {
                    t.setText("Ilość zdjęć: " + s);
                    FloatingActionButton fbsave = (FloatingActionButton) findViewById(R.id.fb_save);
                    fbsave.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));
                    FloatingActionButton fbdel = (FloatingActionButton) findViewById(R.id.fb_del);
                    fbdel.setBackgroundTintList(getResources().getColorStateList(R.color.colorDesabled));

                    ImageView iv=(ImageView) findViewById(R.id.last_image);
                    iv.setImageBitmap(null);
                } else {
                    t.setText("Pozostało: " + s);
                }
            }
        }
    };

    /**
     * True when at least one activity handles the action with the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Resets all vehicle, order and deposit fields and then fills them from the reply tags.
     * POZYCJA above 0 means a vehicle was found. For example, POZYCJA 15, MARKA X, MODEL Y and
     * NR_REJ WX1 give "[15] X Y [WX1]" followed by the VIN on the next line.
     */
    String dekoduj_pojazd(String res) {

        Log.i("CV_TEST","dekodowanie pojazdu - 1...");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        akt_pojazd=0;
        akt_zlec=0;
        akt_data=new Date(0);
        akt_vin="";akt_prac_opis="";akt_marka="";akt_model="";akt_typ_zlec=""; akt_licznik = "0";
        akt_uwagi = "";
        akt_paliwo = 0;

        akt_d_nazwa=""; akt_d_lokal=""; akt_d_magazyn=""; akt_d_data=new Date(0);
        akt_d_id = 0;
        akt_d_ilosc = 0;

        String s_pojazd = get_node(res, "POZYCJA");         // numer pojazdu
        String s_zlecenie = get_node(res, "ZLECENIE");      // numer zlecenia
        String s_marka = get_node(res, "MARKA");            // marka
        String s_model = get_node(res, "MODEL");
        String s_vin = get_node(res, "VIN");                // nr vin
        String s_nr_rej = get_node(res, "NR_REJ");          // nr rej
        String s_data = get_node(res, "DATA");              // data przyjęcia
        String s_uwagi = get_node(res, "UWAGI");            // ogólne
        String s_licznik = get_node(res, "LICZNIK");        // licznik pojazdu
        String s_typ_zlec = get_node(res, "TYP_ZLEC");      // typ zlecenia
        String s_paliwo = get_node(res, "PALIWO");          // poziom paliwa
        String s_imie = get_node(res, "IMIE");
        String s_nazwisko = get_node(res, "NAZWISKO");

        String s_d_id    = get_node(res, "DEP_ID");
        String s_d_data  = get_node(res, "DEP_DATA");
        String s_d_ilosc = get_node(res, "DEP_ILOSC");
        akt_d_nazwa      = get_node(res, "DEP_NAZWA");
        akt_d_lokal      = get_node(res, "DEP_LOK");
        akt_d_magazyn    = get_node(res, "DEP_MAG");

        // A missing or malformed deposit date throws ParseException, which is caught, leaving the
        // date at Date(0).
        try {akt_d_data     = dateFormat.parse(s_d_data);} catch (ParseException e) {e.printStackTrace();}

        // Deposit fields are parsed even when no vehicle is found. Any missing or non-numeric
        // value becomes 0.
        try {akt_d_ilosc    = Integer.valueOf(s_d_ilosc);} catch (Exception e) {akt_d_ilosc=0;}
        try {akt_d_id       = Integer.valueOf(s_d_id);}    catch (Exception e) {akt_d_id=0;}

        try {akt_pojazd     = Integer.valueOf(s_pojazd);}  catch (Exception e) {akt_pojazd=0;}

        String wynik = "";

        if (akt_pojazd > 0){

            akt_nr_rej=s_nr_rej;
            akt_vin=s_vin;
            akt_marka=s_marka;
            akt_model=s_model;
            // The order number is taken only for a found vehicle, so a reply with an order but
            // POZYCJA 0 leaves akt_zlec at 0.
            try {akt_zlec=Integer.valueOf(s_zlecenie);} catch (Exception e) {akt_zlec=0;}
            akt_uwagi=s_uwagi;
            akt_typ_zlec=s_typ_zlec;
            akt_licznik=s_licznik;
            try {akt_paliwo=Integer.valueOf(s_paliwo);} catch (Exception e) {akt_paliwo=0;}
            try {akt_data=dateFormat.parse(s_data);} catch (ParseException e) {e.printStackTrace();}
            akt_prac_opis="Prac.["+String.valueOf(akt_prac)+"] "+s_imie+" "+s_nazwisko;

            wynik =  "["+s_pojazd+"] "+s_marka+" "+s_model+" ["+s_nr_rej+"] "+System.getProperty("line.separator") + s_vin;
            // The order line is added only for a positive order, and the deposit line only for a
            // positive deposit id.
            if (akt_zlec>0) {
                wynik = wynik + System.getProperty("line.separator") + " Zlec: " + s_zlecenie + ", "+s_data;
            }

            if (akt_d_id>0) {wynik=wynik + System.getProperty("line.separator") + "Depozyt: " + s_d_id + ", "+s_d_data+", "+akt_d_lokal;}


        } else {

            // No vehicle: rebuilds a plate from the typed text, keeping only letters, digits and
            // '#' after upper-casing. For example, "wx 123-4" becomes "WX1234". Digits-only input
            // clears the plate instead.
            String nrej_raw=String.valueOf(nr_rej.getText());   // to co wpisałem
            String nrej="";                                     // to co przetworzone
            String nrej_ch="";
            boolean is_only_num=true;
            for (int i=0;i<nrej_raw.length();i++){
                nrej_ch=nrej_raw.substring(i,i+1).toUpperCase();
                if ("#QWERTYUIOPASDFGHJKLZXCVBNM1234567890".contains(nrej_ch)){ nrej=nrej+nrej_ch; }
            }
            for (int i=0;i<nrej.length();i++){
                if (!"1234567890".contains(nrej.substring(i,i+1).toUpperCase())) { is_only_num=false; }
            }
            String f_ch=(nrej.length() > 0 ? nrej.substring(0,1) : nrej);
            if (f_ch.equals("#")) { nrej=nrej.substring(1); } // na razie jedynie zetnij # z przodu...

            if (is_only_num) {akt_nr_rej="";akt_vin="";
            }else {akt_nr_rej=nrej;akt_vin="";}


            wynik="Pojazd nie został zdefiniowany...";

        }
        return wynik;
    }

    /**
     * The reply element shares its name with the request type, so "HISTORIA" reads
     * <HISTORIA>…</HISTORIA>.
     */
    String dekoduj_hist(String sparam, String res) {
        return get_node(res,sparam);
    }

    /**
     * Returns the text between the first opening and first closing tag of that name. For
     * "<A>xy</A>" and "A", the start is 0+3=3 and the end is 5, giving "xy". A missing closing tag
     * gives index -1, which is below the start, so "" is returned.
     */
    String get_node(String res,String snode) {

        String snodeb="<"+snode+">";
        String snodee="</"+snode+">";

        int inodeb=res.indexOf(snodeb)+snodeb.length();
        int inodee=res.indexOf(snodee);

        String sret="";
        if (inodee >= inodeb) {
            sret=res.substring(inodeb,inodee);
        }

        return sret;
    }

    /**
     * Builds the form body for every query. Values are concatenated without encoding. USER and
     * PRACOWNIK carry the same number at every call here, because each caller passes akt_prac.
     */
    String params(String rodzaj, String wartosc,int pracownik) {
        return "API=CV_IMG"
        + "&IP="     + Utils.getIPAddress(true)
        + "&MAC="    + Utils.getMACAddress(null)
        + "&IMEI="   + device_id
        + "&USER="   + String.valueOf(akt_prac)
        + "&RODZAJ=" + rodzaj
        + "&WARTOSC="+ wartosc
        + "&PRACOWNIK="+ String.valueOf(pracownik);
    }

    /**
     * Starts the camera only when some app handles ACTION_IMAGE_CAPTURE. The camera writes to the
     * FileProvider URI, and the result arrives in onActivityResult under the same code.
     */
    private void zrob_zdjecie(int kod) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (kod == REQUEST_CAPTURE_IMAGE && intent.resolveActivity(getPackageManager()) != null) {

            File nphoto=null;
            try {
                nphoto = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                mCurrentPhotoPath = null;
                mCurrentPhotoUri = null;
            }
            if (nphoto != null) {
                // The authority is the package name plus ".provider", and it must match the
                // FileProvider declared in the manifest.
                Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", nphoto);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
            }
        }
    }

    /**
     * Builds the target name but does not create the file: prefix, timestamp, "_", two-digit photo
     * index, "_", six-digit worker number, "_XXX_", then device_id right-aligned in 15 characters
     * with spaces turned into '0'. A 12-character id gets three leading zeros.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String fts=String.format("%02d",il_zdj)+"_"+String.format("%06d",akt_prac)+"_XXX_"+String.format("%15s", device_id).replace(' ','0');
        String iname=JPEG_FILE_PREFIX + timeStamp +"_"+fts+ JPEG_FILE_SUFFIX;

        File image=null;
        try {
            image = new File(storageDir,iname);
            mCurrentPhotoPath = image.getAbsolutePath();
            mCurrentPhotoUri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider", image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * For a capture, loads the camera's image through the stored URI, re-saves it as JPEG over the
     * same name and shows it. The path is cleared only after saveBitmap, because add_to_list reads
     * it. A cancelled capture reports its result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {

                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCurrentPhotoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveBitmap(bitmap, mCurrentPhotoPath);
                ImageView iv=(ImageView) findViewById(R.id.last_image);
                iv.setImageBitmap(bitmap);
                mCurrentPhotoPath=null;
            }
            else { showMsg("Kod błędu: "+ Integer.toString(resultCode)+" - nie udało się..."); }

        } else if (requestCode==NEW_ZLEC_CODE) {

            Log.i("CV_TEST","NEW_ZLEC - 1 (res: "+String.valueOf(resultCode)+")");

            if (resultCode==RESULT_OK) {

                Log.i("CV_TEST","NEW_ZLEC - 2");


                // Reads the returned intake extras. POZYCJA and ZLECENIE must be numeric strings,
                // because they go through Integer.valueOf.
                String nowy_pojazd=data.getStringExtra("POZYCJA");
                String nowe_zlecenie=data.getStringExtra("ZLECENIE");
                String nowa_marka =data.getStringExtra("MARKA");
                String nowy_model = data.getStringExtra("MODEL");
                String nowy_vin = data.getStringExtra("VIN");
                String nowy_nr_rej = data.getStringExtra("NR_REJ");
                String nowa_data = data.getStringExtra("DATA");
                String nowy_licznik = data.getStringExtra("LICZNIK");
                String nowe_uwagi = data.getStringExtra("UWAGI");

                akt_pojazd=Integer.valueOf(nowy_pojazd);
                akt_nr_rej=nowy_nr_rej;
                akt_vin=nowy_vin;
                akt_zlec=Integer.valueOf(nowe_zlecenie);
                akt_licznik=nowy_licznik;
                akt_uwagi=nowe_uwagi;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    akt_data=dateFormat.parse(nowa_data);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                akt_marka=nowa_marka;
                akt_model=nowy_model;

                akt_nr_rej=nowy_nr_rej;

                if (akt_pojazd>0) {
                    String wynik = "[" + nowy_pojazd + "] " + nowa_marka + " " + nowy_model + " [" + nowy_nr_rej + "] " + System.getProperty("line.separator") + nowy_vin;
                    // The order line is added only when the returned order is non-empty and not
                    // "0".
                    wynik += (nowe_zlecenie.length() > 0 && !nowe_zlecenie.equals("0") ? System.getProperty("line.separator") + " Zlec: " + nowe_zlecenie + ", " + nowa_data : "");
                    TextView t = (TextView) findViewById(R.id.poj_opis);
                    t.setText(wynik);
                }
               Log.i("CV_TEST","NEW_ZLEC - 3");


            }

        }
        // Refreshes the photo count after every result, including cancelled captures.
        ilz.setText("Ilość zdjęć: "+String.valueOf(il_zdj));
    }

    // do obliczania bieżącego (zajętego) rozmiaru folderu
    public static long getFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else { size = dir.length(); }
        return size;
    }

    // wpisuje do pliku zdjęcie/bitmapę (zapis lokalny w folderze zdjęć w tel.)
    private void saveBitmap(Bitmap bitmap, String filePath) {

        if (bitmap != null) {
            try {
                FileOutputStream fout = null;
                try {
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File photoFile = new File(storageDir, new File(filePath).getName());
                    fout = new FileOutputStream(photoFile);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMsg("Zapis do pliku nieudany... ");
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                            add_to_list();

                        } catch (IOException e) {
                            e.printStackTrace();
                            showMsg("Nie zamknięto strumienia... ");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showMsg("Zapis nieudany... chyba");
            }
        }
    }

    /**
     * Plays a 200 ms alert tone, starts fresh lists when the count is 0, then records the current
     * photo. The new count becomes the index in the next file name, so the first photo is named
     * "00" and the second "01".
     */
    void add_to_list() {

        ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD ,200);

        if (il_zdj==0) {
            lista_plikow=new ArrayList<File>();
            lista_nazw=new ArrayList<String>();
        }

        il_zdj++;

        File image=new File(mCurrentPhotoPath);
        lista_plikow.add(image);
        lista_nazw.add(image.getName());
    }

    /**
     * Hands the file at akt_file to ftp_transfer together with both lists. When the static
     * ftp_transfer.trans_ok flag is set, it deletes the local copy, and upl_pics1 relies on that
     * deletion to detect success.
     */
    public class FTP_EXP_PHOTO implements Runnable {

        @Override
        public void run() {
            ftp_transfer myupl=null;
            try {
                myupl=new ftp_transfer("EXP_PIC",SERVER,USER,PASS,FOLDER,lista_plikow,lista_nazw,akt_file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ftp_transfer.trans_ok) lista_plikow.get(akt_file).delete(); // usuń po przesłaniu

        }
    }

    // czeka do 150 s na wątek FTP; sukces, gdy plik został usunięty po przesłaniu
    boolean upl_pics1(int file_nr) {
        boolean res=true;
        akt_file=file_nr;
        FTP_EXP_PHOTO fexp=new FTP_EXP_PHOTO();
        Thread t1 = new Thread(fexp);
        t1.start();

        int timeout = 0;
        while (t1.isAlive()) {

            try {
                Thread.sleep(1000);
            } catch(Exception e) {
            }

            displayStateAndIsAlive(t1);
            timeout++;
            if (timeout > 150) {break;}
        }  //odstęp 1s

        res=timeout<150;

        File file=lista_plikow.get(file_nr);
        if (res) {if (file.exists()) res=false;} else res=false;
        return res;
    }

    public void displayStateAndIsAlive(Thread t1){
        boolean isAlive = t1.isAlive();
    }

    /**
     * Runs one timer at a time for up to an hour. Every 15 s (first five minutes) or 30 s, it
     * plays the notification sound and stops when ile_wiadomosci is at least -1 but below
     * ret_wiadomosci. With the start values -1 and 0, the first check plays the sound and sets
     * ile_wiadomosci to 0.
     */
    void startTimer() {

        stop_tm(); // tylko jeden zegar naraz
        main_tm = new CountDownTimer(ile_sekund*1000, 1000) {

            @Override
            public void onTick(long l) {
                // Whole seconds left. The modulo check below fires when that count is a multiple
                // of the interval.
                long ile_pozostalo=l/1000;
                opis_prac.setTextColor(Color.RED);

                Date NewTime= Calendar.getInstance().getTime();

                long liczba_milisekund=NewTime.getTime() - currentTime.getTime();

                // Holds seconds at first; the next line turns it into whole minutes since
                // currentTime.
                long minuty = TimeUnit.MILLISECONDS.toSeconds(liczba_milisekund);
                minuty=minuty / 60L;

                co_ile_sekund=30;
                if (minuty <5){
                    co_ile_sekund=15;
                }

                if (ile_pozostalo % co_ile_sekund == 0){

                    if (ile_wiadomosci < -1 || ile_wiadomosci >= ret_wiadomosci) {
                        ile_wiadomosci = Math.max(ile_wiadomosci, ret_wiadomosci);
                    } else {

                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        MediaPlayer player = MediaPlayer.create(getApplicationContext(), notification);
                        if (player != null) {
                            player.setVolume(3,3);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) { mp.release(); }
                            });
                            player.start();
                        }
                        ile_wiadomosci = ret_wiadomosci;
                        stop_tm();
                    }
                }

            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Cancels the running timer if one exists, so startTimer never leaves two active.
     */
    void stop_tm() {
        if (main_tm!=null) main_tm.cancel();
    }

    /**
     * Asks for storage and audio together. The answer arrives in onRequestPermissionsResult in the
     * same order.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, RequestPermissionCode);
    }

    /**
     * Reports success only when both entries, storage first and audio second, are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (StoragePermission && RecordPermission) {
                        Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * True only when both storage and audio permissions are held; it guards the message and clock
     * buttons.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }
}
