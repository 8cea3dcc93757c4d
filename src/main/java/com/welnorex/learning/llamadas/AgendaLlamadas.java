package com.welnorex.learning.llamadas;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almacén chiquito entre JS y los receptores: la agenda dormida, la palanca
 * y si una llamada ya fue entregada (para que un segundo intent no la
 * traiga dos veces). Vive en SharedPreferences para que los receptores la
 * lean con la app cerrada.
 */
final class AgendaLlamadas {

    private static final String ARCHIVO = "llamadas";
    private static final String AGENDA = "agenda";
    private static final String ACTIVAS = "activas";
    private static final String ENTREGADAS = "entregadas";

    // Cuántos ids se recuerdan para la regla de "no dos veces".
    private static final int ENTREGADAS_QUE_SE_GUARDAN = 12;

    private static final String TAG = "AgendaLlamadas";

    private AgendaLlamadas() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
            .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    static boolean activas(Context c) {
        return prefs(c).getBoolean(ACTIVAS, false);
    }

    /** Guarda la agenda ya saneada y la palanca. Devuelve la guardada. */
    static List<ReglasLlamadas.Entrada> guardar(Context c,
                                                List<ReglasLlamadas.Entrada> agenda,
                                                boolean activas) {
        // Runs the agenda through sanear before storing it, so the file never holds entries that
        // sanear rejects at save time.
        List<ReglasLlamadas.Entrada> limpia = ReglasLlamadas.sanear(
            agenda, System.currentTimeMillis(), TimeZone.getDefault());
        prefs(c).edit()
            .putString(AGENDA, aJson(limpia).toString())
            .putBoolean(ACTIVAS, activas)
            .apply();
        return limpia;
    }

    /** Las dormidas, saneadas. Poda del archivo lo que ya no aplica. */
    static List<ReglasLlamadas.Entrada> pendientes(Context c) {
        List<ReglasLlamadas.Entrada> guardadas = leer(c);
        List<ReglasLlamadas.Entrada> limpia = ReglasLlamadas.sanear(
            guardadas, System.currentTimeMillis(), TimeZone.getDefault());
        // Rewrites the file only when sanear changed the count, so an unchanged agenda costs no
        // write.
        if (limpia.size() != guardadas.size()) {
            prefs(c).edit().putString(AGENDA, aJson(limpia).toString()).apply();
        }
        return limpia;
    }

    static ReglasLlamadas.Entrada buscar(Context c, String id) {
        if (id == null) return null;
        // Searches the stored list, not the sanitized one. An entry is still found until some
        // write prunes it.
        for (ReglasLlamadas.Entrada e : leer(c)) {
            if (id.equals(e.id)) return e;
        }
        return null;
    }

    /**
     * Marca un id como entregado. True si AHORA se entrega por primera vez:
     * el segundo intento regresa false y se calla.
     */
    static boolean entregarUnaVez(Context c, String id) {
        try {
            // A missing list reads as "[]".
            JSONArray lista = new JSONArray(prefs(c).getString(ENTREGADAS, "[]"));
            for (int i = 0; i < lista.length(); i++) {
                if (id.equals(lista.optString(i))) return false;
            }
            JSONArray nueva = new JSONArray();
            // Keeps the newest 11 ids, so with the new one the list holds at most 12. For example,
            // with 12 stored, desde = 1 and only the oldest is dropped.
            int desde = Math.max(0, lista.length() - (ENTREGADAS_QUE_SE_GUARDAN - 1));
            for (int i = desde; i < lista.length(); i++) nueva.put(lista.optString(i));
            nueva.put(id);
            prefs(c).edit().putString(ENTREGADAS, nueva.toString()).apply();
        } catch (Exception e) {
            // Archivo ilegible: mejor reiniciarlo que callarse para siempre.
            prefs(c).edit().remove(ENTREGADAS).apply();
        }
        // Also reached after an unreadable list is reset, so the call is delivered rather than
        // silenced for good.
        return true;
    }

    private static List<ReglasLlamadas.Entrada> leer(Context c) {
        List<ReglasLlamadas.Entrada> r = new ArrayList<>();
        // With no saved agenda the result is an empty list, not an error.
        String json = prefs(c).getString(AGENDA, null);
        if (json == null) return r;
        try {
            JSONArray lista = new JSONArray(json);
            for (int i = 0; i < lista.length(); i++) {
                ReglasLlamadas.Entrada e = deJson(lista.optJSONObject(i));
                if (e != null) r.add(e);
            }
        } catch (Exception ex) {
            Log.w(TAG, "agenda guardada ilegible: se descarta", ex);
            // Removes an unreadable agenda, so later reads start empty instead of failing again.
            prefs(c).edit().remove(AGENDA).apply();
        }
        return r;
    }

    static ReglasLlamadas.Entrada deJson(JSONObject o) {
        if (o == null) return null;
        String id = o.optString("id", null);
        String titulo = o.optString("titulo", null);
        long cuando = o.optLong("cuando", 0L);
        // Drops entries without an id or a title. A missing time becomes 0.
        if (id == null || titulo == null) return null;
        return new ReglasLlamadas.Entrada(id, cuando, titulo, o.optString("texto", ""));
    }

    private static JSONArray aJson(List<ReglasLlamadas.Entrada> lista) {
        JSONArray r = new JSONArray();
        for (ReglasLlamadas.Entrada e : lista) {
            // An entry that fails to serialize is left out of the array and not reported.
            try {
                r.put(new JSONObject()
                    .put("id", e.id)
                    .put("cuando", e.cuando)
                    .put("titulo", e.titulo)
                    .put("texto", e.texto));
            } catch (Exception ignorada) {}
        }
        return r;
    }
}
