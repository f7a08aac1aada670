package com.evrotia.commerce.ftpupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.widget.TextView;

import com.evrotia.commerce.ftpupdate.entity.VersionBean;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.ui.preference.SettingsTest;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The in-app update SDK as MmsApp starts it: signed version request, APK download, the main
 * screen's dialog or the notification, and the install intent through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateJobTest.App.class)
public class UpdateJobTest {

    /** The app, without the update SDK's singletons of an earlier test's app. */
    public static class App extends com.nordelor.host.HostApp {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(FtpUpdateApi.class, "mFtpUpdateManager", null);
            ReflectionHelpers.setStaticField(FtpUpdateManager.class, "mFtpUpdateManager", null);
            ReflectionHelpers.setStaticField(LocalDataModel.class, "sLocalDataModel", null);
            ReflectionHelpers.setStaticField(FtpDownloader.class, "mFtpDownloader", null);
            super.onCreate();
        }
    }

    private Context context;
    private StubServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        host = FtpVersionInfoHandler.UPFATEHOST;
        // FileProvider keeps each authority's roots in a static cache; every test's app has other folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        FtpVersionInfoHandler.UPFATEHOST = host;
        if (server != null) {
            server.stop();
        }
    }

    private VersionBean askVersion(String secret) throws Exception {
        // offline for the app's own update check, so only this request asks
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        server = new StubServer(secret);
        server.start();
        server.setVersionJson("{\"version_name\":\"9.9\",\"version_number\":999,\"url\":\"" + server.baseUrl()
                + "/files/app.apk\",\"suggest\":1,\"url_type\":1,\"md5\":\"abc\",\"detail\":\"Faster sending\"}");
        FtpVersionInfoHandler.UPFATEHOST = server.baseUrl();
        final AtomicReference<VersionBean> answer = new AtomicReference<VersionBean>();
        final boolean[] done = {false};
        new FtpVersionInfoHandler(context, new FtpVersionInfoHandler.IFtpUpdateVersionInfoGetListener() {
            @Override
            public void onFinish(VersionBean versionBean) {
                answer.set(versionBean);
                done[0] = true;
            }
        }, 1).startTask();
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10); // the request runs on the SDK's HTTP thread
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the version request ended", done[0]);
        return answer.get();
    }

    @Test
    public void signedVersionRequestGetsTheNewVersion() throws Exception {
        VersionBean bean = askVersion(context.getString(R.string.cfg_commerce_ftpupdate_app_secret_key));
        assertNotNull(bean);
        assertEquals("9.9", bean.getVersionName());
        assertEquals(999, bean.getVersionNumber());
        assertEquals(1, server.versionQueries.size());
    }

    /** A token signed with another secret is refused, and the SDK reports no version. */
    @Test
    public void wronglySignedRequestGetsNoVersion() throws Exception {
        VersionBean bean = askVersion("another secret");
        assertTrue(bean == null || bean.isEmptyJson());
        assertEquals(0, server.versionQueries.size());
    }

    /** MmsApp's update check asks the server, and the APK is downloaded on Wi-Fi. */
    private void downloadNewVersion(int suggest) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = new StubServer(context.getString(R.string.cfg_commerce_ftpupdate_app_secret_key));
        server.start();
        byte[] apkBytes = "a new version".getBytes("UTF-8");
        File sample = new File(context.getCacheDir(), "sample.apk");
        java.nio.file.Files.write(sample.toPath(), apkBytes);
        String apk = server.putFile("app.apk", apkBytes);
        server.setVersionJson("{\"version_name\":\"9.9\",\"version_number\":999999,\"url\":\"" + apk
                + "\",\"suggest\":" + suggest + ",\"url_type\":1,\"md5\":\"" + MD5Util.getFileMD5String(sample)
                + "\",\"detail\":\"Faster sending\"}");
        FtpVersionInfoHandler.UPFATEHOST = server.baseUrl();

        for (int i = 0; i < 1000 && !FtpUpdateApi.isDownloadSuccess(); i++) {
            Thread.sleep(10); // local cache read, version request and download run on the SDK's threads
            ShadowLooper.idleMainLooper();
        }
        assertTrue("APK downloaded", FtpUpdateApi.isDownloadSuccess());
        assertEquals(1, server.versionQueries.size());
    }

    /** A plain suggestion: showing it posts the notification that installs the APK. */
    @Test
    public void newVersionIsDownloadedAndOfferedByNotification() throws Exception {
        downloadNewVersion(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(FtpUpdateApi.showToUser(activity, null));
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(153);
        assertNotNull(n);
        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.nordelor.sms.ftpupdate.fileprovider", install.getData().getAuthority());
        FtpUpdateApi.onDestory();
    }

    /** A forced update without preview images: the main screen shows the dialog, and its button installs the APK. */
    @Test
    public void mainScreenShowsTheUpdateDialogAndItsButtonInstalls() throws Exception {
        downloadNewVersion(2);
        MainActivity main = SettingsTest.launch();
        Dialog dialog = null;
        for (int i = 0; i < 1000 && dialog == null; i++) {
            Thread.sleep(10); // the dialog is built after the SDK's thread has loaded the (no) pictures
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof CustomFtpDialog && dialog.isShowing());
        assertEquals("Faster sending", ((TextView) dialog.findViewById(R.id.btn_dialog_content)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_update).performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(FtpUpdateApi.getFtpDownloadPath(context)).getName(),
                install.getData().getLastPathSegment());
        FtpUpdateApi.onDestory();
    }
}
