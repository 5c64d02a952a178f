package com.quarolin.lite.upload;

import com.quarolin.lite.App;

public class FtpClientBuilder {
    private static final String FTP_HOST = "ftp.example";

    public static FtpClientAdapter build() {
        String ftpUsername = App.getInstance().getPreferences().getClientId();
        String ftpPassword = App.getInstance().getPreferences().getFTPPassword();

        return new FtpClientAdapter(FTP_HOST, ftpUsername, ftpPassword);
    }
}
