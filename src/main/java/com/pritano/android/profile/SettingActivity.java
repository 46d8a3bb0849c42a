/*
 * Runs the settings screen, which shows the signed-in user's avatar and nickname from the server
 * and offers password, feedback, about, cache clearing, update check, logout, nickname change and
 * avatar change. onCreate finds the views, wires the click listeners, takes the application object
 * and then loads the profile, and onStart loads it again on every return to the screen. The loaded
 * user is kept in a field that the nickname buttons need. An avatar change goes from a
 * photo-source dialog to a background task that uploads the image and then writes its returned
 * name into the profile.
 */
package com.pritano.android.profile;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.DataStore;
import com.pritano.android.profile.setting.ChangeNickActivity;
import com.pritano.android.util.DataCleanManager;
import com.pritano.android.util.FileUtil;
import com.pritano.android.util.UploadUtil;
import com.pritano.android.util.Util;
import com.pritano.android.view.PhotoSourceDialogFragment;
import com.pritano.android.view.ProgressHUD;
import com.pritano.android.view.PromptDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.io.File;

import org.json.JSONObject;

public class SettingActivity extends CupActivity {	
	private static final String TAG = SettingActivity.class.getSimpleName();	
	/**
	 * Assigned in initData; every network call and image display here goes through it, so it stays
	 * null until onCreate has run initData.
	 */
	protected CupApplication application;
	
	private ImageView avatarImg;
	private TextView nickTxt;
	private Button backBtn;
	private TextView titleTV;	
	private Button changePwdBtn;
	private Button feedbackBtn;
	private Button cacheBtn;
	private Button updateBtn;
	private Button ratingBtn;
	private Button logoutBtn;
	private LinearLayout changeAvatarLL;
	private Button changeAvatarBtn;
	private LinearLayout changeNickLL;
	private Button changeNickBtn;
	private Button aboutBtn;
	
	/**
	 * Holds the response from the last check that reported an update, so the dialog button
	 * listener can start that download later.
	 */
	private UpdateResponse g_updateInfo;	
	/**
	 * Null until the first profile response arrives, and left unchanged by a failed request; the
	 * nickname buttons ignore taps while it is null.
	 */
	private Proto.User user;
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Clears the temp folder under the camera photo directory each time the activity is
		// destroyed, with false passed rather than the true used when clearing the cache.
		FileUtil.clearFileOrDirectory(CupApplication.CAMERA_PHOTO_DIR+"/temp", false);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the slide-right animation replaces the default closing
		// transition, mirroring the slide-left set in onCreate.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * The result goes back to the given fragment under this request code, which is how it learns
	 * of a logout.
	 */
	public static void start(Fragment parent) {
		Intent intent = new Intent(parent.getActivity(), SettingActivity.class);
		parent.startActivityForResult(intent, RequestCode.SETTING_LOGOUT);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		locateView();
		registerListener();
		// Must come before refresh, because refresh calls through the application field that this
		// assigns.
		initData();
		refresh();
		
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Fetches the profile again each time the screen becomes visible, so a nickname changed on
		// another screen shows on return; on first launch both onCreate and onStart fetch it.
		refresh();
	}
	
	@Override
	protected void locateView() {		
		avatarImg = (ImageView) findViewById(R.id.setting_avatar_img);
		nickTxt = (TextView) findViewById(R.id.setting_nickname);
		changePwdBtn = (Button) findViewById(R.id.setting_change_password);
		cacheBtn = (Button) findViewById(R.id.setting_clear_cache);
		feedbackBtn = (Button) findViewById(R.id.setting_feedback);
		updateBtn = (Button) findViewById(R.id.setting_auto_update);
		ratingBtn = (Button) findViewById(R.id.setting_give_rating);
		logoutBtn = (Button) findViewById(R.id.setting_logout);
		changeAvatarLL = (LinearLayout) findViewById(R.id.setting_change_avatar);
		changeAvatarBtn = (Button) findViewById(R.id.setting_change_avatar_btn);

		backBtn = (Button) findViewById(R.id.btn_back);
		titleTV = (TextView) findViewById(R.id.tv_title);

		changeNickLL = (LinearLayout) findViewById(R.id.setting_change_nick);
		changeNickBtn = (Button) findViewById(R.id.setting_change_nick_btn);
		aboutBtn = (Button) findViewById(R.id.setting_about_pritano);
		
	}

	@Override
	protected void registerListener() {
		
		backBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		cacheBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Disabled before the clear starts, so a second tap cannot launch another clear
				// while one is running.
				cacheBtn.setEnabled(false);
				clearAppCache();

			}
		});
		
		aboutBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AboutActivity.start(SettingActivity.this);
			}
		});
		
		changePwdBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Shows the no-network dialog and stops here, since the password screen is not
				// opened while offline.
				if (isNoNetwork()) {
					return;
				}
				ChangePasswordActivity.start(SettingActivity.this);				
			}
		});
		
		feedbackBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isNoNetwork()) {
					return;
				}
				FeedbackActivity.start(SettingActivity.this);						
			}
		});
		
		updateBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isNoNetwork()) {
					return;
				}	
				// Stays disabled during the check; umengCheck turns it back on for the Yes,
				// NoneWifi and Timeout outcomes.
				updateBtn.setEnabled(false);
				ProgressHUD hud = ProgressHUD.show(SettingActivity.this, getString(R.string.update_checking));
				umengCheck(hud);				
			}
		});
		
		logoutBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// RESULT_OK is set only when logout succeeds, so the caller of start() can react
				// to RequestCode.SETTING_LOGOUT.
				if (application.getClient().logout()) {
					setResult(RESULT_OK);
					finish();				
				} else {
					Clog.e("Failed to logout");
				}	
			}
		});
		
		changeAvatarLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				changeAvatarHandler();
			}
		});
		
		changeAvatarBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				changeAvatarHandler();				
			}
		});
		
		changeNickLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both offline and not-yet-loaded cases are ignored, because the nickname screen
				// is started with the loaded user.
				if (isNoNetwork() || user == null) {
					return;
				}
				ChangeNickActivity.start(SettingActivity.this, user);					
			}
		});
		
		changeNickBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isNoNetwork() || user == null) {
					return;
				}
				ChangeNickActivity.start(SettingActivity.this, user);				
			}
		});
	}
	/**
	 * Has the side effect of showing a prompt dialog when offline, so callers only need to return
	 * on true.
	 */
	private boolean isNoNetwork() {
		if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {		
			new PromptDialog(this, R.style.ProgressHUD)
				.showSingle(R.string.network_interrupt_content);
			return true;
		}
		return false;
	}
	public void umengCheck(final ProgressHUD hud) {
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码

		// With automatic popups off, the listener below decides what to show and opens the update
		// dialog itself only when an update exists.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			public void onUpdateReturned(final int updateStatus, final UpdateResponse updateInfo) {
				// The outcome is handled 500 ms later through a Handler on the calling thread's
				// looper, so the progress HUD stays up briefly before it is dismissed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hud.dismiss();
						switch (updateStatus) {
						
						case UpdateStatus.Yes: 
							UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
							g_updateInfo = updateInfo;
							updateBtn.setEnabled(true);
							break;
						case UpdateStatus.No:
							showToast(R.string.update_already_latest, updateBtn);
							break;
						case UpdateStatus.NoneWifi:
						// Both fall through to the shared break after re-enabling the button, so
						// the user can retry the check.
						case UpdateStatus.Timeout: 
							updateBtn.setEnabled(true);
						default:
							break;
						}
					}
				}, 500L);				
				
			}
			
		});

		// Only the Update button starts a download, using the response saved when the check
		// returned Yes; any other button does nothing.
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

			@Override
			public void onClick(int status) {
				switch (status) {
				case UpdateStatus.Update:
					UmengUpdateAgent.startDownload(SettingActivity.this, g_updateInfo);
					break;
				default:
					break;
				}
			}
		});
		// Starts the check; the listeners are set first so the result reaches them.
		UmengUpdateAgent.update(this);
	}
	
	private void changeAvatarHandler() {
		if (isNoNetwork()) {
			return;
		}
		
		PhotoSourceDialogFragment dialog = new PhotoSourceDialogFragment();
		dialog.setOnPhotoReadyListener(new PhotoSourceDialogFragment.OnPhotoReadyListener() {
			
			@Override
			public void onPickPhotoReady(String displayUrl, String uploadUrl, boolean isDelete) {
				// A picked photo has separate display and upload paths; a null or blank upload
				// path is ignored and no task runs.
				if (uploadUrl != null && !uploadUrl.trim().isEmpty()) {
					ChangeAvatarTask task = new ChangeAvatarTask(displayUrl, uploadUrl, isDelete);
					// Uses the thread-pool executor so the upload runs alongside other AsyncTasks
					// instead of waiting in the default serial queue.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}			
			}
			
			@Override
			public void onCameraPhotoReady(String url, boolean isDelete) {
				if (url != null && !url.trim().isEmpty()) {
					ChangeAvatarTask task = new ChangeAvatarTask(url, isDelete);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		dialog.show(getFragmentManager().beginTransaction(), "photo-source-dialog");					
	}
	
	private void initData() {
		application = (CupApplication)getApplication();
		if (titleTV != null) {
			titleTV.setText(getString(R.string.setting_title));
		}
	}
	
	private void assignData(Proto.User user, DataStore dataStore) {
		// The avatar photo is looked up in the local data store by the user's photo key, and
		// default_avatar is passed with it for display.
		Proto.Photo avatar = dataStore.getPhotoByKey(user.getPhotoKey());
		
		application.displayImage(avatar, Proto.Photo.ImageType.AVATAR, 
				avatarImg, R.drawable.default_avatar);

		nickTxt.setText(user.getNickname());
	}
	
	private void refresh() {
		application.getClient().getPersonalProfile(new ProtoResponseHandler.GetPersonalProfileHandler() {
			
			@Override
			protected void processResponse() {		
				Proto.GetProfileResponse profileResponse = getResponse();
				// Stored in the field so the nickname buttons have a user to pass on.
				user = profileResponse.getUser();
				assignData(user, dataStore);			
			}
			
			@Override
			protected void processError(VolleyError error) {			
				// Only a toast is shown; the views and the user field keep their previous values.
				showToast(R.string.api_error_network);
			}
		});		
	}
	
	private void clearAppCache() {
	
		new AsyncTask<Void, Void, Void>() {
			private ProgressHUD dialog;
			private Exception exception = null;

			@Override
			protected void onPreExecute() {

				dialog = ProgressHUD.show(SettingActivity.this, getString(R.string.waiting));
			



			}

			@Override
			protected Void doInBackground(Void... params) {
				try {				
					// Sums the sizes of the files dir, the cache dir and, when the version check
					// allows, the external cache dir before anything is deleted.
					long cacheSize = 0;
					File filesDir = getFilesDir();
					File cacheDir = getCacheDir();
					cacheSize += DataCleanManager.getDirSize(filesDir);
					cacheSize += DataCleanManager.getDirSize(cacheDir);

					// The external cache directory is read and cleared only when the version check
					// against FROYO passes.
					if (DataCleanManager.isMethodsCompat(android.os.Build.VERSION_CODES.FROYO)) {
						File externalCacheDir = DataCleanManager.getExternalCacheDir(SettingActivity.this);
						cacheSize += DataCleanManager.getDirSize(externalCacheDir);
						DataCleanManager.clearCacheFolder(externalCacheDir, System.currentTimeMillis());
					}

					if (cacheSize > 0) DataCleanManager.formatFileSize(cacheSize);

					DataCleanManager.cleanInternalCache(application);
					DataCleanManager.cleanExternalCache(application);
					DataCleanManager.cleanDatabases(application);
					DataCleanManager.cleanFiles(application);
					// The cache dir is cleared once more after the other clean calls, this time
					// passing the current time.
					DataCleanManager.clearCacheFolder(getCacheDir(), System.currentTimeMillis());
					FileUtil.clearFileOrDirectory(CupApplication.CAMERA_PHOTO_DIR, true);

					// clear image cache
					application.clearImageCache();

				} catch (Exception e) {
					// Any failure skips the remaining steps and is kept in the exception field, so
					// onPostExecute shows the failure toast.
					Clog.e(TAG, e.getMessage());
					exception = e;
				}
			
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The same 500 ms delay as the update check, so the waiting HUD does not vanish at
				// once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (exception == null) {
							showToast(R.string.cache_clear_successful, cacheBtn);
						
						} else {
							showToast(R.string.cache_clear_failure, cacheBtn);				  
						
						}		
					}				  
				}, 500L);	
							  
			}
		}.execute();
	}
	
	/**
	 * Uploads the chosen image, then writes its server name into the profile's icon field, and
	 * blocks its background thread on futures until both steps finish.
	 */
	class ChangeAvatarTask extends AsyncTask<Void, Integer, String> {
		private ProgressHUD hud;
		private Exception exception = null;

		private final String uploadUrl;
		private final String displayUrl;
		private final boolean isDelete;

		/**
		 * Used for camera photos, where the same path is both shown and uploaded.
		 */
		public ChangeAvatarTask(String desUrl, boolean isDeleteDes) {
			uploadUrl = desUrl;
			displayUrl = desUrl;
			isDelete = isDeleteDes;
		}
		
		public ChangeAvatarTask(String srcUrl, String desUrl, boolean isDeleteDes) {
			displayUrl = srcUrl;
			uploadUrl = desUrl;
			isDelete = isDeleteDes;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {								
				// The HUD is created on the main thread because doInBackground runs off it; the
				// post is asynchronous, so it appears while the upload is already under way.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						hud = ProgressHUD.show(SettingActivity.this, getString(R.string.avatar_changing));
					}
				});
					
				ListenableFuture<Proto.UploadImageResponse> uploadFuture =				
					UploadUtil.upload(application, uploadUrl, Constants.ImageCategory.AVATAR);

				JSONObject json = new JSONObject();				
				// get() blocks until the upload completes; a failed upload throws here, which
				// skips the profile update and lands in the catch.
				json.put("icon", uploadFuture.get().getName());		
				
				// Turns the callback into a blocking wait: success sets true and an error sets the
				// VolleyError, so get() either returns or throws into the catch.
				final SettableFuture<Boolean> latch = SettableFuture.create();
				application.getClient().updatePersonalProfile(application.getClient().getLoggedOnUserId(),
						json, new ProtoResponseHandler.StatusResponseHandler() {

							@Override
							protected void processResponse() {
								latch.set(true);
							}

							@Override
							protected void processError(VolleyError error) {
								latch.setException(error);
							}
				});
				latch.get();
			} catch (Exception e) {
				exception = e;
				Clog.e(Log.getStackTraceString(exception));
			}

			// The returned value is always null; success or failure is reported through the
			// exception field.
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			hud.dismiss();
			if (exception == null) {
				if (isDelete) {
					// The first seven characters of uploadUrl are dropped before it is used as a
					// file path. The file is removed only after a successful change; on failure it
					// is kept. The avatar is shown from displayUrl, which this leaves in place.
					File upImagePath = new File(uploadUrl.substring(7));
					upImagePath.delete();
				}			
				// Shows the local image from displayUrl rather than fetching the uploaded copy
				// from the server.
				application.displayImage(displayUrl, avatarImg);
				showToast(R.string.change_avatar_success);
			} else {
				showToast(R.string.change_avatar_failed);
			}
		}		
	}
	
}
