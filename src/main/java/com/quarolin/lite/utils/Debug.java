package com.quarolin.lite.utils;

/**
 * Settings that point the app at another server (e.g. a local stand-in). The URL and host stay null
 * unless the Java system properties "quarolin.api.url" and "quarolin.ftp.host" are set, and the FTP
 * port is 21 unless "quarolin.ftp.port" is set, so the app's own servers are used by default.
 */
public class Debug {
    /**
     * When non-null, Connection uses it as both the authentication and the session API URL.
     */
    public static String DEBUG_API_URL = System.getProperty("quarolin.api.url");

    /**
     * When non-null, FtpClientBuilder connects to this host instead of its own FTP host.
     */
    public static String DEBUG_FTP_HOST = System.getProperty("quarolin.ftp.host");

    /**
     * The FTP port FtpClientAdapter connects to.
     */
    public static int DEBUG_FTP_PORT = Integer.getInteger("quarolin.ftp.port", 21);
}
