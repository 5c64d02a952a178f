package com.quarolin.lite.utils;

import android.content.pm.PackageManager;
import android.util.Log;

import com.quarolin.lite.App;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.NameValuePair;

/**
 * Logs to logcat and keeps the last MAX_LINES entries in memory, so sendLog() can post them to the
 * same debug service App._debugSendDatabase posts to.
 */
public class RemoteLog {
    private static final String TAG = RemoteLog.class.getName();
    private static final String LOG_URL = "https://api.example/api/service.php";
    private static final int MAX_LINES = 500;

    private static final LinkedList<String> sLines = new LinkedList<>();

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        add(tag, String.valueOf(msg));
    }

    public static void d(String tag, Throwable e) {
        Log.d(tag, String.valueOf(e), e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        add(tag, sw.toString());
    }

    private static void add(String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (sLines) {
            sLines.add(time + " " + tag + ": " + msg);
            while (sLines.size() > MAX_LINES) {
                sLines.removeFirst();
            }
        }
    }

    /**
     * Posts the kept lines on a background thread as multipart form data: the device facts, then
     * the log text. The lines sent are dropped once the server answers 200; any failure keeps them
     * and is only logged.
     */
    public static void sendLog() {
        final List<String> lines;
        synchronized (sLines) {
            lines = new LinkedList<>(sLines);
        }
        if (lines.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder text = new StringBuilder();
                    for (String line : lines) {
                        text.append(line).append('\n');
                    }

                    URL uploadUrl = new URL(LOG_URL);
                    HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
                    try {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    final String boundary = "*****";
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boundary);
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    os.writeBytes("--" + boundary + "\r\n");

                    List<NameValuePair> values = DeviceInfo.getInfoAsList(App.getInstance().getApplicationContext());
                    for (NameValuePair nvp : values) {
                        String nvpValue = nvp.getValue() == null ? "" : nvp.getValue();
                        os.writeBytes("Content-Disposition: form-data; name=\"" + nvp.getName() + "\"\r\n");
                        os.writeBytes("\r\n");
                        os.write(nvpValue.getBytes(StandardCharsets.UTF_8));
                        os.writeBytes("\r\n");
                        os.writeBytes("--" + boundary + "\r\n");
                    }

                    os.writeBytes("Content-Disposition: form-data; name=\"log."
                            + App.getInstance().getAppName() + "\"; filename=\"log\"\r\n");
                    os.writeBytes("\r\n");
                    os.write(text.toString().getBytes(StandardCharsets.UTF_8));
                    os.writeBytes("\r\n");
                    os.writeBytes("--" + boundary + "--" + "\r\n");
                    os.flush();
                    os.close();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        synchronized (sLines) {
                            sLines.removeAll(lines);
                        }
                    }
                    } finally {
                        connection.disconnect();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "sendLog failed", e);
                } catch (IOException e) {
                    Log.d(TAG, "sendLog failed", e);
                }
            }
        }).start();
    }
}
