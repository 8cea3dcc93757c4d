/*
 * Builds and removes the mood reminder notification. publicar first checks that a key was chosen
 * and that messages were synced, then that both the runtime permission and the system switch allow
 * notifications. It then picks a message from the stored JSON by day and moment, fills in the
 * streak, makes sure the channel exists and posts under the fixed ID. quitar cancels that same ID,
 * so a new reminder replaces the one on screen instead of stacking.
 */
package com.welnorex.learning.animo;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welnorex.learning.MainActivity;
import com.welnorex.learning.R;

import org.json.JSONArray;
import org.json.JSONObject;

// Publica y quita el aviso de animo, en su propio canal de notificaciones.
final class Avisos {

    static final String CANAL = "animo";
    /**
     * One fixed ID is shared by publicar and quitar, so at most one mood reminder is shown at a
     * time.
     */
    static final int ID = 7301;
    private static final String TAG = "AvisosAnimo";

    private Avisos() {
    }

    static void crearCanal(Context c) {
        // Channels exist only from Android 8; on older versions the builder's channel ID is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel canal = new NotificationChannel(
                CANAL, "Ánimo y racha", NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription("Mordelona te recuerda la racha del día, siempre con buena onda. Tres al día como mucho.");
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            // Re-creating a channel that already exists does not reset the user's choices for it,
            // so calling this before every post is harmless.
            nm.createNotificationChannel(canal);
        }
    }

    // Sin permiso de notificaciones (de la app o del sistema) no se avisa.
    static boolean permitidos(Context c) {
        // From Android 13 the runtime permission is also needed; before that only the system-level
        // switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    static void quitar(Context c) {
        NotificationManagerCompat.from(c).cancel(ID);
    }

    private static int caraGrande(String cara) {
        switch (cara) {
            case Animo.ATENTO:
                return R.drawable.animo_atento;
            case Animo.PREOCUPADO:
                return R.drawable.animo_preocupado;
            case Animo.ANGUSTIADO:
                return R.drawable.animo_angustiado;
            case Animo.EMOCIONADO:
                return R.drawable.animo_emocionado;
            case Animo.RELAJADO:
            default:
                return R.drawable.animo_relajado;
        }
    }

    // Elige un mensaje de la lista de esa clave segun el dia y el momento, y lo muestra.
    static boolean publicar(Context c, String clave, int momento, EstadoAnimo e) {
        // A null key means avisoPara chose no reminder for this moment; null messages means the
        // page never synced.
        if (clave == null || e.mensajes == null) {
            return false;
        }
        if (!permitidos(c)) {
            return false;
        }
        try {
            // The messages are a JSON object mapping each key to an array of objects with fields t
            // (title) and x (text); an unknown key yields null.
            JSONArray lista = new JSONObject(e.mensajes).optJSONArray(clave);
            if (lista == null || lista.length() == 0) {
                return false;
            }
            String hoy = EstadoAnimo.hoy();
            // Day 20000 at AVISO_TARDE (1020 minutes) gives 3*20000+17 = 60017, and with 4
            // messages that is index 1. The same day and moment always repeat the same message,
            // and each new day shifts the index by 3.
            int i = Animo.indiceMensaje(Animo.diaDeEpoca(hoy), momento, lista.length());
            JSONObject m = lista.getJSONObject(i);
            String titulo = Animo.rellenar(m.optString("t", "Mordelona"), e.racha);
            String texto = Animo.rellenar(m.optString("x", ""), e.racha);

            crearCanal(c);
            // al tocarlo se abre la app como desde el lanzador
            Intent abrir = new Intent(c, MainActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because the tap can start the activity from outside any existing
            // task.
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent alTocar = PendingIntent.getActivity(c, 0, abrir,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // la celebracion siempre lleva la cara emocionada; el resto, la de ese momento
            String cara = "celebracion".equals(clave) ? Animo.EMOCIONADO : Animo.caraPara(momento, e.cumplioHoy());
            Bitmap grande = BitmapFactory.decodeResource(c.getResources(), caraGrande(cara));

            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.ic_notif_rayo)
                    .setColor(0xFF4F46E5)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(alTocar)
                    .setAutoCancel(true);
            // If the drawable cannot be decoded to a bitmap, the reminder goes out without a large
            // icon.
            if (grande != null) {
                b.setLargeIcon(grande);
            }
            NotificationManagerCompat.from(c).notify(ID, b.build());
            Log.i(TAG, "aviso: " + clave);
            return true;
        } catch (Exception ex) {
            // Any failure, such as malformed JSON or a bad entry, reports false, so the caller
            // does not record a recent reminder.
            Log.w(TAG, "no salio el aviso " + clave, ex);
            return false;
        }
    }
}
