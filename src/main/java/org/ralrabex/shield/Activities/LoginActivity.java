/*
 * Login screen. A stored logged-in flag forwards at once; otherwise the typed credentials are
 * posted with two device ids. On an accepted reply it saves the password and the flag, then
 * forwards. The activity itself receives the reply through onResponse, so login and onResponse
 * form one round trip.
 */
package org.ralrabex.shield.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.DeviceInfo;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;
import org.ralrabex.shield.utils.UserData;

/**
 * The launcher: signs in against the server's /auth/userData.php and opens the dashboard, which
 * routes on to onboarding and setup. A refused login shows the reply's error and stays here.
 */
public class LoginActivity extends BaseActivity implements NetworkUtils.ResponseCallback {

    private static final String TAG = "shieldx_LoginActivity";

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView loginError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already signed in: forward at once, returning before setContentView so no login UI is
        // built.
        if (settings.isLoggedIn()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.loginUsername);
        passwordInput = findViewById(R.id.loginPassword);
        loginError = findViewById(R.id.loginError);
        findViewById(R.id.loginButton).setOnClickListener(this::login);
    }

    private void login(View view) {
        // The username is trimmed of surrounding spaces; the password is sent exactly as typed.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Clears the previous attempt's error before the new request.
        loginError.setText("");
        // Refreshed first, so the ssaid parameter below carries the current ANDROID_ID rather than
        // "" or an old value.
        settings.refreshSsaid();
        NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
        request.addParam("username", username);
        request.addParam("password", password);
        request.addParam("did", new DeviceInfo(this).getDeviceInfo(1));
        request.addParam("ssaid", settings.getSsaid());
        // Disabled until onResponse re-enables it, which blocks double submission while the
        // request runs.
        view.setEnabled(false);
        request.post(request.getBaseUrl() + "/auth/userData.php", true);
    }

    @Override
    public void onResponse(HttpResult response) {
        findViewById(R.id.loginButton).setEnabled(true);
        // A failed response yields "", so loadUserData parses an empty body instead of a failed
        // one.
        String body = response.isSuccess() ? response.decodeBody() : "";
        UserData userData = loadUserData(body, settings);
        // Refused when the request failed, the decoded body has 20 characters or fewer, or the
        // parsed result is "error". For example, a successful 15-character body is refused even if
        // it parses.
        if (!response.isSuccess() || body.length() <= 20 || userData.getResult().equals("error")) {
            String error = userData.getError();
            // The server's own error text is shown only for a successful response with a non-empty
            // error; otherwise the generic failure string is shown.
            loginError.setText(!response.isSuccess() || error.isEmpty() ? getString(R.string.login_screen_failed) : error);
            logger.logWarning(TAG, "Login refused: " + response.getStatusCode());
            return;
        }
        // Saved only after acceptance, under the "password" key that AppPrefs.getPassword reads;
        // the value is taken from the field again, untrimmed.
        settings.writeString(passwordInput.getText().toString(), "password");
        settings.setLoggedIn(true);
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes this screen from the back stack, so Back from the dashboard does not
        // return to login.
        finish();
    }
}
