// Stands in for the old Qiniu upload SDK's IO (com.qiniu.io), which no registry serves. It sends
// the file to the stub server's storage instead of Qiniu: POST <qiniu.upload.url>?token=..&key=..
// with the file bytes as the body (the system property "qiniu.upload.url" names the storage).
// PutExtra's checkCrc and params are not sent; the storage checks only the token and key.
package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class IO {

    /**
     * Reads the file (file:// or a content URI) and sends it on a background thread; ret gets the
     * storage's JSON answer ({uid, name, hash}) or the failure, on the main thread.
     */
    public static void putFile(final Context context, final String token, final String key, final Uri uri,
            final PutExtra extra, final JSONObjectRet ret) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject answer = send(context, token, key, uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ret.onSuccess(answer);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ret.onFailure(e);
                        }
                    });
                }
            }
        }, "qiniu-upload").start();
    }

    private static JSONObject send(Context context, String token, String key, Uri uri) throws Exception {
        String storage = System.getProperty("qiniu.upload.url");
        if (storage == null) {
            throw new IllegalStateException("system property qiniu.upload.url is not set");
        }
        byte[] bytes = read(context, uri);
        URL url = new URL(storage + "?token=" + URLEncoder.encode(token, "UTF-8")
                + "&key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), "UTF-8");
            if (status != 200) {
                throw new IOException("upload refused: HTTP " + status + " " + body);
            }
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in = scheme == null || "file".equals(scheme)
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
