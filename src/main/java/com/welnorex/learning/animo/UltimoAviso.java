package com.welnorex.learning.animo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Memoria del último aviso lanzado (el del ánimo o la llamada): solo el
 * cuándo (en ms de reloj) y un rótulo de quién lo lanzó.
 */
public final class UltimoAviso {

  private static final String ARCHIVO = "avisos_app";
  private static final String CUANDO = "cuando";
  private static final String DE_QUE = "deQue";

  /** Rótulos fijos de quién lo lanzó. */
  public static final String ANIMO = "animo";
  public static final String LLAMADA = "llamada";

  /** La separación mínima entre dos avisos. */
  public static final long SEPARACION_MS = 60 * 60 * 1000L;

  private UltimoAviso() {}

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
  }

  /** Apunta que deQue acaba de lanzar un aviso (ahora, en reloj de pared). */
  public static void marcar(Context c, String deQue) {
    // apply() writes to disk asynchronously; the new values are readable in this process straight
    // away.
    prefs(c).edit().putLong(CUANDO, System.currentTimeMillis()).putString(DE_QUE, deQue).apply();
  }

  /** Cuántos ms hace del último aviso; Long.MAX_VALUE si nunca hubo. */
  public static long desdeElUltimo(Context c, long ahora) {
    final long cuando = prefs(c).getLong(CUANDO, 0);
    // A missing or zero CUANDO means never. If the wall clock went back, the difference can be
    // negative.
    return cuando <= 0 ? Long.MAX_VALUE : ahora - cuando;
  }

  /**
   * ¿El último aviso salió hace menos de la separación? Un reloj de pared
   * movido (diferencia negativa) cuenta por su valor absoluto.
   */
  public static boolean reciente(Context c, long ahora) {
    final long desde = desdeElUltimo(c, ahora);
    // Example: 30 min ago gives 1800000 < 3600000, so true. A clock moved back 10 min gives
    // -600000; its absolute value 600000 is also recent.
    return desde != Long.MAX_VALUE && Math.abs(desde) < SEPARACION_MS;
  }

  /** De quién salió el último (null si nunca). */
  public static String deQue(Context c) {
    return prefs(c).getString(DE_QUE, null);
  }

  /**
   * Los momentos (minutos del día) en los que el aviso del ánimo sonaría hoy.
   * Sin avisos activados o sin 'mensajes' guardados la respuesta es vacía.
   */
  public static int[] momentosConAvisoDeAnimo(Context c) {
    final EstadoAnimo e = EstadoAnimo.leer(c);
    if (!e.avisos || e.mensajes == null) {
      return new int[0];
    }
    final String hoy = EstadoAnimo.hoy();
    // Minutes of the day: 10:00, 17:00 and 20:00 local time.
    final int[] todos = {Animo.AVISO_MANANA, Animo.AVISO_TARDE, Animo.AVISO_NOCHE};
    final int[] candidatos = new int[todos.length];
    int n = 0;
    for (final int m : todos) {
      if (Animo.avisoPara(m, hoy, e.ultimoDia, e.racha, e.congeladores, e.ultimaVisita) != null) {
        candidatos[n++] = m;
      }
    }
    // Trimmed to the n that matched. The result is empty when avisoPara returns null for all
    // three.
    final int[] momentos = new int[n];
    System.arraycopy(candidatos, 0, momentos, 0, n);
    return momentos;
  }
}
