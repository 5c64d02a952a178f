package com.quarolin.lite.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quarolin.lite.StandIn;
import com.quarolin.lite.utils.Debug;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    @Test
    public void innerStatusSetsCodeAndMessage() throws Exception {
        ApiResponse ok = new ApiResponse(new JSONObject("{\"Status\":\"Success\",\"RequestId\":\"X_1\"}"));
        assertTrue(ok.isSuccess());
        assertEquals("X_1", ok.requestId);

        ApiResponse err = new ApiResponse(new JSONObject("{\"Status\":\"Error\",\"ErrorCode\":3002,\"ErrorMessage\":\"taken\"}"));
        assertEquals(3002, err.code);
        assertEquals("taken", err.errorMessage);
        assertFalse(err.isConnectionError());

        // an error without its code stays a connection error
        assertTrue(new ApiResponse(new JSONObject("{\"Status\":\"Error\"}")).isConnectionError());
    }

    @Test
    public void combinedLookupByRequestId() throws Exception {
        ApiCombinedResponse combined = new ApiCombinedResponse();
        ApiResponse first = new ApiResponse(new JSONObject("{\"Status\":\"Success\",\"RequestId\":\"GetPendingImages_3\"}"));
        ApiResponse second = new ApiResponse(new JSONObject("{\"Status\":\"Error\",\"ErrorCode\":5,\"RequestId\":\"GetRefusedImages_4\"}"));
        combined.getAllResponses().add(first);
        combined.getAllResponses().add(second);
        assertSame(second, combined.getResponseByRequestId("GetRefusedImages"));
        assertSame(first, combined.getResponseByRequestId("GetPendingImages_3"));
        assertEquals(null, combined.getResponseByRequestId("GetUnfinishedFiles"));
    }

    @Test
    public void httpConnectorReadsTheEnvelope() throws Exception {
        StandIn.agency();
        String api = Debug.DEBUG_API_URL;
        List<NameValuePair> login = new ArrayList<>();
        login.add(new BasicNameValuePair("Username", "nobody"));
        login.add(new BasicNameValuePair("Password", "x"));
        // the first answer of a successful envelope, with its own error
        ApiResponse refused = HttpConnector.executeRequest(api, "Authenticate", null, login);
        assertEquals(103, refused.code);
        assertEquals("Wrong username or password.", refused.errorMessage);
        assertNotNull(refused.serverDate);
        assertTrue(HttpConnector.executeRequest(api, "Authenticate", null, new ArrayList<NameValuePair>())
                .data.has("AuthToken"));

        // a batch refused in the envelope takes the envelope's code
        ApiCombinedRequest batch = new ApiCombinedRequest();
        batch.add(new ApiRequest("GetPendingImages", new ArrayList<NameValuePair>()));
        ApiCombinedResponse unknown = HttpConnector.executeCombinedRequest(api, "unknown", batch);
        assertEquals(201, unknown.code);
        assertTrue(unknown.getAllResponses().isEmpty());

        // another HTTP status, or no server, is a connection error
        assertTrue(HttpConnector.executeRequest(api.replace("/api/", "/files/"), "Loopback", null,
                new ArrayList<NameValuePair>()).isConnectionError());
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
        }
        assertTrue(HttpConnector.executeRequest(closed, "Loopback", null, new ArrayList<NameValuePair>())
                .isConnectionError());
    }
}
