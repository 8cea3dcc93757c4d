package com.welnorex.learning.animo;

/**
 * En qué punto está la app: si está visible y el instante en que se salió.
 */
public final class PrimerPlano {
  /** true mientras la app está visible. */
  public static volatile boolean visible = false;
  /** elapsedRealtime en el instante de salir; 0 si nunca ha salido. */
  public static volatile long salida = 0;
  /**
   * true si al salir la pantalla estaba bloqueada y todavía no se ha
   * desbloqueado. Los 30 minutos corren desde el desbloqueo.
   */
  public static volatile boolean trasElBloqueo = false;

  /**
   * The fields live only in the process. After a restart salida is 0 again, which ponerAlDia
   * treats as grace already spent.
   */
  private PrimerPlano() {}
}
