package com.welnorex.learning.energia;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Expone a la webview el estado térmico y de ahorro de energía del teléfono:
//
//   MordelonaEnergia.
//     estadoTermico()   -> PowerManager.getCurrentThermalStatus()
//     holguraTermica()  -> PowerManager.getThermalHeadroom(10)
//     ahorroDeEnergia() -> PowerManager.isPowerSaveMode()
//
// SOLO LEE: no cambia nada del sistema.
//
// getThermalHeadroom exige API 30 y getCurrentThermalStatus API 29; en
// versiones menores se devuelve -1.
@CapacitorPlugin(name = "Energia")
public class EnergiaPlugin extends Plugin {

    @Override
    public void load() {
        getBridge().getWebView().addJavascriptInterface(
            new Termometro(getContext()), "MordelonaEnergia"
        );
    }

    // Puente Java->JS.
    private static final class Termometro {
        private final PowerManager energia;

        Termometro(Context contexto) {
            // Keeps the application context's service, so the bridge never holds an activity
            // alive.
            energia = (PowerManager) contexto
                .getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        }

        @JavascriptInterface
        public int estadoTermico() {
            // -1 means "not available", because real thermal status values start at 0.
            if (energia == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
            return energia.getCurrentThermalStatus();
        }

        @JavascriptInterface
        public float holguraTermica() {
            if (energia == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return -1f;
            // Pronóstico a 10 s.
            return energia.getThermalHeadroom(10);
        }

        @JavascriptInterface
        public boolean ahorroDeEnergia() {
            // Without the service, power saving reads as off.
            return energia != null && energia.isPowerSaveMode();
        }
    }
}
