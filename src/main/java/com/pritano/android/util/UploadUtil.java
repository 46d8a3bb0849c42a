/*
 * Uploads an image to Qiniu storage in two stages and reports the result through a
 * ListenableFuture. It first asks the application's client for an upload token for the image
 * category. When the token arrives, a QiniuUploadTask is posted to the main looper and starts the
 * Qiniu file upload. The same task then receives Qiniu's callback and parses the JSON reply into
 * an UploadImageResponse. A failed token request, a failed upload and a parse error each complete
 * the future with an exception.
 */
package com.pritano.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.pritano.android.base.Constants;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.client.ServerException;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtil {

    /**
     * qiniu
     * Whether the uri is a local one or a remote one needs to be checked by the
     * caller.
     */
    public static ListenableFuture<Proto.UploadImageResponse> upload(final CupApplication application, final String url, Constants.ImageCategory category) {
        // Bound to the main looper, so the upload starts on the main thread whichever thread
        // delivers the token response.
        final Handler uiHandler = new Handler(application.getMainLooper());
        // Returned to the caller at once and completed later by one of the callbacks.
        final SettableFuture<Proto.UploadImageResponse> responseFuture = SettableFuture.create();

        application.getClient().getUploadToken(category, new ProtoResponseHandler.PostTokenHandler() {
            @Override
            protected void processResponse() {
                Proto.PostToken postToken = getResponse();
                // The task holds the future so it can complete it when Qiniu answers.
                QiniuUploadTask uploadTask = new QiniuUploadTask(application, responseFuture, postToken, url);
                uiHandler.post(uploadTask);
            }

            @Override
            protected void processError(VolleyError error) {
                responseFuture.setException(error);
            }
        });
        return responseFuture;
    }

    /**
     * Serves both as the Runnable that starts the upload and as the JSONObjectRet callback that
     * receives its result.
     */
    private static class QiniuUploadTask extends JSONObjectRet implements Runnable {
        SettableFuture<Proto.UploadImageResponse> responseFuture = null;

        private final Context context;
        private final Proto.PostToken postToken;
        private final String uri;

        public QiniuUploadTask(Context context, SettableFuture<Proto.UploadImageResponse> responseFuture, Proto.PostToken postToken, String uri) {
            this.context = context;
            this.responseFuture = responseFuture;
            this.postToken = postToken;
            this.uri = uri;
        }

        @Override
        public void run() {
            PutExtra extra = new PutExtra();
            extra.checkCrc = 1;
            extra.params.put("x:arg", "value");
            // The url string is parsed as a Uri, and this task is passed as the callback for the
            // upload.
            IO.putFile(context, postToken.getToken(), postToken.getKey(), Uri.parse(uri), extra, this);
        }

        @Override
        public void onSuccess(JSONObject obj) {
            try {
                Proto.UploadImageResponse response = parseUploadImageResponse(obj);
                responseFuture.set(response);
            } catch (JSONException e) {
                // A parse failure goes through onFailure, wrapped in a ServerException that
                // includes the raw JSON.
                onFailure(new ServerException("Failed to parse UploadImageResponse:" + obj, e));
            }
        }

        @Override
        public void onFailure(Exception ex) {
            responseFuture.setException(ex);
        }

        Proto.UploadImageResponse parseUploadImageResponse(final JSONObject json) throws JSONException {
            Proto.UploadImageResponse.Builder builder = Proto.UploadImageResponse.newBuilder();
            // getInt and getString throw JSONException when a key is missing or its value can't be
            // converted; onSuccess catches that exception.
            builder.setUid(json.getInt("uid"));
            builder.setName(json.getString("name"));
            builder.setHash(json.getString("hash"));

            return builder.build();
        }
    }
}
