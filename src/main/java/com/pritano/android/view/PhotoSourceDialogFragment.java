package com.pritano.android.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks whether a photo comes from the camera or the gallery, starts that screen itself and takes
 * its result itself, so the host needs no onActivityResult for it. The listener gets file://
 * URIs:
 * - camera: the photo file taken under CupApplication.CAMERA_PHOTO_DIR, which stays
 *   (isDelete false);
 * - gallery: a temporary copy to upload, which may be deleted after the upload (isDelete true),
 *   and a file to display that stays: the picked file itself when it can be read directly, else a
 *   second copy under CAMERA_PHOTO_DIR.
 * The dialog closes once the result has been handed on, or when nothing came back.
 */
public class PhotoSourceDialogFragment extends DialogFragment implements View.OnClickListener {

	public interface OnPhotoReadyListener {
		void onCameraPhotoReady(String url, boolean isDelete);

		void onPickPhotoReady(String displayUrl, String uploadUrl, boolean isDelete);
	}

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final String STATE_CAMERA_PATH = "camera-path";
	private static final String FILE_SCHEME = "file://";

	private OnPhotoReadyListener listener;
	/**
	 * The file the camera was asked to write; kept across recreation of the host.
	 */
	private String cameraPath;

	public void setOnPhotoReadyListener(OnPhotoReadyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.DialogSlideAnim);
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_source_dialog, container, false);
		view.findViewById(R.id.photo_dialog_camera_btn).setOnClickListener(this);
		view.findViewById(R.id.photo_dialog_gallery_btn).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		return view;
	}

	/**
	 * The dialog sits at the bottom of the screen, full width.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog() == null ? null : getDialog().getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.BOTTOM;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CAMERA_PATH, cameraPath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_dialog_camera_btn:
			takePhoto();
			break;
		case R.id.photo_dialog_gallery_btn:
			pickPhoto();
			break;
		default:
			dismiss();
			break;
		}
	}

	private CupApplication getCupApplication() {
		return (CupApplication) getActivity().getApplication();
	}

	private void takePhoto() {
		// isSdAvailable shows its own toast when storage is missing.
		if (!getCupApplication().isSdAvailable()) {
			dismiss();
			return;
		}
		File file = getCupApplication().genePhotoFile();
		cameraPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startForResult(intent, REQUEST_CAMERA);
	}

	private void pickPhoto() {
		if (!getCupApplication().isSdAvailable()) {
			dismiss();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * The dialog stays added while the other screen runs; a removed fragment would not get the
	 * result.
	 */
	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.photo_pick_failed, Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA) {
			onCameraResult(resultCode);
		} else if (requestCode == REQUEST_GALLERY) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				onPickResult(data.getData());
			}
		}
		dismissAllowingStateLoss();
	}

	/**
	 * Only a photo the camera actually wrote is handed on; an empty or missing file is removed.
	 */
	private void onCameraResult(int resultCode) {
		if (cameraPath == null) {
			return;
		}
		File file = new File(cameraPath);
		if (resultCode == Activity.RESULT_OK && file.length() > 0) {
			if (listener != null) {
				listener.onCameraPhotoReady(FILE_SCHEME + cameraPath, false);
			}
		} else {
			file.delete();
		}
		cameraPath = null;
	}

	private void onPickResult(Uri uri) {
		CupApplication application = getCupApplication();
		File uploadFile = new File(application.geneRandomTempPhotoFilePath());
		File displayFile = null;
		try {
			copy(uri, uploadFile);
			String pickedPath = readablePath(uri);
			if (pickedPath != null) {
				displayFile = new File(pickedPath);
			} else {
				displayFile = application.genePhotoFile();
				copy(Uri.fromFile(uploadFile), displayFile);
			}
		} catch (IOException e) {
			Clog.e("Failed to copy the picked photo: " + e.getMessage());
			uploadFile.delete();
			if (displayFile != null) {
				displayFile.delete();
			}
			Toast.makeText(getActivity(), R.string.photo_pick_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (listener != null) {
			listener.onPickPhotoReady(FILE_SCHEME + displayFile.getAbsolutePath(),
					FILE_SCHEME + uploadFile.getAbsolutePath(), true);
		}
	}

	/**
	 * The picked photo's own file when it can be read directly (a file:// URI, or a media entry
	 * whose data path is readable), else null.
	 */
	private String readablePath(Uri uri) {
		String path = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
			} catch (RuntimeException e) {
				path = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return path != null && new File(path).canRead() ? path : null;
	}

	private void copy(Uri from, File to) throws IOException {
		InputStream in = getActivity().getContentResolver().openInputStream(from);
		if (in == null) {
			throw new IOException("No content at " + from);
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
