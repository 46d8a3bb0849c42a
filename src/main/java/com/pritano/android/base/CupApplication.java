/*
 * Sets up process-wide services when the app starts: the CupClient, the image loader singleton
 * with a disc cache, and the crash handler. A connectivity broadcast receiver keeps a
 * NetworkObservable up to date. Components reach these through getClient, the network observer
 * methods and the displayImage overloads, which build options with memory and disc caching. The
 * photo helpers make UUID-named paths under a camera directory on external storage.
 */
package com.pritano.android.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritano.android.R;
import com.pritano.android.client.CupClient;
import com.pritano.android.util.CrashHandler;
import com.pritano.android.util.PhotoUtil;
import com.pritano.android.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class CupApplication extends Application {

    private CupClient client;

    private ImageLoader imageLoader;

    /**
     * Read once when the class is loaded, so both paths stay fixed for the life of the process.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String CAMERA_PHOTO_DIR = SDCARD_PATH + "/pritano/camera";

    /**
     * Network state that stays unknown (null) until the first connectivity broadcast arrives.
     * Observers are told only about real changes.
     */
    public static class NetworkObservable extends Observable {
        private Boolean active = null;

        public boolean hasInit() {
            return active != null;
        }

        public boolean isActive() {
            // Unknown state counts as inactive, so callers that must tell "off" from "not yet
            // known" use hasInit.
            return hasInit() && active;
        }

        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);

            // Tell the new observer the current state right away.
            observer.update(this, null);
        }

        public void setNetworkActive(boolean active) {
            // The null check comes first so the Boolean is never unboxed while null. The first
            // report always notifies, later ones only when the value flips. For example, true,
            // true, false notifies twice.
            if (this.active == null || this.active != active) {
                this.active = active;
                setChanged();
                notifyObservers();
            }
        }
    };

    private final NetworkObservable networkObservable = new NetworkObservable();

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first in onCreate, which runs before any activity, so getClient returns a client
        // to every component.
        client = new CupClient(this);

        imageLoader = ImageLoader.getInstance();
        // 200 * 1024 * 1024 = 209,715,200 bytes, that is 200 MB of disc cache.
        imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext()).discCacheSize(200 * 1024 * 1024).build());

        CrashHandler crashHandler = CrashHandler.getSingletonInstance();
        crashHandler.init(this);

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Proto.NetworkType type = Util.getNetworkType(context);
                // No network and an unknown type both count as inactive; any other type counts as
                // active.
                if (Proto.NetworkType.NO_NETWORK == type || Proto.NetworkType.UNKNOWN == type) {
                    networkObservable.setNetworkActive(false);
                } else {
                    networkObservable.setNetworkActive(true);
                }
            }
        }, filter);
    }

    public CupClient getClient() {
        return client;
    }

    public void addNetworkObserver(Observer observer) {
        networkObservable.addObserver(observer);
    }

    public void deleteNetworkObserver(Observer observer) {
        networkObservable.deleteObserver(observer);
    }

    public boolean isSdAvailable() {
        // Shows a toast when storage is not mounted, so callers need not warn the user themselves.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.sd_unavailable, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public File genePhotoFile() {
        createPhotoDirIfNotExists();
        // The random UUID name makes a clash with an existing file unlikely; the file is then
        // created empty.
        String path = String.format("%s/%s.jpeg", CAMERA_PHOTO_DIR, UUID.randomUUID().toString());
        File file = new File(path);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // On failure the error is only logged and the File is still returned, so it may
                // not exist on disk.
                Clog.e("Failed to create file: " + path);
            }
        }

        return file;
    }

    public String geneRandomTempPhotoFilePath() {
        createPhotoDirIfNotExists();
        // The temp folder is made here, but the file itself is never created; only the path is
        // returned.
        File dir = new File(CAMERA_PHOTO_DIR + "/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String path = String.format("%s/temp/%s.jpeg", CAMERA_PHOTO_DIR, UUID.randomUUID().toString());
        File file = new File(path);

        // Retries with fresh UUIDs until the path names no existing file.
        while (file.exists()) {
            path = String.format("%s/temp/%s.jpeg", CAMERA_PHOTO_DIR, UUID.randomUUID().toString());
            file = new File(path);
        }

        return path;
    }

    public void displayImage(String uri, ImageView imageView, int defaultImgResId) {
        imageLoader.displayImage(uri, imageView, newDisplayImageOptions(defaultImgResId));
    }

    public void displayImage(String uri, ImageView imageView) {
        imageLoader.displayImage(uri, imageView, newDisplayImageOptions());
    }

    public void displayImage(String uri, ImageView imageView, int defaultImgResId, ImageLoadingListener imageLoadingListener) {
        imageLoader.displayImage(uri, imageView, newDisplayImageOptions(defaultImgResId), imageLoadingListener);
    }

    public void displayImage(Proto.Photo photo, Proto.Photo.ImageType imageType, ImageView imageView, int defaultImgResId) {
        // Photo overloads turn the photo and image type into a URI through PhotoUtil.buildUri
        // before loading.
        String uri = PhotoUtil.buildUri(photo, imageType);
        imageLoader.displayImage(uri, imageView, newDisplayImageOptions(defaultImgResId));
    }

    public void displayImage(Proto.Photo photo, Proto.Photo.ImageType imageType, ImageView imageView) {
        String uri = PhotoUtil.buildUri(photo, imageType);
        imageLoader.displayImage(uri, imageView, newDisplayImageOptions());
    }

    public void displayImage(Proto.Photo photo, Proto.Photo.ImageType imageType, ImageView imageView, final ImageLoadingListener imageLoadingListener) {
        imageLoader.displayImage(PhotoUtil.buildUri(photo, imageType), imageView, newDisplayImageOptions(), imageLoadingListener);
    }
    
    public void displayImage(Proto.Photo photo, Proto.Photo.ImageType imageType, ImageView imageView, int defaultImgResId, final ImageLoadingListener imageLoadingListener) {
        imageLoader.displayImage(PhotoUtil.buildUri(photo, imageType), imageView, newDisplayImageOptions(defaultImgResId), imageLoadingListener);
    }
    
    public void clearImageCache() {
        imageLoader.clearDiscCache();
    }
    
    private DisplayImageOptions newDisplayImageOptions() {
        // The default stub image is the loading picture.
        return newDisplayImageOptions(R.drawable.loading_pic);
    }

    private DisplayImageOptions newDisplayImageOptions(int defaultImgResId) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true);
        
        // -1 turns off the stub image; any other resource id is shown as the stub.
        if(defaultImgResId != -1) {
            builder.showStubImage(defaultImgResId);
        }
        
        return builder.build();
    }

    private void createPhotoDirIfNotExists() {

        File dir = new File(CAMERA_PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
