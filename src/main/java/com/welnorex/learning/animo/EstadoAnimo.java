package com.welnorex.learning.animo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

/**
 * Lee el estado del ánimo guardado en las preferencias y calcula la cara de
 * ahora, para que el icono y los avisos partan de los mismos datos.
 */
final class EstadoAnimo {

  private static final String ARCHIVO = "animo";

  final String ultimoDia; // "AAAA-MM-DD"
  final int racha;
  final int congeladores;
  final String ultimaVisita; // "AAAA-MM-DD"
  final boolean avisos;
  final boolean iconoVivo;
  final String mensajes;
  final String forzada; // "" si no hay (o ya caducó)

  private EstadoAnimo(SharedPreferences prefs) {
    ultimoDia = prefs.getString("ultimoDia", null);
    racha = prefs.getInt("racha", 0);
    congeladores = prefs.getInt("congeladores", 0);
    ultimaVisita = prefs.getString("ultimaVisita", null);
    avisos = prefs.getBoolean("avisos", true);
    iconoVivo = prefs.getBoolean("iconoVivo", true);
    mensajes = prefs.getString("mensajes", null);

    final long ahora = System.currentTimeMillis();
    final long forzadaHasta = prefs.getLong("forzadaHasta", 0);
    // The forced face applies only while the wall clock is before forzadaHasta. With no stored
    // deadline (0) it is always "", so caraDeAhora falls back to the computed face.
    forzada = (ahora < forzadaHasta) ? prefs.getString("forzada", "") : "";
  }

  static EstadoAnimo leer(Context c) {
    return new EstadoAnimo(prefs(c));
  }

  static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
  }

  /** La fecha de hoy en formato AAAA-MM-DD (hora local). */
  static String hoy() {
    final Calendar ahora = Calendar.getInstance();
    // Locale.ROOT keeps the digits ASCII, so the result compares equal to the stored "AAAA-MM-DD"
    // strings. MONTH is zero-based: March is 2, written as "03".
    return String.format(
        Locale.ROOT,
        "%04d-%02d-%02d",
        ahora.get(Calendar.YEAR),
        ahora.get(Calendar.MONTH) + 1,
        ahora.get(Calendar.DAY_OF_MONTH));
  }

  /** Los minutos que han pasado desde medianoche, en hora local. */
  static int minutoDelDia() {
    final Calendar ahora = Calendar.getInstance();
    // Range 0..1439; 17:00 gives 17 * 60 + 0 = 1020.
    return ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE);
  }

  /** ¿El último día cumplido es hoy? */
  boolean cumplioHoy() {
    // Called on hoy(), so a null ultimoDia (never completed) simply gives false.
    return hoy().equals(ultimoDia);
  }

  /** La cara de ahora mismo (la forzada para probar, o la del momento). */
  String caraDeAhora() {
    if (forzada != null && !forzada.isEmpty()) {
      return forzada;
    }
    return Animo.caraPara(minutoDelDia(), cumplioHoy());
  }

  /**
   * El nombre del icono (sin mayúscula) que toca poner. Con "Cara del icono"
   * apagado vuelve al clásico.
   */
  String iconoQueToca() {
    return iconoVivo ? caraDeAhora() : Animo.CLASICO;
  }
}
