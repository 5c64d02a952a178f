package com.quarolin.lite;

import android.content.Intent;

import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.ProfileFragment;
import com.quarolin.lite.models.ListModel;
import com.quarolin.lite.models.OnlineFile;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Test helper: a new stand-in account signed in as the app's login does it (Authenticate,
 * UserManager.login, GetAccountInfo into the preferences), and pictures of it put online as the
 * app's upload and submission would (FTP to the account's folder, GetUploadedFileInfo,
 * UpdateFileInfo, SetFileCategories), then approved by the agency's staff.
 */
public final class SellingAccount {

    private static Agency agency;

    private SellingAccount() {
    }

    /** Take StandIn.agency() before this, not after: it clears the connection's credentials. */
    public static Agency.Account signIn() throws Exception {
        Agency.Account account = StandIn.newAccount();
        agency = StandIn.agency();
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.getString("AuthToken"));
        refreshAccountInfo();
        return account;
    }

    /** GetAccountInfo into the preferences, as UserManager does on FetchAccountInfoEvent. */
    public static void refreshAccountInfo() {
        ApiResponse info = Connection.getAccountInfo(null);
        App.getInstance().getUserService().updateProfilePreferences(info.data, info.serverDate);
    }

    /** Uploads a JPEG, describes it (it goes in review) and has the agency approve it; its ImageId. */
    public static int online(Agency.Account account, String title, String... categoryIds) throws Exception {
        String fileName = "mobileupload_" + account.clientId + "_" + System.nanoTime() + "_" + title.replace(' ', '_') + ".jpg";
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", Debug.DEBUG_FTP_PORT);
        ftp.login(account.clientId, account.password);
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.storeFile(fileName, new ByteArrayInputStream(jpeg.toByteArray()));
        ftp.logout();
        ftp.disconnect();

        Picture picture = new Picture();
        picture.setServerId(Connection.getUploadedFileInfo(fileName).data.getInt("ImageId"));
        picture.setLicense(Picture.License.RF);
        picture.setTitle(title);
        picture.setDescription(title + " at dusk");
        picture.setKeywords("dusk, " + title.toLowerCase());
        Connection.updateImageData(picture);
        picture.addCategories(new ArrayList<>(Arrays.asList(categoryIds)));
        Connection.setFileCategories(picture);
        agency.approve(picture.getServerId());
        return picture.getServerId();
    }

    /** What ProfileFragment starts ImageSalesDetailsActivity with for a tap on the first online file. */
    public static Intent onlineFilesIntent() throws Exception {
        JSONObject files = Connection.getOnlineFiles(1, ProfileFragment.RESULTS_PER_PAGE).data.getJSONObject("OnlineFiles");
        List<OnlineFile> list = new ArrayList<>();
        for (Iterator<String> ids = files.keys(); ids.hasNext(); ) {
            list.add(new OnlineFile(files.getJSONObject(ids.next())));
        }
        return new Intent(App.getInstance(), ImageSalesDetailsActivity.class)
                .putExtra(ImageSalesDetailsActivity.EXTRA_POSITION, 0)
                .putExtra(ImageSalesDetailsActivity.EXTRA_TYPE, ListModel.Type.ONLINE)
                .putExtra(ImageSalesDetailsActivity.EXTRA_PAGE, 2)
                .putParcelableArrayListExtra(ImageSalesDetailsActivity.EXTRA_EARNINGS_LIST,
                        ProfileFragment.getListOfEarningsFromTypeOnline(list));
    }
}
