package com.welnorex.learning.llamadas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Vuelve a programar la alarma tras reiniciar el teléfono, actualizar la
 * app o cambiar la hora o la zona horaria.
 */
public class LlamadasArranque extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        String accion = i.getAction();
        // Alarms do not survive a reboot or an app update, and wall-clock (RTC) times need
        // recomputing after a time or zone change.
        if (Intent.ACTION_BOOT_COMPLETED.equals(accion)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(accion)
            || Intent.ACTION_TIME_CHANGED.equals(accion)) {
            LlamadaAlarma.programar(c);
        }
    }
}
