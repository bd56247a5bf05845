/*
 * Routes broadcasts to NotificacionService by their action. A cancel action stops the service, and
 * a direct-download action starts it with the chosen version. Any other broadcast, including one
 * with no action, starts the service only when the running-services list does not already show it.
 */
package lorvano.updateforchromium.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcast extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so isMyServiceRunning, which takes no context, can reach the activity manager; it
        // must be set before that call.
        this.context = context;
        // A null action becomes the string "null", so action-less broadcasts such as the one
        // NotificacionService.onDestroy sends fall to the default case.
        String action = String.valueOf(intent.getAction());//Sin accion: default
        Intent pushIntent = new Intent(context, NotificacionService.class);
        switch (action) {
            case "cancelardescarga":
                context.stopService(pushIntent);
                break;
            case "descargadirecta":
                pushIntent.putExtra("descargadirecta", true);
                pushIntent.putExtra("version", intent.getStringExtra("version"));
                context.startService(pushIntent);
                break;
            default:
                if (!isMyServiceRunning(NotificacionService.class)) {
                    context.startService(pushIntent);
                }
                break;
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        boolean existe = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    existe = true;
                    break;
                }
            }
        } catch (RuntimeException e) {
            // If the query throws, the service counts as not running, so the default case starts
            // it.
            e.printStackTrace();
        }
        return existe;
    }
}
