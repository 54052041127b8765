/*
 * Drives a phone-number-plus-SMS-code screen with three modes chosen by intent extras: plain
 * login, registration, and binding a phone number to a third-party account identified by "uid".
 * Tapping the code label requests an SMS. A Timer then posts one message per second to myHandler,
 * which rewrites the countdown label on the main thread until it returns to a resend state. Text
 * watchers and the agreement checkbox keep the submit button enabled only while the inputs look
 * complete. Submitting posts to the login or binding endpoint; on success the returned token and
 * flags are stored through FileUtils and InputPasswordActivity opens. Social sign-in through
 * ShareSDK posts to the oauth endpoint, which either logs in directly or reopens this screen in
 * bind mode.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.UserLoginModule;
import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.Md5Util;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.StringUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageLoginActivity extends BDLocationActivity implements View.OnClickListener {
	private EditText username = null;
	private EditText password = null;
	private ImageView usernameTipImage = null;
	private ImageView passwordTipImage = null;
	private ImageView usernameClear = null;
	private ImageView passwordClear = null;
	private LinearLayout backImage = null;
	private Button loginButton = null;
	private CheckBox radioButton;
	private TextView dynamicLogin;
	private CustomWaitDialog dialog = null;
	private TextView remainTime;
	//是否发过验证码
	private boolean hasSend;
	private Timer mTimer;
	/**
	 * Seconds left in the countdown. The timer thread decrements it, and the code-label click
	 * resets it to 60 before each send request.
	 */
	private int initTime = 60;
	/**
	 * Message codes for myHandler: TIME_DECLINE carries the remaining seconds in obj, NEW_CODE
	 * restores the resend label, and SMS_CHANGE_CODE does nothing.
	 */
	private final int TIME_DECLINE = 0;
	private final int NEW_CODE = 1;
	private final int SMS_CHANGE_CODE = 2;
	private TimerTask timerTask;
	private boolean fromRegister;
	private boolean onekeyCall;

	/**
	 * Built as a field initializer on the main thread, so the timer thread changes views only by
	 * sending messages here.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_DECLINE:
				// obj is initTime boxed before the timer decrements it, so the label reads 60s,
				// 59s and so on down to 0s.
				int second = (int) msg.obj;
				remainTime.setText(second + "s");
				// Keeps the label disabled while counting, so no second send request can be made
				// until NEW_CODE re-enables it.
				remainTime.setEnabled(false);
				break;
			case NEW_CODE: // 结束计时，等待重发
				remainTime.setEnabled(true);
				remainTime.setText("验证");
				break;
			case SMS_CHANGE_CODE:

				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * True when this screen was reopened by userOauth for an account without a token. Submit then
	 * calls the binding endpoint and sends uid.
	 */
	private boolean bind;
	private TextView title;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmessagelogin);
		// All three extras default to false, so an intent without them opens plain login mode.
		fromRegister = getIntent().getBooleanExtra("fromRegister", false);
		bind = getIntent().getBooleanExtra("bind", false);
		onekeyCall = getIntent().getBooleanExtra("onekeyCall", false);

		dynamicLogin = findViewById(R.id.dynamicLogin);
		radioButton = findViewById(R.id.isCheck);
		username = findViewById(R.id.username);
		password = findViewById(R.id.password);
		usernameTipImage = findViewById(R.id.usernameTipImage);
		passwordTipImage = findViewById(R.id.passwordTipImage);
		usernameClear = findViewById(R.id.usernameClear);
		passwordClear = findViewById(R.id.passwordClear);
		backImage = findViewById(R.id.backImage);
		loginButton = findViewById(R.id.loginButton);
		title = findViewById(R.id.title);
		remainTime = findViewById(R.id.remainTime);
		remainTime.setOnClickListener(this);
		
		username.addTextChangedListener(new MyTextWatcher(usernameTipImage));
		password.addTextChangedListener(new MyTextWatcher(passwordTipImage));
		usernameClear.setOnClickListener(this);
		passwordClear.setOnClickListener(this);
		backImage.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isLoginButtonClick();
			}
		});
		dialog = new CustomWaitDialog(this);
		// fromRegister is checked first, so it wins if bind is also set.
		if (fromRegister) {
			title.setText("注册示例应用");
			dynamicLogin.append("我已阅读并同意");
			loginButton.setText("注   册");
			findViewById(R.id.reminder).setVisibility(View.GONE);
		} else if (bind){
			title.setText("绑定手机号");
			dynamicLogin.append("我已阅读并同意");
			loginButton.setText("绑   定");
			TextView reminder = findViewById(R.id.reminder);
			reminder.setText("绑定成功后,下次登录请用手机号");
			// Read only in bind mode; it becomes the binding request's uid parameter.
			uid = getIntent().getStringExtra("uid");
			findViewById(R.id.thirdLogin).setVisibility(View.GONE);
		} else {
			findViewById(R.id.reminder).setVisibility(View.GONE);
			String tel = getIntent().getStringExtra("username");
			// The prefilled number goes into the field only if it passes isMobileNO. The code
			// label is enabled whenever the extra is present at all.
			if (tel != null) {
				if (StringUtils.isMobileNO(tel)) {
					username.setText(tel);
					username.setSelection(tel.length());
				}
				remainTime.setEnabled(true);
				remainTime.setText("验证");
			}
			dynamicLogin.append("我已阅读并同意");
		}

		// Each agreement span covers its whole string and opens RegisterContractActivity with
		// "service" or "privacy". updateDrawState removes the default underline.
		SpannableString contract = new SpannableString("《示例应用服务协议》");
		contract.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageLoginActivity.this, RegisterContractActivity.class);
				intent.putExtra("PRIVACY_SERVICE", "service");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}, 0, contract.length(), Spannable.SPAN_POINT_MARK);

		SpannableString privacy = new SpannableString("《示例应用用户隐私政策》");
		privacy.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageLoginActivity.this, RegisterContractActivity.class);
				intent.putExtra("PRIVACY_SERVICE", "privacy");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}, 0, privacy.length(), Spannable.SPAN_POINT_MARK);

		//将协议内容变为可点击
		dynamicLogin.setLinkTextColor(0xFFFF832C);
		dynamicLogin.append(contract);
		dynamicLogin.append("和");
		dynamicLogin.append(privacy);
		// Without LinkMovementMethod the ClickableSpans appended above would not receive taps.
		dynamicLogin.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 用户名情况
		case R.id.usernameClear:
			username.setText(null);
			break;
		// 密码情况
		case R.id.passwordClear:
			password.setText(null);
			break;
		// 返回
		case R.id.backImage:
			finish();
			break;

		// 发送验证码
		case R.id.remainTime:
				// Resets the counter to a full 60 first. The countdown itself starts only when the
				// server accepts the SMS request.
				initTime = 60;
				startCountTime();
			break;

		// 登陆
		case R.id.loginButton:
			// The password field actually holds the SMS code, which is sent as "verify".
			final String usernametext = username.getText().toString().trim();
			final String passwordText = password.getText().toString().trim();

			// 检查是否符合手机号的要求
			if (!StringUtils.isMobileNO(usernametext)) {
				ViewUtils.showMiddleToast("输入的手机号码格式不正确");
				return;
			}
			// A code shorter than six characters, for example five, is rejected before any request
			// is made.
			if (passwordText.length() < 6) {
				ViewUtils.showMiddleToast("输入的密码格式不正确");
				return;
			}
			dialog.show();
			if (!bind) {
				Map<String, String> loginParams = new HashMap<>();
				loginParams.put("username", usernametext);
				loginParams.put("verify", passwordText);
				loginParams.put("type", "0");
				loginParams.put("tempid", AppUtils.getAndroidId(this));
				loginParams.put("role_choose", FileUtils.getRoleChoose());

				HttpUtil.http("https://t-api.example/client2/v2/user/login", loginParams, new ResHandler<UserLoginModule>() {
					// Records whether success() stored a token. complete() uses it to leave the
					// wait dialog showing in one-key-call mode after a login that moves on to
					// InputPasswordActivity.
					private boolean loggedIn;

					@Override
					public void success(UserLoginModule optioModule) {
						if (optioModule != null && optioModule.getCode() == 0) {
							loggedIn = true;
							FileUtils.setShareString("source", optioModule.getData().getSource());

							// GPS starts only when the server asks for it and the token is
							// non-empty. The bind path below checks only needGPS.
							if (optioModule.getData().getNeedGPS() == 1 && !"".equals(optioModule.getData().getToken())) {
								startGPS(optioModule.getData().getToken());
							}

							ViewUtils.showMiddleToast("登录成功");
							FileUtils.setToken(optioModule.getData().getToken());
							FileUtils.setUnRead(optioModule.getData().getUnread());
							FileUtils.setIsEntrance(optioModule.getData().getIs_entrance());
							FileUtils.setRoleChoose(optioModule.getData().getRole_choose());

							FileUtils.setUsername(usernametext);
							FileUtils.setShareInt("isFirstCloudLogin", 1);
							//进入密码页
							Intent intent = new Intent(MessageLoginActivity.this, InputPasswordActivity.class);
							intent.putExtra("onekeyCall", onekeyCall);
							// register is 1 here and 2 in the bind path, which tells
							// InputPasswordActivity which flow opened it. Unlike the bind path,
							// this one does not finish the current activity.
							intent.putExtra("register", 1);
							startActivity(intent);
						} else if (optioModule != null){
							ViewUtils.showMiddleToast(optioModule.getMsg());
						} else {
							ViewUtils.showMiddleToast("网络异常");
						}
					}

					@Override
					public void complete() {
						// The dialog is dismissed in every case except when onekeyCall and a
						// successful login are both true.
						if (!onekeyCall || !loggedIn) {
							dialog.dismiss();
						}
					}
				});
			} else {
				Map<String, String> bindParams = new HashMap<>();
				bindParams.put("username", usernametext);
				bindParams.put("verify", passwordText);
				bindParams.put("uid", uid);
				bindParams.put("tempid", AppUtils.getAndroidId(this));
				bindParams.put("role_choose", FileUtils.getRoleChoose());

				HttpUtil.http("https://t-api.example/client2/v2/user/binding", bindParams, new ResHandler<UserLoginModule>() {
					@Override
					public void success(UserLoginModule optioModule) {
						if (optioModule != null && optioModule.getCode() == 0) {
							FileUtils.setShareString("source", optioModule.getData().getSource());
							ViewUtils.showMiddleToast("绑定成功");
							FileUtils.setToken(optioModule.getData().getToken());
							FileUtils.setUnRead(optioModule.getData().getUnread());
							FileUtils.setIsEntrance(optioModule.getData().getIs_entrance());
							// The stored role choice is overwritten only when the server returns a
							// non-empty value other than "0"; otherwise the old value is kept.
							if (!TextUtils.isEmpty(optioModule.getData().getRole_choose()) && !"0".equals(optioModule.getData().getRole_choose())) {
								FileUtils.setRoleChoose(optioModule.getData().getRole_choose());
							}
							FileUtils.setUsername(usernametext);

							// Asks any receiver registered for this action to refresh its data
							// after the account changes.
							sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));

							if (optioModule.getData().getNeedGPS() == 1) {
								startGPS(optioModule.getData().getToken());
							}
							//进入密码页
							Intent intent = new Intent(MessageLoginActivity.this, InputPasswordActivity.class);
							intent.putExtra("location", optioModule.getData().getLocation());
							intent.putExtra("forcesetpw", optioModule.getData().getForcesetpw());
							// isFirstCloudLogin is set to 4 only for channel "4"; otherwise the
							// bind path leaves it unchanged, whereas the login path always sets it
							// to 1.
							if ("4".equals(optioModule.getData().getChannel())) {
								FileUtils.setShareInt("isFirstCloudLogin", 4);
							}
							intent.putExtra("register", 2);
							startActivity(intent);

							MessageLoginActivity.this.finish();
						} else if (optioModule != null){
							ViewUtils.showMiddleToast(optioModule.getMsg());
						} else {
							ViewUtils.showMiddleToast("网络异常");
						}
					}

					@Override
					public void complete() {
						dialog.dismiss();
					}
				});
			}
			break;
		// Each social button maps to its ShareSDK platform and goes through authorize.
		case R.id.loginwx:
			authorize(ShareSDK.getPlatform(Wechat.NAME));
			break;
		case R.id.loginqq:
			authorize(ShareSDK.getPlatform(QQ.NAME));
			break;
		case R.id.loginwb:
			authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
			break;
		}
	}
	
	/**
	 * One watcher per field. The ImageView passed in is used only to tell, by its id, which field
	 * changed.
	 */
	private class MyTextWatcher implements TextWatcher {
		private ImageView imageView = null;

		public MyTextWatcher(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (imageView.getId() == R.id.usernameTipImage) {
				if (s.toString().trim().length() > 0) {
					usernameTipImage.setImageResource(R.mipmap.login_cellphone_current);
					usernameClear.setVisibility(View.VISIBLE);
					//手机号满11位时才可获取验证码
					if (s.toString().trim().length() == 11) {
						remainTime.setEnabled(true);

					}else{
						remainTime.setEnabled(false);
					}

				} else {
					usernameTipImage.setImageResource(R.mipmap.login_cellphone);
					usernameClear.setVisibility(View.INVISIBLE);
				}
				//手机号码被变化后清除密码
				if (hasSend){
					password.setText(null);
					timerTask.cancel();
					Message msg = myHandler.obtainMessage();
					msg.what = NEW_CODE;
					myHandler.sendMessage(msg);
				}

			} else {
				if (s.toString().trim().length() > 0) {
					passwordTipImage.setImageResource(R.mipmap.login_safe_code_current);
					passwordClear.setVisibility(View.VISIBLE);
				} else {
					passwordTipImage.setImageResource(R.mipmap.login_safe_code);
					passwordClear.setVisibility(View.INVISIBLE);
				}
			}
			// Re-evaluates the submit button after every change in either field.
			isLoginButtonClick();
		}

	}

	public void startCountTime() {
		// Validates the number, then requests the SMS. Only a zero result code sets hasSend and
		// schedules timerTask with no delay and a 1000 ms period.
		String phone = username.getText().toString().trim();

		if (!StringUtils.isMobileNO(phone)) {
			ViewUtils.showMiddleToast("请输入正确的手机号码");
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("tel", phone);
		params.put("secretKey", "YOUR_SMS_SECRET_KEY");
		HttpUtil.http("https://t-api.example/client2/v1/site/sendsms", params, new ResHandler<HttpCommonModule>() {
			@Override
			public void success(HttpCommonModule module) {
				// A non-zero result shows the server message and starts no countdown.
				if (module.getCode() == 0) {
					hasSend = true;
					ViewUtils.showMiddleToast("验证码发送成功");
					// 开始计时
					timerTask = new TimerTask() {
						@Override
						public void run() {
							Message msg = myHandler.obtainMessage();
							msg.what = TIME_DECLINE;
							msg.obj = initTime;
							myHandler.sendMessage(msg);
							initTime--;
							// Trace: the first run sends 60 and leaves 59. The 61st run sends 0
							// and leaves -1, so NEW_CODE is queued right after it, initTime
							// returns to 60 and the task cancels itself.
							if (initTime < 0) {
								Message msg2 = myHandler.obtainMessage();
								msg2.what = NEW_CODE;
								myHandler.sendMessage(msg2);
								initTime = 60;
								cancel();
							}
						}
					};
					mTimer = new Timer();
					mTimer.schedule(timerTask, 0, 1000);
				} else {
					ViewUtils.showMiddleToast(module.getMsg());
				}

			}
		});
	}
	private void isLoginButtonClick() {
		// Enables submit only for an 11-character number, a code of at least six characters and a
		// checked agreement box. onClick additionally requires isMobileNO.
		if (username.getText().toString().trim().length() == 11
				&& password.getText().toString().trim().length() >= 6
				&& radioButton.isChecked()) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	/**
	 * 登录成功
	 */
	public void successLogin(String token, String isEntrance, String roleChoose,  String unread) {
		// Stores the token, unread count and entrance flag, and stores the role only when it is
		// non-null. It then broadcasts a refresh and opens TelluMainActivity without finishing
		// this screen.
		ViewUtils.showMiddleToast("登录成功");
		FileUtils.setToken(token);
		FileUtils.setUnRead(unread);
		FileUtils.setIsEntrance(isEntrance);
		if (roleChoose != null) {
			FileUtils.setRoleChoose(roleChoose);
		}
		sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
		Intent toMainIntent = new Intent(MessageLoginActivity.this, TelluMainActivity.class);
		startActivity(toMainIntent);
	}

	/**
	 * Created once, on first use, and shared by every platform passed to authorize.
	 */
	private PlatformActionListener paListener;
	private void authorize(Platform plat) {
		if(plat == null) {
			return;
		}

		// An existing valid authorization with a user id skips the third-party screen and goes
		// straight to userOauth.
		if(plat.isAuthValid() && !TextUtils.isEmpty(plat.getDb().getUserId())) {
			userOauth(plat);
			return;
		}
		if (paListener == null) {
			paListener = new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
					// Toasts go through runOnUiThread so they show on the main thread whichever
					// thread delivers the callback. Removing the account clears the stored
					// authorization before the next attempt.
					runOnUiThread(()->ViewUtils.showMiddleToast("登录失败"));
					platform.removeAccount(true);
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					// Only the user-info action, which showUser requests, continues to the server
					// sign-in.
					if (action == Platform.ACTION_USER_INFOR) {
						userOauth(platform);
					}
				}
				@Override
				public void onCancel(Platform platform, int action) {
					runOnUiThread(()->ViewUtils.showMiddleToast("取消登录")) ;
				}
			};
		}
		plat.setPlatformActionListener(paListener);
		plat.SSOSetting(true);
		ShareSDK.setActivity(this);
		plat.showUser(null);
	}

	private void userOauth(Platform platform) {
		PlatformDb db = platform.getDb();
		String uid = db.getUserId();
		String type = null;
		// The server type code is "1" for QQ, "2" for Weibo and "3" for anything else, which here
		// means WeChat.
		boolean isqq = QQ.NAME.equals(platform.getName());
		if (isqq) {
			type = "1";
		} else if (SinaWeibo.NAME.equals(platform.getName())) {
			type = "2";
		} else {
			type ="3";
		}
		String nickname = db.getUserName();
		String avater = db.getUserIcon();
		String strSex = db.getUserGender();
		// Maps "m" to "1" and "f" to "2"; any other value, including null, maps to "0".
		String sex = "m".equals(strSex) ? "1" : ("f".equals(strSex) ? "2" : "0");
		// secretKey is the MD5 of a fixed prefix, the uid and the MD5 of a fixed key, so it
		// differs for every uid.
		String secretKey = Md5Util.strToMd5("YOUR_OAUTH_SALT" + uid + Md5Util.strToMd5("YOUR_OAUTH_KEY"));

		Map<String, String> params = new HashMap<>();
		params.put("uid", uid);
		params.put("type", type);
		params.put("nickname", nickname);
		params.put("sex", sex);
		params.put("avatar", avater);
		params.put("secretKey", secretKey);
		params.put("tempid", AppUtils.getAndroidId(this));

		// Uses runOnUiThread because userOauth can be reached from a platform listener callback as
		// well as from a click.
		runOnUiThread(()->dialog.show());
		HttpUtil.http("https://t-api.example/client2/v2/user/oauth", params, new ResHandler<UserLoginModule>() {
			@Override
			public void success(UserLoginModule module) {
				if (module.getCode() == 0) {
					// An empty token opens a new instance of this screen in bind mode with the
					// third-party uid; otherwise the user is logged in directly.
					if (TextUtils.isEmpty(module.getData().getToken())) {
						Intent bind = new Intent(MessageLoginActivity.this, MessageLoginActivity.class);
						bind.putExtra("bind", true);
						bind.putExtra("uid", uid);
						startActivity(bind);
					} else {
						FileUtils.setShareString("source", module.getData().getSource());
						successLogin(module.getData().getToken(), module.getData().getIs_entrance(),
								module.getData().getRole_choose(), module.getData().getUnread());
					}
				} else {
					ViewUtils.showMiddleToast(module.getMsg());
				}
			}

			@Override
			public void complete() {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancels both the timer and its task, so no countdown messages are posted once the
		// activity is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		super.onDestroy();
	}
}
