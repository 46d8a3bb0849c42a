/*
 * Sign-up screen that checks the nickname and password as the user leaves each field, then on
 * submit validates everything again and creates the account through the application's client. The
 * sign-up and the login that follows each need a fresh captcha token, so each request is sent from
 * inside the callback of its own captcha request: captcha, signup, captcha, login. The screen
 * finishes with RESULT_OK only when that automatic login succeeds; if the second captcha or the
 * login fails it finishes with RESULT_CANCELED, so the account can exist while the caller sees a
 * cancel. The sign-up button is disabled while requests are in flight and re-enabled on captcha or
 * sign-up failures.
 */
package com.pritano.android;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.CupClient;
import com.pritano.android.client.LoginResponseHandler;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;

public class SignupActivity extends CupActivity {
    /**
     * limit on nick name length and password length
     */
    public final static int MIN_NICKNAME_LENGTH= 3;
    /**
     * Bounds are inclusive and measured on trimmed text: nicknames of 3 to 10 characters pass, so
     * "ab" is too short and an 11-character name too long; passwords need at least 6 characters.
     */
    public final static int MAX_NICKNAME_LENGTH = 10;
    public final static int MIN_PASSWORD_LENGTH = 6;

    private Button signupButton;
    private EditText nickBox;
    private EditText passwordBox;
    private EditText passwordConfirmBox;
    private ImageButton closeBtn;
    private TextView agreementBtn;

    /**
     * start activity for result.
     *
     * @param activity: the activity which launches signup activity.
     * @param requestCode: the request code for result.
     */
    public static void startForResult(CupActivity activity, int requestCode) {
        // The result comes back to the caller's onActivityResult under requestCode; LoginActivity
        // uses this to close itself on RESULT_OK.
        Intent intent = new Intent(activity, SignupActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        // locateView must run first because registerListener and initData dereference the fields
        // it assigns.
        locateView();
        registerListener();
        initData();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        // detect if there is network connection
        if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
            // Only a warning; signUpHandler does not check the network itself, so a submit without
            // one ends in the network error prompt.
            new PromptDialog(SignupActivity.this, R.style.ProgressHUD).showSingle(R.string.network_interrupt_content);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void locateView() {
        this.signupButton = (Button) this.findViewById(R.id.signup_btn);
        this.nickBox = (EditText) this.findViewById(R.id.signup_nick);
        this.closeBtn = (ImageButton) this.findViewById(R.id.signup_close_btn);
        this.passwordBox = (EditText) this.findViewById(R.id.signup_password);
        this.passwordConfirmBox = (EditText) this.findViewById(R.id.signup_confirm_password);
        this.agreementBtn = (TextView) this.findViewById(R.id.signup_agreement_btn);
    }

    @Override
    protected void registerListener() {
        // One client and one PromptDialog are shared by all focus listeners below, so each field's
        // message reuses the same dialog.
        final CupClient client = ((CupApplication) getApplication()).getClient();
        final PromptDialog dialog = new PromptDialog(SignupActivity.this, R.style.ProgressHUD);

        this.nickBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks run only when focus leaves the field.
                if (hasFocus) {
                } else {
                    String nickname = nickBox.getText().toString().trim();
                    // An empty nickname is skipped here and reported by signUpHandler instead; the
                    // local length limits are checked first, so the server is asked only about
                    // names of 3 to 10 characters.
                    if (nickname.length() > 0 && nickname.length() < MIN_NICKNAME_LENGTH) {
                        dialog.showSingle(R.string.signup_nick_too_short, nickBox);
                    } else if (nickname.length() > MAX_NICKNAME_LENGTH) {
                        dialog.showSingle(R.string.signup_nick_too_long, nickBox);
                    } else if (!nickname.isEmpty()) {
                        // check availablity of nick name
                        client.checkAccountAvailability(nickname, new ProtoResponseHandler.CheckAccountAvailabilityResponseHandler() {
                            @Override
                            protected void processResponse() {
                                final Proto.CheckAccountAvailabilityResponse response = getResponse();
                                if (!response.getAvailable()) {
                                    final Proto.CheckAccountAvailabilityResponse.Reason reason = response.getReason();
                                    if (Proto.CheckAccountAvailabilityResponse.Reason.TOO_SHORT.equals(reason)) {
                                        dialog.showSingle(R.string.signup_nick_too_short_from_server, nickBox);
                                    } else if (Proto.CheckAccountAvailabilityResponse.Reason.TOO_LONG.equals(reason)) {
                                        dialog.showSingle(R.string.signup_nick_too_long_from_server, nickBox);
                                    } else if (Proto.CheckAccountAvailabilityResponse.Reason.INVALID_CHAR.equals(reason)) {
                                        dialog.showSingle(R.string.signup_nick_invalid, nickBox);
                                    } else if (Proto.CheckAccountAvailabilityResponse.Reason.OCCUPIED.equals(reason)) {
                                        dialog.showSingle(R.string.signup_nick_occupied, nickBox);
                                    }
                                }
                            }

                            @Override
                            protected void processError(VolleyError error) {
                                // never show server error to the client side
                            }
                        });
                    }
                }
            }
        });

        this.passwordBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                } else {
                    // Trimmed as in signUpHandler, so "  abc  " counts as 3 characters; an empty
                    // box is skipped.
                    String pwd = passwordBox.getText().toString().trim();
                    if (pwd.length() > 0 && pwd.length() < MIN_PASSWORD_LENGTH) {
                        dialog.showSingle(R.string.signup_pwd_too_short);
                    }
                }
            }
        });

        this.passwordConfirmBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                } else {
                    // Both values are trimmed before comparing, and an empty confirmation is not
                    // reported here.
                    String pwd = passwordBox.getText().toString().trim();
                    String pwdConfirm = passwordConfirmBox.getText().toString().trim();

                    if (pwdConfirm.length() > 0 && !pwdConfirm.equals(pwd)) {
                        dialog.showSingle(R.string.signup_pwd_unmatch);
                    }
                }
            }
        });

        this.passwordConfirmBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The button is off while a sign-up is in flight; then this sends nothing either.
                if (signupButton.isEnabled()) {
                    signUpHandler();
                }
                return false;
            }
        });

        this.signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpHandler();
            }
        });

        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives the default RESULT_CANCELED and
                // LoginActivity stays open.
                finish();
            }
        });

        this.agreementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to agreement activity
                AgreementActivity.start(SignupActivity.this);
            }
        });
    }

    private void initData() {
        // Underlines the agreement text so it reads as a link.
        this.agreementBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Validation stops at the first failing check: empty, short or long nickname, then empty
     * password, empty confirmation, mismatch, short password. Mismatch is tested before length, so
     * "abc" against "abd" reports the mismatch. Passwords are trimmed here, so " abcdef " is
     * registered and then used for login as "abcdef".
     */
    private void signUpHandler() {
        final CupClient client = ((CupApplication) getApplication()).getClient();
        final PromptDialog dialog = new PromptDialog(SignupActivity.this, R.style.ProgressHUD);
        String nickname = this.nickBox.getText().toString().trim();
        String password = this.passwordBox.getText().toString().trim();
        String passwordConfirm = this.passwordConfirmBox.getText().toString().trim();

        if (nickname.length() == 0) {
            dialog.showSingle(R.string.signup_input_name, nickBox);
        } else if (nickname.length() < MIN_NICKNAME_LENGTH) {
            dialog.showSingle(R.string.signup_nick_too_short, nickBox);
        } else if (nickname.length() > MAX_NICKNAME_LENGTH) {
            dialog.showSingle(R.string.signup_nick_too_long, nickBox);
        } else if (password.length() == 0) {
            dialog.showSingle(R.string.signup_input_pwd, passwordBox);
        } else if (passwordConfirm.length() == 0) {
            dialog.showSingle(R.string.signup_input_pwd_confirm, passwordConfirmBox);
        } else if (!password.equals(passwordConfirm)) {
            dialog.showSingle(R.string.signup_pwd_unmatch, passwordConfirmBox);
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            dialog.showSingle(R.string.signup_pwd_too_short, passwordBox);
        } else {
            // Disabled so the editor action and further taps cannot start a second sign-up while
            // this one runs.
            signupButton.setEnabled(false);
            final String captchaValue = "";
            // Final copies so the nested callbacks below can capture the validated values.
            final String nicknameCopy = nickname;
            final String passwordCopy = password;

            // get captcha first
            client.getCaptcha(new ProtoResponseHandler.CaptchaResponseHandler() {
                @Override
                protected void processError(VolleyError error) {
                    // Re-enabled so the user can retry after the captcha request fails.
                    signupButton.setEnabled(true);
                    Clog.w("Get captcha failed with error " + error);
                    dialog.showSingle(R.string.api_error_network);
                }

                @Override
                protected void processCaptcha(Object payload, String token) {
                    // sign up with captcha
                    getCupApplication().getClient().signup(nicknameCopy,
                                                           passwordCopy,
                                                           captchaValue,
                                                           token, new ProtoResponseHandler.SignupResponseHandler() {
                        @Override
                        protected void processError(VolleyError error) {
                            // Re-enabled on every sign-up error before the cause is shown.
                            signupButton.setEnabled(true);

                            // Volley leaves networkResponse null when no HTTP response came back,
                            // as on a timeout or lost connection, so only a real response is
                            // mapped: 400 invalid nickname, 402 rejected captcha, 409 name taken,
                            // anything else a network error.
                            if (null != error.networkResponse) {
                                // sign up failed
                                switch (error.networkResponse.statusCode) {
                                case 400:
                                    dialog.showSingle(R.string.signup_nick_invalid);
                                    break;
                                case 402:
                                    dialog.showSingle(R.string.signup_captcha_incorrect);
                                    break;
                                case 409:
                                    dialog.showSingle(R.string.signup_nick_occupied);
                                    break;
                                default:
                                    dialog.showSingle(R.string.api_error_network);
                                }
                            } else {
                                dialog.showSingle(R.string.api_error_network);
                            }
                        }

                        @Override
                        protected void processResponse() {
                            // log in with the new account
                            client.getCaptcha(new ProtoResponseHandler.CaptchaResponseHandler() {
                                @Override
                                protected void processError(VolleyError error) {
                                    Clog.w("Get captcha failed with error " + error);
                                    // Cancel here means the account was created but not signed in;
                                    // LoginActivity stays open for a manual login.
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }

                                @Override
                                protected void processCaptcha(Object payload, String token) {
                                    // login with captcha
                                    client.login(nicknameCopy,
                                                 passwordCopy,
                                                 captchaValue,
                                                 token,
                                                 new LoginResponseHandler() {
                                        @Override
                                        protected void loginFailure(int statusCode) {
                                            Clog.w("Login failed with code: " + statusCode);
                                            // login failed
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }

                                        @Override
                                        protected void loginSuccess() {
                                            // LoginActivity's onActivityResult sees this under
                                            // SIGNUP_FROM_LOGIN and finishes with RESULT_OK too.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
