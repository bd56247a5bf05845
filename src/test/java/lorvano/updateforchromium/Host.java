/*
 * Shared Robolectric fixture for the app's tests. It writes a bucket of snapshot zips served by
 * SnapshotStorage and prepares a device with mounted external storage, write permission granted
 * and analytics in dry run. Its helpers launch MainActivity, run the main looper until a condition
 * holds, run services the app started, and read back dialogs, snackbars, notifications and
 * installer intents. Subclasses get a fresh device per test through setUp, but the storage is
 * built only once per JVM, and its address stays in the chromium.storage property.
 */
package lorvano.updateforchromium;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lorvano.updateforchromium.service.NotificacionService;
import lorvano.updateforchromium.util.Config;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import storage.SnapshotStorage;

/** The host's part, for the tests and the start: what Android and the storage would give the app. */
public class Host {
    /**
     * Snapshot k, counting from 0, is numbered FIRST + STEP * k.
     */
    static final int FIRST = 410000, STEP = 7;

    /**
     * Each test gets a new temporary root that JUnit deletes afterwards, so files in Download
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
    protected int newest;
    protected File download;

    /** For the tests: 34 snapshots, 16 entries a page (three pages), and a device. */
    @Before
    public void setUp() throws IOException {
        // 34 snapshots give newest = 410000 + 7 * 33 = 410231, and 16 a page splits the listing
        // into 16, 16 and 2.
        newest = storage(34, 16);
        download = device(sdcard.getRoot());
    }

    /** Lays out a bucket folder of snapshots FIRST, FIRST+STEP, ... (each zip holding a ChromePublic.apk)
     *  and starts the storage stand-in on it once per JVM; Config reads its address. Gives the newest N. */
    static int storage(int snapshots, int pageSize) throws IOException {
        // This is recomputed on every call while the bucket is built only on the first, so all
        // callers in one JVM must pass the same snapshots count to get a matching newest.
        int newest = FIRST + STEP * (snapshots - 1);
        if (System.getProperty("chromium.storage") == null) {
            File bucket = Files.createTempDirectory("bucket").toFile();
            for (int n = FIRST; n <= newest; n += STEP) {
                File folder = new File(bucket, "Android/" + n);
                folder.mkdirs();
                zip(new File(folder, "chrome-android.zip"), n);
            }
            Files.write(new File(bucket, "Android/LAST_CHANGE").toPath(), String.valueOf(newest).getBytes());
            // The property is set last, so a failure while writing the bucket leaves it unset and
            // the next call builds the bucket again.
            System.setProperty("chromium.storage", new SnapshotStorage(bucket, 0, pageSize).address());
        }
        return newest;
    }

    static void zip(File file, int n) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Each entry holds only a text naming the apk and snapshot, so a test can tell which
            // snapshot was unpacked by reading ChromePublic.apk.
            zip.putNextEntry(new ZipEntry("chrome-android/apks/ChromePublic.apk"));
            zip.write(("ChromePublic " + n).getBytes());
            zip.putNextEntry(new ZipEntry("chrome-android/apks/ContentShell.apk"));
            zip.write(("ContentShell " + n).getBytes());
        }
    }

    /** A device: external storage under one root, storage permission given, a notification sound,
     *  Analytics in dry run; gives Download. */
    static File device(File root) {
        // The external root and the public directory point at the same folder, so the Download
        // folder returned below lies under root.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Dry run keeps the tracker from sending hits while screen views are still recorded on it.
        GoogleAnalytics.getInstance(app()).setDryRun(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));//el sonido de notificacion
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);//el usuario ya lo permitio
        // These static flags on MainActivity outlive a test, so every device starts with the
        // activity marked away and no pending install.
        MainActivity.active = false;
        MainActivity.instalacion = false;
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        return download;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(Config.namepackage, Context.MODE_PRIVATE);
    }

    /** Preferences as after the first run, so that no first-run dialog shows. */
    static SharedPreferences.Editor afterFirstRun() {
        // These are the values the tests treat as a completed first run; callers may add more puts
        // and must commit before launching.
        return prefs().edit().putBoolean("init", true).putBoolean("descargasAutomaticas", false)
                .putString("ConftipoRedes", "0").putString("tiempo", "144").putString("idiomaapp", "0");
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up with an AssertionError after 20 seconds; idling the main looper on each pass
        // delivers what background threads posted to it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Opens the app as the launcher does and waits for its first look at the storage. */
    static MainActivity started() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // The installed-version text being filled shows the first lookup has ended; clearing
        // started services afterwards leaves only those the test itself triggers.
        until(() -> !text(activity, R.id.txtvinstalada).isEmpty());
        shadowOf(app()).clearStartedServices();
        return activity;
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the snackbar shown, or null. */
    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : String.valueOf(text.getText());
    }

    /** Runs the next service the app started, as Android would. */
    static ServiceController<NotificacionService> runStartedService() {
        // This takes the intent off the queue, so each call runs a different start; startCommand
        // passes flags 0 and start id 1.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        return Robolectric.buildService(NotificacionService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service with no extras, as its alarm does, and runs it. */
    static void runServiceAsTheAlarmDoes() {
        // The intent carries no extras, which is what marks this start as the scheduled one rather
        // than a direct download.
        app().startService(new Intent(app(), NotificacionService.class));
        runStartedService();
    }

    /** Opens the menu's "versions" and gives its list once it shows. */
    static AlertDialog versionsList(Activity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.versionesMenu);
        // A dialog counts as the list only once its title is the versionInstalar text, so an
        // earlier error dialog does not match.
        until(() -> app().getString(R.string.versionInstalar).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The installer the app opened last, or null. */
    static Intent installer() {
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        // Peeks without removing, so repeated calls see the same intent; only an intent typed as
        // an Android package archive counts.
        return intent != null && "application/vnd.android.package-archive".equals(intent.getType()) ? intent : null;
    }
}
