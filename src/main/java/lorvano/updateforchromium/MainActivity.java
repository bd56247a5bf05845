/*
 * Main screen of an updater that fetches the newest available build number through Util on an
 * AsyncTask, shows it, and lets the user start, cancel or reuse a download saved as
 * chrome-android<version>.zip in the external Download folder. Every start path (the floating
 * button, the first-run dialog, the automatic start in onCreate and the version list) goes through
 * checkpermisos, then conexiones, then descarga, and ends in a "descargadirecta" broadcast or a
 * DownloadTask for a file already on disk. The static descarga flag decides whether the button
 * starts or cancels. versionFinal holds the fetched version and versionPermisos carries a chosen
 * version across the runtime permission prompt. The public static flags and getViewGroup let other
 * classes read and set this screen's state, and onStart launches the package installer when
 * instalacion is set.
 */
package lorvano.updateforchromium;

import lorvano.updateforchromium.service.NotificacionService;
import lorvano.updateforchromium.util.AnalyticsApplication;
import lorvano.updateforchromium.util.Config;
import lorvano.updateforchromium.util.DownloadTask;
import lorvano.updateforchromium.util.Util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.triggertrap.seekarc.SeekArc;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Implements AsyncResponse only to satisfy the interface; its processFinish is empty, and the
 * download callback that clears descarga is passed inline in descarga.
 */
public class MainActivity extends AppCompatActivity implements AsyncResponse {
    /**
     * These flags are static, so they outlive any single instance. active is true from
     * onCreate/onResume until onStop. descarga is true while a download runs or a re-download
     * dialog is open. When instalacion is true, onStart opens the installer and then clears it.
     */
    public static boolean active = false, descarga, instalacion = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private CoordinatorLayout coordinatorLayout;
    private TextView txtVactual;
    /**
     * Newest version string from Util.ultimaversion, and null until a fetch succeeds. It is parsed
     * with Integer.valueOf in onPostExecute and appended to "chrome-android" to build the zip file
     * name.
     */
    private String versionFinal;
    private SharedPreferences preferences;
    private boolean actualizacionesAutomaticas;
    private ConnectivityManager cm;
    private TextView informacion;
    private Context context;
    private ProgressDialog dialog = null;
    private FloatingActionButton floatingActionButton;
    private SeekArc mSeekArc;
    private ImageView logo;
    /**
     * Root view captured at the end of onCreate and returned by getViewGroup; it stays null until
     * an instance has run onCreate.
     */
    private static ViewGroup mViewGroup;
    private Tracker mTracker;
    private NotificationManager mNotifyManager;
    private RotateAnimation rotate;
    private DownloadTask downloadTask;//Task de descarga
    /**
     * Set on every checkpermisos call, so a grant arriving later in onRequestPermissionsResult
     * resumes with the same version, or with null for the latest.
     */
    private String versionPermisos;//Version elegida mientras se piden los permisos
    /**
     * Because descarga is static, each new activity instance clears it here, so the button starts
     * out in "download" mode.
     */
    public MainActivity() {
        descarga = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        //Permitir cualquier operacion en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = getApplicationContext();//Creacion del contexto
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);//Snackbar
        txtVactual = (TextView) findViewById(R.id.txtvinstalada);//TextView datos seek
        informacion = (TextView) findViewById(R.id.seekArcProgress);//TextView seek
        mSeekArc = (SeekArc) findViewById(R.id.seekArc);//Seekar circular para el porcentaje de descarga
        logo = (ImageView) findViewById(R.id.logo);//Logo de fondo
        assert mSeekArc != null;
        mSeekArc.setEnabled(false);//Desactivar seek
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingButton);//Boton para descargar
        //Actualizacion de la ultima version web al pulsar el boton de descarga
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null version means "latest". When descarga is already true, the same call
                // cancels the running download instead.
                checkpermisos(null);
            }
        });
        // The true argument makes the fetch a single attempt that runs only when online. A
        // progress dialog shows from onPreExecute until onPostExecute.
        new UltimasVersionesDialog().execute(true);
        active = true;//Inicializado todo
        /*Google Analytics*/
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();//Obtener el tracker
        mTracker.setScreenName("Image~" + this.getClass().getSimpleName());//Nombre de la clase
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Iniciar el servicio
        if (!isMyServiceRunning(NotificacionService.class)) {
            // The service is only started from here when getRunningServices does not already list
            // it.
            startService(new Intent(this, NotificacionService.class));
        }
        mNotifyManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // All settings live in a private preferences file named by Config.namepackage;
        // SettingsActivity and the service presumably read the same keys.
        preferences = context.getSharedPreferences(Config.namepackage, Context.MODE_PRIVATE);
        //Configuración de las preferencias inicial
        if (!preferences.getBoolean("init", false)) {//Primera vez que se ejecuta, rellenar preferencia por defecto si no hay ninguna seleccionada
            // This editor is shared by the first dialog's buttons and the defaults block, so their
            // puts land in whichever apply runs.
            final SharedPreferences.Editor editor = preferences.edit();
            //dialog de primer uso
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.descargasAutomaticas2))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("descargasAutomaticas", true);
                            editor.apply();
                            // On the first run, actualizacionesAutomaticas is read before this
                            // button is pressed and is still false, so this call is what starts
                            // the first download.
                            checkpermisos(null);//Descarga la version principal
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("descargasAutomaticas", false);
                            editor.apply();
                        }
                    }).setCancelable(false).create()
                    .show();
            //Tipo de red
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.tipodedescarga))
                    .setPositiveButton(R.string.redes, new DialogInterface.OnClickListener() {
                        @Override
                        // redes
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            // "0" lets conexiones accept mobile or Wi-Fi, while "1" requires
                            // Wi-Fi.
                            editor.putString("ConftipoRedes", "0");
                            editor.apply();
                        }
                    })
                    .setNegativeButton(R.string.wifi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//Wifi
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("ConftipoRedes", "1");
                            editor.apply();
                        }
                    })
                    .setCancelable(false).create().show();
            editor.putBoolean("init", true);
            editor.putString("tiempo", "144");
            editor.putBoolean("eliminarArchivosInstacion", true);
            // An idiomaapp of "0" makes setLocale leave the system language in place on later
            // launches.
            editor.putString("idiomaapp", "0");
            editor.apply();
        } else
            setLocale(Integer.valueOf(preferences.getString("idiomaapp", "0")));

        //Obtenemos la preferencia de descargas automaticas
        actualizacionesAutomaticas = preferences.getBoolean("descargasAutomaticas", false);
        //Comprobar si se ha ejecutado desde la tarea
        try {
            getIntent().getExtras().getBoolean("task", false);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        //Descarga automatica de la ultima version si esta activada
        if (actualizacionesAutomaticas) {
            // Waits on the main thread for the background fetch started above to set versionFinal,
            // checking every 100 ms. When the value appears it starts the download and forces
            // contador to 5 to end the loop. If it never appears, contador runs 0 to 5 with one
            // sleep each, so the wait is at most six 100 ms pauses, about 600 ms.
            int contador = 0;
            boolean bandera = true;
            while (bandera) {
                if (versionFinal == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    checkpermisos(null);
                    contador = 5;
                }
                if (contador == 5) {
                    bandera = false;
                }
                contador++;//Si el contador es 5 saldremos del bucle tras un lapso de 500ms
            }
        }
        // Stored statically so getViewGroup can hand the root view to other classes.
        mViewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
        //Animación
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(4000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        logo.startAnimation(rotate);
    }

    /**
     * versionAux null means "the latest version". When descarga is false it makes sure write
     * access to external storage exists, then hands off to conexiones. On API 23+ without the
     * permission it asks for it, first through an explanation dialog when no rationale is due, and
     * onRequestPermissionsResult continues the flow. When descarga is true the call acts as a
     * cancel.
     */
    private void checkpermisos(final String versionAux) {//Inicio
        versionPermisos = versionAux;
        try {
            //En caso de no tener permisos para escribir se lo solicitamos y comprobamos tambien los permisos de la conexion
            if (!descarga) {//comprobamos estado
                //API mayor o igual a la 23 compruebo permisos
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWriteStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);//comprobar permisos
                    if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessageOKCancel(getString(R.string.necesitaPermisos),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_CODE_ASK_PERMISSIONS);
                                            }
                                        } //Solicito permisos si no los tengo
                                    });
                        } else {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS);
                        }
                    } else {
                        if (versionAux == null)
                            conexiones(null);
                        else
                            conexiones(versionAux);
                    }
                } else {
                    if (versionAux == null)
                        conexiones(null);
                    else
                        conexiones(versionAux);
                }
            } else {//Si se pulsa el boton y hay una descarga en curso que queremos cancelar
                // Cancels the task, clears every notification from this app, broadcasts the cancel
                // and deletes the partly written zip. descarga itself is not reset on this path.
                downloadTask.cancel(true);
                mNotifyManager.cancelAll();
                cancelar(getString(R.string.operacioncancelada));
                informacion.setText(R.string.operacioncancelada);
                //Borrar el archivo que queriamos descargar
                File fileaux = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/chrome-android".concat(versionFinal).concat(".zip"));
                if (fileaux.exists()) {
                    fileaux.delete();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            cancelar(getString(R.string.errorservidorreintentando));
        }
    }
    /*METODO PARA CANCELAR LA DESCARGA*/

    private void cancelar(String mensaje) {
        Intent cancelarDescarga = new Intent();
        cancelarDescarga.setAction("cancelardescarga");
        PendingIntent pendingIntentNo = PendingIntent.getBroadcast(context, 1, cancelarDescarga, PendingIntent.FLAG_CANCEL_CURRENT);
        //Enviar el Brodcast y despues cancelamos su construccion.
        try {
            pendingIntentNo.send();
            pendingIntentNo.cancel();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Restores the 4000 ms period set in onCreate before re-attaching the animation.
        rotate.setDuration(4000);
        logo.setAnimation(rotate);
    }

    //DIALOG
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.aceptar, okListener)
                .setNegativeButton(R.string.cancelar, null)
                .create()
                .show();
    }

    /**
     * Compares the active network with the "ConftipoRedes" preference and calls descarga only on a
     * match. A mismatch is thrown as a NullPointerException carrying a message, which the catch
     * shows in a Snackbar. A null networkInfo lands in the same catch with a null message. cm is
     * assigned only in isOnline, so isOnline must have run at least once before this call.
     */
    private Boolean conexiones(final String value) {
        String tipoRedes = preferences.getString("ConftipoRedes", "0");
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        try {
            switch (tipoRedes) {
                case "0": // redes móviles
                    // The non-short-circuit | evaluates both type checks, so "0" accepts either
                    // mobile or Wi-Fi.
                    if (!(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE | networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
                        throw new NullPointerException(getString(R.string.conectado3g));
                    else
                        descarga(value);
                    break;
                case "1"://WIFI
                    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                        throw new NullPointerException(getString(R.string.conectadoWifi));
                    else
                        descarga(value);
                    break;
                // Any stored value other than "0" or "1" is reported as having no internet.
                default:
                    Snackbar.make(coordinatorLayout, getString(R.string.noInternet), Snackbar.LENGTH_LONG).show();
                    break;
            }
        } catch (NullPointerException mensaje) {
            Snackbar.make(coordinatorLayout, getString(R.string.nodescargapermisos) + mensaje.getMessage(), Snackbar.LENGTH_LONG).show();
        }
        // Always returns null; no caller uses the result.
        return null;//retornar null
    }

    /**
     * Runs only when isOnline is true. If versionFinal is still null, it blocks on a retrying
     * fetch and starts the broadcast download only if a version arrived. Otherwise it marks the
     * download as running and either starts it or, when the zip already exists, asks whether to
     * fetch it again or use the file on disk.
     */
    private void descarga(String versionAux) {
        //Si hay conexion descargamos el archivo
        if (isOnline()) {
            if (versionFinal == null) {
                try {
                    // The false mode retries up to six fetches with 200 ms pauses, and get() holds
                    // the main thread until doInBackground returns.
                    new UltimasVersionesDialog().execute(false).get();//Esperar a la ultima version
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                if (versionFinal != null) {
                    callservicedescarga(versionAux);
                    // descarga and the stop icon change only after a version is known; if the
                    // fetch failed, the button stays in download mode.
                    descarga = true;
                    floatingActionButton.setImageResource(R.drawable.ic_action_stop);
                }
            } else {
                // descarga is already true while the "already exists" dialog is open, so a button
                // tap at that point goes down the cancel path.
                floatingActionButton.setImageResource(R.drawable.ic_action_stop);
                descarga = true;
                // A null argument falls back to versionFinal. For example, a null choice with
                // versionFinal "123" checks for chrome-android123.zip.
                final String finalVersionAux = (versionAux == null) ? versionFinal : versionAux;
                final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/chrome-android".concat(finalVersionAux).concat(".zip"));
                if (file.exists()) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.yaexiste)
                                    .concat(finalVersionAux).concat(".zip")
                                    .concat(getString(R.string.volverDescargar)))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callservicedescarga(versionAux);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {//Instalar archivo ya descargado
                                    // Runs a DownloadTask on the existing file, with false as its
                                    // second argument. Its callback is the only place in this
                                    // class that sets descarga back to false.
                                    downloadTask = new DownloadTask(finalVersionAux, false, MainActivity.this, (ViewGroup) getWindow().getDecorView().getRootView(),
                                            new AsyncResponse() {
                                                @Override
                                                public void processFinish(String output) {
                                                    descarga = false;
                                                    Toast.makeText(MainActivity.this, output, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                    downloadTask.execute();
                                }
                            }).create().show();
                } else
                    callservicedescarga(versionAux);
            }
        } else
            Snackbar.make(coordinatorLayout, R.string.noInternet, Snackbar.LENGTH_LONG).show();
    }

    //borrado de archivos en la carpeta de download por parte de la aplicacion
    private void borrarArchivosInstalacion() {
        // Deletes every entry whose name contains "chrome-android" or "ContentShell" from the
        // public Downloads folder. listFiles returns null when the folder cannot be listed, and
        // the resulting NullPointerException is caught.
        File dir = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
        try {
            for (File f : dir.listFiles()) {
                if (f.getName().contains("chrome-android") | f.getName().contains("ContentShell")) {
                    Log.i("Borrado ", f.getName());
                    f.delete();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches by fully qualified class name against the running services the ActivityManager
     * reports, with no limit on the count.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A resolvable Play Services problem only shows a toast. Any other failure finishes the
     * activity. Both cases return false, but onResume ignores the result.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Toast.makeText(this, R.string.noplayservices, Toast.LENGTH_SHORT).show();
            } else {
                Log.i(Config.TAG, "Dispositivo no soportado.");
                finish();
            }
            return false;
        }
        return true;
    }

    /*CONEXIÓN*/
    public boolean isOnline() {
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Empty; it exists because the class implements AsyncResponse.
     */
    @Override
    public void processFinish(String output) {

    }

    /**
     * With tipo true it shows the search-frequency picker. With tipo false it loads the version
     * list on a worker thread and then shows a picker whose choice goes to checkpermisos. selected
     * is a one-element array so the anonymous listeners can write the chosen index; it starts at
     * 0.
     */
    public void dialogBuilder(boolean tipo) throws IOException, JSONException {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int[] selected = new int[1];
        if (tipo) {//Selección del tiempo
            builder.setTitle(getString(R.string.frecuenciaBusqueda)).setSingleChoiceItems(Config.frecuencias, preferences.getInt("tiempo", 4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected[0] = which;
                }
            });//Crear el dialog list
            builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Stores the chosen index and zeroes "tiempoTranscurrido", then restarts
                    // NotificacionService through resetService and logs the choice to Analytics.
                    editor.putInt("tiempo", selected[0]);
                    editor.putInt("tiempoTranscurrido", 0);
                    editor.apply();
                    resetService(getString(R.string.modificacionRealizada));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("tiempo").setAction(String.valueOf(selected[0])).build());
                }
            });//Boton cancelar
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        } else {
            // Non-cancelable loading dialog, dismissed on the UI thread once the worker finishes,
            // whether it succeeded or failed.
            final ProgressDialog dialog = ProgressDialog.show(this, "",
                    getString(R.string.cargando), true);
            dialog.show();
            dialog.setCancelable(false);
            final String[][] versiones = new String[1][];
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If Util.versiones throws, versiones[0] stays null, and the UI-thread
                        // block below shows the server error instead of the list.
                        ArrayList<String> lista = new Util(context).versiones();//obtiene los datos json
                        versiones[0] = lista.toArray(new String[lista.size()]);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                    // The dialog is built and shown back on the UI thread, because the worker
                    // thread must not touch views.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if (versiones[0] == null) {//Error al obtener las versiones
                                Snackbar.make(coordinatorLayout, R.string.errorservidorreintentando, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            builder.setTitle(R.string.versionInstalar).setSingleChoiceItems(versiones[0], 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selected[0] = which;
                                }
                            });//Crear el dialog list
                            builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int id) {
                                    // Passes the picked version string explicitly, so descarga
                                    // uses it instead of versionFinal.
                                    checkpermisos(versiones[0][selected[0]]);
                                }
                            });//Boton cancelar
                            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Stops and restarts NotificacionService, then shows mensaje.
     */
    private void resetService(String mensaje) {
        stopService(new Intent(this, NotificacionService.class));
        startService(new Intent(this, NotificacionService.class));
        Snackbar.make(coordinatorLayout, mensaje, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Broadcasts "descargadirecta" with the version, which may be null, as the "version" extra.
     * Request code 12345 with FLAG_UPDATE_CURRENT replaces the extras of any matching
     * PendingIntent, and cancel() after send() discards it.
     */
    private void callservicedescarga(String version) {
        Intent descargaDirecta = new Intent();
        descargaDirecta.setAction("descargadirecta");
        descargaDirecta.putExtra("version", version);
        PendingIntent pendingIntentNo = PendingIntent.getBroadcast(context, 12345, descargaDirecta, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntentNo.send();
            pendingIntentNo.cancel();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 keeps the system language; 1 and 2 switch the app's resources to "en" and "es". Only
     * strings loaded after the switch use the new language.
     */
    public void setLocale(int i) {
        String lang = null;
        switch (i) {
            case (0):
                break;
            case (1):
                lang = "en";
                break;
            case (2):
                lang = "es";
                break;
        }
        if (i != 0) {
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        }

    }

    /* CICLO DE VIDA DEL ACTIVITY */

    @Override
    protected void onResume() {
        super.onResume();
        // The result is not used; the call matters only because it may show a toast or finish the
        // activity.
        checkPlayServices();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Together with onResume, keeps active true only while the activity is started.
        active = false;
    }

    @Override
    protected void onStart() {
        // Re-sends the Analytics screen view on every start. When instalacion is set, it clears
        // notification 1, shows the arc as complete, and opens ChromePublic.apk from the download
        // folder in the package installer. Clearing the flag afterwards makes the install run once
        // per set.
        super.onStart();
        /*Google Analytics*/
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();//Obtener el tracker
        mTracker.setScreenName("Image~" + this.getClass().getSimpleName());//Nombre de la clase
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (instalacion) {
            mNotifyManager.cancel(1);
            mSeekArc.setBackgroundColor(Color.parseColor("#0f9d58"));
            mSeekArc.setProgress(100);
            informacion.setText("100%");
            txtVactual.setText(getString(R.string.iniciandoInstalacion));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/ChromePublic.apk")), "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            instalacion = false;
        }
    }

    @Override
    protected void onDestroy() {
        // File cleanup is on by default and runs when the activity is destroyed, so downloaded
        // zips do not outlive the screen unless the user turns the option off.
        if (preferences.getBoolean("eliminarArchivosInstacion", true))
            borrarArchivosInstalacion();
        // Same notification id 1 that onStart clears.
        mNotifyManager.cancel(1);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                //muevo el caso switch el if a permisos
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Procedo a descargar el archivo desde main
                    conexiones(versionPermisos);
                } else {
                    //No me han dado permiso: Error al no obtener los permisos de acceso a la tarjeta
                    Toast.makeText(this, R.string.permisoDenegado, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opciones, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The version list is disabled while descarga is true, so no second version can be picked
        // during a download.
        if (descarga) {
            menu.findItem(R.id.versionesMenu).setEnabled(false);
        } else {
            menu.findItem(R.id.versionesMenu).setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_nuevo:
                // Opens the store app for this package and falls back to the store web page when
                // no app handles the market URI.
                final String appPackageName = context.getPackageName();
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case R.id.configuracion:
                Bundle bundle = new Bundle();
                // SettingsActivity receives the literal string "mViewGroup" under "init".
                bundle.putString("init", "mViewGroup");
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                settingsIntent.putExtras(bundle);
                startActivity(settingsIntent);
                break;
            // The version list is only fetched when isOnline reports a connection.
            case R.id.versionesMenu:
                try {
                    if (isOnline())
                        dialogBuilder(false);
                    else
                        Snackbar.make(coordinatorLayout, R.string.noInternet, Snackbar.LENGTH_LONG).show();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Always delegates to super, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null until some instance has finished onCreate.
     */
    public static ViewGroup getViewGroup() {
        return mViewGroup;
    }

    private class MyFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return (name.endsWith(".zip"));
        }
    }

    /**
     * The argument picks the mode. true means one fetch, and only when online. false means up to
     * six fetches with 200 ms pauses between them, stopping at the first non-null result. Either
     * way onPostExecute shows the version and stores it as an int under "version".
     */
    private class UltimasVersionesDialog extends AsyncTask<Boolean, Integer, Boolean> {
        private boolean init, error;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            init = params[0];
            if (!init) {
                boolean salida = true;
                int contador = 0;
                while (salida) {
                    try {
                        // Each attempt overwrites versionFinal, including the final attempt when
                        // contador reaches 5, after which the loop exits even if the result is
                        // null.
                        versionFinal = new Util(context).ultimaversion();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (contador < 5) {
                        if (versionFinal == null) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            salida = false;
                        }
                    } else
                        salida = false;
                    contador++;
                }
            } else {
                if (isOnline()) {
                    try {
                        versionFinal = new Util(context).ultimaversion();
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always true, so onPostExecute always tries to show and save the result.
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Writes the activity's shared dialog field, which onPostExecute dismisses later.
            dialog = ProgressDialog.show(MainActivity.this, "",
                    getString(R.string.cargando), true);
            dialog.show();
            dialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean aux) {
            if (aux) {
                if (!init)
                    dialog.dismiss();

                try {
                    // concat throws NullPointerException when versionFinal is null, so a failed
                    // fetch skips saving the version and shows the retry Snackbar instead.
                    txtVactual.setText(getString(R.string.ultimaversionweb).concat(versionFinal));
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("version", Integer.valueOf(versionFinal));
                    editor.apply();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    Snackbar.make(coordinatorLayout, getString(R.string.errorservidorreintentando), Snackbar.LENGTH_LONG).show();
                }
            }
            dialog.dismiss();
        }
    }
}
