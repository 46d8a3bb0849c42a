/*
 * Full-screen swipeable viewer for a list of Photo protos. start() turns the photos into strings
 * in a String[] extra along with the starting index; onCreate decodes them, builds
 * PhotoPagerAdapter, jumps to the start page and shows an "n / total" indicator. The adapter
 * creates a PhotoView per page and remembers it by position in photoViews, which the page-change
 * listener reads to reset the zoom of the page just left. The first time a page is built it shows
 * a thumbnail and then loads the display image under a progress HUD; tapping any photo closes the
 * viewer.
 */
package com.pritano.android.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.Proto.Photo;
import com.pritano.android.base.Proto.Photo.ImageType;
import com.pritano.android.util.ProtoUtil;
import com.pritano.android.view.CupViewPager;
import com.pritano.android.view.CupViewPager.OnPageChangeListener;
import com.pritano.android.view.ProgressHUD;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class ViewPhotoActivity extends CupActivity {

    private static final String INTENT_KEY_PHOTOS = "photos";
    private static final String INTENT_KEY_CURRENT_PHOTO = "current-photo";
    private CupViewPager viewPager;
    /**
     * Taken from the encoded array's length, so it equals the adapter's count.
     */
    private int photoNum;
    private TextView indicatorTxt;
    private TextView failHintTxt;
    private int startPos;
    private PhotoPagerAdapter photoPagerAdapter;

    public static void start(Context context, List<Photo> photos, int currentPhoto) {
        Intent intent = new Intent(context, ViewPhotoActivity.class);
        intent.putExtra(INTENT_KEY_CURRENT_PHOTO, currentPhoto);
        // ProtoUtil.encodeBase64 turns each Photo into a string so the list fits in an intent
        // extra; onCreate reverses it with decodeBase64 and Photo's default instance.
        List<String> encodedPhotos = ProtoUtil.encodeBase64(photos);
        intent.putExtra(INTENT_KEY_PHOTOS, encodedPhotos.toArray(new String[] {}));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_photo);
        locateView();
        registerListener();

        Bundle bundle = getIntent().getExtras();
        String[] encodedPhotos = bundle.getStringArray(INTENT_KEY_PHOTOS);
        photoNum = encodedPhotos.length;
        startPos = bundle.getInt(INTENT_KEY_CURRENT_PHOTO);

        List<Photo> photos = ProtoUtil.decodeBase64(Arrays.asList(encodedPhotos), Photo.getDefaultInstance());
        photoPagerAdapter = new PhotoPagerAdapter(photos);
        viewPager.setAdapter(photoPagerAdapter);
        // The indicator is set directly for the start page; after that, onPageSelected keeps it
        // current.
        viewPager.setCurrentItem(startPos);
        updateIndicator(startPos);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void locateView() {
        viewPager = (CupViewPager) findViewById(R.id.view_photo_pager);
        indicatorTxt = (TextView) findViewById(R.id.view_photo_indicator);
        failHintTxt = (TextView) findViewById(R.id.view_photo_fail_hint);
    }

    @Override
    protected void registerListener() {
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            private int lastPos = startPos;

            // No-op when the page's view was never built, because that slot in photoViews is still
            // null.
            private void setMinScale(final PhotoView photoView) {
                if (photoView != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posted on the main looper, 250 ms later, so the zoom reset runs on the UI
                    // thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setScale(1.0f);
                        }
                    }, 250);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                failHintTxt.setVisibility(View.GONE);
                // 将上一页的图片恢复到原始大小
                PhotoView photoView = photoPagerAdapter.photoViews.get(lastPos);
                setMinScale(photoView);
                lastPos = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void updateIndicator(int pos) {
        // Shows the page as one-based: position 0 of 5 photos reads "1 / 5".
        indicatorTxt.setText(String.format("%d / %d", pos + 1, photoNum));
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        /**
         * One slot per photo, null until instantiateItem first builds that page; destroyItem never
         * clears a slot, so non-null means the page was built before.
         */
        private final List<PhotoView> photoViews = new ArrayList<PhotoView>();
        private final List<Photo> photos;

        public PhotoPagerAdapter(List<Photo> photos) {
            this.photos = photos;
            // Pre-filled with nulls so set(position, ...) and get(position) work for every index
            // from the start.
            for (int i = 0; i < photos.size(); i++) {
                photoViews.add(null);
            }
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public PhotoView instantiateItem(ViewGroup container, final int position) {
            // Checked before the slot is overwritten below, or every page would look already
            // loaded.
            boolean hasInstantiated = photoViews.get(position) != null;
            // A fresh view every time, even on reload; the slot is then pointed at it so the page
            // listener resets the view actually on screen.
            PhotoView photoView = new PhotoView(container.getContext());
            photoViews.set(position, photoView);
            photoView.setScaleType(ScaleType.FIT_CENTER);
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A tap anywhere on the photo closes the viewer.
                    finish();
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            Photo photo = photos.get(position);

            // 首次加载, 先显示thumb小图, 再加载大图
            if (!hasInstantiated) {
                // The thumbnail shows behind the loading_pic placeholder while the larger display
                // image loads.
                application.displayImage(photo, ImageType.THUMB, photoView, R.drawable.loading_pic);
                application.displayImage(photo, ImageType.DISPLAY, photoView, -1,
                        new ImageLoadingListener() {
                            // Created in onLoadingStarted; each of the other three callbacks
                            // dismisses it.
                            private ProgressHUD dialog;

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                dialog = ProgressHUD.show(ViewPhotoActivity.this,
                                        getString(R.string.loading));
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
                                dialog.dismiss();
                                // onPageSelected hides the hint again when another page shows.
                                failHintTxt.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                dialog.dismiss();
                            }
                        });
            } else { // 已经加载过, 直接显示大图
                // Reloads of a page show no progress HUD and never reveal the fail hint.
                application.displayImage(photo, ImageType.DISPLAY, photoView);
            }
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view; its photoViews slot stays set, so the next build of this page
            // takes the reload path.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so identity is enough.
            return view == object;
        }
    }
}
