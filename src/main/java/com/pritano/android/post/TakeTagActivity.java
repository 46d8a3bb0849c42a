/*
 * Edits a post's tags: a list of hand-tag photos and a short model text, each held by its own
 * fragment, with two segment buttons switching between them. start() records the incoming model
 * and hand tags in static fields and also passes them as extras. onCreate feeds either the extras
 * or the saved state to both fragments and picks the first tab. Cancel compares the fragments'
 * current content with the static originals and, if anything changed, asks for confirmation before
 * deleting newly added photos. Finish validates and returns model, hand tags and the visible tab;
 * every result, OK or cancelled, carries that tab.
 */
package com.pritano.android.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Constants.ImageCategory;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.client.ProtoResponseHandler.StatusResponseHandler;
import com.pritano.android.view.PhotoGridAdapter.PhotoGridItem;
import com.pritano.android.view.PromptDialog;

import java.util.ArrayList;
import java.util.List;

public class TakeTagActivity extends CupActivity {

    /**
     * These keys are used alike in the launch intent, the saved-state bundle and the result
     * intent, so restoreState can read either of the first two.
     */
    static final String INTENT_KEY_HANDTAG = "handtag";
    static final String INTENT_KEY_INIT_TAB = "init-tab";
    static final String INTENT_KEY_MODEL = "model";

    private static final String TAB_HANDTAG = "tab-handtag";
    private static final String TAB_MODEL = "tab-model";
    /**
     * Static, so it outlives one instance. Cancel compares against it by photo key: by position in
     * the cancel button, by membership when choosing photos to delete.
     */
    private static ArrayList<PhotoGridItem> originalHandtags = new ArrayList<PhotoGridItem>();
    /**
     * Set by start(): the model it gets, or "" for none.
     */
    private static String originalModel = "";
    /**
     * finishTakeTag rejects a longer model: 16 characters pass, 17 show model_info_too_long.
     */
    static final int MAX_MODEL_INFO_LENGTH = 16;

    private FragmentManager fragmentMgr;
    private Button cancelBtn;
    private Button finishBtn;
    private Button takeDropBtn;
    private Button takeStyleNumberBtn;
    private String initTab;
    private TakeHandTagFragment handTagFragment;
    private TakeModelFragment modelFragment;
    /**
     * The fragment last passed as "to" to switchContent, null until initData runs; it decides
     * which tab goes into results and saved state.
     */
    private Fragment currentFragment;

    /**
     * Handtags are put in the intent only when non-empty. The caller gets the result under
     * RequestCode.COMPOSE_TAKE_TAG.
     */
    public static void start(Activity context, String model,
            ArrayList<PhotoGridItem> handtags, String initTab) {
        Intent intent = new Intent(context, TakeTagActivity.class);
        // Reset on every launch so a previous launch's originals never carry over.
        originalModel = "";
        if (model != null) {
            intent.putExtra(INTENT_KEY_MODEL, model);
            originalModel = model;
        }
        originalHandtags.clear();
        // An empty list is left out of the extras, so onCreate's containsKey check treats empty
        // the same as absent.
        if (handtags != null && !handtags.isEmpty()) {
            intent.putParcelableArrayListExtra(INTENT_KEY_HANDTAG, handtags);
            originalHandtags.addAll(handtags);
        }
        if (initTab != null) {
            intent.putExtra(INTENT_KEY_INIT_TAB, initTab);
        }
        context.startActivityForResult(intent, RequestCode.COMPOSE_TAKE_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(INTENT_KEY_MODEL, modelFragment.getModel());
        ArrayList<PhotoGridItem> handTags = handTagFragment.getHandTags();
        savedInstanceState.putParcelableArrayList(INTENT_KEY_HANDTAG, handTags);

        // Restoring this tab lets initData reopen the same fragment after recreation.
        if (currentFragment == modelFragment) {
            savedInstanceState.putString(INTENT_KEY_INIT_TAB, TAB_MODEL);
        } else {
            savedInstanceState.putString(INTENT_KEY_INIT_TAB, TAB_HANDTAG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_tag);

        fragmentMgr = getFragmentManager();
        locateView();
        setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));
        registerListener();

        // Saved state already holds the user's edits, so it wins over the launch extras.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            // A process killed in the background comes back with an empty snapshot: start() took it
            // from the extras, which come back with the intent.
            Bundle extras = getIntent().getExtras();
            // Refilled only when empty, so a still-living process does not get the same items
            // added twice.
            if (extras != null && extras.containsKey(INTENT_KEY_HANDTAG) && originalHandtags.isEmpty()) {
                originalHandtags.addAll(extras.<PhotoGridItem> getParcelableArrayList(INTENT_KEY_HANDTAG));
            }
            // Without a model extra, originalModel keeps whatever value the static already has.
            if (extras != null && extras.containsKey(INTENT_KEY_MODEL)) {
                originalModel = extras.getString(INTENT_KEY_MODEL);
            }
        } else {
            // First launch: the extras hold exactly what start() put in.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                restoreState(extras);
            }
        }
        // Must follow restoreState, since initData reads initTab to choose the first fragment.
        initData();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void restoreState(Bundle bundle) {
        // Needs the fragments that locateView found, which is why onCreate calls locateView first.
        handTagFragment.setBundle(bundle);
        modelFragment.setBundle(bundle);
        initTab = bundle.getString(INTENT_KEY_INIT_TAB);
    }

    private void promptCancelTakeTag() {
        // The listener paired with R.string.no only closes the dialog; the one paired with
        // R.string.yes deletes new photos and closes with RESULT_CANCELED.
        final PromptDialog dialog = new PromptDialog(TakeTagActivity.this, R.style.ProgressHUD);
        dialog.showDouble(R.string.take_tag_cancel_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, R.string.no, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 删除这次新添加的图片(旧的不要删， 旧的也在服务器上)
                // 只发送删除请求，删除失败则不提示
                List<String> photoKeys = new ArrayList<String>();
                ArrayList<PhotoGridItem> handtags = handTagFragment.getHandTags();
                for (PhotoGridItem item : handtags) {
                    // With no originals every current photo is new. With originals {a, b} and
                    // current {a, c}, only c is sent for deletion.
                    if (originalHandtags.size() == 0) {
                        photoKeys.add(item.key);
                        continue;
                    }
                    boolean isOriginal = false;
                    for (PhotoGridItem originItem : originalHandtags) {
                        if (item.key.equals(originItem.key)) {
                            isOriginal = true;
                            break;
                        }
                    }
                    if (!isOriginal) {
                        photoKeys.add(item.key);
                    }
                }
                if (!photoKeys.isEmpty()) {
                    // Both callbacks are empty, so the result is set and the activity finishes
                    // without waiting for the server.
                    application.getClient().deletePhoto(ImageCategory.PHOTO, photoKeys,
                            new StatusResponseHandler() {
                                @Override
                                protected void processResponse() {
                                }

                                @Override
                                protected void processError(VolleyError error) {
                                }
                            });
                }
                Intent intent = new Intent();
                if (currentFragment == modelFragment) {
                    intent.putExtra(INTENT_KEY_INIT_TAB, TAB_MODEL);
                } else {
                    intent.putExtra(INTENT_KEY_INIT_TAB, TAB_HANDTAG);
                }
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }, R.string.yes);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path goes through here, so each one plays the push-right animation that
        // mirrors the push-left entry in onCreate.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void locateView() {
        cancelBtn = (Button) findViewById(R.id.take_tag_cancel);
        finishBtn = (Button) findViewById(R.id.take_tag_finish);
        takeDropBtn = (Button) findViewById(R.id.btn_take_drop);
        takeStyleNumberBtn = (Button) findViewById(R.id.btn_take_style_number);
        // The fragments are found by id in the take_tag layout, so this must run after
        // setContentView and after fragmentMgr is set.
        handTagFragment = (TakeHandTagFragment) fragmentMgr.findFragmentById(R.id.take_hand_tag);
        modelFragment = (TakeModelFragment) fragmentMgr.findFragmentById(R.id.take_model);
    }

    @Override
    protected void registerListener() {
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PhotoGridItem> handtags = handTagFragment.getHandTags();
                // Unchanged means the same number of photos with the same keys in the same order,
                // plus an equal model. Originals [a, b] against current [b, a] still count as
                // changed and prompt.
                if (originalHandtags.size() == handtags.size()) {
                    for (int i = 0; i < handtags.size(); i++) {
                        if (!handtags.get(i).key.equals(originalHandtags.get(i).key)) {
                            promptCancelTakeTag();
                            return;
                        }
                    }
                    // Only reached when every photo key matched at its position.
                    if (!originalModel.equals(modelFragment.getModel())) {
                        promptCancelTakeTag();
                    } else {
                        // Nothing changed, so it closes at once with no prompt and no delete
                        // request.
                        Intent intent = new Intent();
                        if (currentFragment == modelFragment) {
                            intent.putExtra(INTENT_KEY_INIT_TAB, TAB_MODEL);
                        } else {
                            intent.putExtra(INTENT_KEY_INIT_TAB, TAB_HANDTAG);
                        }
                        setResult(Activity.RESULT_CANCELED, intent);
                        hideKeyboard();
                        finish();
                    }
                } else {
                    promptCancelTakeTag();
                }
            }
        });
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTakeTag();
            }
        });

        takeDropBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // takeDropBtn shows the hand-tag fragment; takeStyleNumberBtn shows the model
                // fragment.
                switchContent(modelFragment, handTagFragment);
            }
        });
        takeStyleNumberBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContent(handTagFragment, modelFragment);
            }
        });
    }

    @SuppressLint("CommitTransaction")
    private void initData() {
        // Keyboard starts hidden; switchContent shows it only when the model tab becomes current.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Any other value, including null from a launch without a tab, opens the hand-tag tab.
        if (TAB_MODEL.equals(initTab)) {
            switchContent(handTagFragment, modelFragment);
        } else {
            switchContent(modelFragment, handTagFragment);
        }
    }

    private void switchContent(Fragment from, Fragment to) {
        // Does nothing when the target is already current, so repeated taps on the selected
        // segment don't restart animations or toggle the keyboard.
        if (currentFragment != to) {
            currentFragment = to;
            FragmentTransaction transaction = fragmentMgr.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in,
                            android.R.animator.fade_out);
            // The hide/show is committed only when the target fragment is added.
            if (to.isAdded()) {
                transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }

            // Runs the committed transaction now instead of later, so the fragment switch is
            // applied before the keyboard and button styles change.
            fragmentMgr.executePendingTransactions();
            if (currentFragment == modelFragment) {
                showKeyboard();
                // The selected segment gets the selected background and white text, the other the
                // unselected background and main_color text.
                takeStyleNumberBtn.setBackgroundResource(R.drawable.segment_right_selected_selector);
                takeDropBtn.setBackgroundResource(R.drawable.segment_left_unselected_selector);
                takeStyleNumberBtn.setTextColor(getResources().getColor(R.color.white));
                takeDropBtn.setTextColor(getResources().getColor(R.color.main_color));
            } else {
                hideKeyboard();
                takeDropBtn.setBackgroundResource(R.drawable.segment_left_selected_selector);
                takeStyleNumberBtn.setBackgroundResource(R.drawable.segment_right_unselected_selector);
                takeDropBtn.setTextColor(getResources().getColor(R.color.white));
                takeStyleNumberBtn.setTextColor(getResources().getColor(R.color.main_color));
            }
        }
    }

    public void finishTakeTag() {
        final PromptDialog dialog = new PromptDialog(TakeTagActivity.this, R.style.ProgressHUD);
        ArrayList<PhotoGridItem> handtags = handTagFragment.getHandTags();
        // Rejected only when both are empty: no photos with model "X1" passes, as do photos with
        // an empty model.
        if (handtags.isEmpty() && modelFragment.getModel().isEmpty()) {
            dialog.showSingle(R.string.tag_empty);
        } else if (modelFragment.getModel().length() > MAX_MODEL_INFO_LENGTH) {
            dialog.showSingle(R.string.model_info_too_long);
        } else {
            hideKeyboard();
            Intent intent = new Intent();
            intent.putExtra(INTENT_KEY_MODEL, modelFragment.getModel());
            // Unlike start(), the list goes into the result even when it is empty.
            intent.putParcelableArrayListExtra(INTENT_KEY_HANDTAG, handtags);
            if (currentFragment == modelFragment) {
                intent.putExtra(INTENT_KEY_INIT_TAB, TAB_MODEL);
            } else {
                intent.putExtra(INTENT_KEY_INIT_TAB, TAB_HANDTAG);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void hideKeyboard() {
        // Skipped while the model fragment has no modelEdit, so calls made before that view exists
        // are harmless.
        if (modelFragment.modelEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(modelFragment.modelEdit.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        if (modelFragment.modelEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(modelFragment.modelEdit, 0);
        }
    }
}
