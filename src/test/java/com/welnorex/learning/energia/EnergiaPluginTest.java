/*
 * Checks the JavaScript object that the bridge WebView exposes as "MordelonaEnergia". It reads
 * thermal status and power save mode from the shadow PowerManager. The test calls its methods by
 * reflection, by name only, and sets the shadow values before calling them.
 */
package com.welnorex.learning.energia;

import static com.welnorex.learning.Aparato.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.welnorex.learning.Pagina;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnergiaPluginTest {

    @Test
    public void mordelonaEnergiaLeeElPowerManager() throws Exception {
        Pagina p = Pagina.abrir();
        PowerManager energia = app().getSystemService(PowerManager.class);
        shadowOf(energia).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(energia).setIsPowerSaveMode(true);
        // The interface is fetched by its registered name, so renaming it on the Java side breaks
        // the page and this test.
        Object js = shadowOf(p.actividad.getBridge().getWebView()).getJavascriptInterface("MordelonaEnergia");
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, js.getClass().getMethod("estadoTermico").invoke(js));
        assertEquals(true, js.getClass().getMethod("ahorroDeEnergia").invoke(js));
        // JUnit's float assertEquals treats NaN as equal to NaN, so this passes only when
        // holguraTermica returns NaN here.
        assertEquals(Float.NaN, (float) js.getClass().getMethod("holguraTermica").invoke(js), 0f);
    }
}
