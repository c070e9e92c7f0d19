package com.calrevia.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calrevia.sdk.R;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;

import java.util.HashMap;
import java.util.Map;

/**
 * The Calrevia account login (channel 2): email and password. The server's answer goes back to
 * the caller as the "payload" extra; Back leaves RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

	private static final int CALREVIA_CHANNEL = 2;

	private EditText emailText;
	private EditText passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calrevia_activity_login);
		emailText = findViewById(R.id.calrevia_login_email);
		passwordText = findViewById(R.id.calrevia_login_password);
		findViewById(R.id.calrevia_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login(emailText.getText().toString(), passwordText.getText().toString());
			}
		});
	}

	private void login(String email, String password) {
		// the login result reports this channel
		CalreviaConf.getInstance().setLoginChannel(CALREVIA_CHANNEL);
		final Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("channel_id", CALREVIA_CHANNEL);
		bodyMap.put("identity", email);
		bodyMap.put("email", email);
		bodyMap.put("credential", password);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = CalreviaConf.getInstance().getUrlDefine().loginUrl();
				String response = Calrevia.doPost(url, bodyMap);
				// no answer is told as code -1, the network error
				final String payload = "".equals(response) ? "{\"code\":-1}" : response;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK, new Intent().putExtra("payload", payload));
						finish();
					}
				});
			}
		}).start();
	}
}
