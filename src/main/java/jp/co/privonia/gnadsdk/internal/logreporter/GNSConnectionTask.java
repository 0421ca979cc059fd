/*
 * Posts one JSON body over HTTPS and reports back through a callback. run() itself returns at
 * once, and the request runs on the task's own handler thread; url, body and callback must be set
 * beforehand. getResponseCode gives the HTTP status once the callback fires, and -1 otherwise.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GNSConnectionTask implements Runnable {
    private String url;
    private String body;
    private CallbackInterface callback;
    private Handler handler;
    /**
     * Stays -1 until a status is read, and each request resets it to -1 at the start.
     */
    private int responseCode = -1;

    public GNSConnectionTask() {
        // Each task starts its own HandlerThread, so the request runs on that looper rather than on
        // the calling thread; the thread ends after the one request.
        HandlerThread thread = new HandlerThread("GNSConnectionTask");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void run() {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The looper finishes this request, then ends.
                    handler.getLooper().quitSafely();
                    responseCode = -1;
                    // An empty url or body ends the request without calling the callback.
                    if (url.equals("") || body.equals("")) {
                        return;
                    }

                    try {
                        URL u = new URL(url);
                        HttpsURLConnection con = (HttpsURLConnection) u.openConnection();

                        // setDoOutput lets the connection send a request body; only the connect
                        // timeout is limited, to 5000 ms.
                        con.setDoOutput(true);
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        con.setConnectTimeout(5000);

                        OutputStream out = con.getOutputStream();
                        PrintStream ps = new PrintStream(out);
                        ps.print(body);
                        // Closing the PrintStream also closes the connection's output stream,
                        // which completes the body before the status is read.
                        ps.close();
                        // getResponseCode waits for the server's status line.
                        responseCode = con.getResponseCode();

                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed request calls back too, with responseCode still -1.
                    callback.onResponse();
                }
            });
        }
    }

    /**
     * Called on the handler thread once for each request that gets past the empty checks.
     */
    interface CallbackInterface {
        void onResponse();
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setBody(String body) {
        this.body = body;
    }

    void setCallback(CallbackInterface callback) {
        this.callback = callback;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
