package com.welnorex.learning;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;

import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Lo que las pruebas ponen o miran del teléfono: la hora local, alarmas, avisos y permisos. */
public final class Aparato {

    private Aparato() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Pone la zona horaria para que la hora local de ahora caiga en ese minuto del día. */
    public static void horaLocal(int minuto) {
        TimeZone.setDefault(null);
        long utc = System.currentTimeMillis() / 60_000L % 1440;
        long diferencia = Math.floorMod(minuto - utc + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(
            "GMT%s%02d:%02d", diferencia < 0 ? "-" : "+", Math.abs(diferencia) / 60, Math.abs(diferencia) % 60)));
    }

    public static void permitirAvisos() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** La alarma programada con esa acción, o null. */
    public static ShadowAlarmManager.ScheduledAlarm alarma(String accion) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmas()).getScheduledAlarms()) {
            if (accion.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    public static void quitarAlarmas() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmas()).getScheduledAlarms()) {
            alarmas().cancel(a.operation);
        }
    }

    /** Dispara la alarma de esa acción como lo haría AlarmManager. */
    public static void disparar(String accion) {
        shadowOf(alarmas()).fireAlarm(alarma(accion));
        Pagina.correr();
    }

    /** El aviso con ese id que está a la vista, o null. */
    public static Notification aviso(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static AlarmManager alarmas() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }
}
