package com.welnorex.learning.animo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Programa en el AlarmManager el siguiente momento del ánimo y la revisión del icono. */
final class Programador {

  /** Margen tras el momento para que la alarma no salte antes de tiempo. */
  private static final long RESPIRO_MS = 20_000L;

  private Programador() {}

  /** Programa la alarma del siguiente momento (pasada la medianoche, la del día siguiente). */
  static void programar(Context c) {
    final int ahora = EstadoAnimo.minutoDelDia();
    final int cuando = Animo.proximoMomento(ahora);
    final Calendar momento = Calendar.getInstance();
    momento.set(Calendar.SECOND, 0);
    momento.set(Calendar.MILLISECOND, 0);
    // Any value of 1440 or more means the next momento is tomorrow's midnight, so the alarm goes
    // to 00:00 of the next day.
    if (cuando >= 1440) {
      momento.add(Calendar.DAY_OF_MONTH, 1);
      momento.set(Calendar.HOUR_OF_DAY, 0);
      momento.set(Calendar.MINUTE, 0);
    } else {
      momento.set(Calendar.HOUR_OF_DAY, cuando / 60);
      momento.set(Calendar.MINUTE, cuando % 60);
    }
    // The 20 s margin makes minutoDelDia in the receiver already equal the momento. For 17:00 the
    // alarm fires at 17:00:20.
    final long cuandoMs = momento.getTimeInMillis() + RESPIRO_MS;

    final Intent intent =
        new Intent(c, AnimoAlarma.class)
            .setAction(AnimoAlarma.ACCION)
            .putExtra(AnimoAlarma.MOMENTO, cuando % 1440)
            .putExtra(AnimoAlarma.PROGRAMADA, cuandoMs);
    // Request code 1 and a fixed action give the same PendingIntent each time. A new programar
    // replaces the pending alarm and, through FLAG_UPDATE_CURRENT, its extras.
    final PendingIntent pi =
        PendingIntent.getBroadcast(
            c, 1, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) {
      return;
    }
    // RTC_WAKEUP follows the wall clock, so moving the clock moves this alarm.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuandoMs, pi);
  }

  /** La revisión única del icono, sobre el reloj de tiempo transcurrido (elapsedRealtime). */
  static void programarIcono(Context c, long cuandoElapsed) {
    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) {
      return;
    }
    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, cuandoElapsed, revisionIcono(c));
  }

  /** Cancela la revisión pendiente (el usuario ha vuelto al app). */
  static void cancelarIcono(Context c) {
    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      am.cancel(revisionIcono(c));
    }
  }

  /**
   * The same action and request code 2 each time give one shared PendingIntent. A new
   * programarIcono replaces the old one, and cancel matches it.
   */
  private static PendingIntent revisionIcono(Context c) {
    final Intent intent =
        new Intent(c, AnimoAlarma.class).setAction(AnimoAlarma.ACCION_ICONO);
    return PendingIntent.getBroadcast(
        c, 2, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
