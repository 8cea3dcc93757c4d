package com.welnorex.learning;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.welnorex.learning.animo.AnimoPlugin;
import com.welnorex.learning.animo.IconoVivo;
import com.welnorex.learning.animo.PrimerPlano;
import com.welnorex.learning.ar.ArVisorPlugin;
import com.welnorex.learning.energia.EnergiaPlugin;
import com.welnorex.learning.llamadas.LlamadasPlugin;
import com.welnorex.learning.sensores.SensoresPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Los plugins propios se registran antes de super.onCreate, que es donde se arma el bridge.
        registerPlugin(AnimoPlugin.class);
        registerPlugin(LlamadasPlugin.class);
        registerPlugin(ArVisorPlugin.class);
        registerPlugin(SensoresPlugin.class);
        registerPlugin(EnergiaPlugin.class);
        super.onCreate(savedInstanceState);
        limitarRefrescoA60Hz();
    }

    // Pide al sistema una tasa de refresco preferida de 60 Hz para esta ventana.
    private void limitarRefrescoA60Hz() {
        Window ventana = getWindow();
        if (ventana == null) {
            return;
        }
        WindowManager.LayoutParams atributos = ventana.getAttributes();
        atributos.preferredRefreshRate = 60f;
        ventana.setAttributes(atributos);
    }

    // La pagina recibe un evento de ventana al pausarse y al volver la actividad.
    @Override
    public void onPause() {
        super.onPause();
        avisarALaPagina("mordelona:pausa");
    }

    @Override
    public void onResume() {
        super.onResume();
        avisarALaPagina("mordelona:vuelve");
    }

    private void avisarALaPagina(String evento) {
        try {
            Bridge puente = getBridge();
            WebView pagina = puente == null ? null : puente.getWebView();
            if (pagina != null) {
                pagina.evaluateJavascript("window.dispatchEvent(new Event('" + evento + "'))", null);
            }
        } catch (RuntimeException ignorada) { }
    }

    // Marca si la app esta en primer plano y pone el icono al dia al entrar y al salir.
    @Override
    public void onStart() {
        super.onStart();
        PrimerPlano.visible = true;
        IconoVivo.alVolver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrimerPlano.visible = false;
        IconoVivo.alSalir(this);
    }
}
