package com.quarolin.lite.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
}
