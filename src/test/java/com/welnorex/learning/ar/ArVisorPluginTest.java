/*
 * Checks the ArVisor plugin through the Pagina harness. "disponible" answers no, instalar or listo
 * from the AR camera feature and the ARCore package registered on the shadow PackageManager.
 * "abrir" refuses a path with a ".." segment and starts no activity. For a good path it starts
 * ArVisorActivity carrying the accepted extras and leaving out a rejected "voz". telefonoConAr
 * changes package manager state that lasts for the rest of the test, so the order of its calls
 * matters.
 */
package com.welnorex.learning.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnorex.learning.Pagina;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArVisorPluginTest {

    /** Un teléfono con la cámara de AR, y ARCore instalado si se pide. */
    static void telefonoConAr(boolean instalado) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature("android.hardware.camera.ar", true);
        // Registering a PackageInfo under the ARCore package name is what lets a lookup of that
        // package succeed; without it the phone reads as supported but not installed.
        if (instalado) {
            PackageInfo arcore = new PackageInfo();
            arcore.packageName = "com.google.ar.core";
            shadowOf(pm).installPackage(arcore);
        }
    }

    @Test
    public void disponibleSegunElTelefono() {
        Pagina p = Pagina.abrir();
        // No feature has been set yet, so the phone has no AR camera.
        assertEquals("no", p.llamar("ArVisor", "disponible", null).optString("estado"));
        telefonoConAr(false);
        // Feature on, package missing: the plugin asks for an install.
        assertEquals("instalar", p.llamar("ArVisor", "disponible", null).optString("estado"));
        telefonoConAr(true);
        // The second call sets the feature again and now also installs the package, giving listo.
        assertEquals("listo", p.llamar("ArVisor", "disponible", null).optString("estado"));
    }

    @Test
    public void abrirRevisaLaRutaYPasaLosExtras() {
        Pagina p = Pagina.abrir();
        JSONObject mal = p.llamar("ArVisor", "abrir", "{\"ruta\":\"public/modelos/../x/modelo.glb\"}");
        assertFalse(mal.optBoolean("success"));
        assertNull(shadowOf(p.actividad).getNextStartedActivity());

        p.llamar("ArVisor", "abrir", "{\"ruta\":\"public/modelos/perro/modelo_ar.glb\",\"nombre\":\"Perro\","
            + "\"escalaReal\":1.8,\"sonido\":true,\"musica\":\"public/audio/level-up.mp3\","
            + "\"voz\":\"/etc/passwd\"}");
        Intent i = shadowOf(p.actividad).getNextStartedActivity();
        assertEquals(ArVisorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("public/modelos/perro/modelo_ar.glb", i.getStringExtra("ruta"));
        assertEquals("Perro", i.getStringExtra("nombre"));
        // A delta of 0 demands that 1.8 arrives as exactly the float 1.8f.
        assertEquals(1.8f, i.getFloatExtra("escalaReal", 0f), 0f);
        assertEquals(true, i.getBooleanExtra("sonido", false));
        assertEquals("public/audio/level-up.mp3", i.getStringExtra("musica"));
        assertFalse(i.hasExtra("voz"));
    }
}
