package com.welnorex.learning.llamadas;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Puente JS de las llamadas agendadas: guarda la agenda, programa la
 * alarma, informa el estado y entrega a JS la llamada que se tocó.
 */
@CapacitorPlugin(
    name = "Llamadas",
    permissions = {
        @Permission(alias = LlamadasPlugin.AVISOS,
                    strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public class LlamadasPlugin extends Plugin {

    static final String AVISOS = "avisos";
    static final String EVENTO = "llamadaTocada";

    // Llamada tocada que aún no tenía listener: la recoge tocada().
    private String pendiente = null;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        String id = tomarLlamada(intent);
        if (id == null) return;
        JSObject o = new JSObject();
        o.put("id", id);
        synchronized (this) {
            // With no listener yet, keeps the id for tocada(). With a listener, clears it so the
            // tap is not served twice.
            pendiente = hasListeners(EVENTO) ? null : id;
        }
        // retainUntilConsumed is true, so Capacitor also holds the event until a listener
        // attaches.
        notifyListeners(EVENTO, o, true);
    }

    @Override
    protected void handleOnResume() {
        // Opening or returning to the app removes the call notification.
        AvisoLlamada.quitar(getContext());
    }

    /**
     * Saca el id de la llamada del intent y lo borra de él, para que no se
     * vuelva a entregar. Un id ya entregado no se sirve otra vez.
     */
    private String tomarLlamada(Intent intent) {
        if (intent == null) return null;
        String id = intent.getStringExtra(AvisoLlamada.EXTRA);
        if (id == null || id.isEmpty()) return null;
        // Removes the extra so the same intent cannot hand out the call again.
        intent.removeExtra(AvisoLlamada.EXTRA);
        AvisoLlamada.quitar(getContext());
        // La de prueba no se registra: se repite a gusto.
        if (AvisoLlamada.ID_PRUEBA.equals(id)) return id;
        // An id that was already delivered returns null, so nothing reaches JS.
        if (!AgendaLlamadas.entregarUnaVez(getContext(), id)) return null;
        return id;
    }

    /**
     * Reemplaza la agenda entera y programa la alarma. `agenda` es una
     * lista de {id, cuando, titulo, texto}.
     */
    @PluginMethod
    public void programar(PluginCall call) {
        // A missing or null activas counts as false.
        boolean activas = Boolean.TRUE.equals(call.getBoolean("activas", false));

        List<ReglasLlamadas.Entrada> agenda = new ArrayList<>();
        JSArray lista = call.getArray("agenda");
        if (lista != null) {
            for (int i = 0; i < lista.length(); i++) {
                ReglasLlamadas.Entrada e =
                    AgendaLlamadas.deJson(lista.optJSONObject(i));
                // Skips malformed entries without reporting them.
                if (e != null) agenda.add(e);
            }
        }

        // Saves before LlamadaAlarma.programar, because that reads the agenda back from
        // SharedPreferences, and apply() updates the in-memory copy at once.
        AgendaLlamadas.guardar(getContext(), agenda, activas);
        if (activas) AvisoLlamada.crearCanal(getContext());
        else AvisoLlamada.quitar(getContext());
        LlamadaAlarma.programar(getContext());
        call.resolve(estado());
    }

    @PluginMethod
    public void estado(PluginCall call) {
        call.resolve(estado());
    }

    @PluginMethod
    public void pedirPermiso(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState(AVISOS) != PermissionState.GRANTED) {
            // The result arrives in trasPedirPermiso, which reports the state.
            requestPermissionForAlias(AVISOS, call, "trasPedirPermiso");
            return;
        }
        call.resolve(estado());
    }

    @PermissionCallback
    private void trasPedirPermiso(PluginCall call) {
        call.resolve(estado());
    }

    @PluginMethod
    public void tocada(PluginCall call) {
        String id;
        synchronized (this) {
            // Reads and clears under the same lock as handleOnNewIntent, so a tap is returned at
            // most once.
            id = pendiente;
            pendiente = null;
        }
        JSObject o = new JSObject();
        o.put("id", id == null ? JSONObject.NULL : id);
        call.resolve(o);
    }

    // Publica un aviso de prueba, sin pasar por las reglas de la agenda.
    @PluginMethod
    public void probarAviso(PluginCall call) {
        ReglasLlamadas.Entrada prueba = new ReglasLlamadas.Entrada(
            AvisoLlamada.ID_PRUEBA,
            System.currentTimeMillis(),
            "📞 Así te llega una llamada",
            "Cuando un cliente te llame con la app cerrada, te va a llegar "
                + "un aviso como este. Tócalo para contestar."
        );
        // Calls publicar directly, bypassing motivoParaNoAvisar.
        boolean salio = AvisoLlamada.publicar(getContext(), prueba);
        JSObject r = estado();
        r.put("publicado", salio);
        call.resolve(r);
    }

    private JSObject estado() {
        boolean activas = AgendaLlamadas.activas(getContext());
        // When the calls are off, pendientes is not read, so nothing is pruned and 0 is reported.
        List<ReglasLlamadas.Entrada> pendientes = activas
            ? AgendaLlamadas.pendientes(getContext())
            : new ArrayList<ReglasLlamadas.Entrada>();
        JSObject o = new JSObject();
        o.put("activas", activas);
        o.put("programadas", pendientes.size());
        o.put("proxima", pendientes.isEmpty() ? JSONObject.NULL : pendientes.get(0).cuando);
        o.put("permiso", permiso());
        return o;
    }

    private String permiso() {
        boolean permitidos = AvisoLlamada.permitidos(getContext());
        // Below API 33 there is no runtime permission, so only the system switch and the channel
        // count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return permitidos ? "granted" : "denied";
        PermissionState e = getPermissionState(AVISOS);
        // Reports denied even when the permission is granted, if notifications are disabled or the
        // channel is muted.
        if (e == PermissionState.GRANTED) return permitidos ? "granted" : "denied";
        return e == null ? "prompt" : e.toString();
    }
}
