/*
 * Starts the app. Each launch first initializes the push SDK and registers its intent service,
 * then sends a stored user straight to SummaryListActivity or shows the login form. The login
 * button checks that both fields are filled and runs LoginTask in the background. On the main
 * thread its result decides whether the returned User is saved and the summaries are opened, or
 * whether a toast explains the failure. openSummaryList finishes this activity, so going back from
 * the summaries does not return to the login form.
 */
package io.abit.alerter2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;

import io.abit.alerter2.object.User;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * The launcher: sets up push, then opens the summaries when a user is stored, else shows the
 * login screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The push service class that the push SDK is initialized with.
     */
    public static Class<? extends PushService> userPushService = Alerter2PushService.class;

    EditText mUserName;
    EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push setup runs before the login check on every launch, so the SDK and its callback
        // service are registered whether or not a user is stored.
        PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);

        // A stored user skips the form, so setContentView is never called and mUserName and
        // mPassword stay null on this path.
        if (Util.getLoginUser(this) != null) {
            openSummaryList();
            return;
        }

        setContentView(R.layout.activity_main);
        mUserName = (EditText) findViewById(R.id.edit_user_name);
        mPassword = (EditText) findViewById(R.id.edit_password);
        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user name is trimmed; the password is sent exactly as typed, spaces
                // included.
                String userName = mUserName.getText().toString().trim();
                String password = mPassword.getText().toString();
                // For example, name "demo" with an empty password shows this toast and sends no
                // request.
                if (userName.isEmpty() || password.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The order matters: doInBackground reads params[0] as the user name and params[1]
                // as the password.
                new LoginTask().execute(userName, password);
            }
        });
    }

    private void openSummaryList() {
        startActivity(new Intent(this, SummaryListActivity.class));
        finish();
    }

    /**
     * Posts user name and password to yq/appapi/Login. The server answers a good pair with the
     * User as JSON and a wrong one with HTTP 403; anything else is a failure.
     */
    public class LoginTask extends AsyncTask<String, Void, User> {

        /**
         * Written by doInBackground and read by onPostExecute; it stays 0 when the request throws
         * before a status arrives, which onPostExecute reports as a general failure.
         */
        int responseCode = 0;

        @Override
        protected User doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) Util.getFullUrl("yq/appapi/Login").openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                OutputStream os = conn.getOutputStream();
                PrintWriter writer = new PrintWriter(os);
                // Both values are URL-encoded so that &, = or non-ASCII characters cannot break
                // the form body; for example, "a&b" is sent as a%26b.
                writer.print(String.format("userName=%s&password=%s",
                        URLEncoder.encode(params[0], "UTF-8"), URLEncoder.encode(params[1], "UTF-8")));
                writer.flush();
                writer.close();

                // getResponseCode sends the request and reads the status; only 200 leads to
                // parsing the body as a User.
                responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return new Gson().fromJson(Util.streamToStr(conn.getInputStream(), "UTF-8"), User.class);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(User user) {
            // Runs on the main thread once the background work is done, so the user is saved
            // before the summaries start.
            if (user != null) {
                Util.saveLoginUser(MainActivity.this, user);
                openSummaryList();
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Toast.makeText(MainActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, "登录失败，请稍后再试", Toast.LENGTH_LONG).show();
            }
        }
    }
}
