/*
 * End-to-end tests, one per job the user sees: showing the newest snapshot, first-run answers,
 * downloading with the round button, reusing a zip already in Download, cancelling, and picking an
 * older version. They also cover the settings screen, language, background downloads, restart on
 * boot, cleanup on leaving, the store menu and analytics. Each test starts from Host's fresh
 * device and 34-snapshot storage, seeds preferences, and drives the UI or services through
 * Robolectric. It uses until wherever work runs off the main thread.
 */
package lorvano.updateforchromium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import lorvano.updateforchromium.service.NotificacionService;
import lorvano.updateforchromium.util.AnalyticsApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through the app as its manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {
    @Test
    public void startShowsNewestSnapshotAndTurnsLogo() throws Exception {
        // The activity is built directly rather than through started(), so the first-run dialogs
        // stay as they are; the test waits for the exact text with 410231.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        until(() -> text(activity, R.id.txtvinstalada).equals("Latest web version: " + newest));
        assertNotNull(activity.findViewById(R.id.logo).getAnimation());
    }

    @Test
    public void firstRunStoresTheAnswersAndDefaults() throws Exception {
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // Each dialog shown so far is matched by its message text, so the two first-run questions
        // may appear in either order; both get the negative button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (app().getString(R.string.descargasAutomaticas2).equals(String.valueOf(message)))
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            if (app().getString(R.string.tipodedescarga).equals(String.valueOf(message)))
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Lets work posted by the clicks run before the stored answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves descargasAutomaticas false and ConftipoRedes "1"; init,
        // eliminarArchivosInstacion and idiomaapp "0" are the defaults the first run writes.
        assertFalse(prefs().getBoolean("descargasAutomaticas", true));
        assertEquals("1", prefs().getString("ConftipoRedes", null));
        assertTrue(prefs().getBoolean("init", false));
        assertTrue(prefs().getBoolean("eliminarArchivosInstacion", false));
        assertEquals("0", prefs().getString("idiomaapp", null));
    }

    @Test
    public void roundButtonDownloadsUnpacksAndInstallsTheNewest() throws Exception {
        // commit rather than apply, so the values are written before MainActivity reads them.
        afterFirstRun().commit();
        MainActivity activity = started();
        activity.findViewById(R.id.floatingButton).performClick();
        // The button's work runs off the main thread and ends by starting the service, so the test
        // polls for the start before running it.
        until(() -> shadowOf(app()).peekNextStartedService() != null);
        runStartedService();
        until(() -> installer() != null);
        // The zip name carries the snapshot number and ChromePublic.apk holds that snapshot's
        // marker text, which ties the unpacked file to the newest zip.
        assertTrue(new File(download, "chrome-android" + newest + ".zip").isFile());
        assertEquals("ChromePublic " + newest, new String(Files.readAllBytes(new File(download, "ChromePublic.apk").toPath())));
        assertTrue(installer().getData().getPath().endsWith("/ChromePublic.apk"));
    }

    @Test
    public void zipAlreadyInDownloadIsInstalledWithoutDownloading() throws Exception {
        afterFirstRun().commit();
        // A zip for the newest snapshot is already in Download, so the button asks about that file
        // instead of downloading.
        zip(new File(download, "chrome-android" + newest + ".zip"), newest);
        MainActivity activity = started();
        activity.findViewById(R.id.floatingButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("chrome-android" + newest + ".zip"));
        // The negative button installs from the file on hand, and no service start follows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> installer() != null);
        assertTrue(new File(download, "ChromePublic.apk").isFile());
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void roundButtonAgainCancelsTheDownload() throws Exception {
        afterFirstRun().commit();
        MainActivity activity = started();
        // Background tasks wait on a paused executor and never run, so the download stays in
        // progress and its cancel action remains on notification 1.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());//la descarga queda en curso
        activity.findViewById(R.id.floatingButton).performClick();
        until(() -> shadowOf(app()).peekNextStartedService() != null);
        ServiceController<NotificacionService> service = runStartedService();
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("cancelardescarga", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        // A second press while downloading stops the service; the test destroys it as Android
        // would, then checks that the descarga flag, notification 1 and the wake lock are all
        // released.
        activity.findViewById(R.id.floatingButton).performClick();
        until(() -> shadowOf(app()).getNextStoppedService() != null);
        service.destroy();
        until(() -> !MainActivity.descarga);
        assertNull(shadowOf(notifications()).getNotification(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void versionChosenUnderVersionsIsDownloaded() throws Exception {
        afterFirstRun().commit();
        MainActivity activity = started();
        // The saved token is swapped for a bad one so the first versions request fails with the
        // retry snackbar, then restored so the next request succeeds.
        String token = prefs().getString("token", null);
        prefs().edit().putString("token", "not a token").commit();//el almacen responde con un error
        shadowOf(activity).clickMenuItem(R.id.versionesMenu);
        until(() -> snackbar(activity) != null);
        assertEquals(app().getString(R.string.errorservidorreintentando), snackbar(activity));
        prefs().edit().putString("token", token).commit();
        AlertDialog list = versionsList(activity);
        // Items are listed newest first; index 1 is the next older snapshot, which the positive
        // button then downloads.
        assertEquals(String.valueOf(newest), String.valueOf(shadowOf(list).getItems()[0]));
        String older = String.valueOf(shadowOf(list).getItems()[1]);
        shadowOf(list).clickOnItem(1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(app()).peekNextStartedService() != null);
        runStartedService();
        until(() -> installer() != null);
        assertTrue(new File(download, "chrome-android" + older + ".zip").isFile());
        assertEquals("ChromePublic " + older, new String(Files.readAllBytes(new File(download, "ChromePublic.apk").toPath())));
    }

    /** Picks an item of a list preference; the dialog's window posts its own dismissal, which
     *  Robolectric leaves unrun, so the host dismisses it. */
    private static void choose(ListView settings, int preference, int item) {
        // Rows count from 0 in the order the settings list shows them, and a click on a list row
        // opens its choice dialog.
        settings.performItemClick(null, preference, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsEditTheKeysTheAppReads() throws Exception {
        // The counter starts at 5, so the reset to 0 done by the frequency listener can be seen.
        afterFirstRun().putInt("tiempoTranscurrido", 5).commit();
        MainActivity activity = started();
        shadowOf(activity).clickMenuItem(R.id.configuracion);
        // The menu only sends an intent; the test builds SettingsActivity from it, as Android
        // would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        // Rows 0 and 3 toggle with a single click, while rows 1, 2 and 4 open a list through
        // choose.
        list.performItemClick(null, 0, 0);//descargas automaticas
        choose(list, 1, 1);//tipo de redes: solo Wi-Fi
        choose(list, 2, 0);//frecuencia: 10H
        list.performItemClick(null, 3, 0);//borrar archivos
        choose(list, 4, 2);//idioma: espanol
        assertTrue(prefs().getBoolean("descargasAutomaticas", false));
        assertEquals("1", prefs().getString("ConftipoRedes", null));
        assertEquals("10", prefs().getString("tiempo", null));
        assertEquals(0, prefs().getInt("tiempoTranscurrido", -1));//el servicio cuenta de nuevo
        assertFalse(prefs().getBoolean("eliminarArchivosInstacion", true));
        assertEquals("2", prefs().getString("idiomaapp", null));
        activity.findViewById(R.id.floatingButton).performClick();//Solo Wi-Fi, y la red es movil
        until(() -> snackbar(activity) != null);
        assertTrue(snackbar(activity).endsWith(app().getString(R.string.conectadoWifi)));
    }

    @Test
    public void languageSettingShowsTheAppInSpanish() throws Exception {
        afterFirstRun().putString("idiomaapp", "2").commit();
        MainActivity activity = started();
        // idiomaapp "2" switches the app's locale, so the same label is read in Spanish.
        assertEquals("Última versión web: " + newest, text(activity, R.id.txtvinstalada));
    }

    @Test
    public void backgroundDownloadRingsAndTheNextStartInstalls() throws Exception {
        // Automatic downloads every hour with the counter at 0; version 1 is lower than every
        // snapshot number, so the newest counts as new.
        afterFirstRun().putBoolean("descargasAutomaticas", true).putString("tiempo", "1")
                .putInt("tiempoTranscurrido", 0).putInt("version", 1).commit();
        runServiceAsTheAlarmDoes();//1 de 1 horas
        // The first run schedules an alarm; sending its PendingIntent starts the service again,
        // and runStartedService then runs it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        alarm.operation.send();
        runStartedService();//la hora: descarga
        // The instalacion flag marks a finished background download, after which notification 1
        // offers the instalar action.
        until(() -> MainActivity.instalacion);
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(app().getString(R.string.instalar), String.valueOf(notification.actions[0].title));
        assertEquals("ChromePublic " + newest, new String(Files.readAllBytes(new File(download, "ChromePublic.apk").toPath())));
        for (int run = 0; run <= 1; run++) {//la hora siguiente: nada nuevo, no se descarga otra vez
            runServiceAsTheAlarmDoes();
        }
        assertEquals(app().getString(R.string.instalar), String.valueOf(shadowOf(notifications()).getNotification(1).actions[0].title));
        // Opening the app with an install pending starts the package installer straight away.
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        assertNotNull(installer());
    }

    @Test
    public void bootAndDestroyedServiceStartTheService() throws Exception {
        // Boot must start the service and destroying it must start it again; runStartedService
        // consumes the first start, so the assertion sees the restart.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificacionService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void leavingDeletesInstallFilesAndTheNotification() throws Exception {
        afterFirstRun().putBoolean("eliminarArchivosInstacion", true).commit();
        File zip = new File(download, "chrome-android" + newest + ".zip"), shell = new File(download, "ContentShell.apk");
        File other = new File(download, "other.pdf");
        // The non-short-circuit & creates all three files even if one call returns false.
        assertTrue(zip.createNewFile() & shell.createNewFile() & other.createNewFile());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // Notification 1 is posted after setup so the test can see the activity's teardown cancel
        // it.
        notifications().notify(1, new Notification());
        controller.pause().stop().destroy();
        assertFalse(zip.exists() || shell.exists());
        // Only the newest zip and ContentShell.apk are removed; other files in Download stay.
        assertTrue(other.exists());
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void newOpensTheStorePage() throws Exception {
        afterFirstRun().commit();
        MainActivity activity = started();
        shadowOf(activity).clickMenuItem(R.id.action_nuevo);
        // The first attempt uses the store app's own scheme; RulesTest covers the fallback to the
        // web page.
        assertEquals("market://details?id=lorvano.updateforchromium", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void playServicesAreCheckedAndScreenViewsReachTheTracker() throws Exception {
        afterFirstRun().commit();
        MainActivity activity = started();
        // The start checks Play services, and on this device it shows the noplayservices toast.
        assertEquals(app().getString(R.string.noplayservices), ShadowToast.getTextOfLatestToast());
        // &cd is the tracker's screen-name field, which the start sets for MainActivity.
        assertEquals("Image~MainActivity", ((AnalyticsApplication) activity.getApplication()).getDefaultTracker().get("&cd"));
    }
}
