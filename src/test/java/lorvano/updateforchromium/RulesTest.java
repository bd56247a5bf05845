/*
 * Tests the rules behind the jobs: how Util pages through the storage listing and caps its version
 * list, and how broken zips and missing snapshots are reported. It also covers how the network and
 * permission settings hold downloads back, and how a download goes on when the start could not
 * read the newest. The last tests check that the service's hourly counter advances only while the
 * app is away, and that the store menu falls back to a web page. All tests use Host's device and
 * its 34 snapshots at 16 a page.
 */
package lorvano.updateforchromium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import lorvano.updateforchromium.util.Decompress;
import lorvano.updateforchromium.util.DownloadTask;
import lorvano.updateforchromium.util.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
    @Test
    public void utilFollowsPageTokensAndListsAtMost15NewestFirst() throws Exception {
        Util util = new Util(app());
        // The first page holds 410000 to 410105; at most 15 are kept, newest first, so the list
        // runs from 410105 down to 410007 and leaves 410000 out.
        ArrayList<String> firstPage = util.versiones();//16 carpetas en la primera pagina
        assertEquals(15, firstPage.size());
        assertEquals(String.valueOf(FIRST + 15 * STEP), firstPage.get(0));
        assertEquals(String.valueOf(FIRST + STEP), firstPage.get(14));
        // Reading the newest reaches past the first page to 410231.
        assertEquals(String.valueOf(newest), util.ultimaversion());
        // After that lookup, versiones starts from the saved token, so it lists only the last
        // page's two snapshots, 410231 and 410224.
        assertEquals(Arrays.asList(String.valueOf(newest), String.valueOf(newest - STEP)), util.versiones());
        assertEquals(String.valueOf(newest), util.ultimaversion());//desde el token guardado
    }

    @Test
    public void brokenZipOrMissingSnapshotIsReported() throws Exception {
        File broken = new File(download, "chrome-android" + newest + ".zip");
        // The file has the expected name but bytes that are not a zip, so opening it fails and
        // unzipMyZip throws before anything is written.
        Files.write(broken.toPath(), "<html>not a zip</html>".getBytes());
        try {
            Decompress.unzipMyZip(broken.getPath(), download.getPath() + "/");
            fail();
        } catch (IOException expected) {
        }
        final String[] result = new String[2];
        // Each callback fills its own slot, so until can wait for both tasks to report.
        new DownloadTask(String.valueOf(newest), false, app(), null, output -> result[0] = output).execute();
        new DownloadTask("1", true, app(), null, output -> result[1] = output).execute();//no esta en el almacen
        until(() -> result[0] != null && result[1] != null);
        // Snapshot 1 is not in the storage, and the text passed to the callback names
        // FileNotFoundException.
        assertTrue(result[1].contains("FileNotFoundException"));
        // With the broken zip present and snapshot 1 missing, no apk is unpacked and no installer
        // opens.
        assertFalse(new File(download, "ChromePublic.apk").exists());
        assertNull(installer());
    }

    @Test
    public void networkRuleHoldsDownloadsBack() throws Exception {
        afterFirstRun().putBoolean("descargasAutomaticas", true).putString("ConftipoRedes", "1")
                .putString("tiempo", "0").putInt("tiempoTranscurrido", 0).putInt("version", 1).commit();
        // No download notification appears, because the Wi-Fi-only rule rejects the mobile
        // network.
        runServiceAsTheAlarmDoes();//descarga automatica, solo Wi-Fi, en la red movil
        assertNull(shadowOf(notifications()).getNotification(1));
        MainActivity activity = started();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all; the snackbar then starts with the
        // nodescargapermisos text, and no descargadirecta broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.floatingButton).performClick();//sin red
        until(() -> snackbar(activity) != null);
        assertTrue(snackbar(activity).startsWith(app().getString(R.string.nodescargapermisos)));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "descargadirecta".equals(i.getAction())));
    }

    @Test
    public void storagePermissionRefusedShowsToastAndGivenGoesOn() throws Exception {
        afterFirstRun().commit();
        // Permission is denied before the start, so choosing from the versions list has to ask for
        // it.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = started();
        AlertDialog list = versionsList(activity);
        shadowOf(list).clickOnItem(1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown after the choice comes before the request, and its positive button
        // leads to the permission request read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The result is delivered by hand: denied gives only a toast, while granted goes on with
        // the chosen version without asking again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.permisoDenegado), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent service = shadowOf(app()).getNextStartedService();
        assertTrue(service.getBooleanExtra("descargadirecta", false));
        assertEquals(String.valueOf(shadowOf(list).getItems()[1]), service.getStringExtra("version"));//la version elegida
    }

    @Test
    public void downloadWaitsForTheNewestWhenTheStartCouldNotReadIt() throws Exception {
        afterFirstRun().commit();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network the start cannot read the newest; the test waits for its dialog to
        // close, which marks that lookup as over.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());//sin red al iniciar
        shadowOf(app()).clearStartedServices();
        // The network is back before the press, so the button has to fetch the newest itself and
        // still starts a direct download.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.floatingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("descargadirecta", false));//la descarga sigue
    }

    @Test
    public void timerCountsHourlyRunsUpToTiempoOnlyWhileTheAppIsAway() throws Exception {
        // With tiempo 2 the counter stays 0 while the app is active. Away, runs 1 and 2 raise it
        // to 1 and 2, and the third resets it to 0 and posts notification 2 for 410231.
        afterFirstRun().putString("tiempo", "2").putInt("tiempoTranscurrido", 0).putInt("version", 1).commit();
        MainActivity.active = true;
        runServiceAsTheAlarmDoes();
        assertEquals(0, prefs().getInt("tiempoTranscurrido", -1));
        MainActivity.active = false;
        for (int run = 1; run <= 2; run++) {
            runServiceAsTheAlarmDoes();
            assertEquals(run, prefs().getInt("tiempoTranscurrido", -1));
            assertNull(shadowOf(notifications()).getNotification(2));
        }
        runServiceAsTheAlarmDoes();
        assertEquals(0, prefs().getInt("tiempoTranscurrido", -1));
        assertEquals(app().getString(R.string.actualizacion) + newest,
                String.valueOf(shadowOf(notifications()).getNotification(2).extras.getCharSequence("android.text")));
        // Three more runs complete another cycle and leave the counter at 0, yet no second notice
        // appears for the same snapshot.
        notifications().cancel(2);
        for (int run = 0; run <= 2; run++) {
            runServiceAsTheAlarmDoes();
        }
        assertNull(shadowOf(notifications()).getNotification(2));//nada nuevo
        assertEquals(0, prefs().getInt("tiempoTranscurrido", -1));
    }

    @Test
    public void storeFallsBackToItsWebPage() throws Exception {
        afterFirstRun().commit();
        MainActivity activity = started();
        // checkActivities makes starting an intent that nothing resolves fail, so the store-scheme
        // intent is refused and only the registered browser can take the web page.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=lorvano.updateforchromium"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.action_nuevo);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
