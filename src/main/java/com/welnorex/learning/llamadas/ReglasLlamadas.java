package com.welnorex.learning.llamadas;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reglas de los avisos que no dependen del sistema: acotar la agenda,
 * contar por día en el calendario local y decidir si se avisa.
 */
public final class ReglasLlamadas {

    /** Máximo de avisos en la agenda a la vez. */
    public static final int MAXIMO_EN_AGENDA = 6;
    /** Máximo de avisos por día local. */
    public static final int AVISOS_POR_DIA = 2;
    /** Separación mínima entre avisos (ms). */
    public static final long SEPARACION_ENTRE_AVISOS_MS = 60L * 60 * 1000;
    /** Validez de un aviso (ms). */
    public static final long VALIDEZ_AVISO_MS = 30L * 60 * 1000;
    /** Atraso máximo con que todavía se avisa (ms). */
    public static final long ATRASO_MAXIMO_MS = 20L * 60 * 1000;
    /** Adelanto máximo con que todavía se avisa (ms). */
    public static final long ADELANTO_MAXIMO_MS = 2L * 60 * 1000;
    /** Ventana del día en que se permite avisar: 8:00 a 22:00. */
    public static final int DESDE_MIN = 8 * 60;
    /**
     * The end is exclusive: 22*60 = 1320, so 21:59 is inside the window and 22:00 is not.
     */
    public static final int HASTA_MIN = 22 * 60;
    /** Minutos hacia atrás en que un momento de ánimo todavía cuenta como cercano. */
    public static final int ANIMO_ATRASADO_MIN = 10;
    /** Cuántos días hacia adelante se agendan los avisos. */
    public static final int DIAS_DE_AGENDA = 3;
    /** Largo máximo de un id de aviso. */
    public static final int LARGO_MAXIMO_ID = 64;
    /** Hasta cuánto hacia adelante se acepta un aviso (96 h). */
    public static final long HORIZONTE_MS = 96L * 3600 * 1000;

    /** Por qué no se avisa (o null si se avisa). */
    public static final String APAGADAS = "apagadas";
    public static final String SIN_PERMISO = "sin-permiso";
    public static final String APP_EN_PANTALLA = "app-en-pantalla";
    public static final String ATRASADA = "atrasada";
    public static final String ADELANTADA = "adelantada";
    public static final String FUERA_DE_HORARIO = "fuera-de-horario";
    public static final String AVISO_RECIENTE = "aviso-reciente";
    public static final String ANIMO_CERCA = "animo-cerca";

    private ReglasLlamadas() {}

    /**
     * Un aviso: id, momento en ms de época, título y texto.
     */
    public static final class Entrada {
        public final String id;
        public final long cuando;
        public final String titulo;
        public final String texto;

        public Entrada(String id, long cuando, String titulo, String texto) {
            this.id = id;
            this.cuando = cuando;
            this.titulo = titulo;
            // Only texto gets a default. A null titulo stays null, and sanear drops that entry.
            this.texto = texto == null ? "" : texto;
        }
    }

    /**
     * Minuto del día (0..1439) en la zona dada.
     */
    public static int minutoDelDia(long ms, TimeZone zona) {
        Calendar c = Calendar.getInstance(zona, Locale.ROOT);
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Día local como "AAAA-MM-DD" (para contar avisos por día).
     */
    public static String diaLocal(long ms, TimeZone zona) {
        Calendar c = Calendar.getInstance(zona, Locale.ROOT);
        c.setTimeInMillis(ms);
        // Calendar.MONTH counts from 0, hence the +1, so January gives "01".
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * ¿El minuto del día cae en la ventana de 8 a 22?
     */
    public static boolean dentroDeLaVentana(int minuto) {
        return minuto >= DESDE_MIN && minuto < HASTA_MIN;
    }

    /**
     * Acota la agenda a algo entregable antes de programar: ids chicos y
     * únicos, título presente, nada ya pasado, nada fuera del horizonte ni
     * de la ventana horaria; a lo sumo AVISOS_POR_DIA por día, separados al
     * menos SEPARACION_ENTRE_AVISOS_MS, y a lo sumo MAXIMO_EN_AGENDA en
     * total. Se queda con los más tempranos.
     */
    public static List<Entrada> sanear(List<Entrada> agenda, long ahora, TimeZone zona) {
        List<Entrada> validas = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        if (agenda != null) {
            for (Entrada e : agenda) {
                if (e == null || e.id == null) continue;
                String id = e.id.trim();
                if (id.isEmpty() || id.length() > LARGO_MAXIMO_ID) continue;
                if (e.titulo == null || e.titulo.trim().isEmpty()) continue;
                // An entry due exactly at ahora already counts as past.
                if (e.cuando <= ahora) continue;
                if (e.cuando - ahora > HORIZONTE_MS) continue;
                if (!dentroDeLaVentana(minutoDelDia(e.cuando, zona))) continue;
                // Duplicates are checked on the trimmed id and only after the other filters. The
                // first valid entry in input order wins, and a rejected entry never blocks a later
                // one with the same id.
                if (!vistos.add(id)) continue;
                validas.add(e);
            }
        }
        // Sorting earliest first, with ties broken by id, makes the same input always yield the
        // same selection.
        Collections.sort(validas, (a, b) ->
            a.cuando != b.cuando
                ? Long.compare(a.cuando, b.cuando)
                : a.id.compareTo(b.id));
        List<Entrada> r = new ArrayList<>();
        Map<String, Integer> porDia = new HashMap<>();
        long anterior = Long.MIN_VALUE;
        for (Entrada e : validas) {
            // Stops at the cap instead of skipping, since no later entry could be taken.
            if (r.size() >= MAXIMO_EN_AGENDA) break;
            String dia = diaLocal(e.cuando, zona);
            int n = porDia.containsKey(dia) ? porDia.get(dia) : 0;
            // Days are counted on the local calendar of zona. A skipped entry does not use up its
            // day's quota.
            if (n >= AVISOS_POR_DIA) continue;
            // Se salta el que queda demasiado cerca del último aceptado.
            if (anterior != Long.MIN_VALUE && e.cuando - anterior < SEPARACION_ENTRE_AVISOS_MS) continue;
            // The running state only advances for accepted entries. With 9:00, 9:30 and 10:00 on
            // one day, 9:30 is skipped and 10:00 is kept, exactly an hour after 9:00.
            porDia.put(dia, n + 1);
            anterior = e.cuando;
            r.add(e);
        }
        return r;
    }

    /**
     * ¿Cae el momento de ánimo entre ANIMO_ATRASADO_MIN minutos antes y
     * 60 minutos después del minuto actual?
     */
    public static boolean animoCerca(int minutoAhora, int momentoAnimo) {
        // Both bounds are strict and there is no wrap past midnight. At minute 600 only 591..659
        // count, and minute 1435 is never near minute 5.
        return momentoAnimo > minutoAhora - ANIMO_ATRASADO_MIN
            && momentoAnimo < minutoAhora + 60L;
    }

    /**
     * True if any one moment is near. A null or empty array gives false.
     */
    public static boolean animoCerca(int minutoAhora, int[] momentosConAviso) {
        if (momentosConAviso == null) return false;
        for (int m : momentosConAviso) {
            if (animoCerca(minutoAhora, m)) return true;
        }
        return false;
    }

    /**
     * Devuelve el motivo para no avisar, o null si se avisa. Las
     * condiciones se revisan en orden y gana la primera que se cumple.
     * desdeUltimoAviso es Long.MAX_VALUE si no hubo ninguno.
     */
    public static String motivoParaNoAvisar(boolean activas, boolean permitidos, boolean appEnPantalla,
                                            long atrasoMs, int minutoDelDia, long desdeUltimoAviso, boolean animoCerca) {
        // The order decides which reason is reported. A disabled notice reports APAGADAS even when
        // it is also late or out of hours.
        if (!activas) return APAGADAS;
        if (!permitidos) return SIN_PERMISO;
        if (appEnPantalla) return APP_EN_PANTALLA;
        if (atrasoMs > ATRASO_MAXIMO_MS) return ATRASADA;
        // A negative atrasoMs means early. -120000 still passes and -120001 is ADELANTADA.
        if (atrasoMs < -ADELANTO_MAXIMO_MS) return ADELANTADA;
        if (!dentroDeLaVentana(minutoDelDia)) return FUERA_DE_HORARIO;
        // Long.MAX_VALUE means there was no previous notice. The absolute value makes a last
        // notice stamped in the future count as recent too.
        if (desdeUltimoAviso != Long.MAX_VALUE && Math.abs(desdeUltimoAviso) < SEPARACION_ENTRE_AVISOS_MS) {
            return AVISO_RECIENTE;
        }
        if (animoCerca) return ANIMO_CERCA;
        return null;
    }
}
