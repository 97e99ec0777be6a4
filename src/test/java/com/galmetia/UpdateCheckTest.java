/*
 * Tests the update check end to end under Robolectric. A local HTTP server answers /ver.txt with
 * whatever the test put in versionFile, and the app.update.url property points the check at that
 * server. GcmTaskService and AsyncTask work is run inline on the calling thread, so one idle of
 * the main looper is enough before the notification manager and database are checked.
 */
package com.galmetia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galmetia.services.UpdateCheckerService;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.solvaria.DatabaseHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it
     * between checks.
     */
    private volatile String versionFile;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default, so
        // parallel runs do not collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ver.txt", exchange -> {
            byte[] bytes = versionFile.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("app.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ver.txt");
        // Running tasks inline means the fetch and version comparison have finished before the
        // looper is idled and the assertions run.
        GcmTaskService.setTaskExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("app.update.url");
        GcmTaskService.setTaskExecutor(null);
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void newerVersionPostsUpdateNotificationOnAChannelMainActivityMade() {
        // The lines are the version number, then the notification title, then the text. The second
        // test shows that 1 counts as the same version, so 2 is newer.
        versionFile = "2\nA new version\nUpdate for the new features\n";
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity is expected to start the check as a service whose intent carries
        // the task tag.
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals("TagTaskCheckUpdate", task.getStringExtra("tag"));
        Robolectric.buildService(UpdateCheckerService.class, task).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();

        // The update notification is looked up by id 8.
        Notification notification = shadowOf(notifications).getNotification(8);
        assertEquals("A new version", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Update for the new features", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        Notification.Action update = notification.actions[0];
        assertEquals(app.getString(R.string.update), update.title.toString());
        assertEquals("market://details?id=com.galmetia",
                shadowOf(update.actionIntent).getSavedIntent().getDataString());
        // The check is also expected to leave alert 1 marked as new in the database.
        assertEquals(Arrays.asList(1),
                new DatabaseHandler(app).queryIntegers("select alert_is_new from alert where alert_id=1"));
    }

    @Test
    public void sameVersionMalformedFileOrNoServerPostNothing() {
        // The three cases are the same version, a version that is not a number, and a newer
        // version with no title or text lines.
        for (String file : new String[]{"1\nA new version\nText\n", "two\nA new version\nText\n", "2\n"}) {
            versionFile = file;
            checkForUpdate();
        }
        // With the server stopped, the connection fails, and that must post nothing either.
        server.stop(0);
        checkForUpdate();
        assertEquals(0, shadowOf(notifications).size());
    }

    private void checkForUpdate() {
        UpdateCheckerService service = Robolectric.setupService(UpdateCheckerService.class);
        // The task must return 0 in every case, including when nothing is posted.
        assertEquals(0, service.onRunTask(new TaskParams("TagTaskCheckUpdate")));
        shadowOf(getMainLooper()).idle();
    }
}
