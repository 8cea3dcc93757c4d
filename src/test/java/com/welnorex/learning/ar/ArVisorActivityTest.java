/*
 * Runs the AR viewer under Robolectric with the choreographer paused, so frames only run when the
 * main looper's clock is advanced. The camera permission is granted and every media file reports a
 * 60-second length. One test places, scales and mutes the model; one checks the error shown when
 * the model fails to load; one walks through the setup failures for permission, ARCore
 * installation and AR support.
 */
package com.welnorex.learning.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welnorex.learning.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ArVisorActivityTest {

    @Before
    public void telefono() {
        // Los cuadros corren solo cuando el reloj avanza.
        ShadowChoreographer.setPaused(true);
        ArVisorPluginTest.telefonoConAr(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Giving each source a 60000 ms length lets preparar's prepare succeed, so the music
        // player exists.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    private static ActivityController<ArVisorActivity> abrir(String ruta) {
        // escalaReal 2 makes the real-size button visible; there is no "voz" extra, so only music
        // is prepared.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ArVisorActivity.class)
            .putExtra("ruta", ruta).putExtra("nombre", "Perro").putExtra("escalaReal", 2f)
            .putExtra("sonido", true).putExtra("musica", "public/audio/focus-flow.mp3");
        ActivityController<ArVisorActivity> c = Robolectric.buildActivity(ArVisorActivity.class, i).setup();
        // Advancing 100 ms lets the model load finish and runs frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    private static String texto(ArVisorActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void colocaEscalaYSuena() {
        ArVisorActivity a = abrir("public/modelos/prueba/modelo.glb").get();
        assertEquals("Perro", texto(a, R.id.arTitulo));
        assertEquals(View.GONE, a.findViewById(R.id.arCargando).getVisibility());
        // No plane is under the centre point, so the visor keeps searching.
        assertEquals(a.getString(R.string.ar_buscando), texto(a, R.id.arInstruccion));

        // Placing in front needs no plane, only a tracking camera and a loaded model.
        a.findViewById(R.id.arAlFrente).performClick();
        assertNotNull(a.nodo.getRenderable());
        a.findViewById(R.id.arMas).performClick();
        assertEquals(1.25f, a.nodo.getLocalScale().x, 1e-6);
        a.findViewById(R.id.arMenos).performClick();
        a.findViewById(R.id.arMenos).performClick();
        // 1.25 divided by 1.25 twice gives 0.8.
        assertEquals(0.8f, a.nodo.getLocalScale().x, 1e-6);
        a.findViewById(R.id.arReal).performClick();
        // The real-size button sets exactly the escalaReal extra.
        assertEquals(2f, a.nodo.getLocalScale().x, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A frame after placement switches the text to ar_listo.
        assertEquals(a.getString(R.string.ar_listo), texto(a, R.id.arInstruccion));

        // Sound was on from the intent, so onResume started the music.
        assertTrue(a.musica.isPlaying());
        a.findViewById(R.id.arSonido).performClick();
        assertFalse(a.musica.isPlaying());
        assertEquals(R.drawable.ar_ic_sin_sonido, shadowOf(
            ((TextView) a.findViewById(R.id.arSonido)).getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        a.findViewById(R.id.arSonido).performClick();
        assertTrue(a.musica.isPlaying());
    }

    @Test
    public void unModeloQueNoCargaLoDice() {
        // A model path with no file makes the load fail, and the loading label stays visible with
        // the error.
        ArVisorActivity a = abrir("public/modelos/nada/modelo.glb").get();
        assertEquals(a.getString(R.string.ar_error_modelo), texto(a, R.id.arCargando));
        assertEquals(View.VISIBLE, a.findViewById(R.id.arCargando).getVisibility());
    }

    @Test
    public void antesDeArrancarDiceLoQueFalta() {
        String modelo = "public/modelos/prueba/modelo.glb";
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ArVisorActivity a = abrir(modelo).get();
        // With the camera denied, the first arrancarAr asks for it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.ar_sin_permiso), texto(a, R.id.arInstruccion));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(a.getPackageManager()).deletePackage("com.google.ar.core");
        ActivityController<ArVisorActivity> c = abrir(modelo);
        // Without ARCore installed the first resume asks for installation and returns before
        // creating a session.
        assertEquals(a.getString(R.string.ar_espera), texto(c.get(), R.id.arInstruccion));
        c.pause().resume();
        // The second resume no longer prompts; ARCore stays missing, and the visor shows the
        // installation-declined text.
        assertEquals(a.getString(R.string.ar_instalacion_negada), texto(c.get(), R.id.arInstruccion));

        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.camera.ar", false);
        // Without the AR camera feature the session cannot be created, and the visor shows the
        // not-supported text.
        assertEquals(a.getString(R.string.ar_no_soportado), texto(abrir(modelo).get(), R.id.arInstruccion));
    }
}
