// Starts the workshop's servers for CV_IMG on this machine: the CV_SRV stand-in (HTTP) and a real FTP server,
// Apache FtpServer, with one user whose home is a folder it makes, holding the settings' FOLDER.
package cv_srv;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

public class Launcher {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final String USER = "cv_img";
    public static final String PASS = "cv_img";
    public static final String FOLDER = "/cv_img";

    public final File ftpHome;
    private final CvSrv http;
    private final FtpServer ftp;

    public Launcher(File ftpHome) throws Exception {
        this.ftpHome = ftpHome;
        new File(ftpHome, FOLDER).mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASS);
        user.setHomeDirectory(ftpHome.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        try {
            http = new CvSrv(HOST, HTTP_PORT);
        } catch (Exception e) {
            ftp.stop();
            throw e;
        }
    }

    // linia ustawień CV_IMG (Serwer#User#Password#Folder#Nr pracownika#Serwer IP#Serwer port) dla tych serwerów
    public static String ustawienia(int pracownik) {
        return HOST + "#" + USER + "#" + PASS + "#" + FOLDER + "#" + pracownik + "#" + HOST + "#" + HTTP_PORT;
    }

    public void stop() {
        http.stop();
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        Launcher l = new Launcher(new File("target/ftp"));
        System.out.println("CV_SRV: http://" + HOST + ":" + HTTP_PORT + "/, FTP: ftp://" + USER + ":" + PASS + "@" + HOST
                + ":21" + FOLDER + " (" + l.ftpHome.getAbsolutePath() + "); settings line: " + ustawienia(7));
        Thread.currentThread().join();
    }
}
