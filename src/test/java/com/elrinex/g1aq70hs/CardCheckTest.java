/*
 * Robolectric tests that drive CardCheck's login, registration and user-centre panels through
 * their views, against a KamiServer on a free local port. setUp resets CardCheck's static state by
 * reflection, starts a server and builds a fresh Activity. The helpers then type into fields,
 * click views and press dialog buttons. Server answers arrive on the main looper after the
 * request's background work, so after a request the tests call waitFor, which runs that looper
 * until the expected view or toast appears. Inputs refused before any request are checked against
 * the latest toast straight away.
 */
package com.elrinex.g1aq70hs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.kami.urlhttp.WebControl;
import com.sun.net.httpserver.HttpServer;
import com.xiao.dingwei.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import kamiserver.KamiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardCheckTest {
    /**
     * The server's notice. CardCheck shows it as HTML, so the centre's notice view ends up holding
     * only the link text.
     */
    private static final String NOTICE = "<a href=\"http://localhost/notice\">本周公告</a>";

    private HttpServer server;
    private String root;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The panel keeps its state in statics, as one host process would; each test is a new process.
        for (String name : new String[] {"viewCenter", "viewReg", "viewLogin", "viewPass", "userInfo", "floatButton"}) {
            setStatic(name, null);
        }
        setStatic("token", "");
        setStatic("NoticeContent", "");
        setStatic("isValid", false);
        // Port 0 lets the system pick a free port. The other arguments are the notice, the
        // server's app version, the update message and the download url, as the update test shows.
        server = KamiServer.start(0, NOTICE, "1.0", "", "");
        // The port is read back from the server because it was only chosen at start.
        root = "http://localhost:" + server.getAddress().getPort() + "/";
        // setup takes the Activity through create, start and resume, so its window exists before
        // CardCheck.show is called.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Only static fields work here, since set is given null as the instance.
        Field field = CardCheck.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main thread until the condition holds and has held for a while (answers come in bursts). */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // 0 marks that the condition is not holding. A wall-clock reading is never 0, so it cannot
        // be mistaken for a real start time.
        long heldSince = 0;
        while (System.currentTimeMillis() < deadline) {
            // Runs everything posted to the main looper, which is where UrlHttpUtil delivers its
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                heldSince = 0;
            } else if (heldSince == 0) {
                heldSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - heldSince > 300) {
                return;
            }
            try {
                // Gives the background request thread time to make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private View find(int id) {
        // Gives null when the view is not in the window; the tests use that to tell which panel is
        // showing.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    private void click(int id) {
        find(id).performClick();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void waitForToast(String text) {
        // Looks only at the latest toast, so a different toast shown later hides a matching one,
        // and the wait runs on to the timeout.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitForCentre() {
        // The centre counts as open once its info text view exists and has been filled in from the
        // server.
        waitFor(() -> find(R.id.tv_info) != null && !text(R.id.tv_info).isEmpty());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        // Idling afterwards runs whatever the button's handler posted to the main looper.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void register(String name, String password, String again) {
        type(R.id.edit_accountname, name);
        type(R.id.edit_password, password);
        type(R.id.edit_password1, again);
        click(R.id.btn_reg);
    }

    private void registerAndEnterCentre(String name, String password) {
        // A successful registration logs the new account straight into the centre, and this waits
        // for that.
        CardCheck.show(activity, root);
        click(R.id.tv_register);
        register(name, password, password);
        waitForCentre();
    }

    private void logIn(String name, String password) {
        type(R.id.edit_accountname, name);
        type(R.id.edit_password, password);
        click(R.id.btn_login);
    }

    private void logOut() {
        click(R.id.btn_unlogin);
        // Confirms the dialog that log-out shows first.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> find(R.id.btn_login) != null);
    }

    private ImageView floatButton() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // Picks the child of the decor view created from the float button drawable. Null means
            // the button is not shown.
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.kami_floatbutton) {
                return (ImageView) child;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void showWithoutASavedAccountOpensTheLoginPanel() {
        CardCheck.show(activity, root);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(R.id.btn_login));
        assertNull(floatButton());
    }

    @Test
    public void showWithASavedAccountLogsInByItself() {
        registerAndEnterCentre("auto", "pw1");
        assertEquals("auto", WebControl.getConfig(activity, "userName", ""));

        // The new Activity stands for a later start. The saved account survives because
        // preferences belong to the application, not to the Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CardCheck.show(activity, root);
        waitForCentre();
        assertTrue(text(R.id.tv_info).startsWith("欢迎【auto】"));
        assertNull(find(R.id.btn_login));
    }

    @Test
    public void loginRefusesEachInputErrorBeforeAskingTheServer() {
        CardCheck.show(activity, root);
        shadowOf(Looper.getMainLooper()).idle();
        // Each of these is refused before any request, so the toast is already there when the
        // click returns. The order follows the checks: empty name, empty password, then quotes in
        // the name, then quotes in the password.
        logIn("", "pw");
        assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
        logIn("name", "");
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        logIn("na'me", "pw");
        assertEquals("帐号不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
        logIn("name", "p\"w");
        assertEquals("密码不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedLoginShowsTheServersMessageAndStaysOnTheLoginPanel() {
        registerAndEnterCentre("refused", "right");
        // Logging out puts the login panel back, while the account stays registered on the server.
        logOut();
        logIn("refused", "wrong");
        waitForToast("帐号或密码错误");
        assertNotNull(find(R.id.btn_login));
        assertNull(find(R.id.tv_info));
    }

    @Test
    public void aGoodLoginSavesTheAccountAndOpensTheCentreWithTheFloatingButton() {
        registerAndEnterCentre("good", "secret");
        logOut();
        // Log-out has cleared the saved name, so the values checked below come from this login.
        assertEquals("", WebControl.getConfig(activity, "userName", ""));
        logIn("good", "secret");
        waitForCentre();
        assertEquals("good", WebControl.getConfig(activity, "userName", ""));
        assertEquals("secret", WebControl.getConfig(activity, "passWord", ""));
        assertFalse(WebControl.getConfig(activity, "token", "").isEmpty());
        assertNotNull(floatButton());
    }

    @Test
    public void aNetworkErrorAtLoginSaysSo() {
        // With the server stopped no connection can be made, and the message comes as a dialog,
        // not a toast.
        server.stop(0);
        CardCheck.show(activity, root);
        shadowOf(Looper.getMainLooper()).idle();
        logIn("name", "pw");
        waitFor(() -> latestDialog() != null);
        assertEquals("网络错误或者接口地址有误，请联系商家解决",
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void registrationRefusesInputErrorsAndATakenName() {
        registerAndEnterCentre("taken", "pw");
        logOut();
        // Back to the registration panel. The checks below are refused locally, in this order, and
        // only the taken name needs the server.
        click(R.id.tv_register);
        register("", "pw", "pw");
        assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
        register("new", "", "");
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        register("new", "pw", "pw2");
        assertEquals("请确保两次输入的密码一致", ShadowToast.getTextOfLatestToast());
        register("n`ew", "pw", "pw");
        assertEquals("帐号不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
        register("new", "p'w", "p'w");
        assertEquals("密码不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
        register("taken", "pw", "pw");
        waitForToast("该帐号已被注册");
        assertNotNull(find(R.id.btn_reg));
        // This link switches back to the login panel.
        click(R.id.tv_gologin);
        assertNotNull(find(R.id.btn_login));
    }

    @Test
    public void aGoodRegistrationLogsInToTheCentreWithoutVip() {
        registerAndEnterCentre("newcomer", "pw");
        assertEquals("newcomer", WebControl.getConfig(activity, "userName", ""));
        assertTrue(text(R.id.tv_info).startsWith("欢迎【newcomer】，您目前尚无VIP使用权限，"));
        assertEquals(View.VISIBLE, find(R.id.btn_charge).getVisibility());
        // The server runs this app's own version: no update is offered.
        assertNull(latestDialog());
    }

    @Test
    public void theEyeShowsAndHidesThePassword() {
        CardCheck.show(activity, root);
        shadowOf(Looper.getMainLooper()).idle();
        EditText password = (EditText) find(R.id.edit_password);
        ((CheckBox) find(R.id.cb_eye)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        ((CheckBox) find(R.id.cb_eye)).setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void theCentreShowsTheServersNoticeWithLinksThatOpen() {
        registerAndEnterCentre("reader", "pw");
        // Waits, since the notice may be filled in after the centre's info text.
        waitFor(() -> text(R.id.tv_noticecontent).equals("本周公告"));
        assertTrue(((TextView) find(R.id.tv_noticecontent)).getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void everyCardKeyIsRefused() {
        registerAndEnterCentre("buyer", "pw");
        click(R.id.btn_charge);
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ABCD-1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Any key is refused, so the info text still says there is no VIP.
        waitForToast("卡密输入失败，请联系官方解决");
        assertTrue(text(R.id.tv_info).contains("您目前尚无VIP使用权限"));
    }

    @Test
    public void changingThePasswordChecksInputAndTheOldPassword() {
        registerAndEnterCentre("changer", "old");
        click(R.id.btn_updatepwd);
        // The password panel replaces the centre.
        assertNull(find(R.id.tv_info));
        // The old password goes in edit_password2, the new one in edit_password and its repeat in
        // edit_password1. The checks run in that order before the old password is sent to the
        // server.
        type(R.id.edit_password2, "");
        click(R.id.btn_pass);
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_password2, "old");
        click(R.id.btn_pass);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_password, "new");
        type(R.id.edit_password1, "other");
        click(R.id.btn_pass);
        assertEquals("请确保两次输入的密码一致", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_password, "n\"ew");
        type(R.id.edit_password1, "n\"ew");
        click(R.id.btn_pass);
        assertEquals("密码不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());

        type(R.id.edit_password2, "wrong");
        type(R.id.edit_password, "new");
        type(R.id.edit_password1, "new");
        click(R.id.btn_pass);
        waitForToast("旧密码错误");
        // After a wrong old password the panel stays open and keeps the typed fields, so only the
        // old password is retyped below.
        assertNotNull(find(R.id.btn_pass));

        type(R.id.edit_password2, "old");
        click(R.id.btn_pass);
        waitForToast("密码修改成功");
        waitForCentre();

        // Logging in with the new password shows that the server stored it.
        logOut();
        logIn("changer", "new");
        waitForCentre();
    }

    @Test
    public void logOutAsksFirstThenForgetsTheAccount() {
        registerAndEnterCentre("leaver", "pw");
        click(R.id.btn_unlogin);
        // The negative button keeps the session and the centre.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(find(R.id.tv_info));
        logOut();
        assertNull(find(R.id.tv_info));
        assertEquals("", WebControl.getConfig(activity, "userName", ""));
        assertEquals("", WebControl.getConfig(activity, "token", ""));
    }

    @Test
    public void theFloatingButtonSnapsToAnEdgeAndATapTogglesTheCentre() {
        registerAndEnterCentre("floater", "pw");
        ImageView button = floatButton();
        // halfWidth is 24 dp in pixels. When the button is released past the right edge, its left
        // margin snaps to the screen width minus that amount.
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int halfWidth = Common.dp2px(24, activity);

        // Dragging 900 px right and releasing there snaps the button to the right edge without
        // toggling the centre, which stays open.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, 900, 0);
        touch(button, MotionEvent.ACTION_UP, 900, 0);
        assertEquals(screenWidth - halfWidth, ((FrameLayout.LayoutParams) button.getLayoutParams()).leftMargin);
        assertNotNull(find(R.id.tv_info));

        // A down and an up at the same point count as a tap: the first tap closes the centre and
        // the next one opens it again.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertNull(find(R.id.tv_info));

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        waitForCentre();
    }

    @Test
    public void iniOffersAnUpdateWhenTheServerNamesAnotherVersion() throws Exception {
        // Restarts the server naming version 2.0, so the app, running as 1.0, is offered the
        // update when it enters the centre.
        server.stop(0);
        server = KamiServer.start(0, "", "2.0", "修复了一些问题", "http://localhost/app-2.0.apk");
        root = "http://localhost:" + server.getAddress().getPort() + "/";
        registerAndEnterCentre("updater", "pw");
        AlertDialog dialog = latestDialog();
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The positive button hands the server's url to DownloadManager, where it appears as the
        // first queued request.
        assertEquals("http://localhost/app-2.0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void closingTheCentreWithoutVipAsksToQuit() {
        registerAndEnterCentre("novip", "pw");
        click(R.id.btn_close);
        AlertDialog dialog = latestDialog();
        assertEquals("您目前尚无VIP使用权限，请联系官方解决，您也可以点击确定关闭应用",
                shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button only closes the dialog and leaves the centre open.
        assertFalse(dialog.isShowing());
        assertNotNull(find(R.id.tv_info));
    }

    @Test
    public void unescapeHtml3DecodesNamedAndNumericEscapes() {
        // Named escapes and numeric ones, both decimal and hexadecimal, are decoded: &#65; becomes
        // A and &#x42; becomes B.
        assertEquals("<b>\"A&B\"</b> ©", CardCheck.unescapeHtml3("&lt;b&gt;&quot;&#65;&amp;&#x42;&quot;&lt;/b&gt; &copy;"));
        // Unknown names, a bare ampersand and malformed hex are all left as written.
        assertEquals("&unknown; & &#xZZ;", CardCheck.unescapeHtml3("&unknown; & &#xZZ;"));
        // 99999 lies above U+FFFF, so it must become a surrogate pair.
        assertEquals(new String(Character.toChars(99999)), CardCheck.unescapeHtml3("&#99999;"));
    }
}
