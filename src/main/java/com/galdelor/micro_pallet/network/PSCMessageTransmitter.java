/*
 * Sends one JSON string by HTTPS POST to a fixed endpoint on a background thread and reports the
 * outcome as an app broadcast. doInBackground passes the first argument to post. post signs the
 * body with HMAC-SHA256 under a fixed key, puts "NEB " plus the Base64 signature in the
 * Authorization header, and turns the response or any exception into a short status text.
 * onPostExecute then runs on the main thread and broadcasts that text.
 */
package com.galdelor.micro_pallet.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PSCMessageTransmitter extends AsyncTask<String, Void, String> {

    public static final String PACKAGE = "com.galdelor.micro_pallet.";

    /**
     * Used both as the Intent action and as the key of the extra that carries the status text.
     */
    public static final String ACTION_ON_POST_RESULT = PACKAGE + "ACTION_ON_POST_RESULT";

    private final String TAG = getClass().getSimpleName();

    /**
     * Returned for every caught exception, including timeouts and refused connections, not only
     * malformed URLs.
     */
    private final static String URL_ERROR = "Url error!";

    private final Context context;

    private final String url = "https://api.events-service.example/api/events";

    public PSCMessageTransmitter(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... json) {
        // Needs at least one argument; any after the first are ignored.
        return post(url, json[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        sendBroadcast(ACTION_ON_POST_RESULT, result);
    }

    private void sendBroadcast(String action, String args) {
        // Without a context the status text is dropped.
        if (null != context) {
            Intent i = new Intent(action);
            i.putExtra(action, args);
            context.sendBroadcast(i);
        }
    }

    private String post(String myurl, String json) {
        HttpURLConnection client = null;
        try {
            // The header value is "NEB ", then the 44-character Base64 form of the 32-byte MAC of
            // the body.
            String auth = "NEB" + " " + base64(HMAC_SHA256("HMAC_SECRET_KEY_PLACEHOLDER", json));
            URL url = new URL(myurl);
            client = (HttpURLConnection) url.openConnection();
            // Each wait is capped at 10 seconds; a timeout is an IOException and ends as
            // URL_ERROR.
            client.setReadTimeout(10000);
            client.setConnectTimeout(10000);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Accept", "application/json");
            client.setRequestProperty("Authorization", auth);
            client.setDoOutput(true);
            client.setDoInput(true);

            OutputStreamWriter wr = new OutputStreamWriter(client.getOutputStream());
            wr.write(json);
            wr.flush();
            wr.close();

            // The body must be fully written and closed first; this call blocks until the server's
            // status line arrives.
            int result = client.getResponseCode();

            // Only 200 and 204 count as success; a 201, for example, gives "HTTP result code 201".
            if (result == HttpURLConnection.HTTP_OK ||
                    result == HttpURLConnection.HTTP_NO_CONTENT) {
                return "Uploading success!";
            } else {
                return "HTTP result code " + result;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return URL_ERROR;
        } catch (ProtocolException e) {
            e.printStackTrace();
            return URL_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return URL_ERROR;
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Keys with the UTF-8 bytes of key and signs the ASCII bytes of data, giving 32 bytes; if the
     * encoding, key or algorithm fails it logs and returns null.
     */
    public byte[] HMAC_SHA256(String key, String data) {
        SecretKeySpec signingKey;
        Mac mac;
        byte[] result = null;
        try {
            signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            result = mac.doFinal(data.getBytes("ASCII"));
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
            Log.e(TAG, "HMAC256 error: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * NO_WRAP keeps the text on one line with no trailing newline, as a header value needs.
     */
    public String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
