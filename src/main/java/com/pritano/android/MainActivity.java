/*
 * Home screen that, each time it is created, increments a launch counter kept in private
 * SharedPreferences and asks the Umeng update agent for a new version with automatic popups turned
 * off. When the agent reports an update, the app's own server is asked for the update policy for
 * the installed version name. A "mandatory" result shows a prompt whose only button starts the
 * download; otherwise the agent's dialog is shown on every fifth launch, and choosing update there
 * starts the download. The back key opens a confirmation dialog before finishing.
 */
package com.pritano.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.android.volley.VolleyError;
import com.pritano.android.base.Constants;
import com.pritano.android.base.CupActivity;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.view.PromptDialog;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

public class MainActivity extends CupActivity {
    /**
     * Holds the count after umengCheck has incremented it; the asynchronous checkUpdate callback
     * reads it later.
     */
    private long launchCount = 0;
    /**
     * Set only when the optional update dialog is shown; the dialog listener in umengCheck
     * downloads from it, so it stays null until then.
     */
    private UpdateResponse g_updateInfo;

    private static final String STATE_KEY_LAUNCH = "launch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        umengCheck();

        // requestWindowFeature has to run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        locateView();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void locateView() {
    }

    @Override
    protected void registerListener() {
    }

    public void umengCheck() {
        // Read, increment, write back: the first ever run reads the default 0 and stores 1.
        launchCount = getLaunchCount();
        launchCount ++;
        saveLaunchCount(launchCount);

        // check for updates on any network, not only Wi-Fi
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // With the popup off, the agent shows nothing by itself; the listener below decides
        // through checkUpdate.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                // Only a found update leads anywhere; the other statuses are ignored.
                case UpdateStatus.Yes: // has update
                    checkUpdate(updateInfo);
                    break;
                case UpdateStatus.No: // has no update
                    break;
                case UpdateStatus.NoneWifi: // none wifi
                    break;
                case UpdateStatus.Timeout: // time out
                    break;
                }
            }
        });
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
            @Override
            public void onClick(int status) {
                switch (status) {
                case UpdateStatus.Update:
                    // Uses the stored response because this listener is registered before any
                    // response exists.
                    UmengUpdateAgent.startDownload(MainActivity.this, g_updateInfo);
                    break;
                case UpdateStatus.Ignore:
                    break;
                case UpdateStatus.NotNow:
                    break;
                }
            }
        });
        // Starts the asynchronous check; the listeners are registered first because results arrive
        // only through them.
        UmengUpdateAgent.update(this);
    }

    public void checkUpdate(final UpdateResponse updateInfo) {
        // Sends the installed versionName, or "Unknown" if getVersion could not read it.
        this.application.getClient().getUpdateInfo(getVersion(), new ProtoResponseHandler.GetUpdateInfoHandler() {
            @Override
            protected void processResponse() {
                // Exact, case-sensitive comparison; any other result takes the optional path
                // below.
                if (getResponse().getResult().equals("mandatory")) {
                    // mandatory update
                    final PromptDialog dialog = new PromptDialog(MainActivity.this, R.style.ProgressHUD);
                    String promptString = getResponse().getPrompt();
                    // The dialog's only button dismisses it and starts the download, so there is
                    // no way to skip this update.
                    dialog.showSingle(promptString, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            UmengUpdateAgent.startDownload(MainActivity.this, updateInfo);
                        }
                    });
                }
                else {
                    // show update dialog once in 5 times user opens the app
                    if ( (1 == launchCount % 5) ) {
                        UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
                        g_updateInfo = updateInfo;
                    }
                }
            }

            @Override
            protected void processError(VolleyError error) {
                // no update when network interrupted
            }
        });
    }

    public String getVersion() {
        String version = "Unknown";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // On any exception "Unknown" is returned and the stack trace printed.
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            final PromptDialog dialog = new PromptDialog(MainActivity.this, R.style.ProgressHUD);
            // The first listener, labelled confirm, closes the dialog and finishes the activity;
            // the second, labelled cancel, only closes the dialog.
            dialog.showDouble(R.string.exit_app,
                              new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      dialog.dismiss();
                                      MainActivity.this.finish();
                                  }
                              }, R.string.confirm,
                              new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      dialog.dismiss();
                                  }
                              }, R.string.cancel);
        }
        // False is returned for every key without calling super.onKeyDown.
        return false;
    }

    /**
     * Save launch count to SharedPreferences
     *
     * @param launchCount: launch count to save
     */
    private void saveLaunchCount(long launchCount) {
        SharedPreferences sharedPrefs;
        sharedPrefs = getSharedPreferences(Constants.SHARE_KEY_LAUNCH_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putLong(STATE_KEY_LAUNCH, launchCount);
        // commit writes synchronously, so the stored value is in place before the update check
        // starts.
        editor.commit();
    }

    /**
     * Get launch count from SharedPreferences
     *
     * @return: launch count saved in SharedPreferences
     */
    private long getLaunchCount() {
        SharedPreferences sharedPrefs;

        sharedPrefs = getSharedPreferences(Constants.SHARE_KEY_LAUNCH_COUNT, Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored yet, which umengCheck turns into 1 on the first run.
        return sharedPrefs.getLong(STATE_KEY_LAUNCH, 0);
    }
}
