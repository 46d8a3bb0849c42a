/*
 * Lets the logged-on user edit their nickname on a screen that is opened with a serialized
 * Proto.User. onCreate finds the views, sets a network observer and wires the listeners. It then
 * fills the field from the user's nickname or from saved instance state. Tapping save or any
 * editor action runs local checks in saveNickNameHandler. submitNickName then asks the server
 * whether the name is available and, only if it is, sends a profile update built by createJson.
 * The field text survives recreation under NICK_KEY.
 */
package com.pritano.android.profile.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.SignupActivity;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.CupClient;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNickActivity extends CupActivity {

    /**
     * Extra key holding the user's serialized protobuf bytes; start writes it and initData reads
     * it back.
     */
    public final static String  INTENT_KEY_USER = "post";
    /**
     * Bundle key for the trimmed field text that onSaveInstanceState writes and setNickState
     * reads.
     */
    public final static String  NICK_KEY            = "nick";
    private Button              backBtn;
    private Button              submitBtn;
    private EditText            nickNameET;
    private Proto.User          user;
    private TextView            titleTV;
    /**
     * Nickname from the parsed user; a trimmed input equal to it is rejected before any server
     * call.
     */
    private String              originalNick;
    private PromptDialog        promptDialog;
    private String              currentNick;

    /**
     * The user travels as protobuf bytes, and the receiving screen parses them again in initData.
     */
    public static void start(Context context, Proto.User user){
        Intent intent = new Intent(context, ChangeNickActivity.class);
        intent.putExtra(INTENT_KEY_USER, user.toByteArray());
        context.startActivity(intent);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Applies the right-push animations as the screen closes, mirroring the left-push pair set
        // in onCreate.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it also restores the text when initData skipped restoring
        // because no user could be parsed.
        setNickState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Text is saved trimmed, so leading or trailing spaces typed by the user are lost on
        // recreation.
        outState.putString(NICK_KEY, nickNameET.getText().toString().trim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.change_nickname);
        locateView();
        setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));
        registerListener();
        // Must follow locateView, since initData writes into the views it finds.
        initData(savedInstanceState);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void locateView() {
        // View
        nickNameET = (EditText) findViewById(R.id.et_nickname_in_changepage);
        submitBtn = (Button) findViewById(R.id.btn_right_in_title);
        backBtn = (Button) findViewById(R.id.btn_back);
        // The back button is relabelled as cancel, but its click still only closes the screen.
        backBtn.setText(R.string.cancel);
        titleTV = (TextView) findViewById(R.id.tv_title);
        
        // Focus
        nickNameET.setFocusable(true);
        nickNameET.setFocusableInTouchMode(true);
        nickNameET.requestFocus();
        // The keyboard is requested after a 200 ms delay on the Timer's background thread, giving
        // the field time to take focus first.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) nickNameET.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(nickNameET, 0);
                // One task only: its thread ends with it.
                timer.cancel(); }
            }, 200);

    }

    /**
     * Sets the title and button labels, then parses the user from the extras; a parse failure is
     * only logged, leaving user null and the field empty.
     */
    private void initData(Bundle savedInstanceState) {
        if (titleTV != null) {
            titleTV.setText(getString(R.string.change_nick_title));
        }
        if (submitBtn != null) {
            submitBtn.setText(getString(R.string.save));
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        byte[] userByte = null;
        if (bundle != null) {
            userByte = bundle.getByteArray(INTENT_KEY_USER);
        }
        if (userByte != null) {
            try {
                user = Proto.User.parseFrom(userByte);
            } catch (InvalidProtocolBufferException e) {
                Clog.e(e.getMessage());
            }
            if (nickNameET != null && user != null) {
                originalNick = user.getNickname();
               // On a fresh start the field shows the current nickname with the cursor at its end,
               // and an empty nickname leaves the field blank; after recreation the saved text is
               // used instead.
               if(null==savedInstanceState){
                   if(!"".equals(originalNick)){
                       nickNameET.setText(originalNick);
                       Editable etext = nickNameET.getText();
                       nickNameET.setSelection(etext.length());
                   }
               }else{
                   setNickState(savedInstanceState);
               }
                
            }
        }
    }

    @Override
    protected void registerListener() {
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNickNameHandler();
            }
        });

        // Every editor action, such as the keyboard's done key, runs the same save path; returning
        // false lets the default action handling continue.
        nickNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                saveNickNameHandler();
                return false;
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown: no network, then an empty or
     * unchanged name, then length against SignupActivity's limits. Example: an unchanged name
     * entered while offline shows the network message, not the unchanged one.
     */
    private void saveNickNameHandler() {
        if (promptDialog == null) {
            promptDialog = new PromptDialog(this, R.style.ProgressHUD);
        }
        // Trimming means input such as "  bob " is checked and sent as "bob".
        final String nickname = nickNameET.getText().toString().trim();
        if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
            promptDialog.showSingle(R.string.network_interrupt_content);
        } else if (nickname.isEmpty() || nickname.equals(originalNick)) {
            promptDialog.showSingle(R.string.change_nick_empty);
        } else if (nickname.length() < SignupActivity.MIN_NICKNAME_LENGTH) {
            promptDialog.showSingle(R.string.signup_nick_too_short);
        } else if (nickname.length() > SignupActivity.MAX_NICKNAME_LENGTH) {
            promptDialog.showSingle(R.string.signup_nick_too_long);
        } else {
            submitNickName(nickname);

        }
    }

    /**
     * Makes two server calls in sequence. The availability check runs first; the profile update is
     * sent only if the name is available. On update success a toast shows and the screen closes. A
     * rejected update goes to triggerError. A request error on either call shows
     * change_nick_failed.
     */
    private void submitNickName(final String nickname) {
        // Repeats the lazy dialog creation, so this method does not depend on saveNickNameHandler
        // having run first.
        if(promptDialog==null){
            promptDialog=new PromptDialog(this,R.style.ProgressHUD);
        }
        final CupClient client=application.getClient();
        client.checkAccountAvailability(nickname, new ProtoResponseHandler.CheckAccountAvailabilityResponseHandler(){

            @Override
            protected void processResponse() {
                final Proto.CheckAccountAvailabilityResponse response=getResponse();
                // Each refusal reason maps to its own prompt bound to the nick field; a reason
                // outside these four shows no prompt.
                if(!response.getAvailable()){
                    Proto.CheckAccountAvailabilityResponse.Reason reason=response.getReason();
                    if(Proto.CheckAccountAvailabilityResponse.Reason.TOO_SHORT.equals(reason)){
                        promptDialog.showSingle(R.string.signup_nick_too_short_from_server,nickNameET);
                    }else if(Proto.CheckAccountAvailabilityResponse.Reason.TOO_LONG.equals(reason)){
                        promptDialog.showSingle(R.string.signup_nick_too_long_from_server,nickNameET);
                    }else if(Proto.CheckAccountAvailabilityResponse.Reason.INVALID_CHAR.equals(reason)){
                        promptDialog.showSingle(R.string.signup_nick_invalid,nickNameET);
                    }else if(Proto.CheckAccountAvailabilityResponse.Reason.OCCUPIED.equals(reason)){
                        promptDialog.showSingle(R.string.signup_nick_occupied,nickNameET);
                    }
                }else{
                    // createJson reads the field again at this point rather than using nickname,
                    // so the sent value is whatever the field holds when the check answers.
                    JSONObject obj=createJson();
                    // The user id comes from the client's logged-on user and is narrowed to an
                    // int.
                    client.updatePersonalProfile(client.getLoggedOnUserId().intValue(), obj, new ProtoResponseHandler.StatusResponseHandler(){

                        @Override
                        protected void processResponse() {
                            if(getResponse().getSuccess()){
                                ChangeNickActivity.this.showToast(ChangeNickActivity.this.getString(R.string.change_nick_success));
                                ChangeNickActivity.this.finish();
                            }else{
                                triggerError("Failed to update personal profile");
                            }
                        }

                        @Override
                        protected void processError(VolleyError error) {
                            promptDialog.showSingle(R.string.change_nick_failed);
                        }
                    });
                }
            }

            @Override
            protected void processError(VolleyError error) {
                promptDialog.showSingle(R.string.change_nick_failed);
            }
        });

    }

    /**
     * Returns an object holding only the nickname key when the trimmed field differs from the
     * stored nickname; otherwise, or on a JSON error, it returns null.
     */
    private JSONObject createJson() {
        JSONObject object=null;
        try {
            object = new JSONObject();
            boolean anyChanges = setJsonValue(object, "nickname", user.getNickname(), nickNameET.getText().toString().trim());
            if (!anyChanges) {
                object=null;
            }
        } catch (JSONException e) {
            Clog.e(e.getMessage());
            object=null;
      }
        return object;
    }

    /**
     * Puts newValue under key and returns true only when it differs from oldValue and the two are
     * not both empty. A null oldValue counts as empty. Example: oldValue "abc", newValue "abd" puts
     * and returns true; oldValue null, newValue "" returns false.
     */
    private boolean setJsonValue(JSONObject object, String key, String oldValue,CharSequence newValue)
            throws JSONException {

        // equals compares the CharSequence with a String, so it matches only when newValue is an
        // equal String; the single caller passes a String.
        if (!(newValue.length() == 0 && Strings.isNullOrEmpty(oldValue))
                && !newValue.equals(oldValue)) {
            object.put(key, newValue);
            return true;
        }
        return false;

    }
    
    /**
     * Does nothing on a null bundle; otherwise sets the field to the saved text with the cursor at
     * its end, skipping the field if it has not been found yet.
     */
    private void setNickState(Bundle savedInstanceState){
        if(null!=savedInstanceState){
            currentNick=savedInstanceState.getString(NICK_KEY);
            if(null!=nickNameET){
                nickNameET.setText(currentNick);
                Editable etext = nickNameET.getText();
                nickNameET.setSelection(etext.length());
            }
        }
    }

}
