/*
 * Builds an FtpClientAdapter from the stored client id and FTP password. It uses the debug host
 * when one is set and the default host otherwise.
 */
package com.quarolin.lite.upload;

import com.quarolin.lite.App;
import com.quarolin.lite.utils.Debug;

public class FtpClientBuilder {
    private static final String FTP_HOST = "ftp.example";

    public static FtpClientAdapter build() {
        String ftpUsername = App.getInstance().getPreferences().getClientId();
        String ftpPassword = App.getInstance().getPreferences().getFTPPassword();

        return new FtpClientAdapter(Debug.DEBUG_FTP_HOST != null ? Debug.DEBUG_FTP_HOST : FTP_HOST, ftpUsername, ftpPassword);
    }
}
