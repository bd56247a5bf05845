/*
 * Background service that runs either a direct download or a periodic update check. onStartCommand
 * picks the mode from the intent. timer() arms an alarm that restarts this same service and counts
 * runs in the shared preferences. Every so many runs it asks Util for the newest build number,
 * then either posts a notification or starts a DownloadTask, depending on preferences and network
 * type. The running task is kept so onDestroy can cancel it, and onDestroy broadcasts to
 * BootBroadcast so the service gets started again.
 */
package lorvano.updateforchromium.service;

import lorvano.updateforchromium.AsyncResponse;
import lorvano.updateforchromium.MainActivity;
import lorvano.updateforchromium.R;
import lorvano.updateforchromium.util.Config;
import lorvano.updateforchromium.util.DownloadTask;
import lorvano.updateforchromium.util.Util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public class NotificacionService extends Service {
    private SharedPreferences.Editor editor;
    SharedPreferences prefs;
    private DownloadTask task;
    /**
     * Set after a direct download so onDestroy resets the run counter.
     */
    private boolean manual = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            prefs = getSharedPreferences(Config.namepackage, MODE_PRIVATE);
            Log.i("servicio", " Servicio iniciado");
            // A null intent, as after a sticky restart, or an intent without extras throws
            // NullPointerException here, and the catch below turns it into a regular check; this
            // is how BootBroadcast's default start reaches timer().
            if (intent.getExtras().getBoolean("descargadirecta")) {
                Log.i("servicio", "descargaManual");
                String version = intent.getStringExtra("version");//Version elegida, o la ultima
                // Uses the requested build number, or the newest one from Util when none was
                // passed.
                descarga(Integer.valueOf(version != null ? version : new Util(getApplicationContext()).ultimaversion()), true);
                manual = true;
            } else {
                timer();
            }
        } catch (NullPointerException e) {
            timer();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void timer() {

        // Set the alarm here.
        Log.i("servicio", "proceso de chequeo");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 1);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(this, NotificacionService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent1, 0);
        // Asks for a first firing one hour after this call and a 15-second repeat (1000 * 15 ms);
        // the same PendingIntent is reused, so each call replaces the previous alarm instead of
        // adding another.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 15, pintent);

        int version;
        int tiempoTranscurrido;
        // Counting and checking happen only while MainActivity is not active; otherwise the run
        // does nothing beyond re-arming the alarm.
        if (!MainActivity.active) {

            tiempoTranscurrido = prefs.getInt("tiempoTranscurrido", 0);
            // "tiempo" is a number stored as a string, default "4"; with 4, runs that find the
            // counter at 0 to 3 only increment it, and the run that finds 4 performs the check and
            // resets it.
            if (Integer.valueOf(prefs.getString("tiempo", "4")) <= tiempoTranscurrido) {
                try {
                    version = Integer.valueOf(new Util(getApplicationContext()).ultimaversion());

                    editor = prefs.edit();
                    boolean existe = false;

                    // A stored version of 0 means none has been recorded, so no update is flagged;
                    // otherwise, for example, stored 100 and newest 105 flags a new build.
                    if (prefs.getInt("version", 0) != 0 & prefs.getInt("version", 0) < version) {//Hay una version nueva
                        existe = true;
                    }

                    if (!MainActivity.active & existe) {

                        // Without automatic downloads the user only gets notification id 2, which
                        // opens MainActivity; id 1 is left to DownloadTask.
                        if (!prefs.getBoolean("descargasAutomaticas", false)) {
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.ic_action_launcher)
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                            .setContentTitle(getString(R.string.nuevaActualizacion))
                                            .setContentText(getString(R.string.actualizacion).concat(String.valueOf(version)))
                                            .setTicker(getString(R.string.alerta));
                            // Creates an explicit intent for an Activity in your app
                            Intent notIntent = new Intent(this, MainActivity.class);
                            PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
                            mBuilder.setContentIntent(contIntent);
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mBuilder.setAutoCancel(true);
                            mNotificationManager.notify(2, mBuilder.build());

                            // This fresh editor replaces the one from above; the later puts and
                            // the final apply() all go through it.
                            editor = prefs.edit();

                            editor.putInt("version", version);
                        } else {
                            try {
                                ConnectivityManager cm =
                                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                // Setting "0" downloads on Wi-Fi or mobile data and "1" on Wi-Fi
                                // only; with no active network, getActiveNetworkInfo returns null
                                // and the resulting NullPointerException lands in the same catch.
                                String tipoRedes = prefs.getString("ConftipoRedes", "0");
                                NetworkInfo networkInfo;
                                switch (tipoRedes) {
                                    case "0":
                                        networkInfo = cm.getActiveNetworkInfo ();
                                        boolean wifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                                        boolean mobile =networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                                        if (wifi | mobile) {
                                            descarga(version, false);
                                        }else throw new NullPointerException("Sin requesitos");
                                        break;

                                    case "1":
                                        networkInfo = cm.getActiveNetworkInfo();
                                        boolean wifis = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                                        if (wifis) {
                                        descarga(version, false);
                                        }else throw new NullPointerException("Sin requesitos");
                                        break;
                                }
                                // Reached only when nothing was thrown, so a skipped download
                                // leaves the old version stored and a later check tries again.
                                editor.putInt("version", version);
                            } catch (NullPointerException e) {
                                Log.d("servicio ",e.toString());
                            }
                        }
                    }
                    // The counter is reset whether or not an update was found, which starts the
                    // next interval.
                    editor.putInt("tiempoTranscurrido", 0);
                    editor.apply();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                Log.d("servicio", "OK");
                Log.d("servicio", "Reciniciando contador");
            } else {
                tiempoTranscurrido++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tiempoTranscurrido", tiempoTranscurrido);
                editor.apply();
                Log.d("servicio", String.valueOf(tiempoTranscurrido) + " de " + prefs.getString("tiempo", "4"));
            }
        }
    }

    /**
     * directa decides whether the task drives MainActivity's current views; the background path
     * passes false and reports through notifications only. The empty callback means the result is
     * not used here.
     */
    private void descarga(final int versionaux, final boolean directa) {
        ViewGroup view = null;
        if (directa) {
            view = MainActivity.getViewGroup();
        }

        task = new DownloadTask(String.valueOf(versionaux), true, getApplication(), view, new AsyncResponse() {
            @Override
            public void processFinish(String output) {
            }
        });
        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("servicio", "ondestroy!");
            // Stops a running download; the notification's cancel action ends a transfer this way,
            // through BootBroadcast's stopService.
            if (task != null) task.cancel(true);
            Intent broadcastIntent = new Intent(this, BootBroadcast.class);
            // This explicit broadcast has no action, so BootBroadcast takes its default case and
            // restarts the service if it is not in the running list.
            sendBroadcast(broadcastIntent);
            // After a direct download the counter starts from zero again.
            if (manual) {
                editor = prefs.edit();
                editor.putInt("tiempoTranscurrido", 0);
                editor.apply();
            }
            NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes all of the app's notifications, including a download's progress and a pending
        // update notice.
        mNotifyManager.cancelAll();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
