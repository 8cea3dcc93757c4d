package com.welnorex.learning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** La página web de la app, tal como llama al puente de Capacitor bajo Robolectric. */
public final class Pagina {

    /** Guarda cada script que el puente manda a la página, no solo el último. */
    @Implements(WebView.class)
    public static class WebViewQueGraba extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> control;
    public final MainActivity actividad;
    private int siguiente = 0;

    private Pagina(ActivityController<MainActivity> control) {
        this.control = control;
        this.actividad = control.get();
    }

    /** Arranca MainActivity (con el intent dado, o el del lanzador) hasta que está a la vista. */
    public static Pagina abrir(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        WebViewQueGraba.SCRIPTS.clear();
        Pagina p = new Pagina(Robolectric.buildActivity(MainActivity.class, intent).setup());
        p.correr();
        return p;
    }

    public static Pagina abrir() {
        return abrir(null);
    }

    /** Vacía los hilos de fondo y el principal, unas cuantas veces. */
    public static void correr() {
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public List<String> scripts() {
        return WebViewQueGraba.SCRIPTS;
    }

    /** Manda la llamada como la página y devuelve su id de respuesta. */
    public String enviar(String plugin, String metodo, String opciones) {
        String id = "c" + (++siguiente);
        try {
            JSONObject m = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", metodo)
                .put("options", new JSONObject(opciones == null ? "{}" : opciones));
            Object puente = shadowOf(actividad.getBridge().getWebView()).getJavascriptInterface("androidBridge");
            puente.getClass().getMethod("postMessage", String.class).invoke(puente, m.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        correr();
        return id;
    }

    /** Cada respuesta o evento que llegó a la página para ese id, en orden. */
    public List<JSONObject> respuestas(String id) {
        List<JSONObject> r = new ArrayList<>();
        String prefijo = "window.Capacitor.fromNative(";
        for (String s : scripts()) {
            if (!s.startsWith(prefijo)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(prefijo.length(), s.length() - 1));
                if (id.equals(o.optString("callbackId"))) r.add(o);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return r;
    }

    /** Llama y devuelve la respuesta: data si salió bien, el objeto entero si no. */
    public JSONObject llamar(String plugin, String metodo, String opciones) {
        List<JSONObject> r = respuestas(enviar(plugin, metodo, opciones));
        if (r.isEmpty()) throw new AssertionError("sin respuesta de " + plugin + "." + metodo);
        JSONObject o = r.get(r.size() - 1);
        return o.optBoolean("success") ? o.optJSONObject("data") : o;
    }

    /** Se suscribe al evento y devuelve el id por el que llegan. */
    public String escuchar(String plugin, String evento) {
        return enviar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }
}
