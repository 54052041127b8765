/*
 * Signs the user in by one of two paths: a username/password form posted to the login endpoint, or
 * a ShareSDK profile fetch from QQ, Wechat or Sina Weibo posted to the oauth endpoint. Both server
 * replies meet in successLogin, which stores the token, unread count, entrance and role values
 * through FileUtils and broadcasts a refresh. It then routes to a pending-order payment screen,
 * the organization screen or the main screen. When the server reports that the account must be
 * bound, control goes to MessageLoginActivity instead. MyTextWatcher keeps the field icons, clear
 * buttons and login button state in step with the typed text.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.renvovel.knarfytrebil.player.OrganizationActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.consultation.RandomPayActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.UserLoginModule;
import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.Md5Util;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.StringUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One listener instance serves every clickable view and switches on the view id; pageName,
 * clearWindowBackground and startGPS are inherited through BDLocationActivity.
 */
public class LoginActivity extends BDLocationActivity implements View.OnClickListener {

	private EditText username = null;// 用户名
	private EditText password = null;// 密码
	private ImageView usernameTipImage = null;
	private ImageView passwordTipImage = null;
	/**
	 * True while the password shows as plain text; it is flipped on each tap of passwordShow,
	 * after the transformation has been swapped.
	 */
	private boolean showPasswordFlag = false;

	private ImageView usernameClear = null;
	private ImageView passwordClear = null;
	private ImageView passwordShow = null;
	private Button loginButton = null;// 登录按钮
	private TextView dynamicLogin;
	/**
	 * Comes from the launching intent's "onekeyCall" extra and is false when that extra is absent;
	 * it is forwarded to MessageLoginActivity and makes successLogin ask about a pending order.
	 */
	private boolean onekeyCall;

	/**
	 * Shared wait dialog that is shown before each login request and dismissed in that request's
	 * complete callback.
	 */
	private CustomWaitDialog dialog = null;
    /**
     * Created lazily the first time an authorization needs user info, then reused for every
     * platform.
     */
    private PlatformActionListener paListener;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are set before super.onCreate so they are already in place while the inherited
		// onCreate runs.
		pageName = "登录页";
		clearWindowBackground();
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window, which holds a password field, out of screenshots and
		// screen recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_newlogin);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		usernameTipImage = (ImageView) findViewById(R.id.usernameTipImage);
		passwordTipImage = (ImageView) findViewById(R.id.passwordTipImage);
		usernameClear = (ImageView) findViewById(R.id.usernameClear);
		passwordClear = (ImageView) findViewById(R.id.passwordClear);
		passwordShow = (ImageView) findViewById(R.id.passwordShow);
		loginButton = (Button) findViewById(R.id.loginButton);
		// Each watcher gets the tip image it owns, and MyTextWatcher uses that image's id to
		// decide which field's icons to update.
		username.addTextChangedListener(new MyTextWatcher(usernameTipImage));
		password.addTextChangedListener(new MyTextWatcher(passwordTipImage));

		// Prefills the username that the last successful password login saved, and puts the cursor
		// after it only when there is text.
		String usernameText = FileUtils.getUsername();
		this.username.setText(usernameText);
		if(!TextUtils.isEmpty(usernameText)){
			this.username.setSelection(usernameText.length());
		}
		usernameClear.setOnClickListener(this);
		passwordClear.setOnClickListener(this);
		passwordShow.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		dialog = new CustomWaitDialog(this);
		onekeyCall = getIntent().getBooleanExtra("onekeyCall", false);
		dynamicLogin = (TextView) findViewById(R.id.dynamicLogin);
		// The whole dynamic-login link text gets the given ARGB foreground colour and an
		// underline, from index 0 to its length.
		SpannableString spannableString = new SpannableString("手机动态密码登录");
		ForegroundColorSpan span = new ForegroundColorSpan(0xFFFF832C);
		spannableString.setSpan(span, 0,spannableString.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new UnderlineSpan(), 0,spannableString.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		dynamicLogin.setText(spannableString);
		dynamicLogin.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backImage:
			finish();
			break;
		case R.id.loginButton:// 登录
			// Both values are trimmed before sending, the same trimmed lengths that MyTextWatcher
			// used to enable this button.
			final String usernametext = this.username.getText().toString().trim();
			String passwordtext = this.password.getText().toString().trim();
			// The request body has type fixed at "1", tempid set to the device's Android id, and
			// role_choose set to the role stored locally.
			final Map map = new HashMap();
			map.put("username", usernametext);
			map.put("verify", passwordtext);
			map.put("type", "1");
			map.put("tempid",AppUtils.getAndroidId(this));
			map.put("role_choose", FileUtils.getRoleChoose());
			dialog.show();
			HttpUtil.http("https://api.counsel.example/client2/v2/user/login", map,
					new ResHandler<UserLoginModule>() {

						@Override
						public void success(UserLoginModule module) {
							// Code 0 means success, and any other code shows the server's msg. The
							// source and is_org values are stored before the binding check, so
							// they are kept even when the account is sent off to be bound.
							if (module.getCode() == 0) {
								FileUtils.setShareString("source", module.getData().getSource());
								FileUtils.setIsOrg(module.getData().getIs_org());
								// When binding is 1, the user goes to MessageLoginActivity with
								// bind=true and the typed username as uid, and no token is saved.
								// Otherwise the username is remembered and the session is set up.
								if (module.getData().getBinding() == 1) {
									Intent inten = new Intent(LoginActivity.this, MessageLoginActivity.class);
									inten.putExtra("bind", true);
									inten.putExtra("uid", usernametext);
									startActivity(inten);
								}else {
									FileUtils.setUsername(usernametext);
									successLogin(module.getData().getToken(), module.getData().getIs_entrance(), module.getData().getRole_choose(), module.getData().getUnread());
									// GPS reporting starts only when the server's needGPS flag is
									// 1, and it uses the token just received.
									if (module.getData().getNeedGPS() == 1){
										startGPS(module.getData().getToken());
									}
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
            break;
		case R.id.registerText:// 跳转到注册页面
			Intent newIntent = new Intent(this, MessageLoginActivity.class);// 将intent绑定到当前上下文和要跳转的Activity
			newIntent.putExtra("fromRegister",true);
			newIntent.putExtra("onekeyCall",onekeyCall);
			startActivity(newIntent);// 启动Activity
			break;
		case R.id.usernameClear:// 清空用户名
			username.setText(null);
			break;
		case R.id.passwordClear:// 清空密码框
			password.setText(null);
			break;
		case R.id.passwordShow:
			// The flag holds the state from before this tap. If the password is shown, the text is
			// masked and the plain eye icon is set; if it is hidden, the text is revealed and the
			// current icon is set.
			if (showPasswordFlag) {// 隐藏密码
				password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				passwordShow.setImageResource(R.mipmap.login_show_password);
			} else {// 显示密码
				password.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				passwordShow.setImageResource(R.mipmap.login_show_password_current);
			}
			// Swapping the transformation method can move the cursor, so it is put back after the
			// last character.
			password.setSelection(password.getText().length());// 移动光标
			showPasswordFlag = !showPasswordFlag;
			break;
		case R.id.dynamicLogin:
			Intent intent = new Intent(this, MessageLoginActivity.class);
			intent.putExtra("onekeyCall",onekeyCall);
			// The typed name is forwarded only when StringUtils.isMobileNO accepts it; otherwise
			// the saved username is sent. For example, typing "abc" forwards the stored name
			// instead.
			if (username.getText() != null){
				String userName = username.getText().toString().trim();
				intent.putExtra("username", StringUtils.isMobileNO(userName)?userName:FileUtils.getUsername());
			}
			startActivity(intent);
			break;
		case R.id.loginqq:
			// Each social button looks up its ShareSDK platform by name and hands it to authorize.
			authorize(ShareSDK.getPlatform(QQ.NAME));
			break;

		case R.id.loginwx:
			authorize(ShareSDK.getPlatform(Wechat.NAME));
			break;

		case R.id.loginwb:
			authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
			break;
		}
	}

    private void authorize(Platform plat) {
        // A null platform is ignored.
        if (plat == null) {
            return;
        }
        // An authorization that is still valid and has a stored user id skips the SDK round trip
        // and posts straight to the server.
        if (plat.isAuthValid() && !TextUtils.isEmpty(plat.getDb().getUserId())) {
            userOauth(plat);
            return;
        }

        if (paListener == null) {
            paListener = new PlatformActionListener() {

                // Only the ACTION_USER_INFOR result goes on to the server. The error and cancel
                // callbacks post their toasts with runOnUiThread, and userOauth shows its dialog
                // the same way, so these callbacks are handled as if they run off the UI thread.
                public void onComplete(final Platform platform, int action,
                                       HashMap<String, Object> res) {
                    if (action == Platform.ACTION_USER_INFOR) {
                        userOauth(platform);
                    }
                }

                public void onError(Platform platform, int action,
                                    Throwable t) {
                    runOnUiThread(() -> ViewUtils.showMiddleToast("登录失败"));
                    // On error the stored account is removed, so the next attempt authorizes again
                    // instead of reusing the failed state.
                    platform.removeAccount(true);
                }

                public void onCancel(Platform platform, int action) {
                    runOnUiThread(() -> ViewUtils.showMiddleToast("取消登录"));
                }
            };
        }

        plat.setPlatformActionListener(paListener);
        plat.SSOSetting(true);
        // Requests the current user's profile, and the result comes back through paListener, which
        // calls userOauth.
        plat.showUser(null);
    }

    private void userOauth(Platform plat) {
        PlatformDb db = plat.getDb();
        final String uid = db.getUserId();
        String type;
        String sex;
        // Sets the platform type code: QQ gives "1", Sina Weibo gives "2", and anything else, such
        // as Wechat, gives "3".
        if (QQ.NAME.equals(plat.getName())) {
            type = "1";
        } else if (SinaWeibo.NAME.equals(plat.getName())) {
            type = "2";
        } else {
            type = "3";
        }
        String name = db.getUserName();
        String icon = db.getUserIcon();
        String userGender = db.getUserGender();
        // Sets the gender code: "m" gives "1", "f" gives "2", and anything else gives "0". Because
        // the constant comes first in equals, a null gender also falls to "0" without throwing.
        if ("m".equals(userGender)) {
            sex = "1";
        } else if ("f".equals(userGender)) {
            sex = "2";
        } else {
            sex = "0";
        }
        // secretKey is the MD5 of a fixed prefix plus the uid plus the MD5 of a fixed suffix, so
        // for a given uid it always comes out the same.
        String Md5String =Md5Util.strToMd5("SALT_SUFFIX_PLACEHOLDER");
        String secretKey = Md5Util.strToMd5("SALT_PREFIX_PLACEHOLDER"+ uid + Md5String);
        Map map = new HashMap();
        map.put("uid", uid);
        map.put("type", type);
        map.put("nickname", name);
        map.put("sex", sex);
        map.put("avatar", icon);
        map.put("secretKey", secretKey);
        map.put("tempid", AppUtils.getAndroidId(this));
        // The dialog is shown on the UI thread because userOauth can be reached from the SDK
        // callback.
        runOnUiThread(() -> dialog.show());
        HttpUtil.http("https://api.counsel.example/client2/v2/user/oauth", map,
                new ResHandler<UserLoginModule>() {

                    @Override
                    public void success(UserLoginModule module) {
                        if (module.getCode() == 0) {
                            // A reply with code 0 but an empty token sends the user to
                            // MessageLoginActivity with bind=true and the platform uid; a
                            // non-empty token sets up the session.
                            if (TextUtils.isEmpty(module.getData().getToken())) {
                                Intent inten = new Intent(LoginActivity.this, MessageLoginActivity.class);
                                inten.putExtra("bind", true);
                                inten.putExtra("uid", uid);
                                startActivity(inten);
                            } else {
                                FileUtils.setShareString("source", module.getData().getSource());
                                successLogin(module.getData().getToken(), module.getData().getIs_entrance(), module.getData().getRole_choose(), module.getData().getUnread());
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

	/**
	 * Saves the token first, so the check-order query below, which reads FileUtils.getToken,
	 * already carries the new token. isCall is stored as the role choice, and the broadcast action
	 * asks any registered receiver to refresh.
	 */
	public void successLogin(String token, String isEntrance, String isCall, String unread) {
		ViewUtils.showMiddleToast("登录成功");
		FileUtils.setToken(token);
		FileUtils.setUnRead(unread);
		FileUtils.setIsEntrance(isEntrance);
		FileUtils.setRoleChoose(isCall);
		Intent intent = new Intent("com.renvovel.action.refresh_my_main");
		sendBroadcast(intent);
       if (onekeyCall) {
           // The token goes in the query string as access-token, and type is fixed at 0.
           HttpUtil.httpGet("https://api.counsel.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken(), null, new ResHandler<CheckOrderModule>(){
                       @Override
                       public void success(CheckOrderModule module) {
                           if (module.getCode() == 0) {
                               // Only a check value of "1" opens a payment screen; that screen
                               // replaces this activity, and the return ends this callback.
                               if ("1".equals(module.getData().getCheck())) {
                                   // duration is in seconds. Turning it into a Date and reading it
                                   // in GMT splits it into hour, minute and second fields; for
                                   // example, 3725 gives 1, 2 and 5.
                                   final Calendar c = Calendar.getInstance();
                                   c.setTimeZone(TimeZone.getTimeZone("GMT"));//时区定义并进行时间获取
                                   Date date=new Date(Long.parseLong(module.getData().getDuration()) * 1000L);
                                   c.setTime(date);
                                   // A channel_type of "1" opens RandomPayActivity with the split
                                   // time and the balance fields. Any other value opens
                                   // CallingPayActivity with the preformatted duration and the
                                   // price.
                                   if ("1".equals(module.getData().getChannel_type())) {
                                       Intent intent = new Intent(LoginActivity.this, RandomPayActivity.class);
                                       intent.putExtra("money", module.getData().getTotal());
                                       intent.putExtra("headerImage", module.getData().getAvatar());
                                       intent.putExtra("is_comment", module.getData().getIs_comment());
                                       intent.putExtra("consultantname",module.getData().getCounselor_name());
                                       intent.putExtra("orderId",module.getData().getOrder_sn());
                                       int hour = c.get(Calendar.HOUR);//小时
                                       int minute = c.get(Calendar.MINUTE);//分
                                       int second = c.get(Calendar.SECOND);//秒
                                       intent.putExtra("hour",hour);
                                       intent.putExtra("minute",minute);
                                       intent.putExtra("second",second);
                                       intent.putExtra("userMoney",module.getData().getUser_money());
                                       intent.putExtra("amountPaid",module.getData().getAmount_paid());
                                       intent.putExtra("total",module.getData().getTotal());
                                       intent.putExtra("suggested_price",module.getData().getSuggested_price());
                                       startActivity(intent);
                                       finish();
                                   } else {
                                       Intent intent = new Intent(LoginActivity.this, CallingPayActivity.class);
                                       intent.putExtra("money",module.getData().getTotal());
                                       intent.putExtra("headerImage", module.getData().getAvatar());
                                       intent.putExtra("consultantname",module.getData().getCounselor_name());
                                       intent.putExtra("orderId",module.getData().getOrder_sn());
                                       intent.putExtra("time", module.getData().getFormat_duration());
                                       intent.putExtra("is_comment", module.getData().getIs_comment());
                                       intent.putExtra("price", module.getData().getPrice());
                                       intent.putExtra("amountPaid", module.getData().getAmount_paid());
                                       intent.putExtra("userMoney", module.getData().getUser_money());
                                       startActivity(intent);
                                       finish();
                                   }
                                   return;
                               }
                           }else {
                               ViewUtils.showMiddleToast(module.getMsg());
                           }
                       }

                       @Override
                       public void complete() {
                           dialog.dismiss();
                       }
                   });
       } else if(FileUtils.getIsOrg() == 1) {
			intent = new Intent(this, OrganizationActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back cannot
			// return to login, and the early return skips the main screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		Intent personIntent = new Intent(this, TelluMainActivity.class);// 将intent绑定到当前上下文和要跳转的Activity
		startActivity(personIntent);// 启动Activity
	}

	/**
	 * 定义一个TextWatcher用于设置输入框小图标显隐和登录按钮是否可点击的显示
	 */
	private class MyTextWatcher implements TextWatcher {

		private ImageView imageView = null;

		public MyTextWatcher(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Picks the field by the tip image's id: the username image means the username field,
			// and anything else means the password field.
			if (imageView.getId() == R.id.usernameTipImage) {
				// Non-blank text lights the icon and shows the clear button. Blank text, including
				// text of spaces only, restores the dim icon and hides the button with INVISIBLE,
				// which keeps its layout space.
				if (s.toString().trim().length() > 0) {// 显示小图标和清除图标
					usernameTipImage
							.setImageResource(R.mipmap.login_cellphone_current);
					usernameClear.setVisibility(View.VISIBLE);
				} else {
					usernameTipImage.setImageResource(R.mipmap.login_cellphone);
					usernameClear.setVisibility(View.INVISIBLE);
				}
			} else {
				if (s.toString().trim().length() > 0) {// 显示小图标和清除图标
					passwordTipImage
							.setImageResource(R.mipmap.login_password_current);
					passwordClear.setVisibility(View.VISIBLE);
				} else {
					passwordTipImage.setImageResource(R.mipmap.login_password);
					passwordClear.setVisibility(View.INVISIBLE);
				}
			}
			// 用户名和密码格式都符合时按钮设可点击
			if (username.getText().toString().trim().length() > 4
					&& password.getText().toString().trim().length() > 4) {
				// Reached when both trimmed fields are longer than 4 characters; for example,
				// "12345" qualifies but "1234" does not.
				loginButton.setEnabled(true);
			} else {
				loginButton.setEnabled(false);
			}
			// 用户名和密码长度超过32位，禁止点击登录
			if (username.getText().toString().trim().length() > 32
					|| password.getText().toString().trim().length() > 32) {
				// This 32-character cap runs after the minimum check and overrides it, so the
				// button is enabled only when each trimmed field has 5 to 32 characters.
				loginButton.setEnabled(false);
			}
		}

		/**
		 * Only onTextChanged does any work; the other two callbacks are required by TextWatcher
		 * and are left empty.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable e) {
		}
	}
}
