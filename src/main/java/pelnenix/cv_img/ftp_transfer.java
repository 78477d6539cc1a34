/*
 * Runs one FTP job per object: the constructor logs in, performs the job chosen by the command
 * string, then logs out, and the caller reads the result afterwards. Export commands upload one
 * local file and delete it once the server lists it. Import commands list a server folder, pick
 * regular files by fixed character positions in their names, and download them into the public
 * Downloads folder. All FTP helpers share the single client opened by ftpConnect, and ftpUpload
 * changes the server's working directory, which later calls such as fileExists rely on.
 */
package pelnenix.cv_img;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ftp_transfer {

    /**
     * Tracks whether ftpConnect reached the server and logged in; the constructor's branches run
     * only when it is true.
     */
    boolean ok = false;
    String msg = "";
    /**
     * Static, so its value is shared by every instance; each constructor resets it to false, and
     * only a confirmed upload followed by a successful local delete sets it.
     */
    static boolean trans_ok;
    private String TAG = "ftp_transfer";
    private String serv_name = "";
    private String user_name = "";
    private String user_pass = "";
    private String serv_fold = "";
    /**
     * Holds the number of matching files for TXT_IMP and TXT_COUNT, read through ret_ilosc; the
     * other commands leave it at 0.
     */
    private int ret = 0;


    /**
     * For export commands, n indexes both lfp (local files) and ln (remote names). For TXT_IMP,
     * CZP_IMP and TXT_COUNT, ln[0] is the machine id and ln[1] the order id. For HST_IMP, n is the
     * history number.
     */
    public ftp_transfer(String cmd, String _server_name, String _user_name,
                        String _user_pass, String _serv_fold, ArrayList<File> lfp, ArrayList<String> ln, int n) throws IOException {
        //przekopiuj wartości
        serv_name = _server_name;
        user_name = _user_name;
        user_pass = _user_pass;
        serv_fold = _serv_fold;
        trans_ok = false;
        ok = false;
        try {
            // ftpConnect returns the login result, so ok stays false when the server answers but
            // the login is refused.
            if (ftpConnect(serv_name, user_name, user_pass, FTP.DEFAULT_PORT)) {
                ok = true;
            } else {
                ok = false;
            }
        }
        catch (Exception e) {
            ok = false;
            Log.d(TAG, "Error: nie mog\u0119 po\u0142\u0105czy\u0107 si\u0119 z serwerem " + serv_name);
            return;
        }
        if (ok) {
            // Only the matching branch runs; with no match, or when ok is false, control falls
            // through to ftpDisconnect.
            if (cmd == "EXP_PIC" | cmd == "EXP_REC" | cmd == "EXP_TXT") {
                //wysyłanie pliku
                File fi = lfp.get(n);
                String fpath = String.valueOf(fi);
                Log.d(TAG, fpath);
                if (fi.exists()) {
                    String ss = ln.get(n);
                    // The upload switches the working directory to serv_fold, so the name check
                    // that follows looks in the folder that was just written to.
                    if (ftpUpload(fpath, ss, serv_fold)) {
                        if (fileExists(ss)) {
                            try {
                                // The local file is deleted only after the server lists the
                                // uploaded name, so a failed transfer keeps the file for a later
                                // attempt.
                                trans_ok = fi.delete();
                            }
                            catch(Exception ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "Plik: " + fpath + " - transfer " + (trans_ok ? "OK" : "Error"));

                } else {
                    Log.d(TAG, "Nie ma pliku: " + fpath + " - nie wysy\u0142am");
                }
            }
            else if (cmd == "PRC_IMP") {
                //przygotowuję się do pobierania pliku z pełną listą zleceń
                ArrayList<String> ls = ftpPrintFilesList(serv_fold);
                int is = ls.size();
                for (int i = 0; i < is; i++) {
                    String s = ls.get(i);
                    // Padding with spaces makes substring(0,10) safe for short names, and
                    // upper-casing makes the prefix test ignore case; for example,
                    // "lista_mech_2.txt" gives "LISTA_MECH".
                    String ext = (s+"                                            ").toUpperCase().substring(0,10);
                    if (ext.equals("LISTA_MECH")) {
                        // Every matching file is written to the same local name, so when several
                        // match, the last one downloaded is what remains.
                        Log.d(TAG, "pobra\u0142em z FTP: "+s +" - " +String.valueOf(ftpDownload(serv_fold+"/"+s, "LISTA_MECH.TXT")));
                    }
                }//for pobrania listy
            }//if PRC_IMP
            else if (cmd == "ZLC_IMP") {
                //przygotowuję się do pobierania pliku z pełną listą działów produkcji
                ArrayList<String> ls = ftpPrintFilesList(serv_fold);
                int is = ls.size();
                for (int i = 0; i < is; i++) {
                    String s = ls.get(i);
                    String ext =s;
                    // This branch neither pads nor upper-cases, so the match is case-sensitive; a
                    // name shorter than 10 characters is kept whole and can never equal the
                    // 10-character prefix.
                    if (ext.length()>=10) {
                        ext = s.substring(0, 10);
                    }
                    if (ext.equals("LISTA_ZLEC")) {
                        Log.d(TAG, "pobra\u0142em z FTP: "+s +" - " +String.valueOf(ftpDownload(serv_fold+"/"+s, "LISTA_ZLEC.TXT")));
                    }
                }//for pobrania listy
            }//if ZLC_IMP
            else if (cmd == "HST_IMP") {
                //przygotowuję się do pobierania pliku
                String fpath = serv_fold+"/historia";
                // The history number is zero-padded to six digits; for example, n = 42 gives
                // "hst_000042.html".
                String fname = "hst_"+String.format("%06d", n)+".html";

                // Whatever history file is found is always saved as hst_000000.html, and any older
                // copy is removed first so a stale page is not left behind when the file is
                // missing.
                File hstfile= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "hst_000000.html");
                if (ok) {
                    if (hstfile.exists()) {
                        hstfile.delete();
                    }
                }
                ArrayList<String> ls = ftpPrintFilesList(fpath);
                int is = ls.size();
                for (int i = 0; i < is; i++) {
                    String s = ls.get(i);
                    if (s.toUpperCase().equals(fname.toUpperCase())) {
                        Log.d(TAG, "pobieranie z FTP: "+s +" - " +String.valueOf(ftpDownload(fpath+"/"+s, "hst_000000.html")));
                    }
                }//for pobrania pliku
            }//if HST_IMP

            else if (cmd == "TXT_IMP" | cmd == "CZP_IMP") {
                //przygotowuję się do pobierania plików z działów produkcji
                String machine_id = ln.get(0);
                String order_id = ln.get(1);
                Log.d(TAG, "Pobieram pliki dla: "+machine_id + " i zlecenia: " + order_id);
                ArrayList<String> ls = ftpPrintFilesList(serv_fold);
                int is = ls.size();
                ret=0;
                for (int i = 0; i < is; i++) {
                    String s = ls.get(i);
                    // The name is padded and upper-cased so the fixed slices below never throw.
                    // Characters 0–5 hold the type, 7–12 the order id and 33–38 the machine id; in
                    // a name shorter than 34 characters, the machine slice contains spaces and
                    // matches nothing.
                    String ext = (s+"                                            ").toUpperCase();
                    if (cmd == "TXT_IMP") {
                        //komunikaty ze stanowisk CV_MCH oraz teksty CV_TXT
                        if ("CV_MCH".equals(ext.substring(0, 6)) | "CV_TXT".equals(ext.substring(0, 6))) {
                            //dopasowanie nr_zlecenia
                            if (order_id.equals(ext.substring(7, 13))) {
                                //dopasowanie nr_stanowiska lub 000000 jako nie przekazuje się w alarmach
                                if ((machine_id.equals(ext.substring(33, 39))) ||
                                        ("000000".equals(ext.substring(33, 39)))) {
                                    // Files are saved under their server names; ret counts matches
                                    // whether or not the download succeeded.
                                    Log.d(TAG, "pobieranie: " + s + " - " + (ftpDownload(serv_fold + "/" + s, s) ? "OK" : "error"));
                                    ret=ret+1;
                                }// if dopasowanie nr_stanowiska
                            }//if dopasowanie nr_zlecenia
                        }//if dopasowanie typu plików
                    }//if TXT_IMP
                    // Only summary files qualify here: the order slice must be "000000", and the
                    // machine slice must equal ln[0].
                    if (cmd == "CZP_IMP") {
                        //komunikaty zgodności produkcji:
                        //CV_CZP_99 000000.TXT = nr zlec. "000000" = plik zbiorczy
                        if ("CV_CZP".equals(ext.substring(0, 6))) {
                            //dopasowanie nr_zlecenia
                            if ("000000".equals(ext.substring(7, 13))) {
                                //dopasowanie nr_stanowiska
                                if (machine_id.equals(ext.substring(33, 39))) {
                                    // Characters 30–31 of the upper-cased name form the local
                                    // name; for example, "07" gives "obrot_07.txt".
                                    String ss = "obrot_" + ext.substring(30, 32) + ".txt";
                                    Log.d(TAG, "pobieranie: " + ss + " - " + (ftpDownload(serv_fold + "/" + s, ss) ? "OK" : "error")); //oraz nadaj nazwe
                                }// if dopasowanie nr_stanowiska
                            }//if dopasowanie nr_zlecenia
                        }//if dopasowanie typu plików
                    }//if CZP_IMP
                }//for transfer plików
            }//if TXT_IMP or CZP_IMP
            else if (cmd == "TXT_COUNT") {
                //przygotowuję się do zliczenia plików z komunikatami dla zlecenia i stanowiska
                String machine_id = ln.get(0);
                String order_id = ln.get(1);
                Log.d(TAG, "Pobieram pliki dla: "+machine_id);
                ArrayList<String> l = ftpPrintFilesList(serv_fold);
                int size = l.size();
                ret = 0;
                for (int i = 0; i < size; i++) {
                    // Unlike TXT_IMP, this counts only CV_MCH files and downloads nothing, so the
                    // count can differ from what TXT_IMP fetches.
                    String s = (l.get(i) + "                                            ").toUpperCase();
                    if ("CV_MCH".equals(s.substring(0, 6))) {
                        //pliki komunikatów CV_MCH
                        if (order_id.equals(s.substring(7,13))) { //dopasowanie nr_zlecenia
                            if ((machine_id.equals(s.substring(33,39))) ||
                                    ("000000".equals(s.substring(33,39)))) { //dopasowanie nr_stanowiska lub 000000
                                ret=ret+1;
                            }// if dopasowanie nr_stanowiska
                        }//if dopasowanie nr_zlecenia
                    }//if dopasowanie typu plików
                }//for znajdowania plików

            }//if TXT_COUNT

        }
        // Reached after every branch, including a failed connection; ftpDisconnect catches its own
        // errors.
        ftpDisconnect();
    }//ftp_transfer

    /**
     * Returns the count held in ret.
     */
    public int ret_ilosc() {
        return ret;
    }

    //funkcja kasująca plik z obrazem po przesłaniu na serwer
    private void DeleteAndScanFile(Context ctx,
                                   String fpath, File fi) {
        //from path - pełna pelna ścieżka
        //to filename - nazwa pliku
          String to=  fpath.substring(fpath.lastIndexOf("/")+1);

        // The file name is the text after the last "/" in fpath; that name is then looked up under
        // the external storage "images" folder.
        Log.i("fpath", to);
        try {
            // The scan runs asynchronously, so the deletion below happens later inside the
            // callback, not before this method returns.
            MediaScannerConnection.scanFile(ctx, new String[]{Environment.getExternalStorageDirectory().toString() + "/images/" + to},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path,///path to file
                                                    Uri uri) {
                            // A null uri means the scan produced no media entry, so only the file
                            // itself is deleted.
                            if (uri != null) {
                                ctx.getContentResolver().delete(uri, null, null);
                            }
                            fi.delete();
                            System.out.println("file Deleted :" + fi.getPath());
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * FTP support
     */
    private FTPClient mFTPClient;

    /**
     * The listing covers the current working directory. Unlike the other helpers, it catches
     * nothing, so a missing client or a listing error reaches the caller.
     */
    public boolean fileExists(String fileName) throws IOException {
        String[] arrayNames=mFTPClient.listNames();
        return arrayNames != null && Arrays.asList(arrayNames).contains(fileName);
    }

    /**
     * Creates a new client on every call; the other helpers use whichever client was created last.
     */
    public boolean ftpConnect(String host, String username, String password, int port) {
        ok = false;
        try {
            Log.d(TAG,"Pr\u00f3ba po\u0142\u0105czenia z: "+host + " jako: " + username);
            mFTPClient = new FTPClient();
            mFTPClient.connect(host, port);
            Log.d(TAG,"Connected "+host);

            // Checks the server's greeting reply after connecting; a non-positive reply skips
            // login and returns false.
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                boolean status = mFTPClient.login(username, password);
                // ok is set even when the login fails, but the returned status carries the real
                // login result.
                ok = true;
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Binary mode and passive mode are set after login and apply to every later
                // transfer on this client.
                mFTPClient.enterLocalPassiveMode();
                return status;
            } else {
                Log.d(TAG,"nie dzia\u0142a, brak odpowiedzi "+host);
            }
        } catch (Exception e) {
            Log.d(TAG,"Error TRY: nie mog\u0119 po\u0142\u0105czy\u0107 si\u0119 z serwerem " + host);
        }
        return false;
    }

    //disconnect from connected FTP server
    public boolean ftpDisconnect() {
        try {
            mFTPClient.logout();
            mFTPClient.disconnect();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Error occurred while disconnecting from ftp server.");
        }
        return false;
    }


    //get current working directory on connected FTP server
    public String ftpGetCurrentWorkingDirectory() {
        try {
            return mFTPClient.printWorkingDirectory();
        } catch (Exception e) {
            Log.d(TAG, "Error: could not get current working directory.");
        }

        return null;
    }

    //change current working directory on connected FTP server
    public boolean ftpChangeDirectory(String directory_path) {
        try {
            return mFTPClient.changeWorkingDirectory(directory_path);
        } catch (Exception e) {
            Log.d(TAG, "Error: could not change directory to " + directory_path);
        }

        return false;
    }


    //list all regular files in the given directory on connected FTP server
    //returns list of file names
    public ArrayList<String> ftpPrintFilesList(String dir_path) {
        ArrayList<String> fileList = new ArrayList<>();
        try {
            // Any error, including a missing client, is caught and yields an empty list, so
            // callers simply loop zero times.
            FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
            int length = ftpFiles.length;
            for (int i = 0; i < length; i++) {
                String name = ftpFiles[i].getName();
                boolean isFile = ftpFiles[i].isFile();
                // Directories and links are skipped, so only regular file names are matched by the
                // callers.
                if (isFile) {
                    fileList.add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileList;
    }


    //create a directory on connected FTP server in current directory
    public boolean ftpMakeDirectory(String dir_name) {
        try {
            return mFTPClient.makeDirectory(dir_name);
        } catch (Exception e) {
            Log.d(TAG, "Error: could not create new directory named " + dir_name);
        }

        return false;
    }


    //remove a directory on connected FTP server in current directory
    public boolean ftpRemoveDirectory(String dir_path) {
        try {
            return mFTPClient.removeDirectory(dir_path);
        } catch (Exception e) {
            Log.d(TAG, "Error: could not remove directory named " + dir_path);
        }

        return false;
    }


    //Removes a file on connected FTP server in current directory
    public boolean ftpRemoveFile(String filePath) {
        try {
            return mFTPClient.deleteFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    //Rename a file on connected FTP server in current directory
    public boolean ftpRenameFile(String from, String to) {
        try {
            return mFTPClient.rename(from, to);
        } catch (Exception e) {
            Log.d(TAG, "Could not rename file: " + from + " to: " + to);
        }

        return false;
    }

    //to download a file from FTP server
    public boolean ftpDownload(String srcFilePath, String desFilePath) {
        boolean status = false;
        // The destination is always resolved relative to the public Downloads folder, so
        // desFilePath must be a name or relative path.
        File dDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dPath =
                new File(dDir
                        , desFilePath);
        try {
            // A name such as "../x" resolves outside Downloads and is refused before any file is
            // opened.
            if (!isInsideDir(dDir, dPath)) {
                Log.d(TAG, "download failed");
                return status;
            }
            // The local file is opened for writing, replacing any earlier content, before the
            // transfer starts.
            try (FileOutputStream desFileStream = new FileOutputStream(dPath)) {
                status = mFTPClient.retrieveFile(srcFilePath, desFileStream);
            }
            return status;
        } catch (Exception e) {
            Log.d(TAG, "download failed");
        }
        return status;
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A separator is appended before the prefix test so that a sibling such as
        // ".../Download2/a" does not pass as being inside ".../Download". A path equal to the base
        // itself also fails.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    //upload file to connected FTP server
    public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) {
        boolean status = false;
        // The local stream is opened first, so a missing local file fails before the server's
        // directory is changed.
        try (FileInputStream srcFileStream = new FileInputStream(srcFilePath)) {
            // The working directory stays changed after this call, which later name checks depend
            // on.
            boolean wdStatus = ftpChangeDirectory(desDirectory);
            if (wdStatus) {
                Log.d("UPLOAD", "start");
                // desFileName is stored relative to the new working directory; if the change of
                // directory fails, nothing is sent and the method returns false.
                status = mFTPClient.storeFile(desFileName, srcFileStream);
                Log.d("UPLOAD", "stop: "+ (status ? "OK":"Error") );
            }
            return status;
        } catch (Exception e) {
            Log.d(TAG, "upload failed" );
        }
        return status;
    }

    public Boolean write(String translog) {
        //write a text into SD card
        try {
                // Uses a fixed path under /sdcard, not the Downloads folder used by ftpDownload.
                File file = new File("/sdcard/transfer_info.txt");
                if (!file.exists()) {
                    file.createNewFile();
                }

                // FileWriter is opened without append, so each call replaces the file's content
                // with translog.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
                    bufferedWriter.write(translog);
                }
                Log.d("Suceess", "Sucess");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


}
