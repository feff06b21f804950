/*
 * Runs an account and card-key licence flow as panels laid over a host Activity's decor view.
 * show() loads saved credentials and tries an automatic login, and each server reply decides
 * whether the login, registration, password or account-centre panel is inflated. Every request is
 * a POST to webRoot plus an endpoint name, and each reply is JSON whose code "200" means success.
 * Static state (token, userInfo, NoticeContent, isValid and the panel references) links the
 * callbacks, and clearAllControls keeps at most one panel attached. After a successful login a
 * draggable floating button appears, tucks half off a screen edge and toggles the account centre
 * when tapped.
 */
package com.elrinex.g1aq70hs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.kami.urlhttp.CallBackUtil;
import com.app.kami.urlhttp.RealResponse;
import com.app.kami.urlhttp.UrlHttpUtil;
import com.app.kami.urlhttp.WebControl;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, so every Activity passed in shares one session, one set of panels and
 * one floating button.
 */
public class CardCheck {
    /**
     * Root views of the four panels. Each is non-null only while attached to the decor view.
     * clearAllControls removes and nulls all of them, so every add method inflates a fresh panel.
     */
    private static ViewGroup viewCenter;
    private static ViewGroup viewReg;
    private static ViewGroup viewLogin;
    private static ViewGroup viewPass;
    /**
     * Session token, where the empty string means logged out; addCenter tests this before calling
     * the info endpoint. It is mirrored in the stored "token" config.
     */
    private static String token = "";
    /**
     * Endpoint names such as logon and info are joined to this by plain concatenation, so it must
     * already end with whatever separator the server paths need.
     */
    private static String webRoot;
    /**
     * Whole reply of the last successful info call. addCenterNow reads its data object for the
     * account name and expiry, and logout sets it back to null.
     */
    private static JSONObject userInfo;
    /**
     * Notice HTML taken from the ini reply. It stays empty until getinfo succeeds, so a centre
     * opened before that reply shows no notice.
     */
    private static String NoticeContent = "";
    /**
     * Delay in milliseconds before a floating button left away from an edge is tucked by
     * scheduleTimeout.
     */
    private static final long TIMEOUT_MILLS = 5000L;
    /**
     * A Handler built with no arguments binds to the looper of the thread that loads this class,
     * so that thread must have a looper, normally the main thread.
     */
    static Handler handlerHide = new Handler();
    private static ImageView floatButton;
    /**
     * Activity kept by showFloatButton for the delayed runnable in scheduleTimeout, which has no
     * parameter to receive one.
     */
    static Activity context;
    /**
     * Margins of the floating button. The touch listener, show and scheduleTimeout all change
     * them, and a tucked position is recognised by exact margin values.
     */
    static FrameLayout.LayoutParams floatButtonParams;
    /**
     * Pixel sizes set once in showFloatButton. halfWidth is the unit for every snap and tuck
     * distance.
     */
    static int width, partlyShownWidth, halfWidth, screen_width, screen_height;

    /**
     * Set only by addCenterNow from the expiry date. While false, the centre's close icon asks
     * whether to exit instead of closing.
     */
    private static boolean isValid = false;

    /**
     * Entry point. It stores the server root, loads the saved user name, password and token, and
     * starts an automatic login. With no saved user name, login goes straight to the login panel.
     */
    public static void show(final Activity m, String root) {
        webRoot = root;
        final String userName = WebControl.getConfig(m, "userName", "");
        final String passWord = WebControl.getConfig(m, "passWord", "");
        // Restored so a session can continue, though loginSuccess overwrites it whenever a reply's
        // data carries a token.
        token = WebControl.getConfig(m, "token", "");

        login(m, userName, passWord, true);

    }


    /**
     * Used by setImgHeight to pick the compact landscape layout.
     */
    public static boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds the login panel on the UI thread. clearAllControls always leaves viewLogin null, so
     * the branch below always runs: it clears the token in memory and in storage before the panel
     * appears, which makes reaching this panel equal to being logged out.
     */
    private static void addLogin(final Activity context) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                clearAllControls(context);
                if (viewReg != null) viewReg.setVisibility(View.GONE);
                if (viewCenter != null) viewCenter.setVisibility(View.GONE);
                if (viewLogin == null) {
                    token = "";
                    WebControl.setConfig(context, "token", token);
                    // Inflated without a parent and added straight to the decor view, so it sits
                    // over the host Activity's whole content.
                    viewLogin = (ViewGroup) LinearLayout.inflate(context, Common.getResourceId(context, "R.layout.kami_mine_login"), null);
                    ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                    decorView.addView(viewLogin);
                    final EditText etAccountName = viewLogin.findViewById(Common.getResourceId(context, "R.id.edit_accountname"));
                    final EditText etPassword = viewLogin.findViewById(Common.getResourceId(context, "R.id.edit_password"));
                    Button loginButton = viewLogin.findViewById(Common.getResourceId(context, "R.id.btn_login"));

                    setImgHeight(viewLogin, context);
                    etAccountName.requestFocus();

                    final TextView tvRegister = viewLogin.findViewById(Common.getResourceId(context, "R.id.tv_register"));
                    final CheckBox eyeCheck = viewLogin.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
                    loginButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both fields are trimmed, so surrounding spaces never reach the
                            // checks or the server. isAuto false makes an empty user name a toast
                            // rather than a silent return to this panel.
                            String userName = etAccountName.getText().toString().trim();
                            String passWord = etPassword.getText().toString().trim();
                            login(context, userName, passWord, false);
                        }
                    });
                    tvRegister.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            addReg(context);
                        }
                    });

                    // The password starts hidden, and the checkbox switches the field between
                    // plain text and the password variation.
                    eyeCheck.setChecked(false);
                    eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // 显示密码明文
                                etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                            } else {
                                // 隐藏密码
                                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Detaches and forgets every panel, whichever one is shown, then shows the floating button
     * again. Each add method calls this first, which keeps a single panel on screen. It changes
     * views directly, so it has to run on the UI thread.
     */
    private static void clearAllControls(final Activity context) {
        ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
        if (viewReg != null) {
            viewReg.setVisibility(View.GONE);
            decorView.removeView(viewReg);
            viewReg = null;
        }
        if (viewLogin != null) {
            viewLogin.setVisibility(View.GONE);
            decorView.removeView(viewLogin);
            viewLogin = null;
        }
        if (viewPass != null) {
            viewPass.setVisibility(View.GONE);
            decorView.removeView(viewPass);
            viewPass = null;
        }
        if (viewCenter != null) {
            viewCenter.setVisibility(View.GONE);
            decorView.removeView(viewCenter);
            viewCenter = null;
        }
        // The centre hides the button and removing the panels brings it back. Before
        // showFloatButton has run there is no button and this does nothing.
        if (floatButton != null) floatButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adapts a new panel to the orientation. In landscape the header image shrinks from 250dp to
     * 60dp and the forgot-password link and top block are hidden to leave room for the form.
     * tv_forgpwd and divTop may be missing from a layout, but lp is read from the image before any
     * check, so every layout passed here needs detail_page_image.
     */
    private static void setImgHeight(ViewGroup p, Activity context) {
        boolean isHor = isLandscapeOrientation(context);
        ImageView img = p.findViewById(Common.getResourceId(context, "R.id.detail_page_image"));

        ViewGroup divTop = p.findViewById(Common.getResourceId(context, "R.id.divTop"));
        TextView tv_forgpwd = p.findViewById(Common.getResourceId(context, "R.id.tv_forgpwd"));

        ViewGroup.LayoutParams lp = img.getLayoutParams();

        lp.height = Common.dp2px(isHor ? 60 : 250, context);


        if (tv_forgpwd != null)
            tv_forgpwd.setVisibility(isHor ? View.GONE : View.VISIBLE);

        if (divTop != null)
            divTop.setVisibility(isHor ? View.GONE : View.VISIBLE);


        if (img != null)
            img.setLayoutParams(lp);
    }

    /**
     * Shows the account centre on the UI thread. It clears the other panels, hides the floating
     * button, wires the four buttons, renders the notice on a worker thread, then fills the info
     * text from userInfo. userInfo must already hold an info reply; addCenter stores it just
     * before calling this.
     */
    private static void addCenterNow(final Activity context) {
        context.runOnUiThread(new Runnable() {


            @Override
            public void run() {

                clearAllControls(context);
                // Hidden only after clearAllControls, because that call had just made it visible.
                // It returns when the centre is cleared again.
                if (floatButton != null) floatButton.setVisibility(View.GONE);

                if (viewCenter == null) {
                    ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                    // Inflated again each time, because clearAllControls has just set viewCenter
                    // to null.
                    viewCenter = (ViewGroup) LinearLayout.inflate(context, Common.getResourceId(context, "R.layout.kami_mine_center"), null);
                    decorView.addView(viewCenter);

                    final Button btnCharge = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_charge"));
                    Button btnUnlogin = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_unlogin"));
                    final Button btnUpdatePwd = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_updatepwd"));

                    ImageView btnClose = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_close"));
                    setImgHeight(viewCenter, context);
                    btnClose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // With no live VIP period the panel does not close. The dialog's
                            // confirm ends the process, while cancel leaves the centre open.
                            if (isValid) {
                                clearAllControls(context);
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle("提示")
                                        .setMessage("您目前尚无VIP使用权限，请联系官方解决，您也可以点击确定关闭应用")
                                        .setCancelable(false)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                System.exit(0);
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create();
                                dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                                dialog.setInverseBackgroundForced(false);
                                dialog.show();
                            }

                        }


                    });
                    btnCharge.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The card-key field is created in code, 200 pixels high with three
                            // lines, rather than taken from a layout.
                            final EditText tvCard = new EditText(context);
                            tvCard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                            tvCard.setLines(3);
                            tvCard.setHint("请输入卡密");
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setView(tvCard)
                                    .setMessage("请联系商家获取卡密并在下面输入，来获得Vip使用时长")
                                    .setTitle("请输入卡密")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The key is passed exactly as typed, with no trimming
                                            // or local check, and the dialog closes before the
                                            // server answers.
                                            String kami = tvCard.getText().toString();
                                            kamiTopup(context, kami);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                            dialog.setInverseBackgroundForced(false);
                            dialog.show();
                        }


                    });

                    btnUpdatePwd.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // addPass calls clearAllControls, which removes this panel outright.
                            // The password panel's close icon later rebuilds the centre through
                            // addCenter.
                            viewCenter.setVisibility(View.GONE);
                            addPass(context);
                        }
                    });
                    btnUnlogin.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle("您确定要注销登录吗？")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // logout clears the session and saved credentials and
                                            // ends on the login panel.
                                            logout(context);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                            dialog.setInverseBackgroundForced(false);
                            dialog.show();
                        }
                    });
                }
                // A local copy is kept because clearAllControls may null viewCenter before the
                // worker finishes. The posted runnable then updates the detached panel instead of
                // failing on null.
                final ViewGroup center = viewCenter;
                new Thread() {
                    public void run() {
                        // Html.fromHtml runs off the UI thread because the ImageGetter fetches
                        // each img source over the network before returning. Entities are decoded
                        // first by unescapeHtml3, so a notice sent as &lt;b&gt;text&lt;/b&gt;
                        // renders in bold.
                        Spanned htmlSpanned = Html.fromHtml(unescapeHtml3(NoticeContent), new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                try {
                                    // Any failure here, such as a bad URL, a network error or a
                                    // stream that decodes to no drawable, returns null for that
                                    // one image, and the rest of the notice still renders.
                                    InputStream is = (InputStream) new URL(source).getContent();
                                    Drawable d = Drawable.createFromStream(is, "src");
                                    // Bounds equal the image's intrinsic size, so each picture is
                                    // laid out unscaled.
                                    d.setBounds(0, 0,
                                            d.getIntrinsicWidth(),
                                            d.getIntrinsicHeight());
                                    is.close();
                                    return d;
                                } catch (Exception e) {
                                    return null;
                                }
                            }
                        }, null);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv_noticecontent = center.findViewById(Common.getResourceId(context, "R.id.tv_noticecontent"));
                                tv_noticecontent.setText(htmlSpanned);
                                Common.textHtmlClick(context, tv_noticecontent);
                            }

                        });
                    }
                }.start();
                try {
                    TextView tv_info = (TextView) viewCenter.findViewById(Common.getResourceId(context, "R.id.tv_info"));
                    // userInfo holds the whole info reply, and its data field is parsed again as
                    // JSON. A null userInfo or a missing field throws and is caught below, leaving
                    // the layout's default text and the previous isValid.
                    JSONObject obj = new JSONObject(userInfo.get("data").toString());
                    String datetime = obj.get("vipExpDate").toString();
                    String vipExpTime = obj.get("vipExpTime").toString();
                    String accountName = obj.get("acctno").toString();
                    // Dashes become slashes before the legacy Date(String) constructor sees the
                    // value, for example 2030-01-05 12:00:00 becomes 2030/01/05 12:00:00. isValid
                    // is true only when that moment is later than the device clock.
                    Date exTime = new Date(datetime.replace("-", "/"));
                    isValid = exTime.after(new Date());
                    // A vipExpTime of exactly 9999999999 marks a permanent account. The date text
                    // becomes 永久 and the top-up button is hidden.
                    boolean forever = "9999999999".equals(vipExpTime);

                    datetime = forever ? "永久" : datetime;

                    // Two switches build the sentence: validity picks the middle part and the
                    // permanent flag picks the ending. An expired, non-permanent account is
                    // therefore pointed to the card-key button.
                    String info = "欢迎【" + accountName + "】，" + (isValid ? "您的VIP使用期限为：" + datetime + "，" : "您目前尚无VIP使用权限，") + (forever ? "您可尊享使用本软件提供的全部功能。" : "您可以点击下面的卡密输入按钮来延长使用期限，延长使用期限后即可尊享使用本软件提供的全部功能。");
                    tv_info.setText(info);
                    ((Button) viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_charge"))).setVisibility(forever ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the card key with the token and a millisecond timestamp to kamiTopup. On code 200 it
     * calls addCenter, which only removes the centre when the panel that opened this dialog is
     * still attached. Other codes show a fixed failure toast.
     */
    private static void kamiTopup(final Activity context, String kami) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("time", new Date().getTime() + "");
        map.put("kami", kami);
        // onFailure and onResponse are empty, so a transport failure gives the user no feedback.
        // onParseResponse returns null on success or an empty body and true after a non-200 code
        // or a parse error.
        UrlHttpUtil.post(webRoot + "kamiTopup", map, new CallBackUtil() {

            @Override
            public void onFailure(int code, String error) {
            }

            @Override
            public void onResponse(Object response) {
            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                Log.e("======>kamiTopup", "" + str);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String msg = obj.get("msg").toString();
                        String code = obj.get("code").toString();
                        if ("200".equals(code)) {
                            addCenter(context);
                            return null;
                        } else {
                            WebControl.showToast(context, "卡密输入失败，请联系官方解决");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Forgets the session and both saved credentials, so the next show() finds no user name and
     * opens the login panel instead of logging in again. The stored token is cleared by addLogin,
     * which this ends with.
     */
    private static void logout(Activity context) {
        token = "";
        userInfo = null;
        WebControl.setConfig(context, "userName", "");
        WebControl.setConfig(context, "passWord", "");
        addLogin(context);
    }

    /**
     * Shorthand that opens the centre once the info reply arrives.
     */
    private static void addCenter(Activity context) {
        addCenter(context, true);
    }

    /**
     * Toggles and refreshes the centre. If the centre is already attached it is only removed. With
     * no token the login panel is shown. Otherwise the info endpoint is asked for the account, and
     * on success userInfo and the token are refreshed through loginSuccess. The centre is then
     * built, or, with isGoCenter false, all panels are cleared. A non-200 reply logs out and
     * toasts the server's message.
     */
    private static void addCenter(final Activity context, final boolean isGoCenter) {
        if (viewCenter != null) {
            clearAllControls(context);
            return;
        } else if ("".equals(token)) {
            addLogin(context);
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("time", new Date().getTime() + "");
        UrlHttpUtil.post(webRoot + "info", map, new CallBackUtil() {

            @Override
            public void onFailure(int code, String error) {
            }

            @Override
            public void onResponse(Object response) {
            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                Log.e("======>addCenter", "" + str);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String msg = obj.get("msg").toString();
                        String code = obj.get("code").toString();
                        if ("200".equals(code)) {
                            userInfo = obj;
                            // Besides refreshing the token, loginSuccess creates the floating
                            // button if there is none yet, and for an expired account it calls
                            // addCenter again on its own.
                            loginSuccess(context, obj);
                            if (isGoCenter)
                                addCenterNow(context);
                            else {
                                clearAllControls(context);
                            }
                            return null;
                        } else {
                            logout(context);
                            WebControl.showToast(context, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Checks run in order: empty account, empty password, mismatched confirmation, then special
     * characters in the account and then the password. The first failure toasts and stops. Only
     * then are the account, password, device id and time posted to reg. On 200 the credentials are
     * saved and login runs with isAuto false, so a new account joins the same flow as a manual
     * login.
     */
    private static void reg(final Activity context, final String userName, final String passWord, String passWord1) {
        if (userName.equals("")) {
            WebControl.showToast(context, "请输入登录帐号");
            return;
        }
        if (passWord.equals("")) {
            WebControl.showToast(context, "请输入登录密码");
            return;
        }
        if (!passWord.equals(passWord1)) {
            WebControl.showToast(context, "请确保两次输入的密码一致");
            return;
        }
        if (Common.HasSpecialChar(userName)) {
            WebControl.showToast(context, "帐号不能包含引号等特殊符号，请重新输入");
            return;
        }
        if (Common.HasSpecialChar(passWord)) {
            WebControl.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("account", userName);
        map.put("password", passWord);
        map.put("udid", WebControl.getUniqueId(context));
        map.put("time", new Date().getTime() + "");
        UrlHttpUtil.post(webRoot + "reg", map, new CallBackUtil() {

            @Override
            public void onFailure(int code, String error) {
            }

            @Override
            public void onResponse(Object response) {
            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                Log.e("======>reg", "" + str);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String msg = obj.get("msg").toString();
                        String code = obj.get("code").toString();
                        if ("200".equals(code)) {
                            WebControl.setConfig(context, "userName", userName);
                            WebControl.setConfig(context, "passWord", passWord);
                            login(context, userName, passWord, false);
                            return null;
                        } else {
                            WebControl.showToast(context, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * The parameter order differs from the form's meaning. passWord is the new password, passWord1
     * its confirmation and passWord2 the old one, from edit_password, edit_password1 and
     * edit_password2. Only the new password is checked for special characters. The request sends
     * the old one as password and the new one as newPassword, along with the session token.
     */
    private static void pass(final Activity context, String passWord, String passWord1, String passWord2) {
        if (passWord2.equals("")) {
            WebControl.showToast(context, "请输入旧密码");
            return;
        }
        if (passWord.equals("")) {
            WebControl.showToast(context, "请输入新密码");
            return;
        }

        if (!passWord.equals(passWord1)) {
            WebControl.showToast(context, "请确保两次输入的密码一致");
            return;
        }
        if (Common.HasSpecialChar(passWord)) {
            WebControl.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("password", passWord2);
        map.put("newPassword", passWord);
        map.put("time", new Date().getTime() + "");
        UrlHttpUtil.post(webRoot + "modifyPwd", map, new CallBackUtil() {

            // When UrlHttpUtil reports failure, the centre is rebuilt through addCenter, posted to
            // the UI thread.
            @Override
            public void onFailure(int code, String error) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addCenter(context);
                    }
                });
            }

            @Override
            public void onResponse(Object object) {

            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                Log.e("======>pass", "" + str);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String msg = obj.get("msg").toString();
                        String code = obj.get("code").toString();
                        // Success returns to the centre. On any code the server's msg is toasted,
                        // so after a rejected old password the user sees the server's own text and
                        // the password panel stays open.
                        if ("200".equals(code)) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addCenter(context);
                                }
                            });
                        }
                        WebControl.showToast(context, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * With isAuto true an empty saved user name is not an error and the login panel opens
     * silently. If a name is saved but the password is empty, a toast appears and no panel opens.
     * Otherwise the same checks as reg run before logon is posted with account, password, device
     * id and a millisecond time.
     */
    private static void login(final Activity context, final String userName, final String passWord, final boolean isAuto) {
        if ((isAuto && "".equals(userName))) {
            addLogin(context);
            return;
        }
        if (userName.equals("")) {
            WebControl.showToast(context, "请输入登录帐号");
            return;
        }
        if (passWord.equals("")) {
            WebControl.showToast(context, "请输入登录密码");
            return;
        }

        if (Common.HasSpecialChar(userName)) {
            WebControl.showToast(context, "帐号不能包含引号等特殊符号，请重新输入");
            return;
        }

        if (Common.HasSpecialChar(passWord)) {
            WebControl.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("account", userName);
        map.put("password", passWord);
        map.put("udid", WebControl.getUniqueId(context));
        map.put("time", new Date().getTime() + "");
        UrlHttpUtil.post(webRoot + "logon", map, new CallBackUtil() {

            @Override
            public void onFailure(int code, String error) {

                // When UrlHttpUtil reports failure for logon, a non-cancelable dialog appears
                // whose only button ends the process.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("网络错误或者接口地址有误，请联系商家解决")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                                dialog.dismiss();
                            }
                        })

                        .create();
                dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                dialog.setInverseBackgroundForced(false);
                dialog.show();
            }

            @Override
            public void onResponse(Object response) {

            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String msg = obj.get("msg").toString();
                        String code = obj.get("code").toString();
                        // time is read before the code is checked. Any reply without it, even a
                        // rejection, throws here and skips both the success branch and the logout
                        // branch, leaving the screen unchanged.
                        String time = obj.get("time").toString();

                        // Code 201 counts as success only when msg contains 已经登录了, so a login for
                        // an account already signed in still proceeds.
                        if ("200".equals(code) || ("201".equals(code) && msg.contains("已经登录了"))) {
                            // The server sends seconds and the value is scaled to milliseconds.
                            // For example, if the device clock runs 11 minutes ahead, the gap is
                            // 660000 ms, which is above 600000, so an exit-only dialog appears and
                            // no credentials are saved.
                            long curtime = Long.parseLong(time) * 1000;
                            Log.e("=======>login", "" + Math.abs(curtime - new Date().getTime()));
                            // 本机时间与服务器时间相差超过10分钟
                            if (Math.abs(curtime - new Date().getTime()) > 10 * 60 * 1000) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog dialog = new AlertDialog.Builder(context)
                                                .setTitle("提示")
                                                .setMessage("您手机的时间不正确，请校正后继续")
                                                .setCancelable(false)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                        dialog.dismiss();
                                                    }
                                                })

                                                .create();
                                        dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                                        dialog.setInverseBackgroundForced(false);
                                        dialog.show();
                                    }
                                });
                                return null;
                            }
                            // Credentials are saved only after the clock check passes. Then, in
                            // order, loginSuccess stores the token and shows the floating button,
                            // getinfo fetches the notice and version, and addCenter(false) fills
                            // userInfo from info without opening the centre.
                            WebControl.setConfig(context, "userName", userName);
                            WebControl.setConfig(context, "passWord", passWord);
                            loginSuccess(context, obj);
                            getinfo(context);
                            addCenter(context, false);
                            return null;
                        } else {
                            // A rejected login clears the saved credentials and returns to the
                            // login panel, so show() will not retry a stale password later.
                            logout(context);
                            WebControl.showToast(context, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Decodes HTML entities whose body between & and ; has 2 to 6 characters. Both numeric forms
     * (&#65; and &#x41; both give A) and the named ones in lookupMap are handled. The writer is
     * created at the first decoded entity; if none is found, the same input instance is returned.
     * Anything it cannot decode stays as written, such as &foo; or &amp with no semicolon. input
     * must not be null.
     */
    public static final String unescapeHtml3(String input) {
        StringWriter writer = null;
        int len = input.length();
        // i always points one past the character being tested, so when the scan stops on '&' at
        // index i-1, i is the first character of the entity body. st marks the start of text not
        // yet copied.
        int i = 1;
        int st = 0;
        while (true) {
            // look for '&'
            while (i < len && input.charAt(i - 1) != '&') {
                i++;
            }
            // No further '&', or an '&' as the very last character, leaves i at len and ends
            // decoding.
            if (i >= len) {
                break;
            }

            // found '&', look for ';'
            int j = i;
            // j stops at ';', at the end of the input, or after seven body characters, whichever
            // comes first.
            while (j < len && j < i + MAX_ESCAPE + 1 && input.charAt(j) != ';') {
                j++;
            }
            // The body input[i..j) must hold 2 to 6 characters and be closed by ';'. For example,
            // &amp; has body amp (3) and passes, &#; has body # (1) and fails, and &#x1F600; (7)
            // fails. So hex entities reach at most &#xFFFF;, while five decimal digits can go past
            // it. On failure the scan resumes one character later.
            if (j == len || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
                i++;
                continue;
            }

            // found escape
            if (input.charAt(i) == '#') {
                // numeric escape
                int k = i + 1;
                int radix = 10;

                // The body has at least two characters, so a character after '#' always exists.
                // For &#x; the prefix is skipped, the digit string is empty and parseInt throws,
                // which is handled like any other unparsable number.
                final char firstChar = input.charAt(k);
                if (firstChar == 'x' || firstChar == 'X') {
                    k++;
                    radix = 16;
                }

                try {
                    int entityValue = Integer.parseInt(input.substring(k, j), radix);

                    if (writer == null) {
                        writer = new StringWriter(input.length());
                    }
                    // Copies the plain text from the previous entity's end up to this '&' at index
                    // i-1, before the decoded character.
                    writer.append(input.substring(st, i - 1));

                    // Code points above 0xFFFF need two UTF-16 chars. For example, &#99999; gives
                    // 0x1869F, written as the surrogate pair from Character.toChars.
                    if (entityValue > 0xFFFF) {
                        final char[] chrs = Character.toChars(entityValue);
                        writer.write(chrs[0]);
                        writer.write(chrs[1]);
                    } else {
                        // Writer.write(int) writes the low 16 bits as one char.
                        writer.write(entityValue);
                    }


                } catch (NumberFormatException ex) {
                    i++;
                    continue;
                }
            } else {
                // named escape
                CharSequence value = lookupMap.get(input.substring(i, j));
                if (value == null) {
                    i++;
                    continue;
                }

                if (writer == null) {
                    writer = new StringWriter(input.length());
                }
                writer.append(input.substring(st, i - 1));

                writer.append(value);
            }

            // skip escape
            st = j + 1;
            i = st;
        }

        // Adds the text after the last decoded entity.
        if (writer != null) {
            writer.append(input.substring(st, len));
            return writer.toString();
        }
        return input;
    }

    /**
     * Bounds on the entity body length used by unescapeHtml3. Six characters covers the longest
     * names in ESCAPES, such as frac14 and plusmn.
     */
    private static final int MAX_ESCAPE = 6;
    private static final int MIN_ESCAPE = 2;

    /**
     * Pairs of a decoded character and its entity name. Only the name-to-character direction is
     * loaded into lookupMap.
     */
    private static final String[][] ESCAPES = {
            {"\"", "quot"}, // " - double-quote
            {"&", "amp"}, // & - ampersand
            {"<", "lt"}, // < - less-than
            {">", "gt"}, // > - greater-than

            // Mapping to escape ISO-8859-1 characters to their named HTML 3.x equivalents.
            {"\u00A0", "nbsp"}, // non-breaking space
            {"\u00A1", "iexcl"}, // inverted exclamation mark
            {"\u00A2", "cent"}, // cent sign
            {"\u00A3", "pound"}, // pound sign
            {"\u00A4", "curren"}, // currency sign
            {"\u00A5", "yen"}, // yen sign = yuan sign
            {"\u00A6", "brvbar"}, // broken bar = broken vertical bar
            {"\u00A7", "sect"}, // section sign
            {"\u00A8", "uml"}, // diaeresis = spacing diaeresis
            {"\u00A9", "copy"}, // © - copyright sign
            {"\u00AA", "ordf"}, // feminine ordinal indicator
            {"\u00AB", "laquo"}, // left-pointing double angle quotation mark = left pointing guillemet
            {"\u00AC", "not"}, // not sign
            {"\u00AD", "shy"}, // soft hyphen = discretionary hyphen
            {"\u00AE", "reg"}, // ® - registered trademark sign
            {"\u00AF", "macr"}, // macron = spacing macron = overline = APL overbar
            {"\u00B0", "deg"}, // degree sign
            {"\u00B1", "plusmn"}, // plus-minus sign = plus-or-minus sign
            {"\u00B2", "sup2"}, // superscript two = superscript digit two = squared
            {"\u00B3", "sup3"}, // superscript three = superscript digit three = cubed
            {"\u00B4", "acute"}, // acute accent = spacing acute
            {"\u00B5", "micro"}, // micro sign
            {"\u00B6", "para"}, // pilcrow sign = paragraph sign
            {"\u00B7", "middot"}, // middle dot = Georgian comma = Greek middle dot
            {"\u00B8", "cedil"}, // cedilla = spacing cedilla
            {"\u00B9", "sup1"}, // superscript one = superscript digit one
            {"\u00BA", "ordm"}, // masculine ordinal indicator
            {"\u00BB", "raquo"}, // right-pointing double angle quotation mark = right pointing guillemet
            {"\u00BC", "frac14"}, // vulgar fraction one quarter
            {"\u00BD", "frac12"}, // vulgar fraction one half
            {"\u00BE", "frac34"}, // vulgar fraction three quarters
            {"\u00BF", "iquest"}, // inverted question mark = turned question mark
            {"\u00C0", "Agrave"}, // À - uppercase A, grave accent
            {"\u00C1", "Aacute"}, // Á - uppercase A, acute accent
            {"\u00C2", "Acirc"}, // Â - uppercase A, circumflex accent
            {"\u00C3", "Atilde"}, // Ã - uppercase A, tilde
            {"\u00C4", "Auml"}, // Ä - uppercase A, umlaut
            {"\u00C5", "Aring"}, // Å - uppercase A, ring
            {"\u00C6", "AElig"}, // Æ - uppercase AE
            {"\u00C7", "Ccedil"}, // Ç - uppercase C, cedilla
            {"\u00C8", "Egrave"}, // È - uppercase E, grave accent
            {"\u00C9", "Eacute"}, // É - uppercase E, acute accent
            {"\u00CA", "Ecirc"}, // Ê - uppercase E, circumflex accent
            {"\u00CB", "Euml"}, // Ë - uppercase E, umlaut
            {"\u00CC", "Igrave"}, // Ì - uppercase I, grave accent
            {"\u00CD", "Iacute"}, // Í - uppercase I, acute accent
            {"\u00CE", "Icirc"}, // Î - uppercase I, circumflex accent
            {"\u00CF", "Iuml"}, // Ï - uppercase I, umlaut
            {"\u00D0", "ETH"}, // Ð - uppercase Eth, Icelandic
            {"\u00D1", "Ntilde"}, // Ñ - uppercase N, tilde
            {"\u00D2", "Ograve"}, // Ò - uppercase O, grave accent
            {"\u00D3", "Oacute"}, // Ó - uppercase O, acute accent
            {"\u00D4", "Ocirc"}, // Ô - uppercase O, circumflex accent
            {"\u00D5", "Otilde"}, // Õ - uppercase O, tilde
            {"\u00D6", "Ouml"}, // Ö - uppercase O, umlaut
            {"\u00D7", "times"}, // multiplication sign
            {"\u00D8", "Oslash"}, // Ø - uppercase O, slash
            {"\u00D9", "Ugrave"}, // Ù - uppercase U, grave accent
            {"\u00DA", "Uacute"}, // Ú - uppercase U, acute accent
            {"\u00DB", "Ucirc"}, // Û - uppercase U, circumflex accent
            {"\u00DC", "Uuml"}, // Ü - uppercase U, umlaut
            {"\u00DD", "Yacute"}, // Ý - uppercase Y, acute accent
            {"\u00DE", "THORN"}, // Þ - uppercase THORN, Icelandic
            {"\u00DF", "szlig"}, // ß - lowercase sharps, German
            {"\u00E0", "agrave"}, // à - lowercase a, grave accent
            {"\u00E1", "aacute"}, // á - lowercase a, acute accent
            {"\u00E2", "acirc"}, // â - lowercase a, circumflex accent
            {"\u00E3", "atilde"}, // ã - lowercase a, tilde
            {"\u00E4", "auml"}, // ä - lowercase a, umlaut
            {"\u00E5", "aring"}, // å - lowercase a, ring
            {"\u00E6", "aelig"}, // æ - lowercase ae
            {"\u00E7", "ccedil"}, // ç - lowercase c, cedilla
            {"\u00E8", "egrave"}, // è - lowercase e, grave accent
            {"\u00E9", "eacute"}, // é - lowercase e, acute accent
            {"\u00EA", "ecirc"}, // ê - lowercase e, circumflex accent
            {"\u00EB", "euml"}, // ë - lowercase e, umlaut
            {"\u00EC", "igrave"}, // ì - lowercase i, grave accent
            {"\u00ED", "iacute"}, // í - lowercase i, acute accent
            {"\u00EE", "icirc"}, // î - lowercase i, circumflex accent
            {"\u00EF", "iuml"}, // ï - lowercase i, umlaut
            {"\u00F0", "eth"}, // ð - lowercase eth, Icelandic
            {"\u00F1", "ntilde"}, // ñ - lowercase n, tilde
            {"\u00F2", "ograve"}, // ò - lowercase o, grave accent
            {"\u00F3", "oacute"}, // ó - lowercase o, acute accent
            {"\u00F4", "ocirc"}, // ô - lowercase o, circumflex accent
            {"\u00F5", "otilde"}, // õ - lowercase o, tilde
            {"\u00F6", "ouml"}, // ö - lowercase o, umlaut
            {"\u00F7", "divide"}, // division sign
            {"\u00F8", "oslash"}, // ø - lowercase o, slash
            {"\u00F9", "ugrave"}, // ù - lowercase u, grave accent
            {"\u00FA", "uacute"}, // ú - lowercase u, acute accent
            {"\u00FB", "ucirc"}, // û - lowercase u, circumflex accent
            {"\u00FC", "uuml"}, // ü - lowercase u, umlaut
            {"\u00FD", "yacute"}, // ý - lowercase y, acute accent
            {"\u00FE", "thorn"}, // þ - lowercase thorn, Icelandic
            {"\u00FF", "yuml"}, // ÿ - lowercase y, umlaut
    };

    /**
     * Name-to-character table for the named branch of unescapeHtml3.
     */
    private static final HashMap<String, CharSequence> lookupMap;

    static {
        // Static initialisers run in textual order, so this block must stay below ESCAPES, or it
        // would loop over a null array.
        lookupMap = new HashMap<String, CharSequence>();
        for (final String[] seq : ESCAPES) {
            lookupMap.put(seq[1], seq[0]);
        }
    }

    /**
     * Asks the ini endpoint, with no token or time, for app-wide data: version bb, update text,
     * update link and notice. The fields are read in that order inside one try. The notice is kept
     * only if every earlier field exists, and updateVersion runs only if notice.content exists as
     * well.
     */
    private static void getinfo(Activity context) {
        Map<String, String> map = new HashMap<String, String>();
        UrlHttpUtil.post(webRoot + "ini", map, new CallBackUtil() {
            @Override
            public void onFailure(int code, String error) {

            }

            @Override
            public void onResponse(Object response) {

            }

            @Override
            public Object onParseResponse(RealResponse response) {
                String str = getRetString(response.inputStream);
                Log.e("======>getinfo:", str);
                if (!"".equals(str)) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        String code = obj.get("code").toString();
                        if ("200".equals(code)) {
                            try {
                                String m = obj.get("data").toString();
                                JSONObject jObject = new JSONObject(m);
                                String latestVersion = jObject.get("bb").toString();
                                String new_content = jObject.get("new_content").toString();
                                String new_url = jObject.get("new_url").toString();
                                String content = jObject.getJSONObject("notice").get("content").toString();
                                // An empty value or the literal text null keeps the previous
                                // notice, so a blank answer does not wipe one already loaded.
                                if (content != null && !"".equals(content) && !"null".equals(content)) {
                                    NoticeContent = "" + content;
                                }
                                updateVersion(context, latestVersion, new_content, new_url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Prompts only when bb differs from the installed version name and the update text is neither
     * empty nor the literal null. Plain string equality is used, so any difference, newer or
     * older, shows the prompt. Confirm hands new_url to WebControl.download.
     */
    private static void updateVersion(final Activity context, String latestVersion, String new_content, final String new_url) {
        if (latestVersion == null || latestVersion.equals(WebControl.getVersionName(context)) || "null".equals(new_content.trim()) || "".equals(new_content.trim()))
            return;
        final String finalNew_content = new_content.trim();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("新版本检测");
                dialog.setMessage(finalNew_content);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebControl.download(context, new_url);
                        dialog.dismiss();
                    }
                });
                // The cancel listener is empty because AlertDialog buttons dismiss the dialog by
                // themselves.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setCancelable(false); // 禁止点击屏幕返回。
                // Touch and back cannot close the dialog, and this listener also consumes the
                // search key.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() { //屏蔽键盘搜索按钮
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * Shared by the logon and info replies. It takes a token from data if the data text contains
     * token. It then reads expiry, account and vipExpTime from data.info, or directly from data
     * when info is missing. A live expiry shows a welcome toast, and an expired one sends the user
     * to the centre through addCenter to enter a card key.
     */
    private static void loginSuccess(Activity context, JSONObject obj) {
        try {
            String data = obj.get("data").toString();
            JSONObject jObject = new JSONObject(data);
            // The test is on raw text, so token appearing anywhere in data passes. If there is
            // then no top-level token key, get throws and everything below is skipped, including
            // the floating button.
            if (data.contains("token")) {
                token = jObject.get("token").toString();
                WebControl.setConfig(context, "token", token);
            }
            String datetime = "";
            String vipExpTime = "";
            String accountName = "";
            try {
                datetime = jObject.getJSONObject("info").get("vipExpDate").toString();
                accountName = jObject.getJSONObject("info").get("acctno").toString();
                vipExpTime = jObject.getJSONObject("info").get("vipExpTime").toString();
            } catch (Exception e) {
                datetime = jObject.get("vipExpDate").toString();
                accountName = jObject.get("acctno").toString();
                vipExpTime = jObject.get("vipExpTime").toString();
            }

            Date exTime = new Date(datetime.replace("-", "/"));
            // The floating button is created on the first successful login; later calls return at
            // once inside showFloatButton.
            showFloatButton(context);
            if (exTime.after(new Date())) {
                boolean forever = "9999999999".equals(vipExpTime);
                datetime = forever ? "永久" : datetime;
                WebControl.showToast(context, "欢迎【" + accountName + "】，您的VIP使用期限为：" + datetime);
            } else {
                addCenter(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the registration panel. Unlike addLogin it does not post to the UI thread, so it
     * relies on its caller, the login panel's click listener, which already runs there. Opening it
     * clears the token in memory and in storage.
     */
    private static void addReg(final Activity context) {
        clearAllControls(context);
        if (viewReg == null) {
            token = "";
            WebControl.setConfig(context, "token", "");
            viewReg = (ViewGroup) LinearLayout.inflate(context, Common.getResourceId(context, "R.layout.kami_mine_reg"), null);
            ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
            decorView.addView(viewReg);

            final Button button = viewReg.findViewById(Common.getResourceId(context, "R.id.btn_reg"));
            final TextView tvGoLogin = viewReg.findViewById(Common.getResourceId(context, "R.id.tv_gologin"));
            final CheckBox eyeCheck = viewReg.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
            final EditText etPassword = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_password"));
            final CheckBox eyeCheck1 = viewReg.findViewById(Common.getResourceId(context, "R.id.cb_eye1"));
            final EditText etPassword1 = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_password1"));

            final EditText etAccountName = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_accountname"));

            setImgHeight(viewReg, context);
            etAccountName.requestFocus();
            eyeCheck.setChecked(false);
            eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 显示密码明文
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        // 隐藏密码
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            eyeCheck1.setChecked(false);
            eyeCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 显示密码明文
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        // 隐藏密码
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userName = etAccountName.getText().toString().trim();
                    String passWord = etPassword.getText().toString().trim();
                    String passWord1 = etPassword1.getText().toString().trim();
                    // The trimmed values go to reg, which checks them and, if they pass, registers
                    // and then logs in.
                    reg(context, userName, passWord, passWord1);
                }
            });
            tvGoLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addLogin(context);
                }
            });
        }
    }

    /**
     * Builds the change-password panel. Like addReg it changes views directly and is reached from
     * a click listener on the UI thread. The close icon goes back through addCenter, which fetches
     * info again, because this call removed the centre.
     */
    private static void addPass(final Activity context) {
        clearAllControls(context);
        if (viewPass == null) {
            viewPass = (ViewGroup) LinearLayout.inflate(context, Common.getResourceId(context, "R.layout.kami_mine_pass"), null);
            ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
            decorView.addView(viewPass);

            final Button button = viewPass.findViewById(Common.getResourceId(context, "R.id.btn_pass"));
            final CheckBox eyeCheck = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
            final EditText etPassword = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password"));
            final CheckBox eyeCheck1 = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye1"));
            final EditText etPassword1 = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password1"));
            final CheckBox eyeCheck2 = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye2"));
            final EditText etPassword2 = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password2"));

            ImageView btnClose = viewPass.findViewById(Common.getResourceId(context, "R.id.btn_close"));
            setImgHeight(viewPass, context);
            etPassword.requestFocus();
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // viewCenter is null at this point, so addCenter takes the request path and
                    // rebuilds the centre after the info reply.
                    addCenter(context);
                }
            });

            eyeCheck.setChecked(false);
            eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 显示密码明文
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        // 隐藏密码
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            eyeCheck1.setChecked(false);

            eyeCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 显示密码明文
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        // 隐藏密码
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            eyeCheck2.setChecked(false);

            eyeCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 显示密码明文
                        etPassword2.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        // 隐藏密码
                        etPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String passWord = etPassword.getText().toString().trim();
                    String passWord1 = etPassword1.getText().toString().trim();
                    String passWord2 = etPassword2.getText().toString().trim();
                    // The order new, confirm, old matches the parameters of pass.
                    pass(context, passWord, passWord1, passWord2);
                }
            });
        }
    }

    /**
     * Creates the floating button once for the lifetime of the static state. A later Activity
     * keeps the button and context of the first one, because of the guard below.
     */
    private static void showFloatButton(final Activity context) {
        if (floatButton != null) return;
        // Set before posting, so the delayed runnable in scheduleTimeout can pass it to show.
        CardCheck.context = context;
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (viewLogin != null) viewLogin.setVisibility(View.GONE);
                if (viewReg != null) viewReg.setVisibility(View.GONE);

                // width and partlyShownWidth are both 47dp, so full and partial display differ
                // only in margins. halfWidth (24dp) drives every snap distance.
                width = Common.dp2px(47, context);
                partlyShownWidth = Common.dp2px(47, context);
                halfWidth = Common.dp2px(24, context);
                int offset = Common.dp2px(47, context);

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Screen size in pixels is read once from the default display. Edge snapping keeps
                // using the size seen at creation, even after a rotation.
                screen_height = windowManager.getDefaultDisplay().getHeight();
                screen_width = windowManager.getDefaultDisplay().getWidth();

                // The button starts 47dp square, 47dp from the top-left corner.
                floatButtonParams = new FrameLayout.LayoutParams(partlyShownWidth, offset, Gravity.LEFT | Gravity.TOP);
                floatButtonParams.setMargins(offset, offset, 0, 0);

                floatButton = new ImageView(context);
                floatButton.setImageResource(Common.getResourceId(context, "R.drawable.kami_floatbutton"));
                if (floatButton.getParent() != null) return;
                ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                decorView.addView(floatButton, floatButtonParams);
                floatButton.bringToFront();
                // For two seconds, about once a second and again at the end, the button is raised
                // again, keeping it above views added to the decor view in that time.
                CountDownTimer countDownTimer = new CountDownTimer(2000,1000) {
                    @Override
                    public void onTick(long l) {
                        if (floatButton != null) {
                            floatButton.bringToFront();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (floatButton != null) {
                            floatButton.bringToFront();
                        }
                    }
                };
                countDownTimer.start();

                floatButton.setOnTouchListener(new View.OnTouchListener() {
                    // moved stays 0 until a drag. While it is 0, every event records the margins
                    // again, so oldOffsetX and oldOffsetY hold the position at the start of the
                    // gesture.
                    int moved = 0;
                    // 起始位置
                    private float lastX;
                    private float lastY;
                    int oldOffsetX;
                    int oldOffsetY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        float x = event.getX();
                        float y = event.getY();
                        if (moved == 0) {
                            oldOffsetX = floatButtonParams.leftMargin;  // 偏移量
                            oldOffsetY = floatButtonParams.topMargin;  // 偏移量
                        }
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = x;
                                lastY = y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The button follows a third of the pointer's offset from the down
                                // point, in the view's own coordinates. The cast comes before the
                                // division, so a 7.9 px offset becomes 7 and then 2.
                                floatButtonParams.leftMargin += (int) (x - lastX) / 3; // 偏移量
                                floatButtonParams.topMargin += (int) (y - lastY) / 3; // 偏移量
                                moved = 1;
                                floatButton.setLayoutParams(floatButtonParams);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Snap checks run top, left, right, bottom, and a later match
                                // overrides shownEdge. For example, with screen_width 1080 and
                                // halfWidth 72, releasing at leftMargin 900 passes 900 >= 864 and
                                // parks the button at 1008, mostly past the right edge.
                                int shownEdge = 0;//0代表按钮里面，其他分别代表上、左、右、下(1,2,3,4)
                                int left = floatButtonParams.leftMargin;
                                int top = floatButtonParams.topMargin;
                                // Arming the timer first means a button released mid-screen tucks
                                // itself after TIMEOUT_MILLS.
                                scheduleTimeout();
                                // Within 10 px of the top, the button is pushed halfWidth above
                                // the screen, and that exact margin is then treated as tucked.
                                if (floatButtonParams.topMargin <= 10) {
                                    floatButtonParams.topMargin = -halfWidth;
                                    show(false, context, 1);
                                    shownEdge = 1;
                                } //判断是否靠近最上边
                                if (floatButtonParams.leftMargin <= 10) {
                                    floatButtonParams.leftMargin = -halfWidth;
                                    show(false, context, 2);
                                    shownEdge = 2;
                                } //判断是否靠近最左边
                                if (floatButtonParams.leftMargin >= screen_width - halfWidth * 3) {
                                    floatButtonParams.leftMargin = screen_width - halfWidth;
                                    show(false, context, 3);
                                    shownEdge = 3;
                                } //判断是否靠近最右边
                                // Near the bottom it is clamped to screen_height - 5*halfWidth
                                // rather than pushed off screen, and that same value counts as
                                // tucked.
                                if (floatButtonParams.topMargin >= screen_height - halfWidth * 5) {
                                    floatButtonParams.topMargin = screen_height - halfWidth * 5;
                                    show(false, context, 4);
                                    shownEdge = 4;
                                } //判断是否靠近最下边
                                // A release within 20 px of the gesture's starting margins counts
                                // as a tap; the comparison uses the margins read before snapping.
                                // A tap pulls the button out from its edge and toggles the centre
                                // open or closed through addCenter. A real drag only resets moved.
                                if ((Math.abs(oldOffsetX - left) <= 20 && Math.abs(oldOffsetY - top) <= 20)) {//判断浮动窗口是否移动，这里可以自己改下距离
                                    show(true, context, shownEdge);
                                    addCenter(context);
                                } else {
                                    moved = 0;
                                }
                                break;
                        }
                        // Every event is consumed, so the ImageView gets no separate click; taps
                        // are detected above.
                        return true;
                    }
                });
                scheduleTimeout();
                // Edge 5 at startup parks the button tucked on the left, 13*halfWidth from the
                // top.
                show(true, context, 5);
            }

        });
    }

    private static boolean isLogin() {
        return !"".equals(token);
    }

    /**
     * Restarts the auto-tuck timer. Any pending hide is dropped, and after TIMEOUT_MILLS the
     * button, if not at one of the four tucked margins, is parked on the left through show with
     * edge 5. It reads floatButton and context, so it may only run after showFloatButton.
     */
    public static void scheduleTimeout() {
        cancel();

        handlerHide.postDelayed(() -> {
            floatButtonParams = (FrameLayout.LayoutParams) floatButton.getLayoutParams();
            // 按钮未靠边时自动收起
            if (floatButtonParams.topMargin != -halfWidth && floatButtonParams.leftMargin != -halfWidth && floatButtonParams.leftMargin != screen_width - halfWidth
                    && floatButtonParams.topMargin != screen_height - halfWidth * 5) {
                show(false, context, 5);
                cancel();
            }
        }, TIMEOUT_MILLS);
    }

    /**
     * Removes every pending message on handlerHide; in this class the only thing posted there is
     * the tuck runnable.
     */
    public static void cancel() {
        handlerHide.removeCallbacksAndMessages(null);
    }

    /**
     * Positions the button for an edge code: 0 none, 1 to 4 top, left, right, bottom, and 5 to
     * park on the left. A full show pulls the button halfWidth in from the top or left, to
     * screen_width - 10*halfWidth on the right, and keeps the bottom clamp. For edges 1 to 4 the
     * timer just armed is cancelled, but the check below arms it again whenever the new margins
     * are not a tucked value. That holds for edges 1 to 3, so only a bottom-edge button stays
     * without a timer.
     */
    private static void show(boolean isFullShow, Activity context, int shownEdge) {//shownEdge  0代表按钮里面，其他分别代表上、左、右、下(1,2,3,4)
        if (isFullShow) { //是否完全显示悬浮窗
            scheduleTimeout();
            if (shownEdge == 1) floatButtonParams.topMargin = halfWidth;
            if (shownEdge == 2) floatButtonParams.leftMargin = halfWidth;
            if (shownEdge == 3) floatButtonParams.leftMargin = screen_width - halfWidth * 10;
            if (shownEdge == 4) floatButtonParams.topMargin = screen_height - halfWidth * 5;
            if (shownEdge == 0 || shownEdge == 5) {
            } else {
                cancel();
            }
        }

        // Tucked means the margins match one of the four snap values exactly. Any other position
        // counts as floating and keeps the timer running.
        boolean shouldHide = (floatButtonParams.topMargin == -halfWidth || floatButtonParams.leftMargin == -halfWidth || floatButtonParams.leftMargin == screen_width - halfWidth
                || floatButtonParams.topMargin == screen_height - halfWidth * 5);

        if (!shouldHide) scheduleTimeout();

        // Parking happens after the timer decision, so that decision is based on the margins
        // before the button moves to the left edge.
        if (shownEdge == 5) {
            floatButtonParams.topMargin = halfWidth * 13;
            floatButtonParams.leftMargin = -halfWidth;
        }

        // Applying the params is what moves the button; its width is the same in both modes.
        floatButtonParams.width = isFullShow ? width : partlyShownWidth;
        floatButton.setLayoutParams(floatButtonParams);
    }

}
