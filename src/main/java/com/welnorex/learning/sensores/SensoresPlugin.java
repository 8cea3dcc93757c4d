/*
 * Exposes four device sources to the web layer through Capacitor plugin methods: the magnetometer
 * as batched "campo" events, the light sensor as "luz" events, NFC tag reads as "etiqueta" events,
 * and the flash torch state as "linterna" events. Each start method checks the hardware, stops any
 * earlier session of the same kind, then registers a listener, mostly on one background
 * HandlerThread created lazily by arrancarHilo. Boolean flags record what is on, so handleOnPause
 * can release it and handleOnResume can register it again. handleOnDestroy stops everything and
 * ends the thread. Separate torch state ensures only a torch the game lit is switched off when the
 * app leaves the screen.
 */
package com.welnorex.learning.sensores;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Sensores que Capacitor no trae: el magnetómetro, el sensor de luz, la
 * lectura de etiquetas NFC y la linterna del teléfono.
 */
@CapacitorPlugin(name = "Sensores")
public class SensoresPlugin extends Plugin {

    // --- magnetómetro ---
    private static final int HZ_MIN = 5;
    /**
     * Requested rates are clamped into HZ_MIN..HZ_MAX; for example, hz 1000 becomes 200 and hz 1
     * becomes 5.
     */
    private static final int HZ_MAX = 200;
    /** Muestras por lote y tiempo máximo entre envíos. */
    private static final int LOTE_MAX = 64;
    /**
     * A batch is sent once LOTE_MS have passed since the last send, or just before a sample would
     * overflow the LOTE_MAX slots.
     */
    private static final long LOTE_MS = 50L;

    private SensorManager sensores;
    /**
     * One thread serves the sensor listeners and the torch callback; it is created once and ended
     * only in handleOnDestroy, so manejador stays null until some start method runs.
     */
    private HandlerThread hilo;
    private Handler manejador;

    /**
     * Both fields are kept across pauses so handleOnResume knows whether to register the
     * magnetometer again and at which rate.
     */
    private boolean campoPrendido = false;
    private int campoHz = 100;

    /**
     * Flat buffer of LOTE_MAX samples, four doubles each (seconds, x, y, z). It is also the lock
     * guarding enLote and ultimoEnvio, which are touched from the sensor thread and from plugin
     * calls.
     */
    private final double[] lote = new double[LOTE_MAX * 4];
    private int enLote = 0;
    private long ultimoEnvio = 0L;

    /**
     * Runs on the handler thread. When the buffer is full it is flushed before appending; after
     * appending, it is flushed if LOTE_MS have elapsed. At 100 Hz an event arrives every 10 ms, so
     * a batch holds about five samples.
     */
    private final SensorEventListener alCampo = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent ev) {
            // Events with fewer than three values are dropped, so the x, y and z slots are always
            // filled.
            if (ev.values.length < 3) return;
            synchronized (lote) {
                if (enLote >= LOTE_MAX) enviarLote();
                int o = enLote * 4;
                // ev.timestamp is in nanoseconds, and dividing by 1e9 gives seconds. Only the send
                // timing uses elapsedRealtime.
                lote[o]     = ev.timestamp / 1e9; // reloj del sensor, en segundos
                lote[o + 1] = ev.values[0];
                lote[o + 2] = ev.values[1];
                lote[o + 3] = ev.values[2];
                enLote++;
                // elapsedRealtime is in milliseconds, the same unit as LOTE_MS.
                long ahora = SystemClock.elapsedRealtime();
                if (ahora - ultimoEnvio >= LOTE_MS) enviarLote();
            }
        }
        @Override public void onAccuracyChanged(Sensor s, int exactitud) {}
    };

    // --- sensor de luz ---
    private boolean luzPrendida = false;

    /**
     * Light readings are not batched; each event is sent at once.
     */
    private final SensorEventListener alLuz = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent ev) {
            if (ev.values.length < 1) return;
            JSObject datos = new JSObject();
            datos.put("lux", ev.values[0]);
            datos.put("t", ev.timestamp / 1e9);
            notifyListeners("luz", datos);
        }
        @Override public void onAccuracyChanged(Sensor s, int exactitud) {}
    };

    // --- NFC ---
    private boolean nfcPrendido = false;

    /**
     * Called by reader mode for each tag. It keeps the first well-known Text record and the first
     * well-known URI record, each cut to ETIQUETA_MAX characters; a missing one is sent as null.
     */
    private final NfcAdapter.ReaderCallback alLeerEtiqueta = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag tag) {
            // Una etiqueta mal formada no debe tirar la app: en el peor caso
            // se entrega solo el id.
            JSObject datos = new JSObject();
            datos.put("id", hexa(tag.getId()));
            String texto = null;
            String uri = null;
            try {
                // Ndef.get returns null when the tag does not speak NDEF. The cached message is
                // the one captured when the tag was discovered.
                Ndef ndef = Ndef.get(tag);
                NdefMessage mensaje = ndef == null
                    ? null
                    : ndef.getCachedNdefMessage();
                if (mensaje != null) {
                    for (NdefRecord r : mensaje.getRecords()) {
                        // The RTD_TEXT and RTD_URI type bytes only mean Text and URI under
                        // TNF_WELL_KNOWN, so records of other formats are skipped before the type
                        // is compared.
                        if (r.getTnf() != NdefRecord.TNF_WELL_KNOWN) continue;
                        if (texto == null && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
                            texto = recortar(textoDe(r));
                        } else if (uri == null && Arrays.equals(r.getType(), NdefRecord.RTD_URI)) {
                            Uri u = r.toUri();
                            uri = u == null ? null : recortar(u.toString());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // nos quedamos con el id
            }
            datos.put("texto", texto);
            datos.put("uri", uri);
            notifyListeners("etiqueta", datos);
        }
    };

    // --- linterna del teléfono ---
    // Va por Camera2. Si el dispositivo no tiene flash, la disponibilidad
    // lo dice y las llamadas se rechazan.
    private boolean linternaPrendida = false;
    /**
     * Chosen by iniciarLinterna or fijarLinterna. The torch callbacks compare against it to ignore
     * events from other cameras.
     */
    private String camaraLinternaId = null;
    /** Lo que la cámara dice del flash, según el último callback. */
    private volatile boolean ultimoEstadoLinterna = false;
    /**
     * Si la encendió el juego (fijarLinterna) y por eso hay que apagarla
     * al salir o pausar.
     */
    private volatile boolean linternaEncendidaPorJuego = false;
    /**
     * La del juego que se apagó al pausar sin iniciarLinterna: el juego no
     * se entera, así que se vuelve a encender al volver.
     */
    private boolean linternaAlVolver = false;

    private CameraManager camaras;

    /**
     * Torch events arrive for every camera, and only the chosen one is forwarded.
     * ultimoEstadoLinterna changes only here, so it stays false while no callback is registered.
     */
    private final CameraManager.TorchCallback alLinterna = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            if (camaraLinternaId == null || !camaraLinternaId.equals(cameraId)) return;
            ultimoEstadoLinterna = enabled;
            // Si se apagó por otro lado, ya no es del juego.
            if (!enabled) linternaEncendidaPorJuego = false;
            JSObject datos = new JSObject();
            datos.put("encendida", enabled);
            datos.put("disponible", true);
            notifyListeners("linterna", datos);
        }
        @Override
        public void onTorchModeUnavailable(String cameraId) {
            // An unavailable torch is reported as off and not available, and the game no longer
            // owns it.
            if (camaraLinternaId == null || !camaraLinternaId.equals(cameraId)) return;
            ultimoEstadoLinterna = false;
            linternaEncendidaPorJuego = false;
            JSObject datos = new JSObject();
            datos.put("encendida", false);
            datos.put("disponible", false);
            notifyListeners("linterna", datos);
        }
    };

    /**
     * Only reports features and starts nothing. The accelerometer is listed even though this class
     * never reads it.
     */
    @PluginMethod
    public void disponibilidad(PluginCall call) {
        SensorManager sm = gestor();
        JSObject r = new JSObject();
        r.put("magnetometro",
            sm != null && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
        r.put("acelerometro",
            sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
        r.put("luz",
            sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
        // "si" / "apagado" / "no"
        String estado;
        // A null adapter means no NFC hardware. A present but disabled adapter is reported as
        // "apagado", which is distinct from "no".
        if (nfc == null)            estado = "no";
        else if (nfc.isEnabled())   estado = "si";
        else                         estado = "apagado";
        r.put("nfc", estado);
        // Scans the camera list on every call, through idCamaraConFlash.
        r.put("linterna", idCamaraConFlash() != null);
        call.resolve(r);
    }

    @PluginMethod
    public void iniciarCampo(PluginCall call) {
        SensorManager sm = gestor();
        Sensor mag = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mag == null) {
            call.reject("este telefono no trae magnetometro");
            return;
        }
        // A missing hz falls back to 100.
        Integer pedido = call.getInt("hz", 100);
        int hz = Math.max(HZ_MIN, Math.min(HZ_MAX, pedido == null ? 100 : pedido));
        // Stopping first prevents a double registration of alCampo and clears leftover samples.
        detenerCampoInterno();
        campoHz = hz;
        arrancarHilo();
        // ultimoEnvio is set to now, so the first batch goes out about LOTE_MS after the first
        // sample rather than at once.
        synchronized (lote) {
            enLote = 0;
            ultimoEnvio = SystemClock.elapsedRealtime();
        }
        // The period is given in microseconds: 1000000 / 100 = 10000 µs, and 1000000 / 200 = 5000
        // µs. Events are delivered on manejador.
        boolean ok = sm.registerListener(alCampo, mag, 1000000 / hz, manejador);
        if (!ok) {
            call.reject("no se pudo leer el magnetometro");
            return;
        }
        // Set only after a successful registration, so handleOnResume never retries a sensor that
        // failed here.
        campoPrendido = true;
        JSObject r = new JSObject();
        r.put("hz", hz);
        // The maximum range is in the sensor's own units, which are microtesla for the magnetic
        // field.
        r.put("rango", mag.getMaximumRange());
        call.resolve(r);
    }

    @PluginMethod
    public void detenerCampo(PluginCall call) {
        detenerCampoInterno();
        call.resolve();
    }

    @PluginMethod
    public void iniciarLuz(PluginCall call) {
        SensorManager sm = gestor();
        Sensor luz = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (luz == null) {
            call.reject("este telefono no trae sensor de luz");
            return;
        }
        detenerLuzInterno();
        arrancarHilo();
        // luzPrendida holds the registration result directly, so a failure leaves it false for
        // handleOnResume.
        luzPrendida = sm.registerListener(alLuz, luz,
            SensorManager.SENSOR_DELAY_UI, manejador);
        if (!luzPrendida) {
            call.reject("no se pudo leer el sensor de luz");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void detenerLuz(PluginCall call) {
        detenerLuzInterno();
        call.resolve();
    }

    @PluginMethod
    public void nfcIniciar(PluginCall call) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
        if (nfc == null) {
            call.reject("este telefono no trae NFC");
            return;
        }
        if (!nfc.isEnabled()) {
            call.reject("el NFC esta apagado: se prende en Ajustes");
            return;
        }
        try {
            // Reader mode can throw; nfcPrendido becomes true only after it succeeds.
            activarLector(nfc);
        } catch (RuntimeException e) {
            call.reject("no se pudo activar el NFC");
            return;
        }
        nfcPrendido = true;
        call.resolve();
    }

    @PluginMethod
    public void nfcDetener(PluginCall call) {
        detenerNfcInterno();
        call.resolve();
    }

    // --- linterna del teléfono ---

    @PluginMethod
    public void iniciarLinterna(PluginCall call) {
        // Only listens to torch state and never changes it. Registering the callback also reports
        // the current state through alLinterna.
        CameraManager cm = gestorCamara();
        String id = idCamaraConFlash();
        if (cm == null || id == null) {
            call.reject("este telefono no trae linterna");
            return;
        }
        // Clears any earlier registration and turns off a torch the game lit, before switching to
        // the newly found camera.
        detenerLinternaInterno();
        camaraLinternaId = id;
        arrancarHilo();
        try {
            cm.registerTorchCallback(alLinterna, manejador);
        } catch (RuntimeException e) {
            call.reject("no se pudo escuchar la linterna");
            return;
        }
        linternaPrendida = true;
        call.resolve();
    }

    @PluginMethod
    public void detenerLinterna(PluginCall call) {
        detenerLinternaInterno();
        call.resolve();
    }

    @PluginMethod
    public void fijarLinterna(PluginCall call) {
        CameraManager cm = gestorCamara();
        // Works without iniciarLinterna, reusing the chosen camera or finding one.
        String id = camaraLinternaId != null ? camaraLinternaId : idCamaraConFlash();
        if (cm == null || id == null) {
            call.reject("este telefono no trae linterna");
            return;
        }
        // Se guarda para poder apagarla al pausar o cerrar, aun sin iniciarLinterna.
        camaraLinternaId = id;
        // A missing "encendida" means turn it off.
        Boolean pedido = call.getBoolean("encendida", false);
        boolean encender = Boolean.TRUE.equals(pedido);
        try {
            // Solo cuenta como del juego si la enciende estando apagada; si ya
            // estaba encendida por otro, no se marca. Apagarla siempre la suelta.
            if (encender && !ultimoEstadoLinterna) {
                // Without iniciarLinterna, ultimoEstadoLinterna stays false, so any turn-on here
                // marks the torch as the game's.
                linternaEncendidaPorJuego = true;
            } else if (!encender) {
                linternaEncendidaPorJuego = false;
            }
            cm.setTorchMode(id, encender);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // On failure the game loses ownership, and listeners are told the torch is off and
            // unavailable before the call is rejected.
            linternaEncendidaPorJuego = false;
            // Se avisa como apagada y no disponible.
            JSObject datos = new JSObject();
            datos.put("encendida", false);
            datos.put("disponible", false);
            notifyListeners("linterna", datos);
            call.reject("la linterna no esta disponible ahora");
            return;
        }
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        SensorManager sm = gestor();
        if (sm != null) {
            // Se vuelven a registrar en handleOnResume.
            sm.unregisterListener(alCampo);
            sm.unregisterListener(alLuz);
        }
        if (nfcPrendido) {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
            if (nfc != null) {
                try {
                    nfc.disableReaderMode(getActivity());
                } catch (RuntimeException e) {
                    // Pausa: el siguiente intento arranca entero.
                }
            }
        }
        // En segundo plano se apaga la linterna que encendió el juego.
        if (!linternaPrendida && linternaEncendidaPorJuego) {
            // With no callback registered, the game is not told the torch went off, so
            // linternaAlVolver records that it must be lit again on resume.
            apagarLinternaDelJuego();
            linternaAlVolver = true;
        }
        if (linternaPrendida) {
            // With iniciarLinterna active, the game's torch is turned off but linternaAlVolver is
            // not set, so it stays off after resume. linternaPrendida stays true, so the callback
            // is registered again.
            apagarLinternaDelJuego();
            CameraManager cm = gestorCamara();
            if (cm != null) {
                try {
                    cm.unregisterTorchCallback(alLinterna);
                } catch (RuntimeException e) {
                    // Ya estaba liberada: da igual.
                }
            }
        }
    }

    @Override
    protected void handleOnResume() {
        SensorManager sm = gestor();
        if (sm != null) {
            if (campoPrendido) {
                Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (mag != null) {
                    // Uses the stored campoHz, so the rate matches the last iniciarCampo call.
                    sm.registerListener(alCampo, mag, 1000000 / campoHz, manejador);
                }
            }
            if (luzPrendida) {
                Sensor luz = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (luz != null) {
                    sm.registerListener(alLuz, luz, SensorManager.SENSOR_DELAY_UI, manejador);
                }
            }
        }
        if (nfcPrendido) {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
            // If NFC was turned off while paused, nfcPrendido stays true and reader mode returns
            // at a later resume that finds NFC enabled.
            if (nfc != null && nfc.isEnabled()) {
                try {
                    activarLector(nfc);
                } catch (RuntimeException e) {
                    nfcPrendido = false;
                }
            }
        }
        if (linternaPrendida) {
            CameraManager cm = gestorCamara();
            if (cm != null && camaraLinternaId != null) {
                arrancarHilo();
                try {
                    cm.registerTorchCallback(alLinterna, manejador);
                } catch (RuntimeException e) {
                    // A failed re-registration clears linternaPrendida, so later pauses take the
                    // path without a callback.
                    linternaPrendida = false;
                }
            }
        }
        // Relights the game's torch that handleOnPause turned off. On failure it stays off and is
        // not owned by the game.
        if (linternaAlVolver) {
            linternaAlVolver = false;
            try {
                gestorCamara().setTorchMode(camaraLinternaId, true);
                linternaEncendidaPorJuego = true;
            } catch (CameraAccessException | RuntimeException e) {
                // Ya no está: queda apagada.
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Every source is stopped before the thread ends; quitSafely lets messages already queued
        // run first.
        detenerCampoInterno();
        detenerLuzInterno();
        detenerNfcInterno();
        detenerLinternaInterno();
        if (hilo != null) {
            hilo.quitSafely();
            hilo = null;
            manejador = null;
        }
    }

    /**
     * Cached on first use. gestorCamara follows the same pattern for the camera service.
     */
    private SensorManager gestor() {
        if (sensores == null) {
            sensores = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        return sensores;
    }

    private CameraManager gestorCamara() {
        if (camaras == null) {
            camaras = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        }
        return camaras;
    }

    /**
     * El id de la cámara que puede dar luz: la de atrás si tiene flash, si
     * no la primera que lo tenga. null = no hay linterna.
     */
    private String idCamaraConFlash() {
        // For example, if back camera "0" has a flash, "0" is returned at once. If only front
        // camera "1" has one, "1" is returned after the loop. Any exception gives null, which
        // callers treat as no torch.
        CameraManager cm = gestorCamara();
        if (cm == null) return null;
        try {
            String primeraConFlash = null;
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Boolean tieneFlash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (!Boolean.TRUE.equals(tieneFlash)) continue;
                Integer cara = c.get(CameraCharacteristics.LENS_FACING);
                if (cara != null && cara == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
                if (primeraConFlash == null) primeraConFlash = id;
            }
            return primeraConFlash;
        } catch (CameraAccessException | RuntimeException e) {
            return null;
        }
    }

    /** Apaga la linterna solo si la encendió el juego. */
    private void apagarLinternaDelJuego() {
        // The flag is cleared before the call, so a failed setTorchMode still leaves the torch
        // unowned.
        if (!linternaEncendidaPorJuego) return;
        linternaEncendidaPorJuego = false;
        CameraManager cm = gestorCamara();
        if (cm == null || camaraLinternaId == null) return;
        try {
            cm.setTorchMode(camaraLinternaId, false);
        } catch (CameraAccessException | RuntimeException e) {
            // Ya soltada.
        }
    }

    private void detenerLinternaInterno() {
        apagarLinternaDelJuego();
        linternaPrendida = false;
        CameraManager cm = gestorCamara();
        if (cm != null) {
            try {
                // Unregistering a callback that was never registered is tolerated, so this is safe
                // to call at any time.
                cm.unregisterTorchCallback(alLinterna);
            } catch (RuntimeException e) {
                // Nunca se registró.
            }
        }
    }

    private void arrancarHilo() {
        // Idempotent: every source shares the one thread.
        if (hilo != null) return;
        hilo = new HandlerThread("mordelona-sensores");
        hilo.start();
        manejador = new Handler(hilo.getLooper());
    }

    private void activarLector(NfcAdapter nfc) {
        // Listens for NFC-A, NFC-B, NFC-F and NFC-V tags. Reader mode is tied to the current
        // activity, which is why pause and resume turn it off and on again.
        int tipos = NfcAdapter.FLAG_READER_NFC_A
            | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F
            | NfcAdapter.FLAG_READER_NFC_V;
        nfc.enableReaderMode(getActivity(), alLeerEtiqueta, tipos, null);
    }

    private void detenerCampoInterno() {
        SensorManager sm = gestor();
        if (sm != null) sm.unregisterListener(alCampo);
        campoPrendido = false;
        // Buffered samples are discarded, not sent.
        synchronized (lote) {
            enLote = 0;
        }
    }

    private void detenerLuzInterno() {
        SensorManager sm = gestor();
        if (sm != null) sm.unregisterListener(alLuz);
        luzPrendida = false;
    }

    private void detenerNfcInterno() {
        // Guarded by the flag, so it only turns off reader mode that nfcIniciar or handleOnResume
        // turned on.
        if (!nfcPrendido) return;
        nfcPrendido = false;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
        if (nfc != null) {
            try {
                nfc.disableReaderMode(getActivity());
            } catch (RuntimeException e) {
                // Ya estaba soltado.
            }
        }
    }

    /** Llamado adentro del lock, desde onSensorChanged. */
    private void enviarLote() {
        // With nothing buffered, only the timer restarts.
        if (enLote == 0) {
            ultimoEnvio = SystemClock.elapsedRealtime();
            return;
        }
        // Cada muestra va como cuatro números seguidos: t, x, y, z.
        JSArray m = new JSArray();
        // For example, three samples become twelve numbers: t1, x1, y1, z1, t2, and so on.
        for (int i = 0; i < enLote * 4; i++) {
            try {
                m.put(lote[i]);
            } catch (JSONException e) {
                // Valor no representable: se salta.
            }
        }
        enLote = 0;
        ultimoEnvio = SystemClock.elapsedRealtime();
        JSObject datos = new JSObject();
        datos.put("m", m);
        notifyListeners("campo", datos);
    }

    private static String hexa(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and negative bytes print unsigned. For
        // example, bytes 0x04 and 0xA1 give "04a1".
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Largo máximo del texto o uri que se entrega de una etiqueta. */
    private static final int ETIQUETA_MAX = 200;

    private static String recortar(String s) {
        if (s == null) return null;
        // Counts UTF-16 chars: a 250-char string keeps its first 200.
        return s.length() > ETIQUETA_MAX ? s.substring(0, ETIQUETA_MAX) : s;
    }

    /**
     * El texto de un registro RTD Text: byte de estado (bit 7 = UTF-16,
     * bits bajos = largo del código de idioma), código, y después el texto.
     */
    private static String textoDe(NdefRecord r) {
        byte[] p = r.getPayload();
        if (p == null || p.length < 1) return null;
        // The low six bits give the language length. For example, status 0x02 means UTF-8 with a
        // 2-byte code, so the text starts at index 3.
        int largoIdioma = p[0] & 0x3F;
        boolean utf16 = (p[0] & 0x80) != 0;
        int desde = 1 + largoIdioma;
        // A language code longer than the payload gives null. An exact fit gives an empty string.
        if (desde > p.length) return null;
        return new String(p, desde, p.length - desde,
            utf16 ? StandardCharsets.UTF_16
                  : StandardCharsets.UTF_8);
    }
}
