/*
 * Opens the app's main page under Robolectric and checks its startup: the foreground flag, a 60 Hz
 * preferred refresh rate, the Animo status, the five registered plugins, and the pause and resume
 * events sent to the page as scripts.
 */
package com.welnorex.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnorex.learning.animo.PrimerPlano;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYSusPlugins() {
        Pagina p = Pagina.abrir();
        assertTrue(PrimerPlano.visible);
        assertEquals(60f, p.actividad.getWindow().getAttributes().preferredRefreshRate, 0f);
        JSONObject estado = p.llamar("Animo", "estado", null);
        assertEquals("relajado", estado.optString("icono"));
        // Each listed plugin must be registered with the Capacitor bridge; the name is the failure
        // message.
        for (String plugin : new String[] {"Animo", "Llamadas", "ArVisor", "Sensores", "Energia"}) {
            assertTrue(plugin, p.actividad.getBridge().getPlugin(plugin) != null);
        }

        p.control.pause();
        List<String> js = p.scripts();
        // js is the same live list the bridge keeps appending to, so after resume its last entry
        // is already the new event.
        assertEquals("window.dispatchEvent(new Event('mordelona:pausa'))", js.get(js.size() - 1));
        p.control.resume();
        assertEquals("window.dispatchEvent(new Event('mordelona:vuelve'))", js.get(js.size() - 1));
        p.control.pause().stop();
        // Pausing and stopping the activity clears the foreground flag.
        assertFalse(PrimerPlano.visible);
    }
}
