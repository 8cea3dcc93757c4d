package com.welnorex.learning.animo;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * La cara del icono según el estado de ánimo: la cambia activando un alias
 * del lanzador y desactivando los demás, y decide cuándo hacerlo:
 *
 * - Al salir se apunta el instante y se programa una revisión a los 30 min.
 * - Mientras no hayan pasado los 30 min fuera, el icono no se toca.
 * - Con una cara forzada para probar se repinta siempre.
 * - Si al salir la pantalla estaba bloqueada, los 30 min corren desde que se
 *   desbloquea.
 * - Al volver se cancela la revisión pendiente y no se repinta.
 */
public final class IconoVivo {

  private static final String TAG = "IconoVivo";

  /** La cara que se da por encendida cuando ningún alias tiene estado propio. */
  static final String DE_FABRICA = "relajado";

  /** El tiempo fuera del app antes de cambiar el icono. */
  static final long GRACIA_MS = 30 * 60 * 1000L;

  /**
   * actual() returns the first enabled alias in this order. If several are on, the earliest one
   * listed wins.
   */
  private static final String[] TODOS = {
    "clasico", "relajado", "atento", "preocupado", "angustiado", "emocionado",
  };

  private IconoVivo() {}

  /** "Icono" + la cara con mayúscula: relajado -> IconoRelajado. */
  static ComponentName componente(Context c, String cara) {
    final String clase =
        "com.welnorex.learning.Icono"
            + Character.toUpperCase(cara.charAt(0))
            + cara.substring(1);
    return new ComponentName(c.getPackageName(), clase);
  }

  /**
   * Si la cara está encendida. Sin estado propio (DEFAULT) solo se da por
   * encendida la de fábrica.
   */
  private static boolean encendido(PackageManager pm, ComponentName cn, String cara) {
    final int estado = pm.getComponentEnabledSetting(cn);
    // DEFAULT means the state was never changed at runtime. Here only DE_FABRICA counts as
    // enabled, so every other alias must start disabled for actual() to be right.
    if (estado == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
      return DE_FABRICA.equals(cara);
    }
    return estado == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  }

  /** La cara que tiene puesta el icono ahora mismo. */
  public static String actual(Context c) {
    final PackageManager pm = c.getPackageManager();
    for (final String cara : TODOS) {
      if (encendido(pm, componente(c, cara), cara)) {
        return cara;
      }
    }
    return DE_FABRICA;
  }

  /**
   * Pone la cara encendiendo su alias y apagando los demás, en un solo paso
   * desde API 33 o en varios si no. Si ya estaba puesta no hace nada; si
   * falla, deja el icono como estaba y avisa en el log.
   */
  public static void poner(Context c, String cara) {
    final PackageManager pm = c.getPackageManager();
    // Both checks are needed: the target can be on while another alias is still on. A partial
    // failure of the pre-33 path leaves exactly that.
    final boolean yaEsta = encendido(pm, componente(c, cara), cara);
    boolean otraEncendida = false;
    for (final String otra : TODOS) {
      if (!otra.equals(cara) && encendido(pm, componente(c, otra), otra)) {
        otraEncendida = true;
      }
    }
    if (yaEsta && !otraEncendida) {
      return; // ya estaba bien; evita repintados de más
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Todos los cambios en una sola llamada.
        final List<PackageManager.ComponentEnabledSetting> cambios = new ArrayList<>();
        cambios.add(new PackageManager.ComponentEnabledSetting(componente(c, cara),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP));
        // Only aliases seen as enabled are disabled, which keeps the batch minimal.
        for (final String otra : TODOS) {
          if (!otra.equals(cara) && encendido(pm, componente(c, otra), otra)) {
            cambios.add(new PackageManager.ComponentEnabledSetting(componente(c, otra),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP));
          }
        }
        pm.setComponentEnabledSettings(cambios);
      } else {
        // The target is enabled before the others are disabled. A failure partway then leaves the
        // new alias on, never zero aliases.
        pm.setComponentEnabledSetting(componente(c, cara),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
        for (final String otra : TODOS) {
          if (!otra.equals(cara) && encendido(pm, componente(c, otra), otra)) {
            pm.setComponentEnabledSetting(componente(c, otra),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
          }
        }
      }
      Log.i(TAG, "icono: " + cara);
    } catch (final RuntimeException e) {
      Log.w(TAG, "no se pudo cambiar el icono", e);
    }
  }

  /**
   * El usuario ha salido del app: se apunta el instante y se programa la
   * revisión del icono para cuando pase la gracia.
   */
  public static void alSalir(Context c) {
    // elapsedRealtime ignores wall-clock changes and keeps counting during sleep, so the 30-minute
    // grace holds across both.
    PrimerPlano.salida = SystemClock.elapsedRealtime();
    PrimerPlano.trasElBloqueo = bloqueado(c);
    Programador.programarIcono(c, PrimerPlano.salida + GRACIA_MS);
    // Checked straight away so a forced face repaints at once. Otherwise elToca is about 0 and the
    // same alarm is just set again.
    ponerAlDia(c);
  }

  /** El usuario ha vuelto al app: se cancela la revisión pendiente sin repintar. */
  public static void alVolver(Context c) {
    PrimerPlano.trasElBloqueo = false;
    Programador.cancelarIcono(c);
  }

  /**
   * Pone el icono que toca si el app no está visible y ya pasó la gracia
   * (o hay una cara forzada); si no, reprograma la revisión.
   */
  public static void ponerAlDia(Context c) {
    if (PrimerPlano.visible) {
      return;
    }
    final EstadoAnimo e = EstadoAnimo.leer(c);
    // While the screen is still locked this returns without setting any alarm.
    if (PrimerPlano.trasElBloqueo) {
      // El tiempo fuera empieza a contar al desbloquear.
      if (bloqueado(c)) {
        return;
      }
      PrimerPlano.trasElBloqueo = false;
      // Restarts the grace from the unlock instant. A phone locked for an hour still waits the
      // full 30 minutes after unlocking.
      PrimerPlano.salida = SystemClock.elapsedRealtime();
    }
    final boolean probando = e.forzada != null && !e.forzada.isEmpty();
    final long elToca = SystemClock.elapsedRealtime() - PrimerPlano.salida;
    // salida == 0 means the app never left, so the icon is painted at once. If it left 10 minutes
    // ago, elToca is 600000 < 1800000 and the check is set again for salida + GRACIA_MS.
    if (!probando && PrimerPlano.salida > 0 && elToca < GRACIA_MS) {
      Programador.programarIcono(c, PrimerPlano.salida + GRACIA_MS);
      return;
    }
    poner(c, e.iconoQueToca());
  }

  /** ¿La pantalla está apagada o bloqueada? */
  private static boolean bloqueado(Context c) {
    final PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
    final KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
    // Either a screen that is off or a keyguard that is locked counts. A missing service counts as
    // not locked.
    return (pm != null && !pm.isInteractive())
        || (km != null && km.isKeyguardLocked());
  }
}
