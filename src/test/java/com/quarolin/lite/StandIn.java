package com.quarolin.lite;

import android.os.Looper;

import com.quarolin.lite.categories.CategoryInfoDispatcher;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.modelrelease.ModelInfoDispatcher;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;
import com.quarolin.standin.StandInServers;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in servers (started once), the app pointed at them with a fresh set of
 * connection credentials, a wait that runs the main looper while background work goes on, an
 * account logged in as the app's login does it, and pictures put on the stand-in as the app's
 * upload and submission do (FTP to the account's folder, GetUploadedFileInfo, UpdateFileInfo).
 */
public final class StandIn {
    private static StandInServers servers;
    private static final AtomicInteger counter = new AtomicInteger();
    private static String apiUrl;
    private static int ftpPort;

    private StandIn() {
    }

    /** Starts the servers once, points the app at them and clears the connection's credentials. */
    public static synchronized Agency agency() {
        if (servers == null) {
            try {
                servers = StandInServers.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Debug.DEBUG_API_URL = servers.apiUrl();
        Debug.DEBUG_FTP_HOST = "127.0.0.1";
        Debug.DEBUG_FTP_PORT = servers.ftpPort();
        Connection.setCredentials("", "", "", "", "");
        return servers.agency();
    }

    /** A new account on the stand-in, with an alphanumeric password. */
    public static Agency.Account newAccount() {
        String name = "photographer" + counter.incrementAndGet() + "x" + System.nanoTime() % 100000;
        return agency().createAccount(name, "secret" + name.length(), name + "@example.com");
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (Boolean.getBoolean("standin.dump")) {
            System.out.println("verbs: " + servers.agency().verbs());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + e.getKey().getName());
                for (StackTraceElement s : e.getValue()) System.out.println("    " + s);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Logs the account in as LoginFragment and FirstScreenActivity do: Authenticate, UserManager.login,
     * GetAccountInfo, then the model and category info sync. Take StandIn.agency() before this, not
     * after: it clears the connection's credentials.
     */
    public static Agency.Account logIn(Agency.Account account) throws Exception {
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.getString("AuthToken"));
        refreshAccountInfo();
        ModelInfoDispatcher.runNow(App.getInstance());
        CategoryInfoDispatcher.runNow(App.getInstance());
        return account;
    }

    /** GetAccountInfo into the preferences, as UserManager does on FetchAccountInfoEvent. */
    public static void refreshAccountInfo() {
        ApiResponse info = Connection.getAccountInfo(null);
        App.getInstance().getUserService().updateProfilePreferences(info.data, info.serverDate);
    }

    /** Points the app at closed ports, as when the stand-in is stopped, or back at the stand-in. */
    public static void standInReachable(boolean reachable) throws Exception {
        if (apiUrl == null) {
            apiUrl = Debug.DEBUG_API_URL;
            ftpPort = Debug.DEBUG_FTP_PORT;
        }
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Debug.DEBUG_API_URL = reachable ? apiUrl : "http://127.0.0.1:" + closed + "/api/";
        Debug.DEBUG_FTP_PORT = reachable ? ftpPort : closed;
        Connection.setCredentials(null, null, null, null, null);
    }

    /** Stores a small JPEG in the account's FTP folder and asks for its info; returns the image id. */
    public static int upload(Agency.Account account, String fileName) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", Debug.DEBUG_FTP_PORT);
        assertTrue(ftp.login(account.clientId, account.password));
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile(fileName, new ByteArrayInputStream(jpeg.toByteArray())));
        ftp.logout();
        ftp.disconnect();
        return Connection.getUploadedFileInfo(fileName).data.getInt("ImageId");
    }

    /** Gives the picture its licence and texts ("title at dusk", "dusk, title"), which puts it in review. */
    public static void submit(int imageId, String title) {
        Picture picture = new Picture();
        picture.setServerId(imageId);
        picture.setLicense(Picture.License.RF);
        picture.setTitle(title);
        picture.setDescription(title + " at dusk");
        picture.setKeywords("dusk, " + title.toLowerCase());
        assertTrue(Connection.updateImageData(picture).isSuccess());
    }

    /** Uploads a JPEG, submits it in the given categories and has the agency approve it; its ImageId. */
    public static int online(Agency.Account account, String title, String... categoryIds) throws Exception {
        int imageId = upload(account, "mobileupload_" + account.clientId + "_" + System.nanoTime() + "_"
                + title.replace(' ', '_') + ".jpg");
        submit(imageId, title);
        Picture picture = new Picture();
        picture.setServerId(imageId);
        picture.addCategories(new ArrayList<>(Arrays.asList(categoryIds)));
        Connection.setFileCategories(picture);
        servers.agency().approve(imageId);
        return imageId;
    }

    /** A JPEG of the given size in a temporary file, as an import site holds it. */
    public static Path jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("import", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.toPath();
    }
}
