/*
 * Tests the Sensores plugin against Robolectric shadows of the sensor, camera and NFC services. It
 * covers availability, magnetic field batches, light readings, NFC tag reading in reader mode, and
 * the torch. Devices are registered through the shared sensores and camaras fields, before
 * Pagina.abrir or before the start call that needs them. Several tests also check that pausing the
 * activity releases listeners or the game's torch, and that resuming restores them.
 */
package com.welnorex.learning.sensores;

import static com.welnorex.learning.Aparato.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.welnorex.learning.Pagina;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SensoresPluginTest {

    private final SensorManager sensores = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    private final CameraManager camaras = app().getSystemService(CameraManager.class);

    private Sensor sensor(int tipo) {
        Sensor s = ShadowSensor.newInstance(tipo);
        shadowOf(sensores).addSensor(s);
        return s;
    }

    private void sentir(Sensor s, float... valores) {
        shadowOf(sensores).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(valores).setTimestamp(2_000_000_000L).build(), s);
        Pagina.correr();
    }

    private void camara(String id, int cara, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, cara);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(camaras).addCamera(id, c);
    }

    /** Un teléfono con NFC, apagado. */
    private static NfcAdapter nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC hardware is present but off until a test enables it through the shadow.
        return NfcAdapter.getDefaultAdapter(app());
    }

    private static JSONObject ultimo(Pagina p, String escucha) {
        List<JSONObject> r = p.respuestas(escucha);
        // Returns the data of the newest event, or null when none arrived.
        return r.isEmpty() ? null : r.get(r.size() - 1).optJSONObject("data");
    }

    @Test
    public void sinNadaNiNfc() {
        Pagina p = Pagina.abrir();
        // The exact string also fixes the key order; with nothing registered every entry is false
        // or "no".
        assertEquals("{\"magnetometro\":false,\"acelerometro\":false,\"luz\":false,\"nfc\":\"no\",\"linterna\":false}",
            p.llamar("Sensores", "disponibilidad", null).toString());
        assertEquals("este telefono no trae NFC",
            p.llamar("Sensores", "nfcIniciar", null).optJSONObject("error").optString("message"));
    }

    @Test
    public void disponibilidadDeLoQueTrae() {
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_LIGHT);
        NfcAdapter nfc = nfc();
        camara("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        Pagina p = Pagina.abrir();
        // The adapter exists but is off, so "apagado". The torch counts as available from a front
        // camera with a flash.
        assertEquals("{\"magnetometro\":true,\"acelerometro\":false,\"luz\":true,\"nfc\":\"apagado\",\"linterna\":true}",
            p.llamar("Sensores", "disponibilidad", null).toString());
        shadowOf(nfc).setEnabled(true);
        assertEquals("si", p.llamar("Sensores", "disponibilidad", null).optString("nfc"));
    }

    @Test
    public void campoEnLotesQueParanConLaPausaYAlDetener() {
        Pagina p = Pagina.abrir();
        // The default true in optBoolean means that only an explicit success false passes.
        assertFalse(p.llamar("Sensores", "iniciarCampo", null).optBoolean("success", true));
        Sensor mag = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rate is held between 5 and 200 Hz: 1 becomes 5 and 1000 becomes 200.
        assertEquals(5, p.llamar("Sensores", "iniciarCampo", "{\"hz\":1}").optInt("hz"));
        assertEquals(200, p.llamar("Sensores", "iniciarCampo", "{\"hz\":1000}").optInt("hz"));
        String campo = p.escuchar("Sensores", "campo");
        sentir(mag, 1, 2, 3);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        sentir(mag, 4, 5, 6);
        // The two readings, 50 ms apart, arrive flattened in one "campo" event, four numbers each.
        assertEquals("[2,1,2,3,2,4,5,6]", ultimo(p, campo).optJSONArray("m").toString());

        // Pausing must unregister the field listener, and resuming registers it again.
        p.control.pause();
        assertTrue(shadowOf(sensores).getListeners().isEmpty());
        p.control.resume();
        assertEquals(1, shadowOf(sensores).getListeners().size());
        p.llamar("Sensores", "detenerCampo", null);
        assertTrue(shadowOf(sensores).getListeners().isEmpty());
    }

    @Test
    public void luzHastaDetenerla() {
        Pagina p = Pagina.abrir();
        assertFalse(p.llamar("Sensores", "iniciarLuz", null).optBoolean("success", true));
        Sensor luz = sensor(Sensor.TYPE_LIGHT);
        p.llamar("Sensores", "iniciarLuz", null);
        String escucha = p.escuchar("Sensores", "luz");
        sentir(luz, 320f);
        // lux is 320, and t reads 2 for the 2_000_000_000 ns timestamp.
        assertEquals("{\"lux\":320,\"t\":2}", ultimo(p, escucha).toString());
        p.llamar("Sensores", "detenerLuz", null);
        sentir(luz, 10f);
        // The reading sent after detenerLuz is not delivered, so only one event remains.
        assertEquals(1, p.respuestas(escucha).size());
    }

    private static NdefRecord texto(int estado, String idioma, byte[] texto) {
        // Builds an NDEF Text payload as the NFC Forum Text record lays it out: a status byte,
        // then the ASCII language code, then the text bytes. Status 0x02 means UTF-8 with a
        // two-byte language code.
        byte[] carga = new byte[1 + idioma.length() + texto.length];
        carga[0] = (byte) estado;
        System.arraycopy(idioma.getBytes(StandardCharsets.US_ASCII), 0, carga, 1, idioma.length());
        System.arraycopy(texto, 0, carga, 1 + idioma.length(), texto.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], carga);
    }

    private static Tag etiqueta(NdefRecord... registros) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(registros));
        ndef.putInt("ndefmaxlength", 512);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // The NDEF extras hold the message, and the id bytes 0xAB 0x01 should come out as "ab01".
        return Tag.createMockTag(new byte[] {(byte) 0xAB, 0x01},
            new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
    }

    @Test
    public void nfcLeeIdTextoYUri() {
        NfcAdapter nfc = nfc();
        Pagina p = Pagina.abrir();
        assertEquals("el NFC esta apagado: se prende en Ajustes",
            p.llamar("Sensores", "nfcIniciar", null).optJSONObject("error").optString("message"));
        shadowOf(nfc).setEnabled(true);
        p.llamar("Sensores", "nfcIniciar", null);
        assertTrue(shadowOf(nfc).isInReaderMode());
        String escucha = p.escuchar("Sensores", "etiqueta");

        // 250 "ñ" take 500 UTF-8 bytes; the first text record is kept and cut to 200 characters,
        // while the URI record fills "uri".
        String largo = "ñ".repeat(250);
        shadowOf(nfc).dispatchTagDiscovered(etiqueta(NdefRecord.createUri("https://ejemplo.com/a"),
            texto(0x02, "es", largo.getBytes(StandardCharsets.UTF_8)), texto(0x02, "en", new byte[] {'x'})));
        Pagina.correr();
        JSONObject leida = ultimo(p, escucha);
        assertEquals("ab01", leida.optString("id"));
        assertEquals(largo.substring(0, 200), leida.optString("texto"));
        assertEquals("https://ejemplo.com/a", leida.optString("uri"));
        // UTF-16 con el bit 7; el bit 6 no cuenta para el largo del idioma
        shadowOf(nfc).dispatchTagDiscovered(etiqueta(texto(0xC2, "es", "Hola".getBytes(StandardCharsets.UTF_16))));
        Pagina.correr();
        assertEquals("Hola", ultimo(p, escucha).optString("texto"));

        p.llamar("Sensores", "nfcDetener", null);
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void linternaDeLaCamaraDeAtrasYSoloSeApagaLaDelJuego() throws Exception {
        Pagina p = Pagina.abrir();
        // With no camera the torch cannot start.
        assertFalse(p.llamar("Sensores", "iniciarLinterna", null).optBoolean("success", true));
        camara("0", CameraCharacteristics.LENS_FACING_FRONT, false);
        camara("1", CameraCharacteristics.LENS_FACING_FRONT, true);
        camara("2", CameraCharacteristics.LENS_FACING_BACK, true);
        // Of the three cameras, the back one with a flash, "2", is chosen.
        p.llamar("Sensores", "iniciarLinterna", null);
        String escucha = p.escuchar("Sensores", "linterna");
        p.llamar("Sensores", "fijarLinterna", "{\"encendida\":true}");
        assertTrue(shadowOf(camaras).getTorchMode("2"));
        assertEquals("{\"encendida\":true,\"disponible\":true}", ultimo(p, escucha).toString());
        p.control.pause();
        // Pausing turns off the torch the game lit.
        assertFalse(shadowOf(camaras).getTorchMode("2"));

        p.control.resume();
        camaras.setTorchMode("2", true);
        p.control.pause();
        // A torch lit outside the game is left on at pause.
        assertTrue(shadowOf(camaras).getTorchMode("2"));

        shadowOf(camaras).removeCamera("2");
        p.control.resume();
        p.llamar("Sensores", "iniciarLinterna", null);
        p.llamar("Sensores", "fijarLinterna", "{\"encendida\":true}");
        // With the back camera gone, the front camera with a flash, "1", is used.
        assertTrue(shadowOf(camaras).getTorchMode("1"));
    }

    @Test
    public void linternaDelJuegoSinIniciarSeApagaEnLaPausaYVuelve() {
        camara("0", CameraCharacteristics.LENS_FACING_BACK, true);
        Pagina p = Pagina.abrir();
        // fijarLinterna works without iniciarLinterna; pause turns it off and resume relights it.
        p.llamar("Sensores", "fijarLinterna", "{\"encendida\":true}");
        p.control.pause();
        assertFalse(shadowOf(camaras).getTorchMode("0"));
        p.control.resume();
        assertTrue(shadowOf(camaras).getTorchMode("0"));
    }
}
