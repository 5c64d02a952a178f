package com.quarolin.lite.connection;

import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.mule.APIConnector;
import com.quarolin.lite.utils.DateFormater;
import com.quarolin.lite.utils.RemoteLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpConnector {
    private static final String TAG = "HttpConnector";
    /**
     * 30 * 1000 = 30000 ms, used for the multipart upload client.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * This is read once when the class loads, so changing debug mode later has no effect here.
     */
    private static final boolean ENABLE_LOG = App.isApiLogDebugMode();

    /**
     * Connection: close asks the server not to keep the connection alive after the response.
     */
    private static void setDefaultHeaders(HttpRequestBase request) {
        request.setHeader("Connection", "close");
        request.setHeader("accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept-Charset", "utf-8");
    }

    /**
     * A code of -1 marks a failure before any API error code was received. The combined flag picks
     * the subclass so that callers' casts still hold.
     */
    public static ApiResponse errorResponse(boolean combined) {
        ApiResponse response = (combined) ? new ApiCombinedResponse() : new ApiResponse();
        response.code = -1;
        return response;
    }

    private static ApiResponse executeRequest(ApiResponse res, Object reqData, HttpPost httppost) {
        final boolean combined = isCombinedRequest(reqData);
        // Single requests go through APIConnector.piggyback before the body is built, so any
        // change it makes to reqData is part of what gets sent. Combined requests skip this step.
        if (!combined) APIConnector.piggyback(reqData);

        try {
            String requestEntity = getEntity(reqData, combined);
            if (ENABLE_LOG) logRequestHeaderAndType(httppost, requestEntity, combined);
            // Only the URI of httppost is used here. Its headers show up in the debug log, but the
            // OkHttp request carries only the JSON media type set in post().
            Response response = post(httppost.getURI().toString(), requestEntity);
            // When no response object comes back, res is returned as passed in, with its code
            // untouched.
            if(response != null) {
                try {
                    int status = response.code();
                    // Any status other than 200, including other 2xx codes, counts as failure. The
                    // body is not read and the code becomes -1.
                    if (status != HttpStatus.SC_OK) {
                        RemoteLog.d(TAG, "API error code status (" + status + ")");
                        return errorResponse(combined);
                    } else {
                        String data = response.body().string();
                        if (ENABLE_LOG) {
                            Log.d(TAG, "--- Api response ---");
                            Log.d(TAG, String.format("Response%s: %s", (combined) ? " (combined)" : "", data));
                        }
                        // For a single request this replaces res with a new ApiResponse, so
                        // callers must use the returned object and not the one they passed in.
                        res = getResponseFromData(res, data);
                    }
                } finally {
                    // The response is closed in finally, so the connection is released on both the
                    // error path and the success path.
                    response.close();
                }
            }
            return res;
        } catch (IOException e) {
            logExceptionData(e);
            return errorResponse(combined);
        } catch (Exception e) {
            logExceptionData(e);
            return errorResponse(combined);
        }
    }

    /**
     * reqData must be a JSONObject (single) or a JSONArray (combined). Anything else, including
     * null, throws IllegalArgumentException. The caller makes this call before its try block, so
     * the exception reaches the caller.
     */
    private static boolean isCombinedRequest(Object reqData) {
        if(reqData instanceof JSONObject) return false;
        else if (reqData instanceof JSONArray) return true;
        else throw new IllegalArgumentException("reqData must be either a JSONObject or JSONArray");
    }

    private static String getEntity(Object reqData, boolean combined) {
        final String apiRequest = reqData.toString();
        // A single request is wrapped in a one-element array, while a combined request is already
        // an array. For example, {"Verb":"X"} becomes {"APIRequests":[{"Verb":"X"}]}.
        if (!combined) return String.format("{\"APIRequests\":[%s]}", apiRequest);
        else return String.format("{\"APIRequests\":%s}", apiRequest);
    }

    private static void logRequestHeaderAndType(HttpPost httppost, String requestEntity, boolean combined) {
        Log.d(TAG, "--- Api request ---");
        StringBuilder headers = new StringBuilder();
        for (Header header : httppost.getAllHeaders()) {
            headers.append(String.format("%s: %s; ", header.getName(), header.getValue()));
        }
        Log.d(TAG, String.format("Req Headers: %s", headers));
        Log.d(TAG, String.format("Request%s: %s", (combined) ? " (combined)" : "", requestEntity));
    }

    /**
     * The stream is decoded as UTF-8. available() only sets the builder's starting capacity. The
     * loop stops when read returns -1.
     */
    private static String getResponseContent(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream, Charset.forName("UTF-8")));
        char[] buffer = new char[2048];
        int charRead = 0;
        StringBuilder output = new StringBuilder(inputStream.available());
        while ((charRead = reader.read(buffer)) > 0) {
            output.append(buffer, 0, charRead);
        }
        return output.toString();
    }

    /**
     * Each response is tagged with its key as the request id, so callers match results by id and
     * not by position. An empty APIResponses object gives an empty list.
     */
    private static List<ApiResponse> getCombinedRequestResponses(JSONObject res) throws JSONException {
        List<ApiResponse> responses = new ArrayList<ApiResponse>();
        final JSONObject ars = res.getJSONObject("APIResponses");
        Iterator<String> reqIds = ars.keys();

        while (reqIds.hasNext()) {
            String reqId = reqIds.next();
            JSONObject jsonResponse = ars.getJSONObject(reqId);
            ApiResponse response = new ApiResponse(jsonResponse);
            response.setRequestId(reqId);
            responses.add(response);
        }
        return responses;
    }

    /**
     * A new OkHttpClient is built for each call, with 30-second connect, read and write timeouts.
     */
    private static Response post(String url, String json) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return client.newCall(request).execute();
    }

    /**
     * A non-"Success" envelope sets code from ErrorCode and returns without rawData or serverDate.
     * A missing ErrorCode, APIResponses or ServerTime throws, and executeRequest turns that into a
     * -1 error response.
     */
    private static ApiResponse getResponseFromData(ApiResponse res, String data) throws JSONException, ParseException {
        JSONObject jsonResponse = new JSONObject(data);
        if(!"Success".equals(jsonResponse.getString("Status"))) {
            res.code = jsonResponse.getInt("ErrorCode");
            return res;
        }
        // A combined result keeps the passed-in object, so it stays an ApiCombinedResponse. This
        // is what makes the cast in executeCombinedRequest hold.
        if (res instanceof ApiCombinedResponse) {
            res.code = 0;
            List<ApiResponse> apiResponses = getCombinedRequestResponses(jsonResponse);
            ((ApiCombinedResponse) res).getAllResponses().addAll(apiResponses);
        } else {
            res = new ApiResponse(jsonResponse.getJSONArray("APIResponses").getJSONObject(0));
            APIConnector.scout(res.data);
        }
        res.rawData = data;
        res.serverDate = DateFormater.serverDateToDate(jsonResponse.getString("ServerTime"));
        return res;
    }

    private static void logExceptionData(Exception e) {
        RemoteLog.d(TAG, e);
        e.printStackTrace();
    }

    /**
     * A plain ApiResponse is used here so that the response is parsed as a single request.
     */
    private static ApiResponse executeRequest(String url, JSONObject reqData) {
        ApiResponse res = new ApiResponse();
        HttpPost httppost = new HttpPost(url);
        setDefaultHeaders(httppost);
        return executeRequest(res, reqData, httppost);
    }

    /**
     * This mutates the caller's jsonParams by adding Verb, and AuthToken only when it is non-null.
     * A null jsonParams is replaced by an empty object.
     */
    public static ApiResponse executeRequest(String url, String verb, String authToken, JSONObject jsonParams) {
        if(ENABLE_LOG) Log.d(TAG, "Api Verb: " + verb);

        if (jsonParams == null) {
            jsonParams = new JSONObject();
        }
        try {
            jsonParams.put("Verb", verb);
            if (authToken != null) {
                jsonParams.put("AuthToken", authToken);
            }
        } catch (JSONException e) {
            RemoteLog.d(TAG, "executeRequest JSONException");
            RemoteLog.d(TAG, e);
            e.printStackTrace();
            return errorResponse(false);
        }
        return executeRequest(url, jsonParams);
    }

    /**
     * org.json put replaces an existing key, so with duplicate names only the last value is kept.
     */
    public static ApiResponse executeRequest(String url, String verb, String authToken, List<NameValuePair> nameValuePairs) {
        ApiResponse res;

        JSONObject json = new JSONObject();
        if (nameValuePairs != null) {
            try {
                for (NameValuePair item : nameValuePairs) {
                    json.put(item.getName(), item.getValue());
                }
            } catch (JSONException e) {
                RemoteLog.d(TAG, "executeRequest JSONException");
                RemoteLog.d(TAG, e);
                e.printStackTrace();
                return errorResponse(false);
            }
        }
        res = executeRequest(url, verb, authToken, json);

        return res;
    }

    public static ApiResponse executeRequest(String url, String verb, String authToken, JSONObject jsonParams,
                                             String filePath, String fieldName) {

        if(ENABLE_LOG) Log.d(TAG, "Api Verb: " + verb);

        if (jsonParams == null) {
            jsonParams = new JSONObject();
        }
        ApiResponse res = new ApiResponse();
        try {
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("accept", "application/json");
            jsonParams.put("Verb", verb);
            // In org.json, put with a null value removes the key, so a null token leaves AuthToken
            // out.
            jsonParams.put("AuthToken", authToken);
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            String reqBody = String.format("{\"APIRequests\":[%s]}", jsonParams.toString());
            // The "Request" part carries the same {"APIRequests":[...]} envelope as the JSON-only
            // calls.
            entity.addPart("Request", new StringBody(reqBody));

            File fileToUpload = new File(filePath);
            // The MIME type is guessed from the file extension and may be null when the extension
            // is unknown.
            String mime = URLConnection.guessContentTypeFromName(fileToUpload.getName());
            entity.addPart(fieldName, new FileBody(fileToUpload, mime));
            httppost.setEntity(entity);
            DefaultHttpClient client = getNewHttpClient();
            try {
                if (ENABLE_LOG) {
                    Log.d(TAG, "--- Api request ---");
                    StringBuilder headers = new StringBuilder();
                    for (Header header : httppost.getAllHeaders()) {
                        headers.append(String.format("%s: %s; ", header.getName(), header.getValue()));
                    }
                    Log.d(TAG, String.format("Req Headers: %s", headers));
                    Log.d(TAG, String.format("Req File Name: %s", fieldName));
                    Log.d(TAG, String.format("Req File Path: %s", filePath));
                    Log.d(TAG, String.format("Req Entity: %s", entity));
                }

                HttpResponse response = client.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    String data;
                    // The code is set to 0 before the body is parsed. If the entity is null, res
                    // stays at code 0 with no data.
                    res.code = 0;
                    HttpEntity resEntity = response.getEntity();
                    JSONObject jsonResponse;
                    if (resEntity != null) {
                        InputStream inputStream = resEntity.getContent();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        char[] buffer = new char[2048];
                        int charRead = 0;
                        StringBuilder output = new StringBuilder(inputStream.available());
                        while ((charRead = bufferedReader.read(buffer)) > 0) {
                            output.append(buffer, 0, charRead);
                        }
                        data = output.toString();
                        res.rawData = data;
                        jsonResponse = new JSONObject(data);
                        if (ENABLE_LOG) {
                            Log.d(TAG, "--- Api response ---");
                            Log.d(TAG, String.format("Response: %s", data));
                        }

                        if(!"Success".equals(jsonResponse.getString("Status")))
                            res.code = jsonResponse.optInt("ErrorCode", -1);
                        else {
                            res.data = jsonResponse.getJSONArray("APIResponses").getJSONObject(0);
                            if(res.data == null) {
                                throw new RuntimeException("Response object is not json");
                            }
                            else {
                                // A "Success" envelope can still hold a per-request "Error". Its
                                // ErrorCode and ErrorMessage are copied into res.
                                if(res.data.get("Status") != null && res.data.get("Status").equals("Error")) {
                                    res.code = res.data.getInt("ErrorCode");
                                    res.errorMessage = res.data.getString("ErrorMessage");
                                }
                            }
                        }
                    }
                } else {
                    return errorResponse(false);
                }
            } finally {
                // A new client and connection manager are created for each upload, so shutting the
                // manager down here releases its connections.
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            RemoteLog.d(TAG, "executeRequest Exception");
            RemoteLog.d(TAG, e);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * fieldName is passed on as the multipart field name for the file.
     */
    public static ApiResponse executeRequest(String url, String verb, String authToken, List<NameValuePair> nameValuePairs, String filePath, String fieldName) {
        ApiResponse res;
        JSONObject dictionary = new JSONObject();
        if (nameValuePairs != null) {
            try {
                for (NameValuePair item : nameValuePairs) {
                    if(!dictionary.has(item.getName())) dictionary.put(item.getName(), item.getValue());
                    else {
                        JSONArray jsonArray = dictionary.optJSONArray(item.getName());
                        if(jsonArray != null) jsonArray.put(item.getValue());
                        else {
                            jsonArray = new JSONArray();
                            jsonArray.put(dictionary.get(item.getName()));
                            dictionary.put(item.getName(), jsonArray);
                        }
                    }
                }
            } catch (JSONException e) {
                // After a JSONException the upload still goes ahead, with whatever entries were
                // added before it.
                RemoteLog.d(TAG, "executeRequest JSONException");
                RemoteLog.d(TAG, e);
                e.printStackTrace();
            }
        }
        res = executeRequest(url, verb, authToken, dictionary, filePath, fieldName);

        return res;
    }

    /**
     * The auth token is set before toJSON so that it is serialized into the request array.
     */
    public static ApiCombinedResponse executeCombinedRequest(String url,
                                                             String authToken, ApiCombinedRequest request) {
        HttpPost httppost;
        httppost = new HttpPost(url);
        setDefaultHeaders(httppost);
        request.setAuthToken(authToken);

        JSONArray reqData = null;
        ApiCombinedResponse res = new ApiCombinedResponse();
        try {
            reqData = request.toJSON();
        } catch (JSONException e) {
            RemoteLog.d(TAG, "executeCombinedRequest JSONException");
            RemoteLog.d(TAG, e);
            e.printStackTrace();
        }
        // Both return paths of executeRequest give an ApiCombinedResponse when reqData is a
        // JSONArray: either errorResponse(true) or the res passed in.
        res = (ApiCombinedResponse) executeRequest(res, reqData, httppost);
        return res;
    }

    /**
     * Both createSocket overloads go through the TLS context built in the constructor.
     */
    static public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Default trust managers verify the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * The one timeout value is used for both connecting and waiting for data. If setup fails, a
     * default client without these settings is returned.
     */
    private static DefaultHttpClient getNewHttpClient(int connectionTimeout) {
        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setUserAgent(params, "Dalvik/1.6.0 (Linux; U; Android 4.3; Android SDK built for x86 Build/JSS15J)");

            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(params, connectionTimeout);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            RemoteLog.d(TAG, "getNewHttpClient Exception");
            RemoteLog.d(TAG, e);
            return new DefaultHttpClient();
        }
    }

    private static DefaultHttpClient getNewHttpClient() {
        return getNewHttpClient(CONNECTION_TIMEOUT);
    }

    /**
     * Returns the HTTP status code of a Loopback call, or -1 if execution fails. It uses a 15000
     * ms timeout, half of the API timeout.
     */
    public static int ping(String url) throws IOException {
        if ( url == null ) {
            // A missing URL is reported as reachable
            return 200;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Verb", "Loopback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpPost httppost = new HttpPost(url);
        setDefaultHeaders(httppost);
        String reqData = String.format("{\"APIRequests\":[%s]}", json.toString());
        httppost.setEntity(new StringEntity(reqData));
        DefaultHttpClient client = getNewHttpClient(15000);
        try {
            HttpResponse response = client.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            return statusLine.getStatusCode();
        } catch (Exception e) {
            return -1;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
