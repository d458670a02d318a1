/*
 * Tests the live-platform configuration screen against PlatformSites, a local site server started
 * before each test and stopped after it, which keeps accounts, captchas and room data per
 * platform. choose opens the screen through startForResult from a bare activity and picks a
 * platform from the popup grid by its 1-based id. login fills user, password and, when given,
 * captcha; assertFilled waits for the success toast and checks the three address fields against
 * the account. Id 6 is manual entry and needs no site. Other helpers make the site hold or drop
 * replies, to check the screen when it is left during sign-in or when a reply never comes.
 */
package com.belnetix.livebox.ui;

import static com.belnetix.livebox.CloudTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.LivePlatformContent;
import com.belnetix.livebox.stub.PlatformSites;
import com.belnetix.livebox.utils.VolleyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LivePlatformConfigureActivityTest {

    /**
     * A fresh server for each test, so accounts and dropped paths do not carry over.
     */
    private PlatformSites sites;
    private ActivityController<LivePlatformConfigureActivity> controller;
    private LivePlatformConfigureActivity activity;

    @Before
    public void startSites() throws Exception {
        sites = new PlatformSites();
        sites.start();
    }

    @After
    public void stopSites() {
        sites.stop();
    }

    @Test
    public void manualEntryReturnsTheTypedAddress() {
        // Id 6 means manual entry: no sign-in, the push address and code are typed by hand.
        choose(6);
        type(R.id.editRtmpUrl, "rtmp://push.example.com/live");
        type(R.id.editLiveCode, "stream1");
        activity.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a platform page, confirm shows content_is_empty and the screen stays open.
        assertEquals(activity.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(R.id.editPlatformUrl, "https://watch.example.com/1");
        activity.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LivePlatformContent content = (LivePlatformContent) shadowOf(activity).getResultIntent()
                .getSerializableExtra(LivePlatformConfigureActivity.PARAM_PLATFORM_CONTENT);
        assertEquals(6, content.platformId);
        // The push address is the RTMP address and the code joined by a slash.
        assertEquals("rtmp://push.example.com/live/stream1", content.pushUrl);
        assertEquals("https://watch.example.com/1", content.platformUrl);
    }

    @Test
    public void douyuSignInOpensTheRoom() {
        PlatformSites.Account a = sites.add(PlatformSites.DOUYU, "anchor", "pw123");
        choose(1);
        // Wrong password with the shown captcha; the site answers with its own error text.
        wrongThenRight("anchor", "wrong", "pw123", true, "Wrong user name or password");
        assertFilled(a);
    }

    @Test
    public void pandaSignInDecryptsWithTheHandedKeyAndOpensTheRoom() {
        PlatformSites.Account a = sites.add(PlatformSites.PANDA, "13800000001", "pw123");
        choose(2);
        // Id 2 takes no captcha, so its error is checked here instead of through wrongThenRight,
        // which waits for a new captcha image.
        login("13800000001", "wrong", null);
        waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000001", "pw123", null);
        assertFilled(a);
    }

    @Test
    public void bilibiliSignInOpensTheRoom() {
        PlatformSites.Account a = sites.add(PlatformSites.BILIBILI, "up@example.com", "pw123");
        choose(3);
        // Right password with a wrong captcha, so only the captcha error comes back.
        wrongThenRight("up@example.com", "pw123", "pw123", false, "Wrong captcha");
        assertFilled(a);
    }

    @Test
    public void leCloudSignInCreatesAnActivity() {
        PlatformSites.Account a = sites.add(PlatformSites.LECLOUD, "le@example.com", "pw123");
        choose(4);
        wrongThenRight("le@example.com", "wrong", "pw123", true, "Wrong account or password");
        assertFilled(a);
    }

    @Test
    public void bfCloudSignInReadsTheChannel() {
        PlatformSites.Account a = sites.add(PlatformSites.BFCLOUD, "bf@example.com", "pw123");
        // The channel exists beforehand; the next test leaves it out so the screen must create it.
        sites.createChannel(a);
        choose(5);
        wrongThenRight("bf@example.com", "pw123", "pw123", false,
                activity.getString(R.string.verify_code_is_wrong));
        assertFilled(a);
    }

    @Test
    public void bfCloudSignInCreatesTheMissingChannel() {
        PlatformSites.Account a = sites.add(PlatformSites.BFCLOUD, "bf@example.com", "pw123");
        choose(5);
        wrongThenRight("bf@example.com", "wrong", "pw123", true,
                activity.getString(R.string.account_or_password_is_wrong));
        assertFilled(a);
    }

    @Test
    public void repliesAfterLeavingTheScreenAreDropped() {
        leaveDuringLogin(PlatformSites.DOUYU, 1);
        leaveDuringLogin(PlatformSites.PANDA, 2);
        leaveDuringLogin(PlatformSites.LECLOUD, 4);
        leaveDuringLogin(PlatformSites.BFCLOUD, 5);
    }

    @Test
    public void aLostReplyClosesThePopupWithAnError() {
        // Each call drops a single path; only the sign-in path of id 3 is expected to bring a new
        // captcha.
        failAt(PlatformSites.PANDA, 2, "/setting", false);
        failAt(PlatformSites.BILIBILI, 3, "/login/dologin", true);
        failAt(PlatformSites.BILIBILI, 3, "/i/room", false);
        failAt(PlatformSites.LECLOUD, 4, "/login.do", false);
        failAt(PlatformSites.LECLOUD, 4, "/user/searchCurrentUser.do", false);
        failAt(PlatformSites.BFCLOUD, 5, "/user/userinfo", false);
    }

    /** Signs in and leaves the screen while the site holds the login reply, then lets it answer. */
    private void leaveDuringLogin(String platform, int platformId) {
        PlatformSites.Account a = sites.add(platform, "user@example.com", "pw123");
        choose(platformId);
        ImageView image = (ImageView) activity.findViewById(R.id.imgVerifyCode);
        // Waits for the captcha image, except for id 2, which shows none.
        waitFor(() -> platformId == 2 || image.getDrawable() != null);
        AtomicInteger inFlight = new AtomicInteger();
        // Counts queued minus finished Volley requests, so the helper can wait until every request
        // has ended after the screen is gone.
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        };
        VolleyUtil.getRequestQueue().addRequestEventListener(counter);
        // Sign-in and teardown both happen while the site's monitor is held, so the login reply
        // comes only after the screen is destroyed.
        synchronized (sites) {
            login(a.user, a.password, sites.captcha());
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
        }
        waitFor(() -> inFlight.get() == 0);
        // The listener is removed so later calls count only their own requests.
        VolleyUtil.getRequestQueue().removeRequestEventListener(counter);
    }

    /** Signs in while the site drops the requests to path unanswered (and, if asked, checks a new captcha). */
    private void failAt(String platform, int platformId, String path, boolean newCaptcha) {
        PlatformSites.Account a = sites.add(platform, "user@example.com", "pw123");
        choose(platformId);
        // Keeps the platform grid popup, so the loading popup shown later can be told apart from
        // it.
        PopupWindow grid = popup();
        ImageView image = (ImageView) activity.findViewById(R.id.imgVerifyCode);
        waitFor(() -> platformId == 2 || image.getDrawable() != null);
        Drawable first = image.getDrawable();
        sites.dropPath = path;
        login(a.user, a.password, sites.captcha());
        // The loading popup was shown and is closed again.
        waitFor(() -> popup() != grid && !popup().isShowing() && (!newCaptcha || image.getDrawable() != first));
        // A dropped reply must never end in the success toast.
        assertFalse(activity.getString(R.string.obtain_info_success).equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the next call starts with every path answered.
        sites.dropPath = null;
    }

    /** Opens the screen as the event page does and picks the platform from its grid. */
    private void choose(int platformId) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller is a bare activity; the test builds the screen from the intent startForResult
        // started.
        LivePlatformConfigureActivity.startForResult(caller, true, null, new LivePlatformContent(0, null, null), 1);
        controller = Robolectric.buildActivity(LivePlatformConfigureActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
        activity.findViewById(R.id.lyLivePlatformChoose).performClick();
        GridView grid = popup().getContentView().findViewById(R.id.gridView);
        // Grid positions are 0-based, so id n sits at position n-1; e.g. id 5 is position 4.
        grid.performItemClick(null, platformId - 1, platformId - 1);
        // Running the main looper lets the chosen platform's first requests, such as the captcha,
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in with a wrong password or captcha (the captcha shown, or a wrong one), checks the
     * error and that a new captcha is shown, then signs in right with it.
     */
    private void wrongThenRight(String user, String password, String right, boolean captchaOk, String error) {
        ImageView image = (ImageView) activity.findViewById(R.id.imgVerifyCode);
        waitFor(() -> image.getDrawable() != null);
        Drawable first = image.getDrawable();
        // "x" stands for a wrong captcha when captchaOk is false.
        login(user, password, captchaOk ? sites.captcha() : "x");
        // A different drawable shows that a new captcha was loaded after the error.
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()) && image.getDrawable() != first);
        login(user, right, sites.captcha());
    }

    private void login(String user, String password, String captcha) {
        type(R.id.editUserName, user);
        type(R.id.editPassword, password);
        // A null captcha leaves the field untouched.
        if (captcha != null) {
            type(R.id.editVerifyCode, captcha);
        }
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** The three fields hold what the site keeps for the account (BfCloud: the app builds the page). */
    private void assertFilled(PlatformSites.Account a) {
        waitFor(() -> activity.getString(R.string.obtain_info_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.rtmpUrl, text(R.id.editRtmpUrl));
        assertEquals(a.code, text(R.id.editLiveCode));
        // For BFCLOUD the expected page is built from the account's id and page with fixed size
        // and player parameters; for others it is the site's page as stored.
        assertEquals(a.platform.equals(PlatformSites.BFCLOUD) ? "http://live.baofengcloud.com/" + a.id + "/bfcloud.html?"
                + a.page + "&width=1024&height=576&auto=1&si=1&vr=0&b=a" : a.page, text(R.id.editPlatformUrl));
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
