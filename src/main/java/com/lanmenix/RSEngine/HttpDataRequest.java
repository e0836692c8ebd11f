/*
 * Runs one HTTP request off the main thread and hands the whole response body, as bytes, back to
 * native code. The task is built with a request id, optional CRLF-joined headers and an optional
 * POST body, then executed with the verb and URI as its two parameters. doInBackground sends the
 * request with 30-second timeouts, records the status code in a field and returns the body only
 * for a 200 reply; onPostExecute then reports success, the id, that status and the bytes through
 * NativeInterface.nativeHttpRequestHandler.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpDataRequest extends AsyncTask<String, Void, byte[]> {

    private static String TAG = "HttpDataRequest";
    
    private String requestId = null;
    private String extraHeaders = null;
    private byte [] extraData = null;
    /**
     * Stays 0 when the request fails before any reply arrives, such as on a timeout or a bad
     * header; otherwise it holds the reply's status, so onPostExecute can report it even on
     * failure.
     */
    private int mStatusCode = 0;

    /**
     * The id is only echoed back to the native handler; the body is sent only for POST and is
     * ignored for GET and DELETE.
     */
    public HttpDataRequest(String rid, String headers, byte[] requestData) {
        requestId = rid;
        extraHeaders = headers;
        extraData = requestData;
        mStatusCode = 0;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        
        HttpParams httpParameters = new BasicHttpParams();
        // Both the connect wait and the socket read wait are 30000 ms; a timeout surfaces as an
        // IOException and so ends as a null result.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        byte [] responseData = null;

        try {
            // Callers must pass at least two parameters, the verb then the URI; the verb matches
            // case-insensitively, so "post" works too.
            String verb = params[0];
            String uri = params[1];
            HttpUriRequest  request = null;
            if (verb.compareToIgnoreCase("GET") == 0) {
                request = new HttpGet(uri);
            } else if (verb.compareToIgnoreCase("POST") == 0) {
                HttpPost post = new HttpPost(uri);
                if (extraData != null) {
                    post.setEntity(new ByteArrayEntity(extraData));
                }
                request = post;
            } else if (verb.compareToIgnoreCase("DELETE") == 0) {
                request = new HttpDelete(uri);
            }

            try {
                // Headers arrive as "Name:Value" lines joined by CRLF; the value may hold colons. A
                // line with no colon makes split[1] throw, which becomes an IOException and so a
                // failed request.
                if (extraHeaders != null) {
                    String [] lines = extraHeaders.split("\r\n");
                    for (String line : lines) {
                        String [] split = line.split(":", 2);
                        request.addHeader(new BasicHeader(split[0], split[1]));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in extra headers: "+ extraHeaders);
                throw new IOException("Invalid header specified!");            
            }

            HttpResponse response = httpclient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            // Stored before the check so that a failed reply still reports its real code.
            mStatusCode = statusLine.getStatusCode();
            // Only 200 counts as success: a 201 with a body sets mStatusCode to 201, throws, and
            // ends as a null result reported as failure with code 201.
            if (mStatusCode != HttpStatus.SC_OK) {
                // Closes the connection. A reply without a body, such as 204, has no entity.
                if (response.getEntity() != null)
                    response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            } 
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            responseData = out.toByteArray();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
            // A malformed URI is rejected when the request is built, and the null request that an
            // unsupported verb leaves is rejected by the client; either way the request fails.
        }

        // Null for every failure caught above; a 200 with an empty body gives an empty array, not
        // null, and so counts as success.
        return responseData;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);        
        if (result == null)  {
            NativeInterface.nativeHttpRequestHandler(false, requestId, mStatusCode,
                    null, null);
        } else {
            NativeInterface.nativeHttpRequestHandler(true, requestId, mStatusCode,
                    null, result);
        }
    }
}
