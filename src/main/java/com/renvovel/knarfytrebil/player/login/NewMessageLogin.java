/*
 * Runs a phone-number sign-in screen that also serves as registration and as a number-binding
 * step, chosen by intent extras read once in onCreate. The user requests a six-digit code; a timer
 * then counts down on a background thread while a main-thread handler redraws the resend label,
 * and an SMS receiver can fill the code in automatically. Submitting posts the number and code to
 * the login or binding endpoint, saves the returned session values to shared preferences and opens
 * the password screen. QQ and Weibo sign-ins fetch a profile, post it to the OAuth endpoint and
 * end in successLogin, either directly or through an in-app broadcast.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.UserLoginModule;
import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.DateUtil;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.Md5Util;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.WXUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every control on the screen reports clicks to onClick, which switches on the view id.
 */
public class NewMessageLogin extends BDLocationActivity implements View.OnClickListener{

	private EditText username = null;
	private EditText password = null;
	private ImageView usernameTipImage = null;
	private ImageView passwordTipImage = null;
	private ImageView usernameClear = null;
	private ImageView passwordClear = null;
	private ImageView loginqq = null;
	private ImageView loginwx = null;
	private ImageView loginwb = null;
	private LinearLayout backImage = null;
	private Button loginButton = null;
	/**
	 * Static, so a QQ client created by one instance is reused by later ones; it is created lazily
	 * on the first QQ click and read by onActivityResult and updateUserInfo.
	 */
	private static Tencent myTencent = null;
	private UserInfo userInfo = null;
	private CustomWaitDialog dialog = null;
	private TextView dynamicLogin;
	private TextView remainTime;
	/**
	 * Message kinds for myHandler: TIME_DECLINE carries the seconds left in obj, and NEW_CODE
	 * re-enables the resend label.
	 */
	private static final int TIME_DECLINE = 0;
	/**
	 * Seconds left in the code countdown, shared by the timer thread that decrements it and by
	 * onClick, which resets it.
	 */
	private int initTime = 60;
	private static final int NEW_CODE = 1;

	/**
	 * Ids from the latest successful server response; they are set before successLogin or the next
	 * screen reads them.
	 */
	private String sns_id;
	private String local_id;
	private String unreadSnsId;
	private boolean onekeyCall;
	/**
	 * Screen mode taken from the intent; if both flags are set, fromRegister wins because onCreate
	 * tests it first.
	 */
	private boolean fromRegister;
	private boolean bind;
	/**
	 * Account id sent with the binding request; it is set only in bind mode.
	 */
	private String uid;

	/**
	 * Current countdown task; it stays null until the first code is sent, which is why
	 * MyTextWatcher cancels it only once hasSend is true.
	 */
	TimerTask timerTask;

	private TextView title;
	/**
	 * Set after the server accepts a code request and never cleared, so every later edit of the
	 * number resets the code field and the countdown.
	 */
	private boolean hasSend;
	private Context mContext;
	private final String mPageName = "NewMessageLogin";

	private static final int SMS_CHANGE_CODE = 2;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for incoming SMS for the
	 * activity's whole life, not only while it is visible.
	 */
	private SMSReceiver smsReceiver;
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_newmessagelogin);

		// Read before the layout is set up, because the branch below rewrites the title, button
		// text and notes for register, bind or plain login.
		fromRegister = this.getIntent().getBooleanExtra("fromRegister", false);
		bind = this.getIntent().getBooleanExtra("bind",false);
		onekeyCall = this.getIntent().getBooleanExtra("onekeyCall", false);

		dynamicLogin = (TextView) this.findViewById(R.id.dynamicLogin);
		username = (EditText) this.findViewById(R.id.username);
		password = (EditText) this.findViewById(R.id.password);
		usernameTipImage = (ImageView) this.findViewById(R.id.usernameTipImage);
		passwordTipImage = (ImageView) this.findViewById(R.id.passwordTipImage);
		usernameClear = (ImageView) this.findViewById(R.id.usernameClear);
		passwordClear = (ImageView) this.findViewById(R.id.passwordClear);
		loginqq = (ImageView) this.findViewById(R.id.loginqq);
		loginwx = (ImageView) this.findViewById(R.id.loginwx);
		loginwb = (ImageView) this.findViewById(R.id.loginwb);
		backImage = (LinearLayout) this.findViewById(R.id.backImage);
		loginButton = (Button) this.findViewById(R.id.loginButton);
		title = (TextView) this.findViewById(R.id.title);
		remainTime = (TextView) this.findViewById(R.id.remainTime);
		remainTime.setOnClickListener(this);

		username.addTextChangedListener(new MyTextWatcher(usernameTipImage));
		password.addTextChangedListener(new MyTextWatcher(passwordTipImage));

		usernameClear.setOnClickListener(this);
		passwordClear.setOnClickListener(this);
		backImage.setOnClickListener(this);
		loginqq.setOnClickListener(this);
		loginwx.setOnClickListener(this);
		loginwb.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		dialog = new CustomWaitDialog(this);

		if (fromRegister) {
			title.setText("注册小猫咪");
			dynamicLogin.append("点击“注册”即表示已阅读并同意");
			loginButton.setText("注   册");
			this.findViewById(R.id.reminder).setVisibility(View.GONE);
		} else if(bind){
			title.setText("绑定手机号");
			dynamicLogin.append("点击“绑定”即表示已阅读并同意");
			loginButton.setText("绑   定");
			((TextView)this.findViewById(R.id.reminder)).setText("绑定成功后,下次登录请用手机号");
			// Kept for the binding request; the third-party login row is hidden in this mode.
			uid = this.getIntent().getStringExtra("uid");
			this.findViewById(R.id.thirdLogin).setVisibility(View.GONE);
		}else {

			this.findViewById(R.id.reminder).setVisibility(View.GONE);

			// A passed-in username is filled in only when it passes isMobileNO, but the resend
			// label is enabled whenever the extra is present.
			String usernameText = this.getIntent().getStringExtra("username");
			if (usernameText != null) {
				if (isMobileNO(usernameText)) {
					username.setText(usernameText);
					username.setSelection(usernameText.length());
				}
				remainTime.setEnabled(true);
				remainTime.setText("验证");
			}

			dynamicLogin.append("未注册用户,验证并点击“登录”即表示已阅读并同意");
		}
		// The agreement text becomes one clickable span over its whole length that opens the
		// contract screen; the LinkMovementMethod set below is what lets the TextView deliver taps
		// to that span.
		SpannableString spannableString = new SpannableString("《用户协议》");
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(new Intent(NewMessageLogin.this, RegisterContractActivity.class));
			}
		},0,spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		dynamicLogin.setLinkTextColor(0xFFFF832C);
		dynamicLogin.append(spannableString);
		dynamicLogin.setMovementMethod(LinkMovementMethod.getInstance());

		mContext = this;

		smsReceiver = new SMSReceiver();
		registerReceiver(smsReceiver, new IntentFilter(SMS_RECEIVED_ACTION));
	}


	/**
	 * Ends the analytics page and session opened in onResume, using the same page name.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
	}

	@Override
	public void onClick(View view) {

		switch(view.getId()) {

			case R.id.backImage:
				finish();
				break;
			// The countdown is reset before a code is requested, because a countdown cancelled by
			// editing the number leaves initTime part way down.
			case R.id.remainTime:
				initTime = 60;
				startCountTime();
				break;
			case R.id.passwordClear:
				password.setText(null);
				break;
			case R.id.loginButton:
				// Both values are trimmed; the number must match isMobileNO and the code must have
				// at least 6 characters, or a toast is shown and nothing is sent.
				final String usernametext = username.getText().toString().trim();
				final String passwordtext = password.getText().toString().trim();

				if(!isMobileNO(usernametext)) {
					ViewUtils.showMiddleToast("输入的手机号码格式不正确");
					break;
				}
				if(passwordtext.length() < 6) {
					ViewUtils.showMiddleToast("输入的密码格式不正确");
					break;
				}
				// Shown before either request; each handler's complete callback dismisses it.
				dialog.show();

				// Without bind, the number and code go to the login endpoint with type 0, the
				// device's Android id as tempid and the saved role choice.
				if(!bind) {
					Map<String,String> params=new HashMap<String, String>();
					params.put("username",usernametext);
					params.put("verify",passwordtext);
					params.put("type", "0");
					String androidId = AppUtils.getAndroidId(this);
					params.put("tempid", androidId);
					params.put("role_choose",FileUtils.getShareString("roleChoose"));
					HttpUtil.http("https://api.example/v2/user/login", params, new ResHandler<UserLoginModule>() {
						// Set only on a code 0 response, so complete can tell a successful one-key
						// login apart from a failure.
						private boolean loggedIn;

						@Override
						public void success(UserLoginModule data) {
							if (data.getCode() == 0) {
								loggedIn = true;
								FileUtils.setShareString("source", data.getData().getSource());

								// GPS starts only when the server asks for it and has returned a
								// non-empty token.
								if (data.getData().getNeedGPS() == 1 && !"".equals(data.getData().getToken())) {
									startGPS(data.getData().getToken());
								}
                                sns_id = data.getData().getSns_id();
                                local_id = data.getData().getLocal_id();
                                unreadSnsId = data.getData().getUnreadSnsId();

								ViewUtils.showMiddleToast("操作成功");
								// Session values are saved to shared preferences before the
								// password screen opens; finish is not called, so this activity
								// stays on the back stack.
								FileUtils.setShareString("token", data.getData().getToken());
								FileUtils.setShareString("unread", data.getData().getUnread());
								FileUtils.setShareString("is_entrance", data.getData().getIs_entrance());
								FileUtils.setShareString("roleChoose", data.getData().getRole_choose());
								FileUtils.setShareString("username", usernametext);
								FileUtils.setShareInt("isFirstCloudLogin",1);

								Intent intent = new Intent(NewMessageLogin.this, InputPasswordActivity.class);
								intent.putExtra("onekeyCall", onekeyCall);
								intent.putExtra("sns_id", sns_id);
								intent.putExtra("local_id", local_id);
								intent.putExtra("unreadSnsId", unreadSnsId);
								// register 1 marks the login path; the binding path sends 2.
								intent.putExtra("register",1);
								startActivity(intent);
							} else {
								com.renvovel.knarfytrebil.player.util.ViewUtils.showMiddleToast(data.getMsg());
							}
						}

						@Override
						public void complete() {
							// In one-key mode a successful login leaves the wait dialog up; every
							// other outcome closes it.
							if (!onekeyCall || !loggedIn) {
								dialog.dismiss();
							}
						}
					});
				}else{

					// Binding sends the same number and code plus the uid from the intent, with no
					// type field.
					Map<String,String> params=new HashMap<String, String>();
					params.put("username",usernametext);
					params.put("verify",passwordtext);
					params.put("uid",uid);
					String androidId = AppUtils.getAndroidId(this);
					params.put("tempid",androidId);
					params.put("role_choose",FileUtils.getShareString("roleChoose"));
					HttpUtil.http("https://api.example/v2/user/binding", params, new ResHandler<UserLoginModule>() {
						@Override
						public void success(UserLoginModule data) {
							if(data.getCode() == 0) {

								FileUtils.setShareString("source", data.getData().getSource());
								sns_id = data.getData().getSns_id();
								local_id = data.getData().getLocal_id();
								unreadSnsId = data.getData().getUnreadSnsId();

								ViewUtils.showMiddleToast("操作成功");
								FileUtils.setShareString("token", data.getData().getToken());
								FileUtils.setShareString("unread", data.getData().getUnread());
								FileUtils.setShareString("is_entrance", data.getData().getIs_entrance());
								// A role choice is stored only when it is non-empty and not "0",
								// so a blank or zero reply keeps the saved one.
								if (!android.text.TextUtils.isEmpty(data.getData().getRole_choose()) && !"0".equals(data.getData().getRole_choose())) {
									FileUtils.setShareString("roleChoose", data.getData().getRole_choose());
								}
								FileUtils.setShareString("username", usernametext);
								// These broadcasts tell other screens to close their login views
								// and refresh, passing along the ids just received.
								sendBroadcast(new Intent("com.renvovel.action.destroy_login"));
								sendBroadcast(new Intent("com.renvovel.action.refresh_college_all"));
								Intent refresh_intent = new Intent("com.renvovel.action.refresh_my_main");
								refresh_intent.putExtra("sns_id", sns_id);
								refresh_intent.putExtra("local_id", local_id);
								refresh_intent.putExtra("unreadSnsId", unreadSnsId);
								sendBroadcast(refresh_intent);

								if (data.getData().getNeedGPS() == 1) {
									startGPS(data.getData().getToken());
								}

								Intent intent=new Intent(NewMessageLogin.this,InputPasswordActivity.class);
								intent.putExtra("location",data.getData().getLocation());
								// Channel "4" sets the first-cloud-login flag to 4; any other
								// channel leaves the flag unchanged.
								if("4".equals(data.getData().getChannel())){
									FileUtils.setShareInt("isFirstCloudLogin",4);
								}
								intent.putExtra("register",2);
								startActivity(intent);
							} else {
								com.renvovel.knarfytrebil.player.util.ViewUtils.showMiddleToast(data.getMsg());
							}
						}
						@Override
						public void complete() {
							dialog.dismiss();
						}
					});
				}

				break;

			case R.id.usernameClear:
				username.setText(null);
				break;
			
			// The QQ client and its listener are created on first use and then reused; the login
			// result comes back through onActivityResult.
			case R.id.loginqq:
				if (null == myTencent) {

					myTencent = Tencent.createInstance("YOUR_QQ_APP_ID", PlayApplication.getContext());
				}

				if (listener == null) {
					listener = new MyBaseUiListener();
				}

				myTencent.login(NewMessageLogin.this, "all", listener);
				break;

			// The Weibo listener is built once and reused across clicks.
			case R.id.loginwb:
				Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
				if (paListener == null) {
					paListener = new PlatformActionListener() {
						@Override
						public void onError(Platform platform, int action, Throwable throwable) {
							ViewUtils.showMiddleToast("登录失败");
							platform.removeAccount();
						}

						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							// Only the user-info action is handled; other completed actions do
							// nothing.
							if (action == Platform.ACTION_USER_INFOR) {
								PlatformDb platDB = platform.getDb();//获取数平台数据DB
								// This uid is the Weibo user id, and it shadows the binding uid
								// field.
								String uid = platDB.getUserId();
								String type = "2";
								String nickname = platDB.getUserName();
								String avatar = platDB.getUserIcon();
								String gender = platDB.getUserGender();//性别，平台返回的性别，m = 男，f = 女

								// Gender maps m to 1, f to 2 and anything else, including null, to
								// 0; the QQ path uses the same codes.
								int sex = 0;
								if ("m".equals(gender)) {
									sex = 1;
								} else if ("f".equals(gender)) {
									sex = 2;
								}

								// The secret key is the MD5 of a fixed prefix, the uid and the MD5
								// of a fixed suffix, computed the same way as in updateUserInfo.
								String secretKey = Md5Util.strToMd5("YOUR_OAUTH_SALT_PREFIX" + uid + Md5Util.strToMd5("YOUR_OAUTH_SALT_SUFFIX"));
								Map<String, String> map = new HashMap<>();
								map.put("uid", uid);
								map.put("type", type);
								map.put("nickname", nickname);
								map.put("sex", sex + "");
								map.put("avatar", avatar);
								map.put("secretKey", secretKey);
								String androidId = AppUtils.getAndroidId(NewMessageLogin.this);
								map.put("tempid",androidId);
								// Type 2 marks Weibo here, and type 1 marks QQ in updateUserInfo.
								HttpUtil.http("https://api.example/v2/user/oauth", map, new ResHandler<UserLoginModule>() {

									@Override
									public void success(UserLoginModule data) {
										// A refusal carries no data, only its message.
										if (data.getCode() != 0) {
											ViewUtils.showMiddleToast(data.getMsg());
											return;
										}
										String token = data.getData().getToken();
										if ("".equals(token)) { //token为空表示未绑定
											// The unbound case is handed off by a broadcast
											// carrying bind and the Weibo uid, unlike the QQ path,
											// which reopens this screen in bind mode itself.
											Intent intent = new Intent("com.renvovel.action.add_logoutflag");
											intent.putExtra("bind", true);
											intent.putExtra("uid", uid);
											PlayApplication.getContext().sendBroadcast(intent);
										} else {
											FileUtils.setShareString("source", data.getData().getSource());

											sns_id = data.getData().getSns_id();
											local_id = data.getData().getLocal_id();
											unreadSnsId = data.getData().getUnreadSnsId();

											// The bound case goes through an in-app broadcast that
											// wxupdateUser, registered in onResume, turns into a
											// successLogin call; sns_id and the other ids are set
											// just above so that successLogin can send them.
											Intent intent = new Intent("com.gracepay.action_wxupdateuser");
											intent.setPackage(PlayApplication.getContext().getPackageName());
											intent.putExtra("token", token);
											intent.putExtra("is_entrance", data.getData().getIs_entrance());
											intent.putExtra("roleChoose", data.getData().getRole_choose());
											intent.putExtra("unread", data.getData().getUnread());
											PlayApplication.getContext().sendBroadcast(intent);
										}
									}


									@Override
									public void complete() {
										// Every outcome ends with a broadcast to the dissmisDialog
										// receiver, which closes the wait dialog only if it is
										// showing.
										NewMessageLogin.this.sendBroadcast(new Intent("com.renvovel.action.dissmis_dialog"));
									}
								});
							}

						}

						@Override
						public void onCancel(Platform platform, int action) {
							ViewUtils.showMiddleToast("取消登录");
						}
					};
				}
				sinaWeibo.setPlatformActionListener(paListener);
				sinaWeibo.showUser(null);
				break;
			case R.id.loginwx:
				new WXUtil(NewMessageLogin.this).login();
				break;
		}
	}
	private PlatformActionListener paListener;

	/**
	 * Despite its name, this only requests a code; the countdown starts in getCode's success
	 * handler once the server accepts.
	 */
	public void startCountTime() {
		getCode();
	}

	/**
	 * Created on the main thread while the activity is built, so ticks from the background Timer
	 * thread are posted here to update the label.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case TIME_DECLINE:
					// Shows the seconds left and keeps the label disabled during the countdown.
					int currentTime = (Integer) msg.obj;
					remainTime.setText(currentTime + "s");
					remainTime.setEnabled(false);
					break;
				case NEW_CODE:
					remainTime.setEnabled(true);
					remainTime.setText("验证");
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Validates the number with DateUtil.isMobile, a different check from isMobileNO, and then
	 * asks the SMS endpoint to send a code.
	 */
	private void getCode() {
		String telNumber = username.getText().toString().trim();
		if (!DateUtil.isMobile(telNumber)) {
			ViewUtils.showMiddleToast("请输入正确的手机号码");
			return;
		}
		String url = "https://api.example/v1/site/sendsms";
		Map<String, String> data = new HashMap<>();
		data.put("tel", telNumber);
		data.put("secretKey", "YOUR_SMS_SECRET_KEY");
		HttpUtil.http(url, data, new ResHandler<HttpCommonModule>() {
			@Override
			public void success(HttpCommonModule data) {
				if (data.getCode() == 0) {
					// hasSend turns true here, which enables the reset logic in MyTextWatcher.
					hasSend = true;
					ViewUtils.showMiddleToast("验证码发送成功");
					// Worked count: the first tick fires at once and posts 60, then initTime drops
					// to 59; ticks one second apart post 59 down to 0, and the tick that posts 0
					// takes initTime to -1, posts NEW_CODE, resets it to 60 and cancels, so 61
					// ticks show 60s through 0s.
					timerTask = new TimerTask() {
						@Override
						public void run() {
							Message m = myHandler.obtainMessage();
							m.what = TIME_DECLINE;
							m.obj = initTime;
							myHandler.sendMessage(m);
							initTime--;

							if (initTime < 0) {
								Message m1 = myHandler.obtainMessage();
								m1.what = NEW_CODE;
								myHandler.sendMessage(m1);
                                initTime = 60;
								this.cancel();
							}
						}
					};
					// A new Timer is made for each send, with zero delay and a 1000 ms period.
					new Timer().schedule(timerTask, 0, 1000);
				} else {
					ViewUtils.showMiddleToast(data.getMsg());
				}
			}
		});

	}

	/**
	 * Saves the session values, keeping the stored role choice when role_choose is null,
	 * broadcasts refreshes with the current sns_id, local_id and unreadSnsId fields, and closes
	 * this screen; callers must set those fields first.
	 */
	public void successLogin(String token, String is_entrance,String role_choose,String unread) {	
		ViewUtils.showMiddleToast("登录成功");
		FileUtils.setShareString("token", token);
		FileUtils.setShareString("unread", unread);
		FileUtils.setShareString("is_entrance", is_entrance);
		if (role_choose != null) {
			FileUtils.setShareString("roleChoose", role_choose);
		}
		Intent refresh_intent = new Intent("com.renvovel.action.refresh_my_main");
		refresh_intent.putExtra("sns_id", sns_id);
		refresh_intent.putExtra("local_id", local_id);
		refresh_intent.putExtra("unreadSnsId", unreadSnsId);
		NewMessageLogin.this.sendBroadcast(refresh_intent);
		NewMessageLogin.this.sendBroadcast(new Intent("com.renvovel.action.refresh_college_all"));
		NewMessageLogin.this.sendBroadcast(new Intent("com.renvovel.action.destroy_login"));
		finish();
	}

	/**
	 * Handles QQ SDK callbacks: a null or empty JSON response counts as failure, and anything else
	 * goes to doComplete, which subclasses fill in.
	 */
	private class BaseUiListener implements IUiListener {

		public void doComplete(JSONObject values) {

		}

		@Override
		public void onComplete(Object response) {
			if(null == response){
				ViewUtils.showMiddleToast("返回为空,登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if(null != jsonResponse && jsonResponse.length() == 0){
				ViewUtils.showMiddleToast("返回为空,登录失败");
				return;
			}
			ViewUtils.showMiddleToast("登录成功");
			doComplete((JSONObject) response);
		}

		@Override
		public void onError(UiError e) {
			ViewUtils.showMiddleToast("登录异常");
		}

		@Override
		public void onCancel() {

			ViewUtils.showMiddleToast("登录取消");
		}

	}

	/**
	 * Created on the first QQ click and reused; onActivityResult forwards results only while both
	 * this and myTencent exist.
	 */
	private  MyBaseUiListener listener;

	/**
	 * Stores the returned token and open id on the shared QQ client before the base hook runs.
	 */
	private class MyBaseUiListener extends BaseUiListener{

		private MyBaseUiListener() {
			super();
		}

		@Override
		public void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			super.doComplete(values);
		}
	}

	/**
	 * All three keys must be present and non-empty for the session to be set; a missing key throws
	 * a JSON exception that is caught and ignored, which leaves the client unchanged.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {

		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!android.text.TextUtils.isEmpty(token) && !android.text.TextUtils.isEmpty(expires) && !android.text.TextUtils.isEmpty(openId)) {
				myTencent.setAccessToken(token, expires);
				myTencent.setOpenId(openId);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Runs only with a valid QQ session: it fetches the profile, posts it to the OAuth endpoint as
	 * type 1, and then either reopens this screen in bind mode or completes the login.
	 */
	private void updateUserInfo() {

		if (myTencent != null && myTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					try {
						dialog.show();
						JSONObject result = (JSONObject) response;
						Log.d("LoginDebug", "qq:" + result.toString());
						// The QQ open id is used as uid, and it shadows the binding uid field.
						String uid = myTencent.getOpenId();
						String type = "1";
						String nickname = result.getString("nickname");
						String avatar = result.getString("figureurl_qq_2");
						String gender = result.getString("gender");

						int sex = 0;
						// QQ reports gender as Chinese text; it is mapped to the same 1 and 2
						// codes as Weibo, with 0 for anything else.
						if ("男".equals(gender)) {
							sex = 1;
						} else  if ("女".equals(gender)) {
							sex = 2;
						}

						String secretKey = Md5Util.strToMd5("YOUR_OAUTH_SALT_PREFIX" + uid + Md5Util.strToMd5("YOUR_OAUTH_SALT_SUFFIX"));
						Map<String, String> map = new HashMap<>();
						map.put("uid", uid);
						map.put("type", type);
						map.put("nickname", nickname);
						map.put("sex", sex + "");
						map.put("avatar", avatar);
						map.put("secretKey", secretKey);
						String androidId = AppUtils.getAndroidId(NewMessageLogin.this);
						map.put("tempid",androidId);
						HttpUtil.http("https://api.example/v2/user/oauth", map, new ResHandler<UserLoginModule>() {

							@Override
							public void success(UserLoginModule data) {
								// A refusal carries no data, only its message.
								if (data.getCode() != 0) {
									ViewUtils.showMiddleToast(data.getMsg());
									return;
								}
								String token = data.getData().getToken();
								// An empty token means the account is not bound yet, so this
								// screen is reopened in bind mode with the open id as uid.
								if ("".equals(token)) {
									Intent intent = new Intent(NewMessageLogin.this, NewMessageLogin.class);
									intent.putExtra("bind", true);
									intent.putExtra("uid", uid);
									startActivity(intent);
								} else {
									FileUtils.setShareString("source", data.getData().getSource());
									if (data.getData().getNeedGPS() == 1) {
										startGPS(data.getData().getToken());
									}

									sns_id = data.getData().getSns_id();
									local_id = data.getData().getLocal_id();
									unreadSnsId = data.getData().getUnreadSnsId();

									// successLogin reads the id fields set just above.
									successLogin(data.getData().getToken(), data.getData().getIs_entrance(), data.getData().getRole_choose(), data.getData().getUnread());
								}
							}

							@Override
							public void complete() {
								dialog.dismiss();
							}
						});
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {

				}
			};
			userInfo = new UserInfo(this, myTencent.getQQToken());
			userInfo.getUserInfo(listener);
		}
	}

	/**
	 * On each touch-down, hides the keyboard when the touch falls outside the focused EditText;
	 * the event is still dispatched normally in every case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
			}
			return super.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean isShouldHideInput(View v, MotionEvent event) {

		if (v != null && (v instanceof EditText)) {
				int[] l = { 0, 0 };
				v.getLocationInWindow(l);
				int left = l[0],
						top = l[1],
						bottom = top + v.getHeight(),
						right = left + v.getWidth();
				if (event.getX() > left && event.getX() < right
						&& event.getY() > top && event.getY() < bottom) {

					return false;
				} else {
					return true;
				}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the QQ SDK first, whose listener stores the token and open id that
		// updateUserInfo's session check depends on.
		android.util.Log.d("LoginResult", "requestCode--" + requestCode + "--resultCode--" + resultCode);
		if (myTencent != null && listener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, listener);
		}

		// 11101: QQ login request code
		if (requestCode == 11101 && resultCode == RESULT_OK) {
			updateUserInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gracepay.action_wxupdateuser");
		registerAppReceiver(wxupdateUser, intentFilter);
		registerAppReceiver(dissmisDialog, new IntentFilter("com.renvovel.action.dissmis_dialog"));

		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
	}

	/**
	 * From API 33 (Tiramisu), receivers are registered as not exported, so only broadcasts from
	 * within the app reach them; older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Closes the wait dialog on request, checking isShowing first so that a repeated broadcast
	 * does nothing.
	 */
	private BroadcastReceiver dissmisDialog = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Turns the wxupdateuser broadcast into a successLogin call, passing its four extras straight
	 * through.
	 */
	private BroadcastReceiver wxupdateUser=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			successLogin(intent.getStringExtra("token"), intent.getStringExtra("is_entrance"), intent.getStringExtra("roleChoose"),intent.getStringExtra("unread"));
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(wxupdateUser);
		unregisterReceiver(dissmisDialog);
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	/**
	 * One watcher class serves both fields; the id of the ImageView passed in decides which branch
	 * runs.
	 */
	private class MyTextWatcher implements TextWatcher {

		private ImageView imageView = null;

		public MyTextWatcher(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if(imageView.getId() == R.id.usernameTipImage) {
				if(s.toString().trim().length() > 0) {
					usernameTipImage.setImageResource(R.mipmap.login_cellphone_current);
					usernameClear.setVisibility(View.VISIBLE);
					// The resend label is enabled only at exactly 11 trimmed characters; clearing
					// the field leaves it as it was.
					if (s.toString().trim().length() == 11) {
						remainTime.setEnabled(true);
					} else{
						remainTime.setEnabled(false);
					}
				} else {
					usernameTipImage.setImageResource(R.mipmap.login_cellphone);
					usernameClear.setVisibility(View.INVISIBLE);
				}
				// Once a code has been sent, any change to the number clears the code field, stops
				// the countdown and restores the resend label.
				if (hasSend) {
					password.setText(null);
					timerTask.cancel();
					Message m = myHandler.obtainMessage();
					m.what = NEW_CODE;
					myHandler.sendMessage(m);
				}
			} else {
				if(s.toString().trim().length() > 0) {
					passwordTipImage.setImageResource(R.mipmap.login_safe_code_current);
					passwordClear.setVisibility(View.VISIBLE);
				} else {
					passwordTipImage.setImageResource(R.mipmap.login_safe_code);
					passwordClear.setVisibility(View.INVISIBLE);
				}
			}
			// The login button is enabled only with an 11-character number and a code of 6 or more
			// characters, both trimmed; this runs for edits to either field, including an SMS
			// auto-fill.
			if((NewMessageLogin.this.username.getText().toString().trim().length() == 11) &&
					(NewMessageLogin.this.password.getText().toString().trim().length() >= 6)) {
				loginButton.setEnabled(true);
			} else {
				loginButton.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * matches needs the whole string to fit, which means 11 digits: a 1, then one of 3, 4, 5, 7 or
	 * 8, then nine more. Example: "13912345678" passes, "12912345678" fails on the second digit
	 * and a 12-digit number fails on length; null or empty returns false before matching.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][34578]\\d{9}";
		if(TextUtils.isEmpty(mobiles)) {
			return false;
		}
		return mobiles.matches(telRegex);
	}

	private boolean isPassword(String password) {

		String passwordRegex = "\\w{8,16}";
		return password.matches(passwordRegex);
	}

	public class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the SMS-received action is handled; each message whose text contains the app's
			// keyword has its first six-digit run written into the code field, which also triggers
			// MyTextWatcher.
			if(intent.getAction().equals(SMS_RECEIVED_ACTION)){
				SmsMessage[] messages = getMessagesFromIntent(intent);

				for (SmsMessage message : messages) {
					String smsContent = message.getDisplayMessageBody();
					if (smsContent.contains("小猫咪")) {
						password.setText ( getyzm(smsContent,6));
					}
				}
			}

		}

		/**
		 * Each pdus entry is a raw PDU byte array that becomes one SmsMessage; a message sent in
		 * parts arrives as several entries.
		 */
		public final SmsMessage[] getMessagesFromIntent(Intent intent) {
			Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
			byte[][] pduObjs = new byte[messages.length][];

			for (int i = 0; i < messages.length; i++) {
				pduObjs[i] = (byte[]) messages[i];
			}
			byte[][] pdus = new byte[pduObjs.length][];
			int pduCount = pdus.length;
			SmsMessage[] msgs = new SmsMessage[pduCount];
			for (int i = 0; i < pduCount; i++) {
				pdus[i] = pduObjs[i];
				msgs[i] = SmsMessage.createFromPdu(pdus[i]);
			}
			return msgs;
		}

		/**
		 * Returns the first six consecutive digits, or an empty string when there are none, which
		 * then clears the code field. Example: "code 123456." yields "123456", and a longer run
		 * such as "12345678" yields "123456".
		 */
		public String getyzm(String body, int YZMLENGTH){
			Pattern p = Pattern.compile("\\d{6}");
			Matcher m = p.matcher(body);
			boolean result = m.find();
			return result? m.group(0):"";

		}
	}

}
