package com.welnorex.learning.animo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Tras reiniciar el celular, actualizar la app o cambiar la hora o el huso, pone el icono al dia
// y vuelve a programar las alarmas.
public class AnimoArranque extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, Intent i) {
        String a = i.getAction();
        boolean tocaPonerseAlDia = Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(a)
                || Intent.ACTION_TIME_CHANGED.equals(a);
        if (!tocaPonerseAlDia) {
            return;
        }
        // Si la pagina nunca sincronizo mensajes, no hay nada que programar.
        if (EstadoAnimo.leer(c).mensajes == null) {
            return;
        }
        IconoVivo.ponerAlDia(c);
        Programador.programar(c);
    }
}
