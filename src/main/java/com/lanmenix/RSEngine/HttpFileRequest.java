/*
 * Downloads one HTTP response body to a uniquely named temporary file off the main thread and
 * reports the file's path to native code. Executed with the verb and URI as its two parameters,
 * doInBackground sends a bodyless request with 60-second timeouts, records the status, and writes
 * the body to disk only on a 200 reply; onPostExecute passes success, the request id, the status
 * and the absolute path through NativeInterface.nativeHttpRequestHandler.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpFileRequest extends AsyncTask<String, Void, String> {

    private String requestId = null;
    /**
     * Stays 0 if the request fails before a reply arrives; otherwise it is set from the reply,
     * including failed ones.
     */
    private int mStatusCode = 0;

    public HttpFileRequest(String rid) {
        requestId = rid;
        mStatusCode = 0;
    }

    @Override
    protected String doInBackground(String... params) {
        
        HttpParams httpParameters = new BasicHttpParams();
        // Twice the data request's timeouts: 60000 ms to connect and 60000 ms between reads.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String responseString = null;

        try {
            String verb = params[0];
            String uri = params[1];
            HttpUriRequest request = null;
            if (verb.compareToIgnoreCase("GET") == 0) {
                request = new HttpGet(uri);
            } else if (verb.compareToIgnoreCase("POST") == 0) {
                // Sent with no body, since this task takes no headers or request data.
                request = new HttpPost(uri);
            } else if (verb.compareToIgnoreCase("DELETE") == 0) {
                request = new HttpDelete(uri);
            }

            HttpResponse response = httpclient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            mStatusCode = statusLine.getStatusCode();
            if (mStatusCode != HttpStatus.SC_OK) {
                // Closes the connection. A reply without a body, such as 204, has no entity.
                if (response.getEntity() != null)
                    response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            } 
            // A random UUID name keeps concurrent downloads into the same temp directory from
            // sharing a file.
            File outputFile = new File(NativeInterface.GetTempPath(), UUID.randomUUID().toString());  
            // Creates the temp directory if it is absent; the result is not checked, so a failure
            // shows up as an IOException when the stream below is opened.
            outputFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                response.getEntity().writeTo(out);
            } catch (IOException e) {
                // A body cut off midway leaves no partial file behind.
                out.close();
                outputFile.delete();
                throw e;
            }
            out.close();
            // Set only after the whole body is written, so a non-null path names a complete file.
            responseString = outputFile.getAbsolutePath();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
            // A malformed URI is rejected when the request is built, and the null request that an
            // unsupported verb leaves is rejected by the client; either way the request fails.
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        if (result == null)  {
            NativeInterface.nativeHttpRequestHandler(false, requestId, mStatusCode,
                    null, null);
        } else {
            // The path goes in the fourth argument and the byte slot is null, the reverse of the
            // data request; nothing here deletes the file on success.
            NativeInterface.nativeHttpRequestHandler(true, requestId, mStatusCode,
                    result, null);
        }
    }
}
