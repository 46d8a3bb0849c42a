/*
 * Screen for writing a post made of text, up to six photos, an optional brand and an optional tag,
 * given as model text and/or hand-tag photos. Each photo is uploaded by UploadPhotoTask as soon as
 * it is chosen, and the grid keeps the server key that comes back. Submit builds a Proto.Post from
 * the text, brand id, photo keys, hand-tag keys and model, sends it through the client and closes
 * on success. restoreState rebuilds the screen both from saved instance state and from launch
 * extras, because both use the same keys. Brand and tag choices arrive in onActivityResult.
 * Cancelling a draft asks first, and then cleanup asks the server to delete every uploaded key.
 */
package com.pritano.android.post;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.util.FileUtil;
import com.pritano.android.util.UploadUtil;
import com.pritano.android.util.Util;
import com.pritano.android.view.PhotoGridAdapter;
import com.pritano.android.view.PhotoGridAppenderAdapter;
import com.pritano.android.view.PhotoSourceDialogFragment;
import com.pritano.android.view.ProgressHUD;
import com.pritano.android.view.PromptDialog;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ComposeActivity extends CupActivity {

    /**
     * These keys name both the launch extras written by startForResult and the saved-state
     * entries, so restoreState reads either bundle the same way.
     */
    private static final String INTENT_KEY_BRAND_ID = "brand-id";
    private static final String INTENT_KEY_BRAND_NAME = "brand-name";
    private static final String INTENT_KEY_MODEL = "model";
    private static final String INTENT_KEY_PHOTOS = "photos";
    private static final String INTENT_KEY_HANDTAG = "handtag";

    /**
     * Used only in saved state, to carry the unsent text across recreation.
     */
    private static final String INTENT_KEY_TEXT_DRAFT = "content-draft";

    /**
     * Passed to the adapter through setLimit in onCreate.
     */
    private static final int PHOTO_LIMIT = 6;
    /**
     * Compared against the trimmed text. For example, "  hello  " trims to 5 characters, so
     * validatePost rejects it.
     */
    private static final int MINIMUM_CONTENT_LENGTH = 6;

    /**
     * start this activity
     * 
     * @param activity
     * @param requestCode
     * @param brandId
     *            if not left blank, prompts to user
     * @param brandName
     *            if not left blank, prompts to user
     */
    public static void startForResult(CupActivity activity, int requestCode, long brandId,
            String brandName) {
        final Intent intent = new Intent(activity, ComposeActivity.class);
        // -1 means no brand. Leaving the extra out makes restoreState fall back to -1 as well.
        if (brandId != -1) {
            intent.putExtra(INTENT_KEY_BRAND_ID, brandId);
        }
        if (brandName != null && !brandName.isEmpty()) {
            intent.putExtra(INTENT_KEY_BRAND_NAME, brandName);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * No extras are added here, so getExtras in onCreate yields null and restoreState is skipped
     * on first start.
     */
    public static void startForResult(CupFragment fragment, int requestCode) {
        final Intent intent = new Intent(fragment.getActivity(), ComposeActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    private TextView titleTxt;
    private Button cancelBtn;
    private Button submitBtn;

    private GridView photoGrid;
    /**
     * Stays null until onCreate builds it after registerListener. The listeners only use it when
     * clicked, and hasDraft checks for null.
     */
    private PhotoGridAppenderAdapter photoAdapter = null;
    /**
     * Inflated without a parent and handed to the adapter as its add-photo cell. Its click handler
     * starts the photo source dialog.
     */
    private ImageView photoAppender;

    private EditText contentEditor;

    private LinearLayout addTagBar;
    private LinearLayout chooseBrandBar;
    private TextView selectedNameTV;
    private TextView addTagInfoTV;
    private ImageView addTagThumbnailIV;
    private LinearLayout composeBottomLL;
    private View bottomView;

    private String selectedBrand = null;
    /**
     * -1 is the no-brand value. Submit leaves brandId unset in that case.
     */
    private long selectedBrandId = -1;
    /**
     * Hand-tag photos taken from the TakeTag result or from restored state. Their keys go into the
     * post on submit and into the delete call on cleanup.
     */
    private final ArrayList<PhotoGridAdapter.PhotoGridItem> handTagItems = new ArrayList<PhotoGridAdapter.PhotoGridItem>();
    private String modelInfo = null;

    /**
     * Remembered from every TakeTag result, including cancelled ones, and passed back on the next
     * launch so it reopens on the same tab.
     */
    private String takeTagInitTab = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(INTENT_KEY_TEXT_DRAFT, contentEditor.getText().toString());
        outState.putParcelableArrayList(INTENT_KEY_PHOTOS, photoAdapter.getItems());
        if (selectedBrand != null) {
            outState.putString(INTENT_KEY_BRAND_NAME, selectedBrand);
        }
        // The brand id is always written, even as -1, while the name and model are written only
        // when set. restoreState's containsKey checks therefore show what was actually chosen.
        outState.putLong(INTENT_KEY_BRAND_ID, selectedBrandId);
        outState.putParcelableArrayList(INTENT_KEY_HANDTAG, handTagItems);
        if (modelInfo != null) {
            outState.putString(INTENT_KEY_MODEL, modelInfo);
        }
    }

    private void restoreState(Bundle inState) {
        if (inState.containsKey(INTENT_KEY_PHOTOS)) {
            // Needs photoAdapter to exist already, which is why onCreate calls restoreState only
            // after creating the adapter.
            photoAdapter.addPhotos(inState.<PhotoGridAdapter.PhotoGridItem> getParcelableArrayList(INTENT_KEY_PHOTOS));
        }

        if (inState.containsKey(INTENT_KEY_TEXT_DRAFT)) {
            contentEditor.setText(inState.getString(INTENT_KEY_TEXT_DRAFT));
        }

        if (inState.containsKey(INTENT_KEY_MODEL)) {
            modelInfo = inState.getString(INTENT_KEY_MODEL);
        }

        if (inState.containsKey(INTENT_KEY_HANDTAG)) {
            // Appends to the list. restoreState runs once per creation on a fresh list, so nothing
            // is doubled.
            handTagItems.addAll(inState.<PhotoGridAdapter.PhotoGridItem> getParcelableArrayList(INTENT_KEY_HANDTAG));
        }

        // A missing entry gives -1, meaning no brand.
        selectedBrandId = inState.getLong(INTENT_KEY_BRAND_ID, -1);
        if (inState.containsKey(INTENT_KEY_BRAND_NAME)) {
            selectedBrand = inState.getString(INTENT_KEY_BRAND_NAME);
            selectedNameTV.setText(selectedBrand);
        }

        // Refreshes the tag bar from whatever model text and hand tags were just restored.
        showTagInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose);

        photoAppender = (ImageView) getLayoutInflater().inflate(R.layout.compose_add_photo, null,
                false);

        locateView();

        setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));
        initData();
        registerListener();

        // The adapter is created after registerListener. This works because the listeners look up
        // photoAdapter only when an event fires.
        photoAdapter = new PhotoGridAppenderAdapter(this, application, photoAppender);
        photoAdapter.setLimit(PHOTO_LIMIT);
        photoGrid.setAdapter(photoAdapter);

        // Saved state takes precedence over the launch extras, so a recreated screen keeps the
        // user's edits rather than the brand it was first opened with.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            final Bundle inState = getIntent().getExtras();
            if (inState != null) {
                restoreState(inState);
            }
        }
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The brand result is applied whenever data carries extras, without checking resultCode. A
        // missing id gives -1, and a missing name sets a null label.
        case RequestCode.RESULT_CODE_CHOOSE_BRAND:
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    selectedBrandId = bundle.getLong("selected_brand_id", -1);
                    selectedBrand = bundle.getString("selected_brand_name");
                    selectedNameTV.setText(selectedBrand);
                }
            }
            break;
        case RequestCode.COMPOSE_TAKE_TAG:
            // On success, the hint is made visible and the thumbnail hidden first. showTagInfo
            // then decides what is finally shown from the new model and hand tags.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    addTagInfoTV.setVisibility(View.VISIBLE);
                    addTagThumbnailIV.setVisibility(View.GONE);
                    if (bundle.containsKey(TakeTagActivity.INTENT_KEY_MODEL)) {
                        modelInfo = bundle.getString(TakeTagActivity.INTENT_KEY_MODEL);
                    }
                    if (bundle.containsKey(TakeTagActivity.INTENT_KEY_HANDTAG)) {
                        // The list is cleared before refilling, so the returned hand tags replace
                        // the old selection instead of adding to it.
                        handTagItems.clear();
                        handTagItems.addAll(bundle.<PhotoGridAdapter.PhotoGridItem> getParcelableArrayList(TakeTagActivity.INTENT_KEY_HANDTAG));
                    }
                    showTagInfo();

                    if (bundle.containsKey(TakeTagActivity.INTENT_KEY_INIT_TAB)) {
                        takeTagInitTab = bundle.getString(TakeTagActivity.INTENT_KEY_INIT_TAB);
                    }
                }
            } else {
                // On cancel, only the tab is remembered, and the existing model and hand tags are
                // kept.
                if (data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey(TakeTagActivity.INTENT_KEY_INIT_TAB)) {
                        takeTagInitTab = bundle.getString(TakeTagActivity.INTENT_KEY_INIT_TAB);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Uploads one photo in the background and blocks on the upload future there. Back on the UI
     * thread, it either adds a grid item holding the display address and the returned key, or
     * shows a failure dialog. The HUD is shown in onPreExecute and dismissed in onPostExecute.
     */
    private class UploadPhotoTask extends AsyncTask<Void, Integer, String> {

        private ProgressHUD hud;
        private Exception exception = null;
        private final String displayUrl;
        private final String uploadUrl;
        /**
         * When true, the uploaded local file is removed once the upload succeeds. The grid shows
         * displayUrl, which stays.
         */
        private boolean isDelete = false;

        UploadPhotoTask(String displayUrl, String uploadUrl, boolean isDelete) {
            this.displayUrl = displayUrl;
            this.uploadUrl = uploadUrl;
            this.isDelete = isDelete;
        }

        /**
         * Used for camera photos, where the same address is both displayed and uploaded.
         */
        UploadPhotoTask(String picUrl, boolean isDelete) {
            this.uploadUrl = picUrl;
            this.displayUrl = picUrl;
            this.isDelete = isDelete;
        }

        @Override
        protected void onPreExecute() {
            this.hud = ProgressHUD.show(ComposeActivity.this,
                    ComposeActivity.this.getString(R.string.uploading));
        }

        @Override
        protected String doInBackground(Void... params) {
            String photoKey = null;
            ListenableFuture<Proto.UploadImageResponse> future = UploadUtil.upload(application,
                    uploadUrl, Constants.ImageCategory.PHOTO);

            try {
                // get() blocks the worker thread until the upload ends. Any failure, interruption
                // included, is stored in exception, and photoKey stays null.
                photoKey = future.get().getName();
            } catch (Exception e) {
                exception = e;
                Clog.e(Log.getStackTraceString(exception));
            }
            return photoKey;
        }

        @Override
        protected void onPostExecute(String photoKey) {
            hud.dismiss();
            // Success is judged only by exception being null. The item added pairs displayUrl with
            // the server key, not with the uploaded file.
            if (exception == null) {
                photoAdapter.addPhoto(new PhotoGridAdapter.PhotoGridItem(displayUrl, photoKey));
                if (isDelete) {
                    // strip the "file://" prefix to get the local path
                    File upImagePath = new File(uploadUrl.substring(7));
                    upImagePath.delete();
                }
            } else {
                final PromptDialog dialog = new PromptDialog(ComposeActivity.this,
                        R.style.ProgressHUD);
                dialog.showSingle(R.string.compose_upload_photo_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy on every destroy, including recreation. That is safe only
        // because uploaded photos are tracked by server key, not by temp file.
        FileUtil.clearFileOrDirectory(CupApplication.CAMERA_PHOTO_DIR + "/temp", false);
    }

    @Override
    protected void locateView() {
        cancelBtn = (Button) findViewById(R.id.btn_back);
        submitBtn = (Button) findViewById(R.id.btn_right_in_title);
        titleTxt = (TextView) findViewById(R.id.tv_title);
        photoGrid = (GridView) findViewById(R.id.compose_photos);
        contentEditor = (EditText) findViewById(R.id.compose_content);
        addTagBar = (LinearLayout) findViewById(R.id.compose_add_tag_bar);
        addTagInfoTV = (TextView) findViewById(R.id.compose_add_tag_hint);
        chooseBrandBar = (LinearLayout) findViewById(R.id.compose_choose_band_bar);
        selectedNameTV = (TextView) findViewById(R.id.compose_select_brand_hint);
        addTagThumbnailIV = (ImageView) findViewById(R.id.compose_add_tag_model_thumbnail);
        composeBottomLL = (LinearLayout) findViewById(R.id.compose_bottom_ll);
        bottomView = findViewById(R.id.compose_bottom_view);

    }

    @Override
    protected void registerListener() {
        // rect is reused on every layout pass instead of being allocated each time.
        final Rect rect = new Rect();
        final View rootview = getWindow().getDecorView();
        // hide the bottom bar while the soft keyboard is shown
        rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                rootview.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.bottom - rect.top;
                // The bar hides when the visible frame is at least 150 pixels shorter than
                // screenHeight. For example, 1920 − 1100 = 820 hides it, and 1920 − 1850 = 70
                // shows it.
                if (screenHeight - visibleHeight >= 150) {
                    composeBottomLL.setVisibility(View.GONE);
                } else {
                    composeBottomLL.setVisibility(View.VISIBLE);
                }
            }
        });
        photoAppender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isNoNetwork already shows its own dialog, so this just returns.
                if (isNoNetwork()) {
                    return;
                }
                final PhotoSourceDialogFragment dialog = new PhotoSourceDialogFragment();
                dialog.setOnPhotoReadyListener(new PhotoSourceDialogFragment.OnPhotoReadyListener() {

                    @Override
                    public void onCameraPhotoReady(String path, boolean isDelete) {
                        // Blank or null paths are ignored without starting a task.
                        if (path == null || path.trim().isEmpty()) {
                            return;
                        }
                        UploadPhotoTask task = new UploadPhotoTask(path, isDelete);
                        // The thread-pool executor lets several uploads run at once instead of one
                        // after another. Each task shows its own HUD.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onPickPhotoReady(String displayUrl, String uploadUrl,
                            boolean isDeleteDst) {
                        if (uploadUrl == null || uploadUrl.trim().isEmpty()) {
                            return;
                        }
                        UploadPhotoTask task = new UploadPhotoTask(displayUrl, uploadUrl,
                                isDeleteDst);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialog.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only taps whose position differs from getCount() open the delete prompt.
                if (position != photoAdapter.getCount()) {
                    final PromptDialog dialog = new PromptDialog(ComposeActivity.this,
                            R.style.ProgressHUD);
                    // The first listener and label are the cancel choice, and the second pair is
                    // the confirm choice.
                    dialog.showDouble(R.string.confirm_delete_photo, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, R.string.cancel, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The server delete is sent and forgotten, since both callbacks are
                            // empty. The key is read from the item before delete(position) removes
                            // it, so these two steps must stay in this order.
                            application.getClient()
                                    .deletePhoto(
                                            Constants.ImageCategory.PHOTO,
                                            Arrays.asList(photoAdapter.getItem(position).key),
                                            new ProtoResponseHandler.StatusResponseHandler() {

                                                @Override
                                                protected void processResponse() {
                                                }

                                                @Override
                                                protected void processError(VolleyError error) {
                                                }
                                            });
                            photoAdapter.delete(position);
                        }
                    }, R.string.confirm);
                }
            }
        });
        addTagBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current tag state and last tab, so the tag screen opens on the
                // previous selection.
                TakeTagActivity.start(ComposeActivity.this, modelInfo, handTagItems, takeTagInitTab);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPublish();
            }
        });

        chooseBrandBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ComposeActivity.this, ChooseBrandActivity.class);
                startActivityForResult(intent, RequestCode.RESULT_CODE_CHOOSE_BRAND);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Submit checks, in order, that the user is logged in, that there is a network and
                // that the text is long enough. Each failed check shows its own dialog and stops.
                if (!application.getClient().loggedOn()) {
                    final PromptDialog dialog = new PromptDialog(ComposeActivity.this,
                            R.style.ProgressHUD);
                    dialog.showSingle(R.string.not_login);
                    return;
                }

                if (isNoNetwork()) {
                    return;
                }

                if (!validatePost()) {
                    return;
                }

                final Proto.Post.Builder post = Proto.Post.newBuilder();
                // The logged-on user id is narrowed to int for the post's uid.
                post.setUid(application.getClient().getLoggedOnUserId().intValue());
                post.setDesc(contentEditor.getText().toString());
                if (selectedBrandId != -1) {
                    post.setBrandId(selectedBrandId);
                }

                // Only photos that finished uploading are in the adapter, so every key added here
                // came back from the server.
                for (final PhotoGridAdapter.PhotoGridItem item : photoAdapter.getItems()) {
                    post.addPhotoKey(item.key);
                }

                for (final PhotoGridAdapter.PhotoGridItem item : handTagItems) {
                    post.addHandTagKey(item.key);
                }

                if (modelInfo != null) {
                    post.setModelInfo(modelInfo);
                }

                // On success, the HUD closes, a toast shows and the screen finishes. On error, the
                // screen stays open so the user can resubmit.
                final ProgressHUD dialog = ProgressHUD.show(ComposeActivity.this,
                        getString(R.string.compose_waiting));

                application.getClient().submitPost(post.build(), new ProtoResponseHandler.SubmitPostHandler() {
                    @Override
                    protected void processResponse() {
                        dialog.dismiss();
                        showToast(R.string.compose_success);
                        finish();
                    }

                    @Override
                    protected void processError(VolleyError err) {
                        dialog.dismiss();
                        showToast(R.string.compose_failed);
                    }
                });
            }

            private boolean validatePost() {
                boolean flag = true;
                if (contentEditor.getText().toString().trim().length() < MINIMUM_CONTENT_LENGTH) {
                    final PromptDialog dialog = new PromptDialog(ComposeActivity.this,
                            R.style.ProgressHUD);
                    dialog.showSingle(R.string.compose_msg_too_short);
                    flag = false;
                }
                return flag;
            }
        });
    }

    private void initData() {
        if (cancelBtn != null) {
            cancelBtn.setText(getString(R.string.cancel));
        }
        if (submitBtn != null) {
            submitBtn.setText(R.string.send);
        }
        if (titleTxt != null) {
            titleTxt.setText(R.string.compose_title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through cancelPublish, so leaving with a draft asks first and cleans up
        // uploaded photos. Other keys only reach the false return.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelPublish();
        }
        return false;
    }

    private void cancelPublish() {
        // Choosing "yes" deletes the uploads and finishes. Choosing "no" only closes the dialog
        // and keeps the draft.
        if (hasDraft()) {
            final PromptDialog dialog = new PromptDialog(ComposeActivity.this,
                    R.style.ProgressHUD);
            dialog.showDouble(R.string.compose_cancel_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    cleanup();
                    finish();
                }
            }, R.string.yes);
        } else {
            cleanup();
            finish();
        }
    }

    private void cleanup() {
        // Photo and hand-tag keys are gathered into one list, so a single delete request covers
        // every upload. The request is skipped when the list is empty, and its result is ignored.
        final List<String> keys = new ArrayList<String>();
        for (final PhotoGridAdapter.PhotoGridItem item : photoAdapter.getItems()) {
            keys.add(item.key);
        }

        for (final PhotoGridAdapter.PhotoGridItem item : handTagItems) {
            keys.add(item.key);
        }

        if (!keys.isEmpty()) {
            application.getClient().deletePhoto(Constants.ImageCategory.PHOTO, keys, new ProtoResponseHandler.StatusResponseHandler() {
                @Override
                protected void processResponse() {
                }

                @Override
                protected void processError(VolleyError error) {
                }
            });
        }
    }

    private boolean hasDraft() {
        // Any one of these counts as a draft: non-blank text, non-blank model text, more than one
        // grid entry, or any hand tag. Text of only spaces with nothing else gives false.
        return (!contentEditor.getText().toString().trim().isEmpty())
                || (modelInfo != null && !modelInfo.trim().isEmpty())
                || (photoAdapter != null && photoAdapter.getCount() > 1) || !handTagItems.isEmpty();
    }

    private void showTagInfo() {
        // Model text takes precedence over hand tags. The thumbnail appears only when there is no
        // model text but there are hand tags, and it shows the first hand tag's image.
        if (modelInfo != null && !modelInfo.isEmpty()) {
            addTagThumbnailIV.setVisibility(View.GONE);
            addTagInfoTV.setText(modelInfo);
        } else {
            if (handTagItems.size() > 0) {
                addTagInfoTV.setVisibility(View.GONE);
                PhotoGridAdapter.PhotoGridItem sampleItem = handTagItems.get(0);
                addTagThumbnailIV.setVisibility(View.VISIBLE);
                application.displayImage(sampleItem.url, addTagThumbnailIV,
                        R.drawable.loading_pic);
            } else {
                addTagThumbnailIV.setVisibility(View.GONE);
                addTagInfoTV.setText(R.string.compose_add_tag_btn);
            }
        }
    }

    /**
     * Returns true, after showing its own dialog, only when the network type is NO_NETWORK.
     * Callers therefore just return.
     */
    private boolean isNoNetwork() {
        boolean flag = false;
        final Proto.NetworkType type = Util.getNetworkType(ComposeActivity.this);
        if (Proto.NetworkType.NO_NETWORK == type) {
            new PromptDialog(ComposeActivity.this, R.style.ProgressHUD)
                    .showSingle(R.string.network_interrupt_content);
            flag = true;
        }
        return flag;
    }
}
