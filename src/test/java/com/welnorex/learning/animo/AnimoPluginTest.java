/*
 * Exercises the Animo plugin end to end through the page bridge and simulated alarms, permissions
 * and notifications. Before each test the foreground flags are reset and the local time is set to
 * 18:30 (minute 1110); after each test the time zone is restored. The tests cover sync, status,
 * the forced face, the permission request, the test notification, alarm firing with its
 * deduplication and lateness limits, rescheduling after system broadcasts, the launcher-icon grace
 * period and the one-hour window of UltimoAviso.
 */
package com.welnorex.learning.animo;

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
import com.welnorex.learning.Pagina;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnimoPluginTest {

    /**
     * Message lists keyed by "tarde" and "noche"; {racha} and {siguiente} are filled in when a
     * notification is built.
     */
    private static final String MENSAJES =
        "\"mensajes\":{\"tarde\":[{\"t\":\"Hola {racha}\",\"x\":\"Ya van {siguiente}\"}],\"noche\":[{\"t\":\"Noche\"}]}";

    @Before
    public void aLas1830() {
        PrimerPlano.visible = false;
        PrimerPlano.salida = 0;
        PrimerPlano.trasElBloqueo = false;
        // 18 * 60 + 30 = 1110, which is between the 17:00 and 20:00 face boundaries.
        Aparato.horaLocal(18 * 60 + 30);
    }

    @After
    public void zonaDeSiempre() {
        // Undoes the zone that horaLocal forced.
        TimeZone.setDefault(null);
    }

    @Test
    public void sincronizarGuardaQuitaElAvisoYProgramaElMomento() {
        Aparato.permitirAvisos();
        Pagina p = Pagina.abrir();
        // The first sync stores messages and a streak of 3, so probarAviso then has something to
        // publish.
        p.llamar("Animo", "sincronizar", "{\"racha\":3," + MENSAJES + "}");
        assertTrue(p.llamar("Animo", "probarAviso", null).optBoolean("publicado"));

        // Reporting today as the last day removes the visible notification and makes the face
        // emocionado; with iconoVivo false, the icon that should be shown is the classic one.
        JSONObject r = p.llamar("Animo", "sincronizar",
            "{\"ultimoDia\":\"" + EstadoAnimo.hoy() + "\",\"racha\":4,\"iconoVivo\":false," + MENSAJES + "}");
        assertNull(aviso(Avisos.ID));
        assertEquals("emocionado", r.optString("cara"));
        assertEquals("clasico", r.optString("iconoQueToca"));
        assertEquals(4, EstadoAnimo.leer(app()).racha);
        ShadowAlarmManager.ScheduledAlarm a = alarma(AnimoAlarma.ACCION);
        // From minute 1110 the next moment scheduled is 1200, that is 20:00.
        assertEquals(1200, shadowOf(a.operation).getSavedIntent().getIntExtra("momento", -1));
        Calendar cuando = Calendar.getInstance();
        cuando.setTimeInMillis(a.triggerAtTime);
        // Hour and second are combined, so this expects hour 20 and second 20; minutes are not
        // compared.
        assertEquals(20 * 3600 + 20, cuando.get(Calendar.HOUR_OF_DAY) * 3600 + cuando.get(Calendar.SECOND));
    }

    @Test
    public void estadoYCaraForzada() {
        Pagina p = Pagina.abrir();
        JSONObject e = p.llamar("Animo", "estado", null);
        // At 1110 the face by time is preocupado, while the icon stays relajado until changed and
        // the notification permission is still at prompt.
        assertEquals("preocupado", e.optString("cara"));
        assertEquals("relajado", e.optString("icono"));
        assertEquals("preocupado", e.optString("iconoQueToca"));
        assertTrue(e.optBoolean("avisos") && e.optBoolean("iconoVivo"));
        assertEquals("prompt", e.optString("permiso"));

        assertEquals("angustiado", p.llamar("Animo", "forzarCara", "{\"cara\":\"angustiado\"}").optString("cara"));
        assertEquals("angustiado", p.llamar("Animo", "estado", null).optString("cara"));
        // An unknown face name leaves the time-based face in place.
        assertEquals("preocupado", p.llamar("Animo", "forzarCara", "{\"cara\":\"otra\"}").optString("cara"));
    }

    @Test
    public void pedirAvisosContestaTrasElPermiso() {
        Pagina p = Pagina.abrir();
        String id = p.enviar("Animo", "pedirAvisos", null);
        // The call stays pending until the permission result arrives.
        assertTrue(p.respuestas(id).isEmpty());
        int pedido = shadowOf(p.actividad).getLastRequestedPermission().requestCode;
        Aparato.permitirAvisos();
        p.actividad.onRequestPermissionsResult(pedido, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Pagina.correr();
        assertEquals("granted", p.respuestas(id).get(0).optJSONObject("data").optString("permiso"));
    }

    @Test
    public void probarAvisoPublicaConLosMensajesGuardados() {
        Aparato.permitirAvisos();
        Pagina p = Pagina.abrir();
        // With no stored messages there is nothing to publish.
        assertFalse(p.llamar("Animo", "probarAviso", null).optBoolean("publicado"));
        p.llamar("Animo", "sincronizar", "{" + MENSAJES + "}");
        JSONObject r = p.llamar("Animo", "probarAviso", null);
        assertTrue(r.optBoolean("publicado"));
        assertEquals("tarde", r.optString("clave"));
        Notification n = aviso(Avisos.ID);
        // With streak 0, {racha} becomes "0 días" and {siguiente} becomes "1 día".
        assertEquals("Hola 0 días", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ya van 1 día", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
    }

    @Test
    public void laAlarmaAvisaUnaVezYReprograma() {
        Aparato.permitirAvisos();
        Pagina p = Pagina.abrir();
        p.llamar("Animo", "sincronizar", "{" + MENSAJES + "}");
        // The activity goes to the background before the alarm fires.
        p.control.pause().stop();

        Aparato.disparar(AnimoAlarma.ACCION);
        // The 20:00 alarm picks the night message and schedules the next alarm.
        assertEquals("Noche", aviso(Avisos.ID).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(alarma(AnimoAlarma.ACCION));
        // otro dentro de la hora no sale
        Avisos.quitar(app());
        // A second firing within the hour is suppressed even after the first notification was
        // removed.
        Aparato.disparar(AnimoAlarma.ACCION);
        assertNull(aviso(Avisos.ID));
        // ni uno que llega más de 90 minutos tarde
        app().getSharedPreferences("avisos_app", 0).edit().clear().commit();
        // An alarm whose scheduled time was 91 minutes ago posts nothing.
        app().sendBroadcast(new Intent(app(), AnimoAlarma.class).setAction(AnimoAlarma.ACCION)
            .putExtra("momento", Animo.AVISO_TARDE).putExtra("programada", System.currentTimeMillis() - 91 * 60_000L));
        Pagina.correr();
        assertNull(aviso(Avisos.ID));
        // ICONO, pasada la gracia, solo pone el icono
        Aparato.quitarAlarmas();
        // 30 minutes after going to the background the grace period is over, so the icon alarm
        // switches the icon without scheduling a message alarm.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        app().sendBroadcast(new Intent(app(), AnimoAlarma.class).setAction(AnimoAlarma.ACCION_ICONO));
        Pagina.correr();
        assertEquals("preocupado", IconoVivo.actual(app()));
        assertNull(alarma(AnimoAlarma.ACCION));
    }

    @Test
    public void arranqueReprogramaSiHuboMensajes() {
        String[] acciones = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED};
        app().sendBroadcast(new Intent(acciones[0]));
        Pagina.correr();
        // Without stored messages the boot broadcast schedules nothing.
        assertNull(alarma(AnimoAlarma.ACCION));
        // Any stored messages, even an empty object, make each of the four broadcasts schedule the
        // next alarm.
        EstadoAnimo.prefs(app()).edit().putString("mensajes", "{}").commit();
        for (String accion : acciones) {
            Aparato.quitarAlarmas();
            app().sendBroadcast(new Intent(accion));
            Pagina.correr();
            assertNotNull(accion, alarma(AnimoAlarma.ACCION));
        }
    }

    @Test
    public void elIconoCambiaTrasLaGraciaYConCaraForzadaAlMomento() throws Exception {
        Pagina p = Pagina.abrir();
        p.control.pause().stop();
        assertNotNull(alarma(AnimoAlarma.ACCION_ICONO));
        // Twenty-nine minutes is still inside the grace period, so the icon keeps relajado; one
        // more minute changes it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        Aparato.disparar(AnimoAlarma.ACCION_ICONO);
        assertEquals("relajado", IconoVivo.actual(app()));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Aparato.disparar(AnimoAlarma.ACCION_ICONO);
        assertEquals("preocupado", IconoVivo.actual(app()));
        PackageManager pm = app().getPackageManager();
        for (String cara : new String[] {"clasico", "relajado", "atento", "preocupado", "angustiado", "emocionado"}) {
            // Each face's component must exist, since this call throws if it does not; only the
            // current face, preocupado, may be both current and enabled.
            pm.getActivityInfo(IconoVivo.componente(app(), cara), PackageManager.MATCH_DISABLED_COMPONENTS);
            assertEquals(cara.equals("preocupado"), IconoVivo.actual(app()).equals(cara)
                && pm.getComponentEnabledSetting(IconoVivo.componente(app(), cara)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }

        p.control.restart().resume();
        // Returning to the foreground cancels the pending icon alarm.
        assertNull(alarma(AnimoAlarma.ACCION_ICONO));
        p.llamar("Animo", "forzarCara", "{\"cara\":\"emocionado\"}");
        p.control.pause().stop();
        // A forced face is applied to the icon as soon as the app goes to the background, with no
        // grace period.
        assertEquals("emocionado", IconoVivo.actual(app()));
    }

    @Test
    public void ultimoAvisoRecienteAunConElRelojAtrasado() {
        long ahora = System.currentTimeMillis();
        assertFalse(UltimoAviso.reciente(app(), ahora));
        UltimoAviso.marcar(app(), UltimoAviso.ANIMO);
        // The window reaches just under an hour in both directions: 59 minutes later is recent and
        // 61 is not.
        assertTrue(UltimoAviso.reciente(app(), ahora + 59 * 60_000L));
        assertFalse(UltimoAviso.reciente(app(), ahora + 61 * 60_000L));
        // A clock set 10 minutes back still counts as recent; 61 minutes back does not.
        assertTrue(UltimoAviso.reciente(app(), ahora - 10 * 60_000L));
        assertFalse(UltimoAviso.reciente(app(), ahora - 61 * 60_000L));
    }
}
