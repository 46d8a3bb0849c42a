/*
 * Manages up to six hand-tag photos in a grid. Each photo the user takes or picks is uploaded by
 * an UploadTask, and the key the server returns is stored with a local path in the grid adapter.
 * Tapping an item asks for confirmation, sends a server delete for its key and removes it at once.
 * The grid can be prefilled from a bundle given through setBundle, and getHandTags hands the
 * adapter's current items to the host. The temp folder under the camera photo directory is cleared
 * when the fragment is destroyed.
 */
package com.pritano.android.post;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.FileUtil;
import com.pritano.android.util.UploadUtil;
import com.pritano.android.util.Util;
import com.pritano.android.view.PhotoGridAdapter;
import com.pritano.android.view.PhotoSourceDialogFragment;
import com.pritano.android.view.ProgressHUD;
import com.pritano.android.view.PromptDialog;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class TakeHandTagFragment extends CupFragment {
	/**
	 * Compared with the number of items already in the grid when the camera area is tapped.
	 */
	private static final int PHOTO_LIMIT = 6;
	private LinearLayout cameraLL;
	private GridView photoGrid;
	private PhotoGridAdapter photoAdapter;
	private Bundle mBundle;

	/**
	 * This must be called before onActivityCreated for a TakeTagActivity.INTENT_KEY_HANDTAG list in
	 * the bundle to prefill the grid.
	 */
	public void setBundle(Bundle b) {
		this.mBundle = b;
	}

	public ArrayList<PhotoGridAdapter.PhotoGridItem> getHandTags() {
		// photoAdapter is null until onActivityCreated has run.
		return this.photoAdapter.getItems();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FileUtil.clearFileOrDirectory(CupApplication.CAMERA_PHOTO_DIR
				+ "/temp", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.take_hand_tag, container, false);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity, so this must run after the layout from
		// onCreateView is attached, which this callback provides.
		locateView();
		registerListener();
		photoAdapter = new PhotoGridAdapter(getActivity(), application);
		// The bundle is read only here, so setting it after this point does not change the grid.
		if (mBundle != null && mBundle.containsKey(TakeTagActivity.INTENT_KEY_HANDTAG)) {
			photoAdapter.addPhotos(mBundle
					.<PhotoGridAdapter.PhotoGridItem> getParcelableArrayList(TakeTagActivity.INTENT_KEY_HANDTAG));
		}
		photoGrid.setAdapter(photoAdapter);
	}

	protected void locateView() {
		photoGrid = (GridView) getActivity().findViewById(
				R.id.take_hand_tag_photo_grid);
		cameraLL = (LinearLayout) getActivity().findViewById(
				R.id.take_hand_tag_camera_ll);
	}

	protected void registerListener() {
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// position is captured when the item is tapped and used only after the user
				// confirms.
				final PromptDialog dialog = new PromptDialog(getActivity(),
						R.style.ProgressHUD);
				dialog.showDouble(R.string.confirm_delete_photo,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, R.string.cancel, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The key is read inside the argument list before delete(position)
								// shifts the items. The server's answer, success or error, is
								// ignored, and the item is removed locally at once.
								application
										.getClient()
										.deletePhoto(
												Constants.ImageCategory.PHOTO,
												Arrays.asList(photoAdapter
														.getItem(position).key),
												new ProtoResponseHandler.StatusResponseHandler() {

													@Override
													protected void processResponse() {
													}

													@Override
													protected void processError(
															VolleyError error) {
													}
												});

								photoAdapter.delete(position);
							}
						}, R.string.confirm);
			}
		});

		cameraLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Network is checked before the count, and both checks happen before the source
				// dialog opens.
				if (Proto.NetworkType.NO_NETWORK == Util
						.getNetworkType(getActivity())) {
					new PromptDialog(getActivity(), R.style.ProgressHUD)
							.showSingle(R.string.network_interrupt_content);
				} else {
					if (photoAdapter.getCount() >= PHOTO_LIMIT) {
						new PromptDialog(getActivity())
								.showSingle(R.string.hangtag_photo_limit);
					} else {
						PhotoSourceDialogFragment dlg = new PhotoSourceDialogFragment();
						dlg.setOnPhotoReadyListener(new PhotoSourceDialogFragment.OnPhotoReadyListener() {
							@Override
							public void onCameraPhotoReady(String filePath,
									boolean isDelete) {
								// A camera photo is uploaded from and shown at the same path; null
								// or blank paths are dropped.
								if (filePath != null
										&& !filePath.trim().isEmpty()) {
									UploadTask task = new UploadTask(filePath,
											isDelete);
									// Tasks run on the thread pool, so several uploads can overlap
									// and finish in any order; items are appended in finishing
									// order.
									task.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								}
							}

							@Override
							public void onPickPhotoReady(String srcFilePath,
									String desFilePath, boolean isDelete) {
								if (desFilePath != null
										&& !desFilePath.trim().isEmpty()) {
									// For a picked photo the source path is shown in the grid and
									// the destination path is uploaded.
									UploadTask task = new UploadTask(
											srcFilePath, desFilePath, isDelete);
									task.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								}
							}
						});
						dlg.show(getFragmentManager().beginTransaction(),
								"dialog");
					}
				}
			}
		});
	}

	/**
	 * uploadUrl is the file sent; displayUrl is the one stored in the grid item, since the upload
	 * copy may be deleted. A camera photo uses the same path for both fields.
	 */
	private class UploadTask extends AsyncTask<Void, Integer, String> {

		private final String displayUrl;
		private final String uploadUrl;
		private ProgressHUD dialog;
		private Exception exception = null;
		/**
		 * When true, the upload copy is deleted after a successful upload.
		 */
		private boolean isDelete = false;

		UploadTask(final String displayUrl, final String uploadUrl,
				final boolean isDelete) {
			this.displayUrl = displayUrl;
			this.uploadUrl = uploadUrl;
			this.isDelete = isDelete;
		}

		UploadTask(final String fileUrl, final boolean isDelete) {
			this.uploadUrl = fileUrl;
			this.displayUrl = fileUrl;
			this.isDelete = isDelete;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressHUD.show(getCupActivity(),
					getString(R.string.uploading));
		}

		@Override
		protected String doInBackground(Void... params) {
			// future.get() blocks this background thread until the upload finishes or fails.
			ListenableFuture<Proto.UploadImageResponse> future = UploadUtil
					.upload(application, uploadUrl,
							Constants.ImageCategory.PHOTO);
			String key = null;
			try {
				Proto.UploadImageResponse result = future.get();
				key = result.getName();
			} catch (Exception e) {
				// Any failure is kept here; onPostExecute decides on this field, not on whether
				// the key is null.
				exception = e;
				Clog.e(Log.getStackTraceString(e));
			}
			return key;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress HUD is dismissed on both success and failure.
			dialog.dismiss();
			if (exception == null) {
				photoAdapter.addPhoto(new PhotoGridAdapter.PhotoGridItem(
						displayUrl, result));
				// Only the upload copy is deleted, and only after success; the file shown in the
				// grid stays.
				if (isDelete) {
					// skip the 7-character scheme prefix to get the local path
					File file = new File(uploadUrl.substring(7));
					file.delete();
				}
			} else {
				getCupActivity().showToast(R.string.take_hand_tag_upload_failed);
			}
		}
	}
}
