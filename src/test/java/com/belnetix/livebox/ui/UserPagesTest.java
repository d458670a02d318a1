/*
 * Walks through the user's own pages under Robolectric, starting each time from a real login with
 * the user added before every test. The route goes through the box list's navigation icon to
 * About, and from About's rows on to the personal centre, the profile, the authentication steps,
 * help and terms. Robolectric does not follow activity starts here, so open builds whatever
 * activity the current one started, and relayResult hands a finished child's result back to its
 * parent by hand. Checks read both the on-screen widgets and the CloudServer's records, such as
 * nickname, photo file and authentication data.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.stub.CloudServer;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.jauker.widget.BadgeView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's own pages, reached from the box list's navigation icon: about, personal centre,
 * profile, authentication, help and terms.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest extends CloudTest {

    private static final String MOBILE = "13800138000";
    private static final String PASSWORD = "livebox";

    @Before
    public void addUser() {
        // Every test starts with this account on the server, which is what boxList() logs in with.
        server.addUser(MOBILE, PASSWORD);
    }

    @Test
    public void aboutMarksNewVersion() {
        // The server now reports 2.0 as the latest Android version. The test expects About's
        // fourth row (child index 3) to carry a badge.
        server.setLatestVersion(CloudServer.DEVICE_ANDROID, "2.0");
        AboutActivity about = about();
        ListView listView = (ListView) about.findViewById(R.id.listView);
        // The badge appears only once the version check's answer has been handled, so the test
        // waits for it before reading its text.
        waitFor(() -> badge(listView.getChildAt(3)) != null);
        assertEquals(about.getString(R.string.new_version), badge(listView.getChildAt(3)).getText().toString());
    }

    @Test
    public void aboutBadgeFollowsTheLatestCheck() {
        // An earlier check found a newer version; the app has since been updated to it.
        SharedPrefUtils.setAppHasNewVersion(true);
        // 1.0 is not newer, so once the cloud check completes, the badge drawn from the stored
        // true flag must disappear.
        server.setLatestVersion(CloudServer.DEVICE_ANDROID, "1.0");
        BoxListActivity boxList = boxList();
        shadowOf(boxList).clickMenuItem(android.R.id.home);
        ListView listView;
        // Drawn from the stored flag before the cloud answers, as on a phone.
        synchronized (server) {
            // Does the same steps as about(), but inline, so that About is built and drawn while
            // this thread holds the server object's lock.
            AboutActivity about = open(boxList);
            listView = (ListView) about.findViewById(R.id.listView);
            // Idling runs the pending main-thread work, so the rows exist and show the badge taken
            // from the stored flag.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(badge(listView.getChildAt(3)));
        }
        // Outside the lock the cloud check can complete, and the badge is then expected to be
        // gone.
        waitFor(() -> badge(listView.getChildAt(3)) == null);
    }

    @Test
    public void personalCenterShowsTheCloudsUserInfo() throws Exception {
        server.servePhotos();
        CloudServer.User user = server.user(MOBILE);
        user.nickname = "Ann";
        // Balance 25 is shown as "25.0", and the two boxes added below make the box count "2".
        user.money = 25;
        server.addBox(MOBILE, "00:11:22:33:AA:BB", "Studio");
        server.addBox(MOBILE, "00:11:22:33:AA:BC", "Hall");
        // The picture is a solid blue 30x20 PNG, so isBlue's centre-pixel test holds however the
        // app scales it.
        server.setPhoto(MOBILE, "ann.png", png(30, 20, Color.BLUE));

        PersonalCenterActivity center = personalCenter();
        assertEquals("25.0", ((TextView) center.findViewById(R.id.txtAccountBalance)).getText().toString());
        assertEquals("2", ((TextView) center.findViewById(R.id.txtBoxNum)).getText().toString());
        ImageView photo = (ImageView) center.findViewById(R.id.imgUserPhoto);
        // The photo loads after the screen is shown, so the test waits until the ImageView holds a
        // blue bitmap.
        waitFor(() -> isBlue(photo));
    }

    @Test
    public void profileChangesPhotoFromAlbum() throws Exception {
        server.servePhotos();
        PersonalCenterActivity center = personalCenter();
        center.findViewById(R.id.lyOwnInfo).performClick();
        // The starting intent is kept because relayResult later needs it to deliver the profile's
        // result to the centre.
        Intent started = nextStarted(center);
        OwnInfoActivity ownInfo = Robolectric.buildActivity(OwnInfoActivity.class, started).setup().get();
        ListView listView = (ListView) ownInfo.findViewById(R.id.listView);
        shadowOf(listView).performItemClick(0);
        // Row 0 opens a popup rather than an activity; the album option is found in the most
        // recent popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtAlbums).performClick();
        Intent pick = nextStarted(ownInfo);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Stands in for the gallery by handing back the 40x30 picture that image() writes.
        shadowOf(ownInfo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image()));

        waitFor(() -> !server.user(MOBILE).photo.isEmpty());
        byte[] uploaded = server.file(CloudServer.PHOTO_PATH + server.user(MOBILE).photo);
        // A 40x30 source arriving as 120 pixels wide means the app rescales the picture before
        // upload, and this check fixes that width.
        assertEquals(120, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        waitFor(() -> isBlue((ImageView) listView.getChildAt(0).findViewById(R.id.imgRight)));

        ImageView centerPhoto = (ImageView) center.findViewById(R.id.imgUserPhoto);
        // The centre keeps its old photo until the profile finishes and its result reaches the
        // centre.
        assertFalse(isBlue(centerPhoto));
        ownInfo.finish();
        // The profile must be finished first, because relayResult asserts that the child is
        // finishing.
        relayResult(center, started, ownInfo);
        waitFor(() -> isBlue(centerPhoto));
    }

    @Test
    public void profileChangesNicknameAndLogsOut() {
        OwnInfoActivity ownInfo = profile();
        ListView listView = (ListView) ownInfo.findViewById(R.id.listView);
        shadowOf(listView).performItemClick(1);
        Intent started = nextStarted(ownInfo);
        UserInfoActivity userInfo = Robolectric.buildActivity(UserInfoActivity.class, started).setup().get();
        EditText input = (EditText) userInfo.findViewById(R.id.editInput);
        // An empty nickname must be refused with the content_is_empty toast; idling lets that
        // toast be posted.
        input.setText("");
        userInfo.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(userInfo.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());

        input.setText("Bob");
        userInfo.findViewById(R.id.txtConfirm).performClick();
        // Finishing marks a successful save, and the server must then hold the new nickname.
        waitFor(userInfo::isFinishing);
        assertEquals("Bob", server.user(MOBILE).nickname);
        relayResult(ownInfo, started, userInfo);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile's row 1 shows the new name only after the result has been relayed and the
        // looper idled.
        assertEquals("Bob", ((TextView) listView.getChildAt(1).findViewById(R.id.txtRightContent)).getText().toString());

        // Logging out must start LoginActivity, finish the profile, clear the login flag and reset
        // the stored cookie to an empty string.
        ownInfo.findViewById(R.id.btnLoginOut).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ownInfo).getComponent().getClassName());
        assertTrue(ownInfo.isFinishing());
        assertFalse(SharedPrefUtils.isLogin());
        assertEquals("", SharedPrefUtils.getCookie());
    }

    @Test
    public void nicknameIsSavedWithoutACachedUserInfo() {
        OwnInfoActivity ownInfo = profile();
        // With no cached user info in preferences, saving the nickname must still reach the server
        // and return RESULT_OK.
        SharedPrefUtils.setUserInfo("");
        shadowOf((ListView) ownInfo.findViewById(R.id.listView)).performItemClick(1);
        // Builds the UserInfoActivity that row 1 started.
        UserInfoActivity userInfo = open(ownInfo);
        ((EditText) userInfo.findViewById(R.id.editInput)).setText("Bob");
        userInfo.findViewById(R.id.txtConfirm).performClick();
        waitFor(userInfo::isFinishing);
        assertEquals("Bob", server.user(MOBILE).nickname);
        assertEquals(Activity.RESULT_OK, shadowOf(userInfo).getResultCode());
    }

    @Test
    public void authenticationIsSubmittedAndShownPending() throws Exception {
        OwnInfoActivity ownInfo = profile();
        // Row 3 is personal and row 4 corporate authentication, each driven through all of its
        // steps by authenticate.
        authenticate(ownInfo, 3, "Ann Lee", "110101199001011234");
        authenticate(ownInfo, 4, "Lee Trading", "91110000123456789X");
        CloudServer.User user = server.user(MOBILE);
        assertEquals("110101199001011234", user.personAuth.number);
        assertEquals("91110000123456789X", user.companyAuth.number);
        // The corporate image was uploaded: the path the server recorded holds a non-empty file.
        assertTrue(server.file(user.companyAuth.imgPath).length > 0);

        ListView listView = (ListView) ownInfo.findViewById(R.id.listView);
        // After submitting, tapping row 3 opens an AuthActivity that shows the submitted name and
        // the auth_un status.
        shadowOf(listView).performItemClick(3);
        AuthActivity summary = open(ownInfo);
        assertEquals("Ann Lee", ((TextView) summary.findViewById(R.id.txtName)).getText().toString());
        assertEquals(summary.getString(R.string.auth_un), ((TextView) summary.findViewById(R.id.txtAuth)).getText().toString());
    }

    @Test
    public void authenticationImageStepLeftBeforeTheUploadEnds() throws Exception {
        OwnInfoActivity ownInfo = profile();
        UserInfo.Authentication auth = new UserInfo.Authentication();
        auth.name = "Ann Lee";
        auth.id = "110101199001011234";
        auth.type = UserInfo.Authentication.TYPE_PERSONAL;
        // Starts the image step directly with a filled-in personal Authentication and request code
        // 5, skipping the name and number steps.
        AuthActivity.startForResult(ownInfo, auth, 5);
        ActivityController<AuthActivity> step = Robolectric.buildActivity(AuthActivity.class, nextStarted(ownInfo)).setup();
        step.get().findViewById(R.id.btnAlbums).performClick();
        shadowOf(step.get()).receiveResult(nextStarted(step.get()), Activity.RESULT_OK, new Intent().setData(image()));
        // The confirm tap and the teardown through pause, stop and destroy both happen while this
        // thread holds the server object's lock.
        synchronized (server) {
            step.get().findViewById(R.id.txtConfirm).performClick();
            step.pause().stop().destroy();
        }
        // Once the server has recorded the authentication, the sleep and the idle run whatever the
        // upload posted to the main thread. The test has no assertion, so it passes as long as
        // none of that work throws against the destroyed activity.
        waitFor(() -> server.user(MOBILE).personAuth != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpListsTheQuestionsAndOpensTheirPages() {
        AboutActivity about = about();
        shadowOf((ListView) about.findViewById(R.id.listView)).performItemClick(1);
        FunctionDescribeActivity help = open(about);
        // Help is About's row 1; its page title and its count of three questions are fixed by the
        // app's content.
        assertEquals("Getting started with LiveBox", ((TextView) help.findViewById(R.id.txtTitle)).getText().toString());
        ListView listView = (ListView) help.findViewById(R.id.listView);
        assertEquals(3, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(1);
        GeneralActivity page = open(help);
        WebView webView = (WebView) page.findViewById(R.id.webView);
        // Help pages are loaded as data from the platform_help string, not from a URL.
        assertEquals(page.getString(R.string.platform_help), shadowOf(webView).getLastLoadData().data);
    }

    @Test
    public void termsComeFromTheCloudAndOpenFromRegistration() {
        AboutActivity about = about();
        shadowOf((ListView) about.findViewById(R.id.listView)).performItemClick(2);
        GeneralActivity terms = open(about);
        WebView webView = (WebView) terms.findViewById(R.id.webView);
        // The terms URL is built from the test server's address and loads after a cloud answer,
        // hence the wait.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("https://" + server.address() + "/lrvp/terms.html", shadowOf(webView).getLastLoadedUrl());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textViewRegister).performClick();
        RegisterActivity register = open(login);
        TextView accept = (TextView) register.findViewById(R.id.textViewAccept);
        ((Spanned) accept.getText()).getSpans(0, accept.length(), ClickableSpan.class)[0].onClick(accept);
        Intent next = nextStarted(register);
        assertEquals(GeneralActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so a missing "type" fails the
        // comparison.
        assertEquals(GeneralActivity.TYPE_USER_AGREEMENT, next.getIntExtra("type", 0));
    }

    /**
     * Goes through the steps of the profile's personal (row 3) or corporate (row 4)
     * authentication: name, number, then the image, submitted first without one.
     */
    private void authenticate(OwnInfoActivity ownInfo, int row, String name, String number) throws IOException {
        // The same list is read at the end, to check that the row now shows the submitted name.
        ListView listView = (ListView) ownInfo.findViewById(R.id.listView);
        shadowOf(listView).performItemClick(row);
        Activity parent = ownInfo;
        List<Intent> starts = new ArrayList<>();
        List<AuthActivity> steps = new ArrayList<>();
        // There are three steps: name, number and image. null marks the image step, which gets no
        // input and no Next click. Each step is built from the intent its parent started, so the
        // chain runs ownInfo to step 1, step 1 to step 2, and step 2 to step 3.
        for (String input : new String[]{name, number, null}) {
            starts.add(nextStarted(parent));
            AuthActivity step = Robolectric.buildActivity(AuthActivity.class, starts.get(starts.size() - 1)).setup().get();
            steps.add(step);
            parent = step;
            if (input != null) {
                ((EditText) step.findViewById(R.id.editInput)).setText(input);
                step.findViewById(R.id.btnNext).performClick();
            }
        }
        AuthActivity imageStep = (AuthActivity) parent;
        // The first confirm has no image yet and must produce only the choose_image toast.
        imageStep.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(imageStep.getString(R.string.choose_image), ShadowToast.getTextOfLatestToast());
        imageStep.findViewById(R.id.btnAlbums).performClick();
        shadowOf(imageStep).receiveResult(nextStarted(imageStep), Activity.RESULT_OK, new Intent().setData(image()));
        imageStep.findViewById(R.id.txtConfirm).performClick();
        // Waits until the image step finishes after its upload.
        waitFor(imageStep::isFinishing);

        // Results travel from the innermost step outward: with three steps the loop runs for i=2
        // (step 3 to step 2) and i=1 (step 2 to step 1).
        for (int i = steps.size() - 1; i > 0; i--) {
            relayResult(steps.get(i - 1), starts.get(i), steps.get(i));
        }
        // Finally the first step's result goes to the profile, using the intent the profile
        // started it with.
        relayResult(ownInfo, starts.get(0), steps.get(0));
        // The row picks up the name only after the profile has handled the relayed result.
        waitFor(() -> name.equals(((TextView) listView.getChildAt(row).findViewById(R.id.txtRightContent)).getText().toString()));
    }

    /**
     * Logs in through the login screen, then taps the box list's navigation icon.
     */
    private AboutActivity about() {
        // Each call logs in afresh through a new LoginActivity.
        BoxListActivity boxList = boxList();
        // android.R.id.home is the navigation icon's menu id.
        shadowOf(boxList).clickMenuItem(android.R.id.home);
        return open(boxList);
    }

    private BoxListActivity boxList() {
        // A successful login starts the next activity, which open builds and casts to
        // BoxListActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editLoginUser)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.editLoginPasswd)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        return open(login);
    }

    /**
     * About's first row, once the user's name from the cloud is shown.
     */
    private PersonalCenterActivity personalCenter() {
        AboutActivity about = about();
        shadowOf((ListView) about.findViewById(R.id.listView)).performItemClick(0);
        PersonalCenterActivity center = open(about);
        TextView name = (TextView) center.findViewById(R.id.txtUserName);
        // The nickname is read from the server before waiting, so a value a test set beforehand
        // (such as "Ann") is the one expected.
        String nickname = server.user(MOBILE).nickname;
        waitFor(() -> nickname.equals(name.getText().toString()));
        return center;
    }

    /**
     * The personal centre's own-info header.
     */
    private OwnInfoActivity profile() {
        PersonalCenterActivity center = personalCenter();
        center.findViewById(R.id.lyOwnInfo).performClick();
        OwnInfoActivity ownInfo = open(center);
        // Idling lets the list rows be laid out, so callers can use getChildAt at once.
        shadowOf(Looper.getMainLooper()).idle();
        return ownInfo;
    }

    /**
     * Hands a finished child's result to the parent that started it.
     */
    private static void relayResult(Activity parent, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        // Passes the child's result code and data to the parent along with the starting intent
        // that receiveResult matches them against.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * A small blue picture on the external storage, as a file Uri.
     */
    private static Uri image() throws IOException {
        // The same file name is reused, so each call overwrites the previous picture.
        File file = new File(Environment.getExternalStorageDirectory(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(40, 30, Color.BLUE));
        }
        return Uri.fromFile(file);
    }

    /**
     * Builds the activity that the given one started next.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from) {
        Intent intent = nextStarted(from);
        try {
            // The class comes from the intent's component. A missing class becomes an
            // AssertionError that fails the test. The cast to T is unchecked here, so a wrong type
            // only surfaces at the caller's assignment.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with a single colour, so every pixel, including the centre one, has
        // that colour.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static boolean isBlue(ImageView view) {
        // Anything but a BitmapDrawable, such as a placeholder of another kind, counts as not
        // blue.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is tested. Blue above 200 with red and green below 60 allows for
        // slight colour shifts from scaling or compression.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    /**
     * The badge shown in the row, or null.
     */
    private static BadgeView badge(View row) {
        // The search is depth-first and returns the first visible BadgeView. A null row (for
        // example getChildAt past the last row) and hidden badges give null.
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                BadgeView badge = badge(((ViewGroup) row).getChildAt(i));
                if (badge != null) return badge;
            }
        }
        return row instanceof BadgeView && row.getVisibility() == View.VISIBLE ? (BadgeView) row : null;
    }
}
