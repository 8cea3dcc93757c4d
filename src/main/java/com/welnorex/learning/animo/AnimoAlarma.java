package com.welnorex.learning.animo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Recibe la alarma de cada momento: pone el icono al dia, publica el aviso que toque y programa la proxima.
// Si la alarma llega muy tarde no publica el aviso, pero deja programada la siguiente.
public class AnimoAlarma extends BroadcastReceiver {

    static final String ACCION = "com.welnorex.learning.animo.ALARMA";

    // Solo cambia el icono, sin aviso ni reprogramacion.
    static final String ACCION_ICONO = "com.welnorex.learning.animo.ICONO";

    static final String MOMENTO = "momento";
    static final String PROGRAMADA = "programada";

    // Mas tarde que esto el aviso ya no se publica.
    private static final long ATRASO_MAXIMO_MS = 90L * 60_000L;

    @Override
    public void onReceive(Context c, Intent i) {
        if (ACCION_ICONO.equals(i.getAction())) {
            IconoVivo.ponerAlDia(c);
            return;
        }
        if (!ACCION.equals(i.getAction())) {
            return;
        }
        IconoVivo.ponerAlDia(c);

        EstadoAnimo e = EstadoAnimo.leer(c);
        int momento = i.getIntExtra(MOMENTO, -1);
        long atraso = System.currentTimeMillis() - i.getLongExtra(PROGRAMADA, 0);

        if (momento >= 0 && atraso < ATRASO_MAXIMO_MS && e.avisos
                && !PrimerPlano.visible
                && !UltimoAviso.reciente(c, System.currentTimeMillis())) {
            String clave = Animo.avisoPara(momento, EstadoAnimo.hoy(), e.ultimoDia,
                    e.racha, e.congeladores, e.ultimaVisita);
            if (Avisos.publicar(c, clave, momento, e)) {
                UltimoAviso.marcar(c, UltimoAviso.ANIMO);
            }
        }
        Programador.programar(c);
    }
}
