/*
 * Tests the Llamadas plugin end to end on Robolectric. Covered: scheduling one alarm for the
 * nearest future agenda entry, reporting state and notification permission, posting the test
 * notice, and turning taps or launch intents into "llamadaTocada" events. Also covered: an alarm
 * broadcast posting a notice and rescheduling, system time and boot broadcasts rescheduling, and
 * the memory of recently delivered ids. Each test starts at a fixed 10:00 local time with ahora
 * read after it, and every agenda time is relative to ahora.
 */
package com.welnorex.learning.llamadas;

import static com.welnorex.learning.Aparato.alarma;
import static com.welnorex.learning.Aparato.app;
import static com.welnorex.learning.Aparato.aviso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welnorex.learning.Aparato;
import com.welnorex.learning.MainActivity;
import com.welnorex.learning.Pagina;
import com.welnorex.learning.animo.PrimerPlano;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LlamadasPluginTest {

    /**
     * Read after the clock is fixed, so agenda offsets and the expected "proxima" share one base.
     */
    private long ahora;

    @Before
    public void aLasDiez() {
        // A static flag outlives each test in the same JVM, so it is cleared to keep the app from
        // counting as on screen.
        PrimerPlano.visible = false;
        Aparato.horaLocal(10 * 60);
        ahora = System.currentTimeMillis();
    }

    @After
    public void zonaDeSiempre() {
        // Resets the JVM default TimeZone so a zone set during a test does not carry over to the
        // next one.
        TimeZone.setDefault(null);
    }

    /** Beto en dos horas, Ana en enMs y una ya pasada. */
    private String agenda(long enMs) {
        // The third entry is one millisecond in the past, so scheduling is expected to drop it.
        return "{\"activas\":true,\"agenda\":[{\"id\":\"b\",\"cuando\":" + (ahora + 2 * 3600_000L) + ",\"titulo\":\"Beto\"},"
            + "{\"id\":\"a\",\"cuando\":" + (ahora + enMs) + ",\"titulo\":\"Ana\",\"texto\":\"Hola\"},"
            + "{\"id\":\"vieja\",\"cuando\":" + (ahora - 1) + ",\"titulo\":\"Vieja\"}]}";
    }

    private static Intent tocar(Notification n) {
        // Rebuilds the intent saved in the notification's content PendingIntent, which is what a
        // tap would deliver; copying it keeps the saved one unchanged.
        return new Intent(shadowOf(n.contentIntent).getSavedIntent());
    }

    @Test
    public void programarEstadoYApagar() {
        Pagina p = Pagina.abrir();
        // With Ana one hour ahead and Vieja past, two entries remain; the nearest is Ana at ahora
        // + 3 600 000 ms, and the alarm carries her id "a".
        JSONObject r = p.llamar("Llamadas", "programar", agenda(3600_000L));
        assertEquals(2, r.optInt("programadas"));
        assertEquals(ahora + 3600_000L, r.optLong("proxima"));
        assertEquals("a", shadowOf(alarma(LlamadaAlarma.ACCION).operation).getSavedIntent().getStringExtra("llamada"));
        JSONObject e = p.llamar("Llamadas", "estado", null);
        assertTrue(e.optBoolean("activas"));
        // Before avisos are allowed the permission reads "prompt".
        assertEquals("prompt", e.optString("permiso"));

        Aparato.permitirAvisos();
        p.llamar("Llamadas", "probarAviso", null);
        // Turning the calls off must also cancel the alarm and withdraw the test notice posted
        // just above.
        r = p.llamar("Llamadas", "programar", "{\"activas\":false}");
        assertEquals(0, r.optInt("programadas"));
        assertNull(alarma(LlamadaAlarma.ACCION));
        assertNull(aviso(AvisoLlamada.ID));
    }

    @Test
    public void pedirPermisoContestaTrasElPermiso() {
        Pagina p = Pagina.abrir();
        // enviar does not wait: the answer only comes after the permission result is fed back and
        // Pagina.correr runs.
        String id = p.enviar("Llamadas", "pedirPermiso", null);
        Aparato.permitirAvisos();
        p.actividad.onRequestPermissionsResult(shadowOf(p.actividad).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Pagina.correr();
        assertEquals("granted", p.respuestas(id).get(0).optJSONObject("data").optString("permiso"));
    }

    @Test
    public void probarAvisoYTocarloConLaAppAbierta() {
        Pagina p = Pagina.abrir();
        // Without notification permission nothing is posted.
        assertFalse(p.llamar("Llamadas", "probarAviso", null).optBoolean("publicado"));
        Aparato.permitirAvisos();
        assertTrue(p.llamar("Llamadas", "probarAviso", null).optBoolean("publicado"));
        Notification n = aviso(AvisoLlamada.ID);
        assertEquals("Contestar", n.actions[0].title.toString());
        assertEquals("Ahora no", n.actions[1].title.toString());

        String escucha = p.escuchar("Llamadas", "llamadaTocada");
        // Two taps on the test notice both reach the page as "prueba", while the two intents for
        // "b" reach it once, giving "prueba prueba b ".
        p.control.newIntent(tocar(n));
        p.control.newIntent(tocar(n));
        p.control.newIntent(new Intent(app(), MainActivity.class).putExtra("llamadaId", "b"));
        p.control.newIntent(new Intent(app(), MainActivity.class).putExtra("llamadaId", "b"));
        Pagina.correr();
        StringBuilder ids = new StringBuilder();
        for (JSONObject ev : p.respuestas(escucha)) ids.append(ev.optJSONObject("data").optString("id")).append(' ');
        assertEquals("prueba prueba b ", ids.toString());
        // Handling the tap also removes the notice.
        assertNull(aviso(AvisoLlamada.ID));
    }

    @Test
    public void tocadaEnUnArranqueEnFrio() {
        Pagina p = Pagina.abrir(new Intent(app(), MainActivity.class).putExtra("llamadaId", "a"));
        assertEquals("a", p.llamar("Llamadas", "tocada", null).optString("id"));
        assertTrue(p.llamar("Llamadas", "tocada", null).isNull("id"));
    }

    @Test
    public void laAlarmaAvisaReprogramaYAhoraNoLoQuita() throws Exception {
        Aparato.permitirAvisos();
        // la de Ana tocaba hace un minuto
        app().getSharedPreferences("llamadas", 0).edit().putBoolean("activas", true)
            .putString("agenda", new JSONObject(agenda(-60_000L)).getJSONArray("agenda").toString()).commit();
        app().sendBroadcast(new Intent(app(), LlamadaAlarma.class).setAction(LlamadaAlarma.ACCION)
            .putExtra("llamada", "a"));
        Pagina.correr();
        Notification n = aviso(AvisoLlamada.ID);
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a", tocar(n).getStringExtra("llamadaId"));
        // After firing for Ana, the next future entry, Beto, holds the alarm.
        assertEquals("b", shadowOf(alarma(LlamadaAlarma.ACCION).operation).getSavedIntent().getStringExtra("llamada"));
        // The second action, "Ahora no", must clear the notice.
        n.actions[1].actionIntent.send();
        Pagina.correr();
        assertNull(aviso(AvisoLlamada.ID));
    }

    @Test
    public void arranqueReprograma() {
        Pagina.abrir().llamar("Llamadas", "programar", agenda(3600_000L));
        for (String accion : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED}) {
            // Alarms are wiped before each broadcast, so a non-null alarm proves that this action
            // rebuilt it from the saved agenda.
            Aparato.quitarAlarmas();
            app().sendBroadcast(new Intent(accion));
            Pagina.correr();
            assertNotNull(accion, alarma(LlamadaAlarma.ACCION));
        }
    }

    @Test
    public void entregarUnaVezRecuerdaLasUltimasDoce() {
        // Thirteen new ids push id0 out of a twelve-long memory: id1 is still remembered and
        // refused, while id0 counts as new again.
        for (int i = 0; i < 13; i++) assertTrue(AgendaLlamadas.entregarUnaVez(app(), "id" + i));
        assertFalse(AgendaLlamadas.entregarUnaVez(app(), "id1"));
        assertTrue(AgendaLlamadas.entregarUnaVez(app(), "id0"));
    }
}
