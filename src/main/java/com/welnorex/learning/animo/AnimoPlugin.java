package com.welnorex.learning.animo;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;

// El puente con la pagina: guarda la racha y los mensajes para que la alarma sepa que decir
// sin despertar a la webview. Tambien maneja el permiso de avisos y el aviso de prueba.
@CapacitorPlugin(
        name = "Animo",
        permissions = {
                @Permission(alias = "avisos", strings = {Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class AnimoPlugin extends Plugin {

    static final String AVISOS = "avisos";

    // La pagina manda el estado completo de la racha; se guarda y se reprograman las alarmas.
    @PluginMethod
    public void sincronizar(PluginCall call) {
        SharedPreferences.Editor ed = EstadoAnimo.prefs(getContext()).edit();
        String ultimoDia = call.getString("ultimoDia");
        if (Animo.esFecha(ultimoDia)) {
            ed.putString("ultimoDia", ultimoDia);
        } else {
            ed.remove("ultimoDia");
        }
        ed.putInt("racha", Math.max(0, call.getInt("racha", 0)));
        ed.putInt("congeladores", Math.max(0, call.getInt("congeladores", 0)));
        ed.putBoolean("avisos", call.getBoolean("avisos", true));
        ed.putBoolean("iconoVivo", call.getBoolean("iconoVivo", true));
        JSObject mensajes = call.getObject("mensajes");
        if (mensajes != null) {
            ed.putString("mensajes", mensajes.toString());
        }
        ed.putString("ultimaVisita", EstadoAnimo.hoy());
        ed.apply();

        EstadoAnimo e = EstadoAnimo.leer(getContext());
        // ya jugo hoy o apago los avisos: se quita el aviso que este a la vista
        if (e.cumplioHoy() || !e.avisos) {
            Avisos.quitar(getContext());
        }
        Programador.programar(getContext());
        call.resolve(estado(e));
    }

    // El estado tal como lo ve el aparato, para que la pagina pinte sus ajustes.
    @PluginMethod
    public void estado(PluginCall call) {
        call.resolve(estado(EstadoAnimo.leer(getContext())));
    }

    // Pide el permiso de notificaciones, que hace falta desde Android 13.
    @PluginMethod
    public void pedirAvisos(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(estado(EstadoAnimo.leer(getContext())));
            return;
        }
        if (getPermissionState(AVISOS) == PermissionState.GRANTED) {
            call.resolve(estado(EstadoAnimo.leer(getContext())));
            return;
        }
        requestPermissionForAlias(AVISOS, call, "trasPedirAvisos");
    }

    @PermissionCallback
    private void trasPedirAvisos(PluginCall call) {
        call.resolve(estado(EstadoAnimo.leer(getContext())));
    }

    // Publica ya un aviso de prueba con los mensajes guardados.
    @PluginMethod
    public void probarAviso(PluginCall call) {
        EstadoAnimo e = EstadoAnimo.leer(getContext());
        String hoy = EstadoAnimo.hoy();
        // el de la noche si ya jugo hoy; si no, el de la tarde
        int momento = e.cumplioHoy() ? Animo.AVISO_NOCHE : Animo.AVISO_TARDE;
        String clave = Animo.avisoPara(momento, hoy, e.ultimoDia, e.racha, e.congeladores, hoy);
        if (clave == null) {
            // si ese no da aviso, se prueba con el de la mañana
            momento = Animo.AVISO_MANANA;
            clave = Animo.avisoPara(momento, hoy, e.ultimoDia, e.racha, e.congeladores, hoy);
        }
        boolean salio = Avisos.publicar(getContext(), clave, momento, e);
        JSObject r = estado(e);
        r.put("publicado", salio);
        r.put("clave", clave);
        call.resolve(r);
    }

    // Fuerza una cara durante diez minutos; una cara desconocida quita la forzada.
    @PluginMethod
    public void forzarCara(PluginCall call) {
        String cara = call.getString("cara", "");
        SharedPreferences.Editor ed = EstadoAnimo.prefs(getContext()).edit();
        if (cara != null && Arrays.asList(Animo.CARAS).contains(cara)) {
            ed.putString("forzada", cara).putLong("forzadaHasta", System.currentTimeMillis() + 10 * 60_000L);
        } else {
            ed.remove("forzada").remove("forzadaHasta");
        }
        ed.apply();
        call.resolve(estado(EstadoAnimo.leer(getContext())));
    }

    private JSObject estado(EstadoAnimo e) {
        JSObject o = new JSObject();
        o.put("cara", e.caraDeAhora());
        o.put("icono", IconoVivo.actual(getContext()));
        o.put("iconoQueToca", e.iconoQueToca());
        o.put("avisos", e.avisos);
        o.put("iconoVivo", e.iconoVivo);
        o.put("permiso", permiso());
        return o;
    }

    private String permiso() {
        boolean delSistema = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return delSistema ? "granted" : "denied";
        }
        PermissionState s = getPermissionState(AVISOS);
        if (s == PermissionState.GRANTED) {
            // permiso dado pero notificaciones apagadas en el sistema
            return delSistema ? "granted" : "denied";
        }
        // sin estado conocido se informa como "prompt"
        return s == null ? "prompt" : s.toString();
    }
}
