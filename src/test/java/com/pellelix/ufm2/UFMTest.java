/*
 * Robolectric tests, each with a fresh Host that drives UFMActivity with script lines. The tests
 * assert on shadows, the fake billing service and the "Unity" log lines that
 * UnityPlayer.UnitySendMessage writes. unity() joins those lines, so an assertion lists every
 * message sent to Unity in order.
 */
package com.pellelix.ufm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.google.googlesignin.GoogleSignInFragment;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Each job as the game and Android drive it, through the example host. */
@RunWith(RobolectricTestRunner.class)
public class UFMTest
{
    Host host;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
    }

    private String unity()
    {
        // "BootstrapGameObject." is 20 characters, so the prefix is dropped and a line reads
        // "NotificationReceived: {...}".
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg.substring(20)).collect(Collectors.joining("\n"));
    }

    @Test
    public void launchBindsBillingAndTracksVisibility() throws Exception
    {
        host.run("start");
        assertTrue(UFMActivity.isActivityVisible());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        host.run("pause");
        assertFalse(UFMActivity.isActivityVisible());
    }

    @Test
    public void oneIntentGivesNotificationAndDeepLinkThenANewIntentTheNextLink() throws Exception
    {
        host.run("start uri=ufm2://a Notification=n", "start uri=ufm2://b");
        // The first intent carries both a notification and a link: the notification is reported
        // first, marked inactive. The second start arrives as a new intent and adds only its link.
        assertEquals("NotificationReceived: {\"data\":\"n\",\"active\":false}\nHandleDeepLinkData: ufm2://a\nHandleDeepLinkData: ufm2://b", unity());
    }

    @Test
    public void pushIsMarkedAndReachesUnityWithoutGoogleKeys() throws Exception
    {
        host.run("start notification_type=gift google.sent_time=1");
        // The google.sent_time key is gone from what Unity receives, while ignore_notification is
        // added both to the intent and to the data.
        assertEquals("true", host.game.get().getIntent().getStringExtra("ignore_notification"));
        assertEquals("NotificationReceived: {\"data\":\"{\\\"notification_type\\\":\\\"gift\\\",\\\"ignore_notification\\\":\\\"true\\\"}\",\"active\":false}", unity());
    }

    @Test
    public void consumePagesPurchasesConsumesTheMatchElseTheToken() throws Exception
    {
        // Five purchases at two a page give pages [t0, t1], [t2, t3], [t4], so finding p4 needs
        // all three pages. t4 is consumed, not the t0 that was passed.
        for (int i = 0; i < 5; i++)
        {
            host.billing.owned.put("t" + i, "{\"productId\":\"p" + i + "\",\"purchaseToken\":\"t" + i + "\"}");
        }
        host.run("start", "call consumePurchase p4 offer t0 true");
        assertEquals("[t0, t1, t2, t3]", host.billing.owned.keySet().toString());
        // No purchase has product "none", so token t0 is consumed. The log still holds a single
        // success message, the one from p4.
        host.run("call consumePurchase none offer t0 false");
        assertEquals("[t1, t2, t3]", host.billing.owned.keySet().toString());
        assertEquals("OnIAPConsumeSuccess: {\"productId\":\"p4\",\"offerId\":\"offer\"}", unity());
    }

    @Test
    public void consumeWithoutBillingStillTellsUnity() throws Exception
    {
        // With the bind failing there is no service to consume through, yet Unity is still told of
        // success.
        shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        host.run("start", "call consumePurchase p offer t true");
        assertEquals("OnIAPConsumeSuccess: {\"productId\":\"p\",\"offerId\":\"offer\"}", unity());
    }

    @Test
    public void quitUnbindsClearsSignInAndEndsTheProcess() throws Exception
    {
        // The field is set first so that its clearing on destroy can be seen.
        GoogleSignInFragment.theFragment = new GoogleSignInFragment();
        host.run("start", "destroy");
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertNull(GoogleSignInFragment.theFragment);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bridgeAnswersFromTheDevice() throws Exception
    {
        host.run("start");
        assertEquals(35, UFMBridge.getAndroidApiLevel());
        assertEquals(host.app.getFilesDir().getAbsolutePath(), UFMBridge.getFilesDir());
        assertEquals(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), UFMBridge.getDeviceId());
        assertTrue(UFMBridge.canOpenUrl("https://example.org"));
        assertFalse(UFMBridge.canOpenUrl("ftp://example.org"));
        UFMBridge.sendFacebookMessengerMessage("hi");
        UFMBridge.sendMailWithAttachment("file:///game.log");
        // The two calls together produce exactly one recorded activity start: a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void notificationShowsWhenDueAndItsTapReachesUnity() throws Exception
    {
        // A wait of 999 ms is one short of the 1000 ms delay, so nothing is shown yet. The game is
        // paused so that the system notification path is taken.
        host.run("start", "pause", "schedule Id=1 DelayMS=1000 Title=T UserInfo=u", "wait 999");
        assertEquals(0, shadowOf(host.notifications).size());
        host.run("wait 1");
        // No SmallIcon was given, so the app icon is used.
        assertEquals(host.app.getApplicationInfo().icon, shadowOf(host.notifications).getNotification(1).getSmallIcon().getResId());
        host.run("tap 1");
        assertEquals("NotificationReceived: {\"data\":\"u\",\"active\":false}", unity());
        // The tap comes after onReceive has taken the entry, so storage is empty.
        assertTrue(UnityNotificationUtils.getNotifications(host.app).isEmpty());
    }

    @Test
    public void notificationDueInGameReachesUnityAsActive() throws Exception
    {
        // Without a pause the activity stays visible, so the data goes to Unity as active and no
        // notification is posted.
        host.run("start", "schedule Id=1 DelayMS=0 UserInfo=u", "wait 1");
        assertEquals("NotificationReceived: {\"data\":\"u\",\"active\":true}", unity());
        assertEquals(0, shadowOf(host.notifications).size());
    }

    @Test
    public void rebootSchedulesEveryStoredOneAgain() throws Exception
    {
        // The reboot cancels both alarms before 5000 ms have passed. Both are shown by 9000 only
        // if they were scheduled again from storage.
        host.run("start", "schedule Id=1 DelayMS=5000", "schedule Id=2 DelayMS=9000", "reboot", "wait 9000");
        assertEquals(2, shadowOf(host.notifications).size());
    }
}
