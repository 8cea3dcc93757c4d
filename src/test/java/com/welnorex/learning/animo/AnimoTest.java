/*
 * Plain unit tests of Animo's static rules, with no Android runtime: which notification key fits
 * each moment given today, the last day played, the streak, the freezers and the last visit; the
 * face for each minute of the day; the next moment; the message index; and filling a text
 * template.
 */
package com.welnorex.learning.animo;

import static com.welnorex.learning.animo.Animo.AVISO_MANANA;
import static com.welnorex.learning.animo.Animo.AVISO_NOCHE;
import static com.welnorex.learning.animo.Animo.AVISO_TARDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AnimoTest {

    /**
     * A fixed date, so the gaps in days below are exact.
     */
    private static final String HOY = "2026-07-15";

    private static String aviso(int momento, String ultimoDia, int racha, int congeladores) {
        // The last argument is the last-visit date; null leaves that check out.
        return Animo.avisoPara(momento, HOY, ultimoDia, racha, congeladores, null);
    }

    @Test
    public void avisoParaCadaCaso() {
        // hoy ya cumplió: nada de mañana ni de tarde, celebración de noche
        assertNull(aviso(AVISO_MANANA, HOY, 4, 0));
        assertNull(aviso(AVISO_TARDE, HOY, 4, 0));
        // After playing today, only the night moment sends something, the celebration.
        assertEquals("celebracion", aviso(AVISO_NOCHE, HOY, 4, 0));
        // ayer jugó: la racha sigue en juego
        assertEquals("tarde_racha", aviso(AVISO_TARDE, "2026-07-14", 4, 0));
        assertEquals("noche_racha", aviso(AVISO_NOCHE, "2026-07-14", 4, 0));
        // tres días fuera: dos congeladores la salvan, uno no
        assertEquals("manana_racha", aviso(AVISO_MANANA, "2026-07-12", 4, 2));
        assertEquals("volver", aviso(AVISO_MANANA, "2026-07-12", 4, 1));
        // dos días fuera sin racha: solo el de volver, por la mañana
        assertEquals("volver", aviso(AVISO_MANANA, "2026-07-13", 0, 0));
        assertNull(aviso(AVISO_TARDE, "2026-07-13", 0, 0));
        assertNull(aviso(AVISO_NOCHE, "2026-07-13", 0, 0));
        // nunca jugó
        assertEquals("manana", aviso(AVISO_MANANA, null, 0, 0));
        assertEquals("tarde", aviso(AVISO_TARDE, null, 0, 0));
        assertEquals("noche", aviso(AVISO_NOCHE, null, 0, 0));
        // las 13:00 y la medianoche no avisan
        assertNull(aviso(13 * 60, null, 0, 0));
        assertNull(aviso(0, null, 0, 0));
        // más de siete días sin visitar: silencio
        assertEquals("manana", Animo.avisoPara(AVISO_MANANA, HOY, null, 0, 0, "2026-07-08"));
        assertNull(Animo.avisoPara(AVISO_MANANA, HOY, null, 0, 0, "2026-07-07"));
        assertNull(Animo.avisoPara(AVISO_MANANA, HOY, "2026-07-07", 0, 0, null));
        // 2024 is a leap year, so 28 February to 1 March spans 29 February and counts 2 days.
        assertEquals(2, Animo.diasEntre("2024-02-28", "2024-03-01"));
    }

    @Test
    public void caraSegunLaHora() {
        // The face changes at 780 (13:00), 1020 (17:00) and 1200 (20:00); passing true gives
        // emocionado.
        assertEquals("relajado", Animo.caraPara(779, false));
        assertEquals("atento", Animo.caraPara(780, false));
        assertEquals("preocupado", Animo.caraPara(1020, false));
        assertEquals("angustiado", Animo.caraPara(1200, false));
        assertEquals("emocionado", Animo.caraPara(1200, true));
    }

    @Test
    public void proximoMomentoIndiceYRelleno() {
        assertEquals(600, Animo.proximoMomento(0));
        assertEquals(780, Animo.proximoMomento(600));
        // After the last moment, 1200, the result is 1440, the end of the day.
        assertEquals(1440, Animo.proximoMomento(1200));
        // A count of 0 gives index 0, and a negative first argument still lands within 0 to 3 for
        // a count of 4.
        assertEquals(0, Animo.indiceMensaje(20000, 600, 0));
        assertEquals(1, Animo.indiceMensaje(1, 600, 4));
        assertEquals(3, Animo.indiceMensaje(-5, 600, 4));
        // The streak of 1 is written in the singular and the next day, 2, in the plural.
        assertEquals("1 día, mañana 2 días", Animo.rellenar("{racha}, mañana {siguiente}", 1));
    }
}
