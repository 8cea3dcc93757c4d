package com.welnorex.learning.llamadas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnorex.learning.animo.PrimerPlano;
import com.welnorex.learning.animo.UltimoAviso;

import java.util.List;
import java.util.TimeZone;

/**
 * Receptor de la alarma de cada llamada agendada y del botón «Ahora no».
 * Decide si avisa y deja programada la siguiente.
 */
public class LlamadaAlarma extends BroadcastReceiver {

    static final String ACCION = "com.welnorex.learning.llamadas.ALARMA";
    static final String ACCION_COLGAR = "com.welnorex.learning.llamadas.COLGAR";
    static final String LLAMADA = "llamada";
    static final int CODIGO = 3;

    private static final String TAG = "LlamadaAlarma";

    @Override
    public void onReceive(Context c, Intent i) {
        String accion = i.getAction();

        // «Ahora no»: quita el aviso y ya.
        if (ACCION_COLGAR.equals(accion)) {
            AvisoLlamada.quitar(c);
            return;
        }
        // Ignores any other action without rescheduling.
        if (!ACCION.equals(accion)) return;

        long ahora = System.currentTimeMillis();
        // The id comes from the alarm's extra. If the entry is gone from the agenda, no notice is
        // shown, but the alarm is still rescheduled.
        ReglasLlamadas.Entrada e = AgendaLlamadas.buscar(c, i.getStringExtra(LLAMADA));
        if (e != null) {
            int minuto = ReglasLlamadas.minutoDelDia(ahora, TimeZone.getDefault());
            // ¿Hay un aviso de ánimo cerca de este minuto?
            boolean animoCerca = ReglasLlamadas.animoCerca(
                minuto, UltimoAviso.momentosConAvisoDeAnimo(c));

            // ahora - e.cuando is how late the alarm fired, in ms.
            String motivo = ReglasLlamadas.motivoParaNoAvisar(
                AgendaLlamadas.activas(c),
                AvisoLlamada.permitidos(c),
                PrimerPlano.visible,
                ahora - e.cuando,
                minuto,
                UltimoAviso.desdeElUltimo(c, ahora),
                animoCerca
            );

            if (motivo == null) {
                // Solo cuenta como aviso dado si de verdad salió.
                if (AvisoLlamada.publicar(c, e)) {
                    UltimoAviso.marcar(c, UltimoAviso.LLAMADA);
                }
            } else {
                Log.i(TAG, "la llamada " + e.id + " no avisa: " + motivo);
            }
        }
        // Reprogramar SIEMPRE, avise o no.
        programar(c);
    }

    /**
     * Deja en pie (o baja) la alarma del siguiente horario dormido.
     * Idempotente: setAndAllowWhileIdle con el mismo PendingIntent lo
     * reemplaza, no hace falta cancelar antes.
     */
    static void programar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        if (!AgendaLlamadas.activas(c)) {
            // The cancel intent carries no extra. PendingIntent matching ignores extras, so it
            // still matches the scheduled alarm with the same action and request code CODIGO.
            am.cancel(alarma(c, null));
            return;
        }

        // Also prunes stale entries from the stored agenda.
        List<ReglasLlamadas.Entrada> pendientes = AgendaLlamadas.pendientes(c);
        if (pendientes.isEmpty()) {
            am.cancel(alarma(c, null));
            return;
        }

        // Schedules the first entry of the sanitized list. Only one alarm exists at a time,
        // because every call reuses CODIGO.
        ReglasLlamadas.Entrada proxima = pendientes.get(0);
        PendingIntent pi = alarma(c, proxima.id);
        // RTC_WAKEUP: despierta al teléfono.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proxima.cuando, pi);
    }

    static void cancelar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarma(c, null));
    }

    private static PendingIntent alarma(Context c, String id) {
        Intent i = new Intent(c, LlamadaAlarma.class).setAction(ACCION);
        if (id != null) i.putExtra(LLAMADA, id);
        return PendingIntent.getBroadcast(
            c, CODIGO, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
