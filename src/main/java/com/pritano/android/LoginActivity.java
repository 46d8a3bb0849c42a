/*
 * Login screen that collects a nickname and password, checks them locally, then signs in through
 * the application's client in two network steps: it first fetches a captcha token and, only once
 * that arrives, sends the login with it. The outcome goes back to the launching activity or
 * fragment as the activity result: RESULT_OK after a successful login, whether done here or by the
 * sign-up screen it can open, and RESULT_CANCELED from the back button. The sign-in button doubles
 * as an in-flight flag: it is disabled while a request is pending and re-enabled once a failure is
 * reported, and the password box's editor action checks it before starting another attempt.
 */
package com.pritano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.Proto;
import com.pritano.android.client.CupClient;
import com.pritano.android.client.LoginResponseHandler;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;

public class LoginActivity extends CupActivity {
    private ImageButton backButton;
    private Button signinButton;
    private TextView signupButton;

    /**
     * Input fields; locateView may prefill them from intent extras whose keys are built from
     * SignupActivity's class name.
     */
    private EditText nickBox;
    private EditText passwordBox;

    /**
     * start a login activity for result.
     *
     * @param activity: the activity which launches the login activity.
     * @param requestCode: the request code to identify for result
     */
    public static void startForResult(CupActivity activity, int requestCode) {
        // The result comes back to the calling activity's onActivityResult under the given
        // requestCode.
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * start a login activity for result.
     *
     * @param fragment: the fragment which launches the login activity.
     * @param requestCode: the request code to identify for result.
     */
    public static void startForResult(CupFragment fragment, int requestCode) {
        // Uses the fragment's own startActivityForResult so the result is delivered to that
        // fragment; the fragment must be attached, since its activity is the Intent's context.
        Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after super.finish() so it replaces the default closing transition, sliding
        // the opposite way to the push_left pair used on entry in onCreate.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // setContentView must come first because findViewById needs the inflated layout, and
        // registerListener must follow locateView because it dereferences the fields that
        // locateView assigns.
        locateView();
        registerListener();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        // detect if there is network connection
        if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
            // Only a warning: the form stays usable, and signinHandler checks the network again on
            // each attempt.
            new PromptDialog(LoginActivity.this, R.style.ProgressHUD).showSingle(R.string.network_interrupt_content);
        }
    }

    @Override
    protected void locateView() {
        this.backButton = (ImageButton) this.findViewById(R.id.login_back_btn);
        this.signinButton = (Button) this.findViewById(R.id.login_signin_btn);
        this.signupButton = (TextView) this.findViewById(R.id.login_sign_up_btn);

        this.nickBox = (EditText) this.findViewById(R.id.login_nick);
        this.passwordBox = (EditText) this.findViewById(R.id.login_password);

        // Keys are the class name plus a suffix, e.g. "com.pritano.android.SignupActivity.email";
        // each value is applied only if present, so a missing key leaves that box untouched.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String email = getIntent().getExtras().getString(SignupActivity.class.getName() + ".email");
            String password = getIntent().getExtras().getString(SignupActivity.class.getName() + ".password");

            if (email != null) {
                nickBox.setText(email);
            }
            if (password != null) {
                passwordBox.setText(password);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignupActivity returns RESULT_OK only after it has also logged the new account in, so
        // this screen then closes with RESULT_OK too. Any other result keeps the login form open.
        switch (requestCode) {
        // login success after sign up
        case RequestCode.SIGNUP_FROM_LOGIN:
            switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    protected void registerListener() {
        // Any editor action in the password box starts sign-in, unless one is in flight (the
        // button is off then). Returning false leaves the keyboard's own handling of the action in
        // place.
        this.passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (signinButton.isEnabled()) {
                    signinHandler();
                }
                return false;
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set explicitly so the launcher sees a cancel rather than whatever result was set
                // earlier.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        this.signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signinHandler();
            }
        });

        this.signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code lets onActivityResult recognise this sign-up's result and close
                // the login screen when it is RESULT_OK.
                SignupActivity.startForResult(LoginActivity.this, RequestCode.SIGNUP_FROM_LOGIN);
            }
        });
    }

    /**
     * Validation stops at the first failing check and shows one prompt: no network, then a
     * nickname that is blank after trimming (e.g. "   " fails), then an empty password. The
     * password is not trimmed, so " " passes and is sent as typed, while the nickname is sent
     * trimmed.
     */
    private void signinHandler() {
        final CupClient client = this.application.getClient();
        final String username = this.nickBox.getText().toString();
        final String password = this.passwordBox.getText().toString();
        final PromptDialog dialog = new PromptDialog(LoginActivity.this, R.style.ProgressHUD);

        if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
            dialog.showSingle(R.string.network_interrupt_content);
        } else if (username.trim().length() == 0) {
            dialog.showSingle(R.string.login_input_name, this.nickBox);
        } else if (password.length() == 0) {
            dialog.showSingle(R.string.login_input_pwd, this.passwordBox);
        } else {
            // Disabled before any request so repeated taps or editor actions cannot start a second
            // captcha-and-login pair.
            this.signinButton.setEnabled(false);
            final String captchaValue = "";

            // get captcha first
            client.getCaptcha(new ProtoResponseHandler.CaptchaResponseHandler() {
                @Override
                protected void processError(VolleyError error) {
                    // Re-enabled at once here, whereas login failures wait for the user to tap the
                    // error dialog.
                    signinButton.setEnabled(true);

                    Clog.w("Get captcha failed with error " + error);
                    error.printStackTrace();
                    dialog.showSingle(R.string.api_error_network);
                }

                @Override
                protected void processCaptcha(Object payload, String token) {
                    // login with captcha
                    client.login(username.trim(), password, captchaValue, token, new LoginResponseHandler() {
                        @Override
                        protected void loginFailure(int statusCode) {
                            Clog.w("Login failed with statusCode " + statusCode);

                            // Maps the status to a message: 400 unknown error, 401 wrong
                            // credentials, 402 rejected captcha, anything else a network error. In
                            // every case the button comes back only when the user taps the dialog,
                            // so no new attempt can start while the error is showing.
                            switch (statusCode) {
                            case 400:
                                dialog.showSingle(R.string.api_error_unknown,
                                                  new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          signinButton.setEnabled(true);

                                                          dialog.dismiss();
                                                      }
                                                  });
                                break;
                            case 401:
                                dialog.showSingle(R.string.login_incorrect,
                                                  new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          signinButton.setEnabled(true);

                                                          dialog.dismiss();
                                                      }
                                                  });
                                break;
                            case 402:
                                dialog.showSingle(R.string.login_captcha_incorrect,
                                                  new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          signinButton.setEnabled(true);

                                                          dialog.dismiss();
                                                      }
                                                  });
                                break;
                            default:
                                dialog.showSingle(R.string.api_error_network,
                                                  new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          signinButton.setEnabled(true);

                                                          dialog.dismiss();
                                                      }
                                                  });
                            }
                        }

                        @Override
                        protected void loginSuccess() {
                            // RESULT_OK tells the launcher the user is now signed in.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            });
        }
    }
}
