package com.welnorex.learning.ar;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.ar.core.ArCoreApk;

import java.util.regex.Pattern;

/**
 * Dice si este móvil puede abrir el visor de realidad aumentada y, si puede,
 * lo abre.
 *
 * La disponibilidad se pregunta a ArCoreApk; si el resultado es pasajero se
 * vuelve a preguntar unas cuantas veces antes de dar un «no».
 */
@CapacitorPlugin(name = "ArVisor")
public class ArVisorPlugin extends Plugin {

  /** Rutas de modelo admitidas: "modelo.glb" o "modelo_ar.glb" dentro de su carpeta. */
  private static final Pattern RUTA_VALIDA =
      Pattern.compile("^public/modelos/[a-z0-9_]+/modelo(_ar)?\\.glb$");

  /** Las únicas pistas de música admitidas. */
  private static final Pattern MUSICA_VALIDA =
      Pattern.compile("^public/audio/(focus-flow|concentracion|level-up)\\.mp3$");

  /**
   * Archivos de voz admitidos: public/audio/guion/<pieza>_<hash12hex>.<ext>.
   * Se niegan otras raíces y el traversal (..).
   */
  private static final Pattern VOZ_VALIDA =
      Pattern.compile("^public/audio/guion/[a-z]+_[0-9a-f]{12}\\.(mp3|ogg)$");

  @PluginMethod
  public void disponible(PluginCall llamada) {
    consultar(llamada, 0);
  }

  private void consultar(PluginCall llamada, int intento) {
    final ArCoreApk.Availability estado;
    try {
      estado = ArCoreApk.getInstance().checkAvailability(getContext());
    } catch (final RuntimeException anomalia) {
      responder(llamada, "no");
      return;
    }

    // A transient result is asked again up to 6 times, 250 ms apart, which is about 1.5 s in all.
    // A result still transient after that falls through to "no".
    if (estado.isTransient() && intento < 6) {
      // Retries are posted on the main looper, and the same call is resolved once at the end.
      new Handler(Looper.getMainLooper())
          .postDelayed(() -> consultar(llamada, intento + 1), 250);
      return;
    }

    if (estado == ArCoreApk.Availability.SUPPORTED_INSTALLED) {
      responder(llamada, "listo");
    } else if (estado == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD
               || estado == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED) {
      responder(llamada, "instalar");
    } else {
      responder(llamada, "no");
    }
  }

  private void responder(PluginCall llamada, String estado) {
    final JSObject resultado = new JSObject();
    resultado.put("estado", estado);
    llamada.resolve(resultado);
  }

  /** Abre el visor con el modelo indicado. */
  @PluginMethod
  public void abrir(PluginCall llamada) {
    final String ruta = llamada.getString("ruta", "");
    // The folder may contain only lowercase letters, digits and "_". Slashes and ".." cannot pass.
    if (ruta == null || !RUTA_VALIDA.matcher(ruta).matches()) {
      llamada.reject("ruta no valida");
      return;
    }
    final String nombre = llamada.getString("nombre", "");
    // Escala real del modelo; fuera de (0, 1000) se manda 0.
    Double altoObj = llamada.getDouble("escalaReal", 0.0);
    // A null or out-of-range value is sent as 0f. For example 1.8 becomes 1.8f, while 1000 or -2
    // become 0.
    final float escalaReal = (altoObj != null && altoObj > 0 && altoObj < 1000)
        ? altoObj.floatValue() : 0f;
    final Intent intent = new Intent(getContext(), ArVisorActivity.class);
    intent.putExtra("ruta", ruta);
    intent.putExtra("nombre", nombre == null ? "" : nombre);
    intent.putExtra("escalaReal", escalaReal);

    Boolean snd = llamada.getBoolean("sonido", false);
    String msc = llamada.getString("musica", "");
    String voz = llamada.getString("voz", "");
    intent.putExtra("sonido", snd != null && snd);
    // An invalid music or voice path is left out silently, not rejected. The activity then simply
    // gets no such extra.
    if (msc != null && MUSICA_VALIDA.matcher(msc).matches()) {
      intent.putExtra("musica", msc);
    }
    if (voz != null && VOZ_VALIDA.matcher(voz).matches()) {
      intent.putExtra("voz", voz);
    }
    getActivity().startActivity(intent);
    // Resolves with no data once the activity is started.
    llamada.resolve();
  }

}
