package com.welnorex.learning.llamadas;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welnorex.learning.MainActivity;
import com.welnorex.learning.R;

/**
 * El aviso de una llamada: canal, permisos y publicación de la notificación.
 */
final class AvisoLlamada {

    static final String CANAL = "llamadas";
    /**
     * Uses one fixed id, so a new call notification replaces the previous one and quitar removes
     * whichever is shown.
     */
    static final int ID = 7302;
    static final String EXTRA = "llamadaId";
    // Id de la llamada de prueba.
    static final String ID_PRUEBA = "prueba";

    /**
     * Separate request codes keep the tap and dismiss PendingIntents apart. FLAG_UPDATE_CURRENT
     * refreshes the extra with the latest call id.
     */
    private static final int AL_TOCAR = 3;
    private static final int AL_COLGAR = 4;
    private static final long[] VIBRACION = {0, 450, 250, 450, 250, 450};

    private static final String TAG = "AvisoLlamada";

    private AvisoLlamada() {}

    /** Idempotente: crear un canal que ya existe no hace nada. */
    static void crearCanal(Context c) {
        // Channels exist only from API 26. Below that, publicar sets sound and lights through
        // setDefaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel canal = new NotificationChannel(
            CANAL,
            "Llamadas de clientes",
            NotificationManager.IMPORTANCE_HIGH
        );
        canal.setDescription(
            "Cuando un cliente te llama con la app cerrada. "
            + "Dos al día como mucho, entre las 8 y las 22 h."
        );
        canal.enableVibration(true);
        canal.setVibrationPattern(VIBRACION);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(canal);
    }

    /** ¿Sí pueden publicarse notificaciones? */
    static boolean permitidos(Context c) {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManagerCompat nmc = NotificationManagerCompat.from(c);
        if (!nmc.areNotificationsEnabled()) return false;
        // El usuario pudo silenciar el canal: un canal mudo no avisa.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            NotificationChannel canal = nm == null ? null : nm.getNotificationChannel(CANAL);
            // A channel that was never created (null) does not block.
            if (canal != null && canal.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    /** Quita el aviso de llamada (al abrir la app o pulsar «Ahora no»). */
    static void quitar(Context c) {
        NotificationManagerCompat.from(c).cancel(ID);
    }

    /**
     * Publica el aviso de una llamada. Devuelve false si NO salió (sin
     * permiso o voló una excepción).
     */
    static boolean publicar(Context c, ReglasLlamadas.Entrada e) {
        // Returns false for a null entry or blocked notifications before anything is built.
        if (e == null || !permitidos(c)) return false;
        try {
            // Creates the channel on every publish in case it was never made, for example a test
            // sent before programar.
            crearCanal(c);
            // MAIN + LAUNCHER explícitos, como el ícono del lanzador.
            Intent abrir = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(EXTRA, e.id);
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE stops whoever fires the intent from changing its contents. Android 12
            // and later require an explicit mutability flag.
            PendingIntent alTocar = PendingIntent.getActivity(
                c, AL_TOCAR, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // Colgar sin abrir la app: receptor propio.
            Intent colgar = new Intent(c, LlamadaAlarma.class)
                .setAction(LlamadaAlarma.ACCION_COLGAR);
            PendingIntent alColgar = PendingIntent.getBroadcast(
                c, AL_COLGAR, colgar,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // El aviso vive hasta media hora después de la hora de la
            // llamada, y al menos un minuto.
            long hasta = e.cuando + ReglasLlamadas.VALIDEZ_AVISO_MS - System.currentTimeMillis();

            // Timeout examples: a 10:00 call published at 10:05 lasts 25 min. Published at 10:40,
            // hasta is negative, so the 60 s floor applies.
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.drawable.ic_notif_rayo)
                .setColor(0xFF4F46E5)
                .setContentTitle(e.titulo)
                .setContentText(e.texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(e.texto))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(e.cuando)
                .setShowWhen(true)
                .setContentIntent(alTocar)
                .addAction(0, "Contestar", alTocar)
                .addAction(0, "Ahora no", alColgar)
                .setAutoCancel(true)
                .setTimeoutAfter(Math.max(60_000L, hasta));
            // Antes de API 26 no hay canal: sonido y luz por los defaults.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_LIGHTS);
            }

            // notify can still throw. Any RuntimeException ends in false.
            NotificationManagerCompat.from(c).notify(ID, b.build());
            Log.i(TAG, "aviso de la llamada " + e.id);
            return true;
        } catch (RuntimeException ex) {
            Log.w(TAG, "no salio el aviso de " + e.id, ex);
            return false;
        }
    }
}
