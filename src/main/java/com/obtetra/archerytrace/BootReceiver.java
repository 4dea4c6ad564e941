/*
 * Starts SensorService as a foreground service from a broadcast, gated by AppLanguage.confirmed;
 * any exception from the check or the start is logged at debug level and swallowed.
 */
package com.obtetra.archerytrace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Arranca el servicio de sensores al recibir el aviso de arranque, si AppLanguage lo confirma. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            if (!AppLanguage.confirmed(ctx)) return;
            ctx.startForegroundService(new Intent(ctx, SensorService.class));
        } catch (Exception e) {
            Log.d("ArcheryTrace", "boot start falló", e);
        }
    }
}
