package com.welnorex.learning.animo;

// Logica pura del estado de animo, sin Android.
// Todo se decide sobre dias de calendario ("2026-07-15") y minutos del dia.
public final class Animo {

    public static final String RELAJADO = "relajado";
    public static final String ATENTO = "atento";
    public static final String PREOCUPADO = "preocupado";
    public static final String ANGUSTIADO = "angustiado";
    public static final String EMOCIONADO = "emocionado";
    public static final String CLASICO = "clasico";

    public static final String[] CARAS = {RELAJADO, ATENTO, PREOCUPADO, ANGUSTIADO, EMOCIONADO};

    // Momentos del dia, en minutos desde la medianoche.
    public static final int AVISO_MANANA = 10 * 60;
    public static final int AVISO_TARDE = 17 * 60;
    public static final int AVISO_NOCHE = 20 * 60;
    public static final int[] MOMENTOS = {AVISO_MANANA, 13 * 60, AVISO_TARDE, AVISO_NOCHE, 24 * 60};

    // Desde que minuto del dia toca cada cara.
    public static final int DESDE_ATENTO = 13 * 60;
    public static final int DESDE_PREOCUPADO = AVISO_TARDE;
    public static final int DESDE_ANGUSTIADO = AVISO_NOCHE;

    // Mas dias que estos desde la ultima visita y deja de dar avisos.
    public static final int DIAS_DE_SILENCIO = 7;

    private Animo() {
    }

    public static boolean esFecha(String f) {
        return f != null && f.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    // Cantidad de dias desde el 1970-01-01 (algoritmo days_from_civil).
    // Sirve para restar dos fechas sin depender de la hora de verano.
    public static long diaDeEpoca(String fecha) {
        int y = Integer.parseInt(fecha.substring(0, 4));
        int m = Integer.parseInt(fecha.substring(5, 7));
        int d = Integer.parseInt(fecha.substring(8, 10));
        y -= m <= 2 ? 1 : 0;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    public static long diasEntre(String desde, String hasta) {
        return diaDeEpoca(hasta) - diaDeEpoca(desde);
    }

    // La cara que toca a esta hora. Haber jugado hoy la convierte en "emocionado".
    public static String caraPara(int minutoDelDia, boolean cumplioHoy) {
        if (cumplioHoy) {
            return EMOCIONADO;
        }
        if (minutoDelDia >= DESDE_ANGUSTIADO) {
            return ANGUSTIADO;
        }
        if (minutoDelDia >= DESDE_PREOCUPADO) {
            return PREOCUPADO;
        }
        if (minutoDelDia >= DESDE_ATENTO) {
            return ATENTO;
        }
        return RELAJADO;
    }

    // El primer momento del dia posterior al minuto dado; si no queda ninguno, la medianoche (1440).
    public static int proximoMomento(int minutoDelDia) {
        for (int m : MOMENTOS) {
            if (m > minutoDelDia) {
                return m;
            }
        }
        return 24 * 60;
    }

    // Que aviso (si hay alguno) toca publicar en este momento del dia, o null si ninguno.
    public static String avisoPara(int momento, String hoy, String ultimoDia,
                                   int racha, int congeladores, String ultimaVisita) {
        boolean jugo = esFecha(ultimoDia);
        boolean cumplio = jugo && ultimoDia.equals(hoy);
        Long sinJugar = jugo ? Long.valueOf(Math.max(0L, diasEntre(ultimoDia, hoy))) : null;
        // Sin ultimaVisita se cuenta desde el ultimo dia jugado; sin nada, desde hoy.
        String visita = esFecha(ultimaVisita) ? ultimaVisita : (jugo ? ultimoDia : hoy);
        if (diasEntre(visita, hoy) > DIAS_DE_SILENCIO) {
            return null;
        }
        boolean enJuego = racha > 0 && sinJugar != null && (sinJugar <= 1 || congeladores >= sinJugar - 1);
        // lleva dos dias o mas sin jugar y ya no hay racha que salvar
        boolean alejado = !enJuego && sinJugar != null && sinJugar >= 2;

        if (momento == AVISO_MANANA) {
            if (cumplio) {
                return null;
            }
            if (alejado) {
                return "volver";
            }
            return enJuego ? "manana_racha" : "manana";
        } else if (momento == AVISO_TARDE) {
            if (cumplio || alejado) {
                return null;
            }
            return enJuego ? "tarde_racha" : "tarde";
        } else if (momento == AVISO_NOCHE) {
            if (cumplio) {
                return "celebracion";
            }
            if (alejado) {
                return null;
            }
            return enJuego ? "noche_racha" : "noche";
        } else {
            return null;
        }
    }

    public static int indiceMensaje(long diaEpoca, int momento, int largo) {
        if (largo <= 0) {
            return 0;
        }
        // el indice avanza con el dia y con la hora del momento
        long n = 3 * diaEpoca + (momento / 60);
        long r = n % largo;
        return (int) ((r + largo) % largo);
    }

    private static String dias(int n) {
        return n == 1 ? "1 día" : n + " días";
    }

    // {racha} = la racha en dias. {siguiente} = la racha mas un dia.
    public static String rellenar(String plantilla, int racha) {
        return plantilla.replace("{racha}", dias(racha)).replace("{siguiente}", dias(racha + 1));
    }
}
