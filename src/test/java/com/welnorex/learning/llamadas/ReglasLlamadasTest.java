/*
 * Plain JVM tests of the ReglasLlamadas rules with no Android runtime. They check how sanear trims
 * and orders an agenda, the order in which motivoParaNoAvisar picks a reason, and the window that
 * animoCerca accepts. All times use UTC and the fixed AHORA.
 */
package com.welnorex.learning.llamadas;

import static com.welnorex.learning.llamadas.ReglasLlamadas.motivoParaNoAvisar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class ReglasLlamadasTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long HORA = 3600_000L;
    /** 2026-07-15 10:00 UTC. */
    private static final long AHORA = 1784095200000L + 4 * HORA;
    /**
     * DIA is ten hours before AHORA; with AHORA at 10:00 UTC it is that day's midnight, so DIA + n
     * * HORA reads as hour n.
     */
    private static final long DIA = AHORA - 10 * HORA;

    private static ReglasLlamadas.Entrada e(String id, long cuando, String titulo) {
        return new ReglasLlamadas.Entrada(id, cuando, titulo, null);
    }

    private static List<String> ids(ReglasLlamadas.Entrada... agenda) {
        List<String> r = new ArrayList<>();
        // The result comes back in time order, so "a" precedes "b" even though it was given
        // second.
        for (ReglasLlamadas.Entrada x : ReglasLlamadas.sanear(Arrays.asList(agenda), AHORA, UTC)) r.add(x.id);
        return r;
    }

    @Test
    public void sanearAcotaLaAgenda() {
        long manana = DIA + 24 * HORA;
        // Kept: a and b. Dropped: " a " as a repeat, c for being half an hour after a, d as the
        // day's third, the blank and 65-character ids, the blank title, p at AHORA itself, 07:59
        // and 22:00 (the window is 08:00 up to 22:00), and i as a seventh entry.
        assertEquals(Arrays.asList("a", "b", "e", "f", "g", "h"), ids(
            e("b", DIA + 13 * HORA, "B"),
            e("a", DIA + 11 * HORA, "A"),
            e(" a ", DIA + 15 * HORA, "repetida"),
            e("c", DIA + 11 * HORA + HORA / 2, "a media hora de a"),
            e("d", DIA + 17 * HORA, "tercera del día"),
            e("   ", manana + 9 * HORA, "sin id"),
            e("x".repeat(65), manana + 9 * HORA, "id largo"),
            e("s", manana + 9 * HORA, "  "),
            e("p", AHORA, "pasada"),
            e("temprano", manana + 8 * HORA - 60_000, "T"),
            e("noche", manana + 22 * HORA, "N"),
            e("e", manana + 8 * HORA, "E"),
            e("f", manana + 22 * HORA - 60_000, "F"),
            e("g", manana + 33 * HORA, "G"),
            e("h", manana + 36 * HORA, "H"),
            e("i", manana + 57 * HORA, "séptima")));
        assertEquals(Arrays.asList("j"), ids(e("j", AHORA + 96 * HORA, "J")));
        assertTrue(ids(e("k", AHORA + 96 * HORA + 1, "K")).isEmpty());
    }

    @Test
    public void motivoEnSuOrden() {
        long m = 60_000L;
        // Each line below turns the previous reason off, so the sequence pins the order in which
        // reasons are checked.
        assertEquals("apagadas", motivoParaNoAvisar(false, false, true, HORA, 0, 0, true));
        assertEquals("sin-permiso", motivoParaNoAvisar(true, false, true, HORA, 0, 0, true));
        assertEquals("app-en-pantalla", motivoParaNoAvisar(true, true, true, HORA, 0, 0, true));
        assertEquals("atrasada", motivoParaNoAvisar(true, true, false, 20 * m + 1, 0, 0, true));
        assertEquals("adelantada", motivoParaNoAvisar(true, true, false, -2 * m - 1, 0, 0, true));
        // Minute 22 * 60, 22:00, falls outside the hours.
        assertEquals("fuera-de-horario", motivoParaNoAvisar(true, true, false, -2 * m, 22 * 60, 0, true));
        assertEquals("aviso-reciente", motivoParaNoAvisar(true, true, false, 20 * m, 8 * 60, -59 * m, true));
        assertEquals("animo-cerca", motivoParaNoAvisar(true, true, false, 0, 600, HORA, true));
        // With nothing recent and no nearby ánimo, no reason is returned.
        assertNull(motivoParaNoAvisar(true, true, false, 0, 600, Long.MAX_VALUE, false));
    }

    @Test
    public void animoCercaEntreDiezAntesYUnaHoraDespues() {
        // With 600, only 591 to 659 count: more than ten minutes before or a full hour after falls
        // out.
        assertTrue(ReglasLlamadas.animoCerca(600, 591));
        assertFalse(ReglasLlamadas.animoCerca(600, 590));
        assertTrue(ReglasLlamadas.animoCerca(600, 659));
        assertFalse(ReglasLlamadas.animoCerca(600, 660));
        // 5 is ten minutes after 1435 across midnight, yet it is not counted.
        assertFalse(ReglasLlamadas.animoCerca(1435, 5));
        // The array form is true if any entry is close; 620 is.
        assertTrue(ReglasLlamadas.animoCerca(600, new int[] {1200, 620}));
        assertFalse(ReglasLlamadas.animoCerca(600, (int[]) null));
    }
}
