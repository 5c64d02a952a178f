package com.quarolin.lite.mule;

import org.json.JSONObject;

/**
 * HttpConnector hands every single request to piggyback before it is sent, and its parsed first
 * response to scout. No jobs exist that could ride on a request or read a response (mule/ss and
 * AESCipher stay out of the build), so both leave the request and the response as they are.
 */
public class APIConnector {

    public static void piggyback(Object reqData) {
    }

    public static void scout(JSONObject data) {
    }
}
