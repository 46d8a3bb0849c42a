// Stands in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update), which no registry
// serves. There is no update service behind it: update() reports "no update" unless a test has
// set a newer version with setNewVersion. The answer always comes, on the main thread.
// showUpdateDialog shows a plain AlertDialog; startDownload downloads nothing, it only records
// the request (getStartedDownload).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static boolean updateOnlyWifi = true;
    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;
    private static UmengDialogButtonListener dialogListener;
    private static UpdateResponse newVersion;
    private static UpdateResponse startedDownload;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        dialogListener = listener;
    }

    /**
     * For tests (not part of the SDK): the version the next checks find, or null for "no update".
     * It stays set (static) until set again.
     */
    public static void setNewVersion(UpdateResponse response) {
        newVersion = response;
    }

    /** For tests (not part of the SDK): what the last startDownload was asked for, or null. */
    public static UpdateResponse getStartedDownload() {
        return startedDownload;
    }

    /**
     * Checks for an update and tells the listener set now, later on the main thread: NoneWifi when
     * only Wi-Fi is allowed and the active network is not Wi-Fi, else Yes with the version a test
     * set, else No. With auto popup on, a Yes also shows the update dialog.
     */
    public static void update(final Context context) {
        final UmengUpdateListener listener = updateListener;
        final boolean onlyWifi = updateOnlyWifi;
        final boolean autoPopup = updateAutoPopup;
        final UpdateResponse found = newVersion;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status;
                if (onlyWifi && !onWifi(context)) {
                    status = UpdateStatus.NoneWifi;
                } else if (found == null) {
                    status = UpdateStatus.No;
                } else {
                    status = UpdateStatus.Yes;
                }
                if (listener != null) {
                    listener.onUpdateReturned(status, status == UpdateStatus.Yes ? found : null);
                }
                if (status == UpdateStatus.Yes && autoPopup) {
                    showUpdateDialog(context, found);
                }
            }
        });
    }

    /** A plain AlertDialog; each button tells the dialog listener set at the time of the click. */
    public static void showUpdateDialog(Context context, final UpdateResponse response) {
        String message = response == null || response.updateLog == null ? "" : response.updateLog;
        String title = response == null || response.version == null ? "发现新版本" : "发现新版本 " + response.version;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即更新", new ButtonListener(UpdateStatus.Update))
                .setNeutralButton("忽略该版", new ButtonListener(UpdateStatus.Ignore))
                .setNegativeButton("以后再说", new ButtonListener(UpdateStatus.NotNow))
                .show();
    }

    /** Downloads nothing (there is nothing to download): records the request only. */
    public static void startDownload(Context context, UpdateResponse response) {
        startedDownload = response;
    }

    @SuppressWarnings("deprecation")
    private static boolean onWifi(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static class ButtonListener implements DialogInterface.OnClickListener {
        private final int status;

        ButtonListener(int status) {
            this.status = status;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (dialogListener != null) {
                dialogListener.onClick(status);
            }
        }
    }
}
