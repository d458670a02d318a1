/*
 * Runs the box page end to end against CloudServer. Each test logs in, waits for the single box
 * row and opens the box page. It then drives the event screens (create, edit, invite code,
 * platform, pictures, sharing and playback) and checks what reaches the cloud's Event record or
 * the BoxStandIn. Child screens are built by hand from the intent the parent fired, and
 * returnResult hands their results back, because Robolectric passes none between activities. The
 * page controller and an optional BluetoothService are kept in fields, so closePage can tear them
 * down after every test.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.stub.BoxStandIn;
import com.belnetix.livebox.stub.CloudServer;
import com.belnetix.livebox.ui.adapter.PicturePreviewAdapter;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.bigkoo.pickerview.TimePickerView;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The page of one box, reached from the box list after a login, and the event screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest extends CloudTest {

    private static final String MOBILE = "13800138000";
    private static final String PASSWORD = "secret1";
    private static final String BOX = "00:11:22:33:AA:BB";
    /**
     * One hour in milliseconds. The cloud keeps event times in seconds, which is why times are
     * divided by 1000 before they are compared with an Event.
     */
    private static final long HOUR = 3600 * 1000;

    /**
     * Set by openBox and destroyed by closePage. runsThePlanAndFinishesEvents destroys the first
     * page itself, and the next openBox call overwrites this field.
     */
    private ActivityController<BoxActivity> page;
    /**
     * Created only by the tests that need the box found over Bluetooth; it stays null otherwise,
     * which closePage checks for.
     */
    private ServiceController<BluetoothService> service;
    /**
     * The intent that opened the event screen, recorded by openEvent so the edit screen's result
     * can later be handed back to the page.
     */
    private Intent eventIntent;

    @Before
    public void addAccount() {
        // One user owning one box, so the list always has exactly the one row that openBoxList
        // waits for.
        server.addUser(MOBILE, PASSWORD);
        server.addBox(MOBILE, BOX, "Studio");
    }

    /**
     * The page and the service leave EventBus, which outlives the test.
     */
    @After
    public void closePage() {
        // Null when a test never opens the box page, as in the recycled picture cell test.
        if (page != null) {
            page.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void createsAnEventThatThePageThenLists() throws IOException {
        BoxActivity box = openBoxPage();
        box.findViewById(R.id.btnCreateEvent).performClick();
        Intent createIntent = nextStarted(box);
        // Built from the page's intent, so the create screen gets whatever extras the page set on
        // it.
        EventCreateActivity create = Robolectric.buildActivity(EventCreateActivity.class, createIntent).setup().get();

        inputInPopup(create, R.id.lyLiveTitle, "Concert");
        inputInPopup(create, R.id.lyLiveSummary, "Live from the hall");

        long now = System.currentTimeMillis();
        create.findViewById(R.id.lyBeginTs).performClick();
        TimePickerView.getLastShown().select(new Date(now - HOUR));
        // Formatting the message with an empty argument gives its text up to the placeholder, so
        // only that prefix is compared. A begin one hour in the past is refused here.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(create.getString(R.string.begin_time_larger_than, "")));
        TimePickerView.getLastShown().select(new Date(now + 5 * HOUR));
        // Five hours ahead is refused with the other message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(create.getString(R.string.begin_time_smaller_than, "")));
        // One hour ahead is accepted, and the end is set two hours after it.
        long begin = now + HOUR;
        TimePickerView.getLastShown().select(new Date(begin));
        create.findViewById(R.id.lyEndTs).performClick();
        TimePickerView.getLastShown().select(new Date(begin + 2 * HOUR));

        // A platform entered by hand (id 6).
        create.findViewById(R.id.lyLivePlatformConfigure).performClick();
        Intent platformIntent = nextStarted(create);
        LivePlatformConfigureActivity platform = Robolectric.buildActivity(LivePlatformConfigureActivity.class, platformIntent).setup().get();
        platform.findViewById(R.id.lyLivePlatformChoose).performClick();
        // Item 5 of the platform popup is picked, and the checks below expect platformId "6" on
        // the cloud.
        clickItem((AdapterView<?>) latestPopup().getContentView(), 5);
        setText(platform, R.id.editRtmpUrl, "rtmp://live.example/app");
        setText(platform, R.id.editLiveCode, "key1");
        setText(platform, R.id.editPlatformUrl, "https://live.example/room1");
        platform.findViewById(R.id.txtConfirm).performClick();
        // Handed back before the create button is tapped, so the create screen holds the platform
        // when it saves.
        returnResult(create, platformIntent, platform);

        create.findViewById(R.id.lyLiveCover).performClick();
        latestPopup().getContentView().findViewById(R.id.txtAlbums).performClick();
        // The album choice starts an activity, and its result arrives here as RESULT_OK with a PNG
        // file Uri as its data.
        shadowOf(create).receiveResult(nextStarted(create), Activity.RESULT_OK, new Intent().setData(picture()));

        create.findViewById(R.id.lyLiveIntroductory).performClick();
        Intent featureIntent = nextStarted(create);
        LiveFeatureActivity feature = Robolectric.buildActivity(LiveFeatureActivity.class, featureIntent).setup().get();
        addPicture(feature);
        feature.findViewById(R.id.btnUpload).performClick();
        returnResult(create, featureIntent, feature);

        create.findViewById(R.id.btnCreate).performClick();
        // The cloud's event list is read only after the create screen has finished.
        waitFor(create::isFinishing);
        CloudServer.Event event = server.events().get(0);
        assertEquals("Concert", event.name);
        assertEquals("Live from the hall", event.synopsis);
        // The millisecond begin is divided by 1000; for example, a begin of 7,200,000 ms is stored
        // as 7200.
        assertEquals(begin / 1000, event.startTime);
        assertEquals((begin + 2 * HOUR) / 1000, event.endTime);
        assertEquals("6", event.platformId);
        assertEquals("https://live.example/room1", event.site);
        // The push URL is the RTMP address and the live code joined with a slash.
        assertEquals("rtmp://live.example/app/key1", event.pushUrl);
        // The cover picked from the album and the lead picture uploaded from the feature screen
        // are stored as separate kinds, one of each.
        assertEquals(1, event.images("cover").size());
        assertEquals(1, event.images("lead").size());

        // The page's list shows the new event only after the create screen's result has reached
        // it.
        returnResult(box, createIntent, create);
        ListView events = (ListView) box.findViewById(R.id.listView);
        waitFor(() -> events.getAdapter().getCount() == 1);
        assertEquals("Concert", ((TextView) events.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void editsAnEventOnTheCloud() throws IOException {
        // The event begins an hour ahead, so it has not started when the edit screen opens.
        CloudServer.Event event = manualEvent(System.currentTimeMillis() + HOUR);
        BoxActivity box = openBoxPage();
        EventEditActivity edit = openEvent(box);

        // Each row shows the event as the cloud now holds it.
        editText(edit, R.id.lyLiveTitle, "Final concert");
        waitFor(() -> "Final concert".equals(text(edit, R.id.txtLiveTitle)));
        editText(edit, R.id.lyLiveSummary, "The last night");
        waitFor(() -> "The last night".equals(text(edit, R.id.txtLiveSummary)));
        // Not waited on here; the limit is checked on the event record at the end, after the later
        // waits.
        editText(edit, R.id.lyLiveLimit, "50");

        LiveInviteCodeActivity invite = openInviteCode(edit).get();
        CheckBox notUse = (CheckBox) invite.findViewById(R.id.chBoxNotUse);
        setText(invite, R.id.editInviteCode, "1234");
        // Unchecking the not-use box with a code typed in leads to invite type "1" on the cloud,
        // as asserted below.
        notUse.setChecked(false);
        invite.findViewById(R.id.txtConfirm).performClick();
        waitFor(invite::isFinishing);

        edit.findViewById(R.id.lyLivePlatformConfigure).performClick();
        Intent platformIntent = nextStarted(edit);
        LivePlatformConfigureActivity platform = Robolectric.buildActivity(LivePlatformConfigureActivity.class, platformIntent).setup().get();
        setText(platform, R.id.editLiveCode, "key2");
        platform.findViewById(R.id.txtConfirm).performClick();
        returnResult(edit, platformIntent, platform);

        // Pictures: one uploaded, then deleted again.
        edit.findViewById(R.id.lyLiveIntroductory).performClick();
        Intent featureIntent = nextStarted(edit);
        LiveFeatureActivity feature = Robolectric.buildActivity(LiveFeatureActivity.class, featureIntent).setup().get();
        addPicture(feature);
        feature.findViewById(R.id.btnUpload).performClick();
        returnResult(edit, featureIntent, feature);
        // returnResult waits for the feature screen to finish, so the upload has already reached
        // the cloud when this count is read.
        assertEquals(1, server.event(event.id).images("lead").size());

        edit.findViewById(R.id.lyLiveIntroductory).performClick();
        feature = Robolectric.buildActivity(LiveFeatureActivity.class, nextStarted(edit)).setup().get();
        // The first idle lets the grid show the uploaded picture. The test then taps manage, the
        // first cell and manage again, and expects the cloud's lead pictures to be emptied.
        shadowOf(Looper.getMainLooper()).idle();
        feature.findViewById(R.id.txtManage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickItem((AdapterView<?>) feature.findViewById(R.id.gridView), 0);
        feature.findViewById(R.id.txtManage).performClick();
        waitFor(() -> server.event(event.id).images("lead").isEmpty());

        // The event object from manualEvent is read directly, so it must carry every edit made
        // above.
        assertEquals("Final concert", event.name);
        assertEquals("The last night", event.synopsis);
        assertEquals("50", event.maxClients);
        assertEquals("1234", event.inviteCode);
        assertEquals("1", event.inviteType);
        assertEquals("rtmp://live.example/app/key2", event.pushUrl);
        // The edit screen ends with RESULT_OK set, which is what the page receives when this
        // screen is closed.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void savingWithAnExpiredSessionSaysSo() {
        manualEvent(System.currentTimeMillis() + HOUR);
        EventEditActivity edit = openEvent(openBoxPage());
        LiveInviteCodeActivity invite = openInviteCode(edit).get();
        edit.findViewById(R.id.lyLivePlatformConfigure).performClick();
        LivePlatformConfigureActivity platform = Robolectric.buildActivity(LivePlatformConfigureActivity.class, nextStarted(edit)).setup().get();
        // Both child screens were opened while the session was valid, so only their saves meet the
        // expired session.
        server.expireSessions();

        setText(invite, R.id.editInviteCode, "1234");
        invite.findViewById(R.id.txtConfirm).performClick();
        waitForToast(invite.getString(R.string.cookie_expired_notice));
        // No popup may be left showing once the expiry toast has appeared.
        assertFalse(latestPopup().isShowing());

        // Reset so the second wait cannot be satisfied by the toast from the first save.
        ShadowToast.reset();
        platform.findViewById(R.id.txtConfirm).performClick();
        waitForToast(platform.getString(R.string.cookie_expired_notice));
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void inviteCodeSavedAfterTheUserLeftItsScreen() {
        CloudServer.Event event = manualEvent(System.currentTimeMillis() + HOUR);
        ActivityController<LiveInviteCodeActivity> invite = openInviteCode(openEvent(openBoxPage()));
        boolean[] answered = {false};
        // Marks when the setInviteCode request has finished, whatever its outcome; |= keeps the
        // flag true while other requests also finish.
        VolleyUtil.getRequestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().endsWith("setInviteCode"));
        // The tap and the destroy happen inside synchronized (server). The test relies on that
        // lock to hold the cloud's answer back until the screen has been destroyed.
        synchronized (server) {
            setText(invite.get(), R.id.editInviteCode, "1234");
            invite.get().findViewById(R.id.txtConfirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            invite.pause().stop().destroy();
        }
        waitFor(() -> answered[0]);
        // The code reaches the cloud even though its screen was gone before the answer came.
        assertEquals("1234", event.inviteCode);
    }

    @Test
    public void picturesThatCannotBeUploadedAreToldAsFailures() throws IOException {
        CloudServer.Event event = manualEvent(System.currentTimeMillis() + HOUR);
        EventEditActivity edit = openEvent(openBoxPage());
        // Two rounds on the same event. In the first round the picture's temporary copies are
        // deleted before the upload; in the second the session has expired. Each round must end
        // with the upload_fail toast and no picture on the cloud.
        for (boolean expired : new boolean[]{false, true}) {
            edit.findViewById(R.id.lyLiveIntroductory).performClick();
            LiveFeatureActivity feature = Robolectric.buildActivity(LiveFeatureActivity.class, nextStarted(edit)).setup().get();
            addPicture(feature);
            // First the picture's copy is gone before the upload; then the cloud refuses it.
            if (expired) {
                server.expireSessions();
            } else {
                // listFiles returns null when the directory is missing, so this relies on
                // addPicture having made the copy under the temp path.
                for (File copy : new File(FileUtils.getTempPath(feature)).listFiles()) {
                    copy.delete();
                }
            }
            feature.findViewById(R.id.btnUpload).performClick();
            waitFor(feature::isFinishing);
            // upload_fail is formatted with 1, the single picture added in this round.
            assertEquals(feature.getString(R.string.upload_fail, 1), ShadowToast.getTextOfLatestToast());
            assertTrue(event.images("lead").isEmpty());
        }
    }

    @Test
    public void recycledPictureCellKeepsThePictureOfItsNewItem() {
        // The cloud serves late.png, so the first item's picture has to be fetched over the
        // network.
        server.setPhoto(MOBILE, "late.png", png());
        PicturePreviewAdapter.ViewContent late = new PicturePreviewAdapter.ViewContent(
                "https://" + server.address() + CloudServer.PHOTO_PATH + "late.png");
        // The second item has no URL, only a bitmap already in memory.
        PicturePreviewAdapter.ViewContent taken = new PicturePreviewAdapter.ViewContent();
        taken.featureBitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        Context context = RuntimeEnvironment.getApplication();
        PicturePreviewAdapter adapter = new PicturePreviewAdapter(context, Arrays.asList(late, taken), 1);
        boolean[] answered = {false};
        // Set when any request finishes; this bounds the wait below, which otherwise lasts until
        // the cell's bitmap changes.
        VolleyUtil.getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);

        // The cell made for the cloud's picture shows the one just taken before the cloud answers.
        GridView grid = new GridView(context);
        // The cell made for position 0 is passed as convertView for position 1, the way a GridView
        // reuses cells, while the fetch for position 0 is still pending.
        View cell = adapter.getView(1, adapter.getView(0, null, grid), grid);
        ImageView picture = cell.findViewById(R.id.imgPicture);
        waitFor(() -> answered[0] || ((BitmapDrawable) picture.getDrawable()).getBitmap() != taken.featureBitmap);
        // Whichever way the wait ended, the cell must hold position 1's bitmap, so a late answer
        // for position 0 must not overwrite it.
        assertSame(taken.featureBitmap, ((BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    @Test
    public void sharesAnEvent() {
        // These share classes keep static lists of what was sent, so entries from earlier tests
        // are cleared first.
        WXAPIFactory.SENT_REQUESTS.clear();
        WeiboShareSDK.SENT_REQUESTS.clear();
        Tencent.SHARED_TO_QQ.clear();
        CloudServer.Event event = manualEvent(System.currentTimeMillis() + HOUR);
        // The event's public page, which the mail, SMS, QQ, WeChat and Weibo shares must carry.
        String page = "https://" + server.address() + "/lrvp/h5/" + event.id + ".html";
        EventEditActivity edit = openEvent(openBoxPage());
        for (String scheme : new String[]{"mailto:", "smsto:"}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example." + scheme.replace(":", "");
            app.activityInfo.name = "Compose";
            // Registers a compose activity for mailto: and smsto:, so the package manager resolves
            // the send intents the share popup fires.
            shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme)), app);
        }
        edit.findViewById(R.id.chBoxShare).performClick();
        AdapterView<?> targets = (AdapterView<?>) latestPopup().getContentView();

        // Item 7 copies the event's site from manualEvent, not the public page, to the clipboard.
        clickItem(targets, 7);
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://live.example/room1", clipboard.getText().toString());
        // Item 6 starts a mailto: intent and item 3 an SMS with the page in sms_body.
        clickItem(targets, 6);
        Intent mail = nextStarted(edit);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(page, mail.getStringExtra(Intent.EXTRA_TEXT));
        clickItem(targets, 3);
        assertEquals(page, nextStarted(edit).getStringExtra("sms_body"));

        // Item 2 goes to QQ with the event name as title.
        clickItem(targets, 2);
        assertEquals("Concert", Tencent.SHARED_TO_QQ.get(0).getString("title"));
        assertEquals(page, Tencent.SHARED_TO_QQ.get(0).getString("targetUrl"));

        // Item 0 shares to a WeChat chat session (WXSceneSession) as a web page.
        clickItem(targets, 0);
        SendMessageToWX.Req friends = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friends.scene);
        assertEquals("Concert", friends.message.title);
        assertEquals(page, ((WXWebpageObject) friends.message.mediaObject).webpageUrl);

        // Item 4 shares to Weibo with the page as the action URL.
        clickItem(targets, 4);
        WeiboMultiMessage weibo = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.SENT_REQUESTS.get(0)).multiMessage;
        assertEquals("Concert", weibo.mediaObject.title);
        assertEquals(page, weibo.mediaObject.actionUrl);
    }

    @Test
    public void playsTheStreamOfTheEventWhoseLiveIsOn() {
        // The event began a minute ago, so it is already running when the page loads.
        manualEvent(System.currentTimeMillis() - 60 * 1000);
        BoxActivity box = openBoxPage();
        // The event began a minute ago: the start timer marks it started and shows its switch.
        CheckBox live = startedEventSwitch(box);
        View video = box.findViewById(R.id.videoView);
        // Cleared just before the tap, so the size check counts only players created from this
        // point on.
        IjkMediaPlayer.CREATED.clear();

        live.performClick();
        waitFor(() -> IjkMediaPlayer.CREATED.size() == 1 && IjkMediaPlayer.CREATED.get(0).isPlaying());
        IjkMediaPlayer player = IjkMediaPlayer.CREATED.get(0);
        // The player plays the event's push URL from manualEvent.
        assertEquals("rtmp://live.example/app/key1", player.getDataSource());
        // Each tap on the video view toggles between pause and play; turning the switch off stops
        // playback.
        video.performClick();
        assertFalse(player.isPlaying());
        video.performClick();
        assertTrue(player.isPlaying());
        live.performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void liveSwitchReachesTheBoxAndThePageShowsItsState() {
        // The box object and the service exist before the page opens, so the page can find the box
        // over Bluetooth.
        BoxStandIn standIn = new BoxStandIn(BOX);
        service = Robolectric.buildService(BluetoothService.class).create();
        manualEvent(System.currentTimeMillis() - 60 * 1000);
        BoxActivity box = openBoxPage();
        // Formatted from the same fields the box reports, so the page's text must match them
        // exactly.
        String battery = box.getString(R.string.box_battery, standIn.battery, standIn.batteryMinutes);
        String rssi = box.getString(R.string.box_rssi, standIn.rssi);
        // Found, connected and polled: the page shows what the box reports.
        waitFor(() -> {
            // The box advertises on every poll, since the page's scan may start after the first
            // call.
            standIn.advertise();
            return battery.equals(text(box, R.id.txtBattery)) && rssi.equals(text(box, R.id.txtRssi))
                    && box.getString(R.string.box_signal_on).equals(text(box, R.id.txtSignalState));
        });

        CheckBox live = startedEventSwitch(box);
        live.performClick();
        // The switch must change both the box's live flag and the page's live-state text, in each
        // direction.
        waitFor(() -> standIn.live && box.getString(R.string.box_live_on).equals(text(box, R.id.txtLiveState)));
        live.performClick();
        waitFor(() -> !standIn.live && box.getString(R.string.box_live_off).equals(text(box, R.id.txtLiveState)));
    }

    @Test
    public void runsThePlanAndFinishesEvents() throws JSONException {
        BoxStandIn standIn = new BoxStandIn(BOX);
        service = Robolectric.buildService(BluetoothService.class).create();
        BoxListActivity list = openBoxList();
        // The cloud takes event times in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Begins 6 s from now and ends at 8 s, so both its start and its stop fall inside
        // waitFor's 10-second limit.
        CloudServer.Event soon = server.addEvent(BOX, "Soon", now + 6, now + 8);
        soon.platformId = "6";
        soon.pushUrl = "rtmp://live.example/app/soon";
        CloudServer.Event later = manualEvent(System.currentTimeMillis() + HOUR);
        openBox(list);
        // The box keeps advertising until it has received the plan; standIn.events holds what it
        // got.
        waitFor(() -> {
            standIn.advertise();
            return standIn.events != null;
        });
        // Both events are sent, the sooner one first, with its begin, end and path copied from the
        // cloud record.
        assertEquals(2, standIn.events.length());
        JSONObject first = standIn.events.getJSONObject(0);
        assertEquals(soon.startTime, first.getLong("begin"));
        assertEquals(soon.endTime, first.getLong("end"));
        assertEquals(soon.pushUrl, first.getString("path"));

        // The page closed and opened again: only the open one acts on the events' times.
        page.pause().stop().destroy();
        // A second page is opened from the same list once the first has been destroyed.
        BoxActivity box = openBox(list);
        // The start timer shows the first event started; at its end the cloud stops it, once.
        startedEventSwitch(box);
        ListView events = (ListView) box.findViewById(R.id.listView);
        // soon.stopped turns true when the event is stopped on the cloud at its end; the list then
        // holds only the later event.
        waitFor(() -> soon.stopped && events.getAdapter().getCount() == 1);

        // The other one is finished by hand, from its own screen.
        EventEditActivity edit = openEvent(box);
        // Finishing by hand takes the delete control plus the confirmation dialog's positive
        // button.
        edit.findViewById(R.id.chBoxDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Uses the intent recorded by openEvent, so the page receives the edit screen's result for
        // the same request.
        returnResult(box, eventIntent, edit);
        waitFor(() -> later.stopped && events.getAdapter().getCount() == 0);
        // No already-finished toast, so the page never tried to stop an event the cloud had
        // already finished.
        assertFalse(ShadowToast.showedToast("event already finished"));
    }

    /**
     * Logs in, waits for the box list and opens the box.
     */
    private BoxActivity openBoxPage() {
        return openBox(openBoxList());
    }

    /**
     * Logs in with the seeded account and waits for the one box row, which needs the login's
     * intent to lead to the box list.
     */
    private BoxListActivity openBoxList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.editLoginUser, MOBILE);
        setText(login, R.id.editLoginPasswd, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        BoxListActivity list = Robolectric.buildActivity(BoxListActivity.class, nextStarted(login)).setup().get();
        ListView boxes = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> boxes.getAdapter().getCount() == 1);
        return list;
    }

    private BoxActivity openBox(BoxListActivity list) {
        clickItem((ListView) list.findViewById(R.id.listView), 0);
        // Kept in page so closePage can destroy it; every call replaces the previous controller.
        page = Robolectric.buildActivity(BoxActivity.class, nextStarted(list)).setup();
        return page.get();
    }

    /**
     * An event of the box with a platform entered by hand, beginning at the given time and
     * lasting two hours.
     */
    private CloudServer.Event manualEvent(long begin) {
        // Times are divided by 1000; for example, begin = 7,200,000 ms gives start 7200 and end
        // 14,400.
        CloudServer.Event event = server.addEvent(BOX, "Concert", begin / 1000, (begin + 2 * HOUR) / 1000);
        event.platformId = "6";
        event.site = "https://live.example/room1";
        event.pushUrl = "rtmp://live.example/app/key1";
        return event;
    }

    /**
     * Waits for the page's only event and opens it.
     */
    private EventEditActivity openEvent(BoxActivity box) {
        ListView events = (ListView) box.findViewById(R.id.listView);
        // Waits for exactly one row, so it needs the box to have a single event; with more the
        // wait times out.
        waitFor(() -> events.getAdapter().getCount() == 1);
        clickItem(events, 0);
        eventIntent = nextStarted(box);
        return Robolectric.buildActivity(EventEditActivity.class, eventIntent).setup().get();
    }

    /**
     * Opens the event's invite code screen and waits for the code the cloud holds.
     */
    private static ActivityController<LiveInviteCodeActivity> openInviteCode(EventEditActivity edit) {
        edit.findViewById(R.id.lyLiveInviteCode).performClick();
        ActivityController<LiveInviteCodeActivity> invite = Robolectric.buildActivity(LiveInviteCodeActivity.class, nextStarted(edit)).setup();
        // manualEvent sets no invite code, so the screen has loaded once its not-use box turns
        // checked. A test may change the box only after this wait.
        waitFor(((CheckBox) invite.get().findViewById(R.id.chBoxNotUse))::isChecked);
        return invite;
    }

    /**
     * Waits for the first event to show started, with its live switch.
     */
    private static CheckBox startedEventSwitch(BoxActivity box) {
        ListView events = (ListView) box.findViewById(R.id.listView);
        // Rows exist only after layout, so the child count is checked first. The switch becoming
        // visible shows that the page treats the first event as started.
        waitFor(() -> events.getChildCount() > 0
                && events.getChildAt(0).findViewById(R.id.chBoxEventControl).getVisibility() == View.VISIBLE);
        return (CheckBox) events.getChildAt(0).findViewById(R.id.chBoxEventControl);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's text screen, types and confirms.
     */
    private static void editText(EventEditActivity edit, int rowId, String text) {
        edit.findViewById(rowId).performClick();
        Intent intent = nextStarted(edit);
        LiveTextActivity screen = Robolectric.buildActivity(LiveTextActivity.class, intent).setup().get();
        setText(screen, R.id.editInput, text);
        screen.findViewById(R.id.txtConfirm).performClick();
        returnResult(edit, intent, screen);
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // A null view with the adapter's own id runs the item click listener as a tap would,
        // without needing a laid-out row.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Opens the row's input window, types and confirms.
     */
    private static void inputInPopup(Activity activity, int rowId, String text) {
        activity.findViewById(rowId).performClick();
        // The popup opened by the row tap, found as the latest one shown.
        PopupWindow window = latestPopup();
        ((EditText) window.getContentView().findViewById(R.id.editInput)).setText(text);
        window.getContentView().findViewById(R.id.btnConfirm).performClick();
    }

    /**
     * Waits for the child screen to close and hands its result to the screen that started it.
     */
    private static void returnResult(Activity parent, Intent started, Activity child) {
        // The request intent is passed back with the child's result code and data. The final idle
        // runs whatever the parent posted in response.
        waitFor(child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the picture grid's add cell and picks a picture from the gallery.
     */
    private static void addPicture(LiveFeatureActivity feature) throws IOException {
        // The first idle lets the grid fill before its last item, the add cell, is tapped. The
        // gallery's reply then arrives as RESULT_OK with a new PNG Uri.
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> grid = (AdapterView<?>) feature.findViewById(R.id.gridView);
        clickItem(grid, grid.getAdapter().getCount() - 1);
        shadowOf(feature).receiveResult(nextStarted(feature), Activity.RESULT_OK, new Intent().setData(picture()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A picture in the gallery.
     */
    private static Uri picture() throws IOException {
        // Each call writes a new temporary PNG file, so every pick is a distinct file.
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return Uri.fromFile(file);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 160 by 90 bitmap encoded as PNG. The quality argument 100 has no effect on
        // lossless PNG.
        Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
