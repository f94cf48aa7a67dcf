package io.pellatro.manager.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import io.pellatro.manager.R;
import io.pellatro.manager.Requests.LoginRequest;
import io.pellatro.manager.Requests.RequestCallback;
import io.pellatro.manager.Settings.Loading;

/**
 * Signs in with email and password, then opens the venue list. A failed sign-in keeps the screen
 * and shows an error on the password field.
 */
public class LoginActivity extends AppCompatActivity implements RequestCallback<Boolean> {

    private EditText mEmailView;
    private EditText mPasswordView;
    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before Loading is built, because Loading looks up its progress views in this
        // layout.
        setContentView(R.layout.activity_login);

        loading = new Loading(this);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.showProgress(true);
                new LoginRequest(LoginActivity.this).send(mEmailView.getText().toString(),
                        mPasswordView.getText().toString(), LoginActivity.this);
            }
        });
    }

    // Both callbacks come on an OkHttp thread, so the view work is posted to the UI thread.
    @Override
    public void onSuccess(Boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoginActivity.this, VenueActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onFailure(Throwable t) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.showProgress(false);
                mPasswordView.setError(getString(R.string.error_sign_in_failed));
            }
        });
    }
}
