/*
 * Background task that downloads the snapshot zip for one build number, unpacks it and reports
 * progress. Progress goes to notification id 1 and, when a view group is given, to MainActivity's
 * widgets. onPreExecute takes a partial wake lock and posts the notification with a cancel action.
 * doInBackground streams the file and unzips it, publishing percentages 0–100 plus codes 101
 * (connecting), 102 (unpacking) and 103 (unpacked), which onProgressUpdate maps to UI changes.
 * Exactly one of onPostExecute or onCancelled ends the task; each releases the wake lock and
 * resets the views.
 */
package lorvano.updateforchromium.util;

import lorvano.updateforchromium.AsyncResponse;
import lorvano.updateforchromium.MainActivity;
import lorvano.updateforchromium.R;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Receives the final result from onPostExecute; it is not called on cancellation.
     */
    public AsyncResponse delegate = null;
    private String rutaArchivo;
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    /**
     * When false, the network step is skipped and only a zip already in the download folder is
     * unpacked.
     */
    private boolean descargaArchivo;
    private String version;
    /**
     * Public Downloads directory, used as both the download target and the unzip destination.
     */
    private String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private SeekArc mSeekArc;
    private FloatingActionButton floatingActionButton;
    private TextView porcentaje;
    private TextView txtInfo;
    /**
     * Content length from the server, or -1 when it isn't sent, in which case no percentage is
     * published.
     */
    private int fileLength;
    private CoordinatorLayout coordinatorLayout;
    private String iniTxtInfo;
    private RotateAnimation rotate;
    private ImageView logo;
    private ViewGroup view;
    /**
     * Time of the last notification refresh; it starts at 0, so the first progress update measures
     * a huge gap and the next one refreshes.
     */
    private long startTime;
    private long elapsedTime = 0;
    /**
     * Latest percentage, read by the posted refresh and by onCancelled.
     */
    private int currentProgress;

    //Constructor que necesita de las clases para actulizar las vistas
    public DownloadTask(String version, Boolean descargaArchivo, Context context, ViewGroup vista, AsyncResponse asyncresponse) {
        // version may be null, in which case the newest build is looked up in the background.
        this.context = context;
        this.view = vista;
        this.delegate = asyncresponse;
        this.descargaArchivo = descargaArchivo;
        this.version = version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Keeps the CPU awake through the transfer; released in onPostExecute or onCancelled,
        // whichever ends the task.
        mWakeLock.acquire();

        if (view != null) {// Solo cuando hay una vista
            floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floatingButton);
            porcentaje = (TextView) view.findViewById(R.id.seekArcProgress);
            txtInfo = (TextView) view.findViewById(R.id.txtvinstalada);
            mSeekArc = (SeekArc) view.findViewById(R.id.seekArc);
            mSeekArc.setBackgroundColor(Color.parseColor("#5bc0de"));
            porcentaje.setVisibility(View.VISIBLE);

            logo = (ImageView) view.findViewById(R.id.logo);
            coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
            // Saved so the original text can be restored after an error or cancellation.
            iniTxtInfo = (String) txtInfo.getText();

            // One full turn around the logo's centre per second, repeating until the end handlers
            // slow it to four seconds per turn.
            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            logo.startAnimation(rotate);
        }
        //Creacion de notificacion.
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        // Stays on screen while the download runs; only the ready-to-install notice sets
        // auto-cancel.
        mBuilder.setAutoCancel(false);
        mBuilder
                .setSmallIcon(R.drawable.ic_action_launcher)
                .setContentTitle(context.getString(R.string.iniciandodescarga))
                .setContentText("0%");

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);


        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        Intent cancelarDescarga = new Intent();
        cancelarDescarga.setAction("cancelardescarga");

        // Broadcasts action "cancelardescarga", which BootBroadcast handles by stopping
        // NotificacionService, whose onDestroy then cancels this task; FLAG_UPDATE_CURRENT keeps a
        // single pending intent for request code 12345.
        PendingIntent pendingIntentNo = PendingIntent.getBroadcast(context, 12345,
                cancelarDescarga, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.addAction(R.drawable.ic_action_stop, context.getString(R.string.cancelar), pendingIntentNo);
        mBuilder.setContentIntent(intent);
        mNotifyManager.notify(1, mBuilder.build());

    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String error = null;
        //Descarga del archivo
        if (descargaArchivo) {
            try {

                // 101 switches the percentage label to the connecting message before the network
                // call.
                publishProgress(101);// le indicamos el estado
                if (version == null) {
                    Util util = new Util(context);
                    version = util.ultimaversion();
                }
                // For example, version "123" yields webChromium followed by
                // "123/chrome-android.zip".
                URL url = new URL(Config.webChromium.concat(version).concat("/chrome-android.zip"));

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                //tamaño del archivo
                fileLength = connection.getContentLength();
                //Creacion del directorio para el fichero descargado
                File directorio = new File(Environment.getExternalStorageDirectory().getPath() + "/Download");

                if (!directorio.isDirectory())
                    directorio.mkdirs();

                // The file name embeds the version, for example chrome-android123.zip inside path.
                rutaArchivo = path + "/chrome-android".concat(version).concat(".zip");
                // descargar el archivo
                input = connection.getInputStream();
                output = new FileOutputStream(rutaArchivo);
                byte data[];
                long total = 0;
                boolean reiniciar = true;
                int count;
                int numeroReinicios = 0;

                // One retry: the first read failure loops again on the same open stream and
                // output, keeping total, while a second failure returns its message.
                while (reiniciar) {
                    try {
                        data = new byte[4096];
                        while ((count = input.read(data)) != -1) {
                            // Si se cancela la cancelar
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }

                            //Con podemos mostrar el porcentaje de la descarga
                            total += count;
                            // The percentage uses long arithmetic so large files do not overflow
                            // int; 2048 of 8192 bytes gives 25.
                            if (fileLength > 0) {
                                publishProgress((int) (total * 100 / fileLength));
                            }
                            output.write(data, 0, count);


                        }
                        reiniciar = false;
                    } catch (Exception e) {
                        if (numeroReinicios == 0) {
                            reiniciar = true;
                            numeroReinicios++;
                        } else {
                            return e.toString();
                        }
                    }


                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams and connection are closed on every exit, including a cancel or error
                // return.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        } else {
            //Si no hay q descargar archivo solo seria descomprimir.
            if (version == null) {
                try {
                    Util util = new Util(context);
                    version = util.ultimaversion();
                } catch (JSONException | IOException e) {
                    return e.toString();
                }
            }
            // Expects the zip that an earlier download left under external storage's Download
            // folder.
            rutaArchivo = Environment.getExternalStorageDirectory().getPath() + "/Download/chrome-android".concat(version).concat(".zip");

        }

        // Reached after a finished download, or directly in unpack-only mode; 102 and 103 bracket
        // the unzip, and an unzip IOException becomes the result.
        publishProgress(102);
        try {
            Decompress.unzipMyZip(rutaArchivo, path + "/");
            publishProgress(103);
        } catch (IOException e) {
            error = e.toString();
        }

        return error;
    }

    @Override
    protected void onProgressUpdate(Integer... i) {
        super.onProgressUpdate(i);

        // Values 0–100 are percentages, and 101–103 are the stage codes from doInBackground.
        switch (i[0]) {
            case 101:
                if (view != null) {
                    porcentaje.setText(R.string.ConectandoServidor);
                }
                break;
            case 102:
                //actualizar info
                mBuilder.setContentText(context.getString(R.string.descompimiendo));
                mBuilder.setProgress(100, 100, false);
                mNotifyManager.notify(1, mBuilder.build());
                //descompimiendo
                if (view != null) {
                    txtInfo.setText(R.string.descompimiendo);
                }
                break;
            case 103:
                //finalizado
                mBuilder.setContentTitle(context.getString(R.string.listoInstalar));
                // Clearing the text and progress leaves only the ready title.
                mBuilder.setContentText(null);
                mBuilder.setProgress(0, 0, false);
                mNotifyManager.notify(1, mBuilder.build());

                //actualizar vista
                if (view != null) {
                    txtInfo.setText(R.string.archivoDescromprimido);
                    porcentaje.setText("100%");
                    mSeekArc.setProgress(100);
                }
                break;
            default:
                currentProgress = i[0];
                // Limits notification refreshes to about one every 500 ms: calls under the limit
                // only measure the time since startTime, and the first call over it posts a
                // refresh that resets the clock. The widgets below update on every call.
                if (elapsedTime > 500) {
                    // The posted runnable reads currentProgress when it runs, so it shows the
                    // newest percentage.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mBuilder.setProgress(100, currentProgress, false);
                            mBuilder.setContentText(currentProgress + "%");
                            mNotifyManager.notify(1, mBuilder.build());
                            startTime = System.currentTimeMillis();
                            elapsedTime = 0;
                        }
                    });
                } else {
                    elapsedTime = (new Date()).getTime() - startTime;
                }
                //actualizar vista
                // Asignar el porcentaje al progres bar.
                if (view != null) {
                    porcentaje.setText(i[0].toString().concat("%"));
                    mSeekArc.setProgress(i[0]);
                }
                break;

        }

    }


    @Override
    protected void onPostExecute(String result) {

        // Runs only when the task was not cancelled; a null result means the download and the
        // unzip succeeded.
        mWakeLock.release();
        if (result != null) {
            try {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.ocurridoerror)
                        .setMessage(R.string.errordescargaodescomprimir)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                mNotifyManager.cancelAll();
            } catch (WindowManager.BadTokenException e) {
                if (view != null) {
                    Snackbar.make(coordinatorLayout, R.string.ocurridoerror, Snackbar.LENGTH_LONG).show();
                }
                e.printStackTrace();
                mNotifyManager.cancelAll();
            }
            if (view != null) {
                txtInfo.setText(iniTxtInfo);
            }
            Log.e("error", result);
        } else {
            /*
                Cuando la descarga finalize correctamente se iniciara automaticamente la instalacion si active es true
                se instalara el archivo sino solo iniciara las notificaciones para que el usuario lo instale sea
                cuando le venga bien.
             */
            if (MainActivity.active) {
                if (view != null) {
                    mSeekArc.setBackgroundColor(Color.parseColor("#0f9d58"));
                }
                // With MainActivity active, the installer opens right away on ChromePublic.apk in
                // external storage's download folder.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/ChromePublic.apk")), "application/vnd.android.package-archive")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //abrir el instalador del archivo
                result = context.getString(R.string.iniciandoInstalacion);
                mNotifyManager.cancel(1);
                context.startActivity(promptInstall);

            } else {
                // Flags MainActivity that an install is pending, plays the default notification
                // sound and turns the notification into an install prompt.
                MainActivity.instalacion = true;
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
                Intent notificationIntent = new Intent(context, MainActivity.class).putExtra("task", false);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntent, 0);


                // Removes the cancel button added in onPreExecute so only the install action
                // remains.
                mBuilder.mActions.clear();
                mBuilder.addAction(R.drawable.ic_action_like, context.getString(R.string.instalar), intent);
                mBuilder.setAutoCancel(true);
                mNotifyManager.notify(1, mBuilder.build());
            }
        }

        // Not reached after a cancel, since onCancelled runs instead.
        delegate.processFinish(result); //Para retornar el resultado al activity

        // Resets the button and MainActivity.descarga only in the view-bound case; the rotation
        // keeps running, only slower.
        if (view != null) {
            rotate.setDuration(4000);
            floatingActionButton.setImageResource(R.drawable.refresh);
            MainActivity.descarga = false;
        }

    }

    @Override
    protected void onCancelled() {
        // Releases the wake lock and removes the progress notification; the delegate is not
        // called.
        mWakeLock.release();
        mNotifyManager.cancel(1);
        if (view != null) {
            floatingActionButton.setImageResource(R.drawable.refresh);
            MainActivity.descarga = false;


            rotate.setDuration(4000);
            Snackbar.make(coordinatorLayout, R.string.operacioncancelada, Snackbar.LENGTH_LONG).show();
            // If progress stayed below 5 percent, including when no percentage was ever published,
            // the label shows the cancelled text instead.
            if (currentProgress < 5) {
                porcentaje.setText(R.string.operacioncancelada);
            }

            txtInfo.setText(iniTxtInfo);
        }

        super.onCancelled();
    }
}
