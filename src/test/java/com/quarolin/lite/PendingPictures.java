package com.quarolin.lite;

import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/**
 * Test helper for the pending lists: a logged-in account and pictures on the stand-in made the way
 * the app makes them (FTP upload to the account's folder, GetUploadedFileInfo, UpdateFileInfo).
 */
public final class PendingPictures {
    private static String apiUrl;
    private static int ftpPort;

    private PendingPictures() {
    }

    /** A new account, logged in as the login page does it, with its account info stored. */
    public static Agency.Account logIn() throws Exception {
        Agency.Account account = StandIn.newAccount();
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.getString("AuthToken"));
        App.getInstance().getUserService().updateProfilePreferences(Connection.getAccountInfo(null).data);
        return account;
    }

    /** Stores a small JPEG in the account's FTP folder and asks for its info; returns the image id. */
    public static int upload(Agency.Account account, String fileName) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", Debug.DEBUG_FTP_PORT);
        assertTrue(ftp.login(account.clientId, account.password));
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile(fileName, new ByteArrayInputStream(jpeg())));
        ftp.logout();
        ftp.disconnect();
        return Connection.getUploadedFileInfo(fileName).data.getInt("ImageId");
    }

    /** Gives the picture its texts, which puts it in review. */
    public static void submit(int imageId, String title) {
        Picture picture = new Picture();
        picture.setServerId(imageId);
        picture.setTitle(title);
        picture.setDescription(title + " described");
        picture.setKeywords("tree, field");
        assertTrue(Connection.updateImageData(picture, false, false).isSuccess());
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

    /** A JPEG large enough for the agency to import (640 x 480), in a temporary file. */
    public static Path importableJpeg() throws Exception {
        File file = File.createTempFile("import", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.toPath();
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
