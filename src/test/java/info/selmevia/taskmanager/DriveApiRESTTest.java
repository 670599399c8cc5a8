/*
 * Runs DriveApiREST's insertFile, retrieveAllFiles and getDriveFile over the AndroidHttp transport
 * against a DriveStubServer on a free loopback port. The Drive client is built with two hooks. An
 * interceptor records the progress dialog's state on the main looper before each request sent from
 * another thread, so the upload test can check progress chunk by chunk. A request initializer
 * limits each file-list page to one result, so listing two files needs two pages. Local files hold
 * random bytes seeded by their size, written to the activity's cache directory.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import drivestub.DriveStubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** DriveApiREST's calls against the Drive stand-in on loopback, through the real HTTP transport. */
@RunWith(RobolectricTestRunner.class)
public class DriveApiRESTTest {

    /**
     * Started in setUp and stopped in tearDown; one test stops it early.
     */
    private DriveStubServer server;
    private Drive service;
    private Activity activity;
    private ProgressDialog dialog;
    private PowerManager.WakeLock wakeLock;
    /** The dialog's progress (-1 when hidden or without the wake lock) as each request of an upload starts. */
    private final List<Integer> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getRootUrl then gives the address in use.
        server = new DriveStubServer(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Tests check that the upload releases this lock once it ends.
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taskmgr:drive");
        // Off the main thread, each request waits until the main looper has run what the upload
        // posted before it, and notes what the dialog shows then.
        service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.setInterceptor(r -> {
                    // On the main thread the posted runnable could only run after await returned,
                    // so waiting there would stall; such requests are not recorded.
                    if (Looper.myLooper() == Looper.getMainLooper()) return;
                    CountDownLatch ran = new CountDownLatch(1);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Records -1 unless both the dialog is showing and the wake lock is held.
                        seen.add(dialog.isShowing() && wakeLock.isHeld() ? dialog.getProgress() : -1);
                        ran.countDown();
                    });
                    try {
                        // Gives up after 10 s. Await then returns without the entry being added,
                        // so a missing entry shows in the assertion on seen.
                        ran.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }))
                .setRootUrl(server.getRootUrl())
                .setGoogleClientRequestInitializer(new DriveRequestInitializer() {
                    @Override
                    protected void initializeDriveRequest(DriveRequest<?> request) {
                        // With one result per page, two files take two list requests and a page
                        // token.
                        if (request instanceof Drive.Files.List) ((Drive.Files.List) request).setMaxResults(1);
                    }
                })
                .setApplicationName("taskmgr")
                .build();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private java.io.File localFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes a file's content repeatable for the same size.
        new Random(size).nextBytes(bytes);
        java.io.File file = new java.io.File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void insertFileUploadsInChunksWhileTheDialogShowsProgress() throws Exception {
        java.io.File local = localFile("backup.db", 600000);
        FutureTask<File> upload = new FutureTask<>(() -> DriveApiREST.insertFile(activity, service,
                "backup.db", "backup", null, "application/octet-stream", local.getPath(), dialog, wakeLock));
        // The upload runs on its own thread while this one idles the main looper, so the upload's
        // dialog updates and the interceptor's posts can run.
        new Thread(upload).start();
        long end = System.currentTimeMillis() + 30000;
        while (!upload.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // One last idle runs whatever the upload posted as it finished, such as closing the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        File uploaded = upload.get(1, TimeUnit.SECONDS);

        // initiation, then chunks of 256K: 0, 262144 (43%) and 524288 (87%) bytes sent before each
        assertEquals(Arrays.asList(0, 0, 43, 87), seen);
        assertFalse(dialog.isShowing());
        assertFalse(wakeLock.isHeld());
        assertEquals(600000L, (long) uploaded.getFileSize());
        // The server must hold exactly the local file's bytes.
        assertArrayEquals(java.nio.file.Files.readAllBytes(local.toPath()), server.getContent(uploaded.getId()));
    }

    @Test
    public void insertFileLetsTheWakeLockAndDialogGoWhenTheServerCannotBeReached() throws Exception {
        java.io.File local = localFile("backup.db", 1000);
        // With the server stopped, every request fails to connect.
        server.stop();
        // insertFile returns null when the upload fails.
        assertNull(DriveApiREST.insertFile(activity, service, "backup.db", "backup", null,
                "application/octet-stream", local.getPath(), dialog, wakeLock));
        assertFalse(dialog.isShowing());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void retrieveAllFilesReadsEveryPageAndGetDriveFileFindsById() throws Exception {
        // A null wake lock is accepted for uploads that need none.
        File first = DriveApiREST.insertFile(activity, service, "a.db", "", null, "application/octet-stream",
                localFile("a.db", 10).getPath(), dialog, null);
        File second = DriveApiREST.insertFile(activity, service, "b.db", "", null, "application/octet-stream",
                localFile("b.db", 20).getPath(), dialog, null);

        List<String> titles = new ArrayList<>();
        for (File file : DriveApiREST.retrieveAllFiles(service)) titles.add(file.getTitle());
        // Both pages are read and the titles come back in insertion order.
        assertEquals(Arrays.asList("a.db", "b.db"), titles);
        assertEquals("b.db", DriveApiREST.getDriveFile(second.getId(), service).getTitle());
        assertEquals(10L, (long) DriveApiREST.getDriveFile(first.getId(), service).getFileSize());
        // An unknown id yields null.
        assertNull(DriveApiREST.getDriveFile("no-such-id", service));
    }
}
