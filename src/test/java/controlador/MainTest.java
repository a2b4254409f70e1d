/*
 * Runs Main.main end to end against the database and checks the printed slip text. Rows are seeded
 * through separately committed statements. Each test gets a new output file, and imprimir joins
 * the print threads and strips command bytes. Tests check whole lines and assert that rows of
 * other openings or sections stay out.
 */
package controlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.Locale;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the start against the Firebird database of basedatos.sh and reads what the printer
 * stand-in received, without the ESC/POS command bytes.
 */
public class MainTest {

    private static final Date HOY = Date.valueOf("2026-12-14");
    private static EntityManagerFactory emf;
    private Path archivo;

    @BeforeClass
    public static void abrir() {
        // The expected amounts use a comma for thousands and a dot for decimals, and DecimalFormat
        // follows the default locale, so the locale is pinned first.
        Locale.setDefault(Locale.US);
        emf = Persistence.createEntityManagerFactory("cuadre");
    }

    @AfterClass
    public static void cerrar() {
        emf.close();
    }

    // Each test starts from the empty database of basedatos.sh and leaves it empty.
    @After
    public void limpiar() {
        for (String tabla : new String[]{"USUARIOS", "CIA", "SUCS", "APERT", "GUIAS", "VEHICULO", "MANIFIESTO", "DETMANIFIESTO", "TGPROD", "TDPROD"}) {
            ejecutar("DELETE FROM " + tabla);
        }
    }

    @Before
    public void impresora() throws Exception {
        // A new directory each test, so slip.bin exists only after some job printed.
        archivo = Files.createTempDirectory("impresora").resolve("slip.bin");
        // TM20 matches the CMD that apertura stores for ANA.
        System.setProperty("impresora", "TM20");
        System.setProperty("impresora.archivo", archivo.toString());
    }

    /**
     * Each statement gets its own entity manager and committed transaction, so Main's separate
     * entity manager sees the rows. Values bind to the ? markers from 1.
     */
    private static void ejecutar(String sql, Object... valores) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Query query = em.createNativeQuery(sql);
        for (int i = 0; i < valores.length; i++) {
            query.setParameter(i + 1, valores[i]);
        }
        query.executeUpdate();
        em.getTransaction().commit();
        em.close();
    }

    private static void guia(Double apertura, String noGuia, String tipo, String formaPago, String destino, String tipoRemesa, Double flete, Double seguro, Double domicilio, Double reexpedicion, Double total) {
        // With no column list, values follow the table's column order: user, branch, opening, then
        // the ten columns Main selects.
        ejecutar("INSERT INTO GUIAS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "ANA", "01", apertura, noGuia, tipo, formaPago, destino, tipoRemesa, flete, seguro, domicilio, reexpedicion, total);
    }

    // Opening 15 of user ANA at branch 01, with rows in every section and rows that must stay out.
    private static void apertura() {
        ejecutar("INSERT INTO USUARIOS VALUES (?, ?)", "ANA", "TM20");
        ejecutar("INSERT INTO CIA VALUES (?, ?)", "TRANSPORTES EL SOL", "900123456");
        ejecutar("INSERT INTO SUCS VALUES (?, ?)", "01", "CENTRO");
        ejecutar("INSERT INTO APERT VALUES (?, ?, ?, ?)", "ANA", "01", 15.0, HOY);
        guia(15.0, "GU-01-1001", "R", "CONTADO", "MEDELLIN", "REMESA", 30000.0, 2000.0, 8000.0, 0.0, 40000.0);
        guia(15.0, "GU-01-1005", "R", "CREDITO", "BARRANQUILLA ATLANTICO", "REMESA", 50000.0, 3000.0, 0.0, 5000.0, 58000.0);
        guia(15.0, "RM-01-0200", "R", "CONTRA_ENTREGA", "CALI", "REMISION", 20000.0, 1000.0, 4000.0, 0.0, 25000.0);
        // Tipo E is expected under PAGOS CONTRAENTREGA, and its 12,000 stays out of Gran Total and
        // the guia ranges.
        guia(15.0, "GU-01-0900", "E", "CONTRA_ENTREGA", "PASTO", "REMESA", 0.0, 0.0, 0.0, 0.0, 12000.0);
        // This row is opening 16, so it must not print, and its 70,000 stays out of Total Flete.
        guia(16.0, "GU-01-2000", "R", "CONTADO", "TUNJA", "REMESA", 70000.0, 0.0, 0.0, 0.0, 70000.0);
        ejecutar("INSERT INTO VEHICULO VALUES (?, ?)", "ABC123", "45");
        ejecutar("INSERT INTO MANIFIESTO VALUES (?, ?, ?, ?, ?, ?, ?)", "M-77", HOY, "ABC123", "NACIONAL", "ANA", 15.0, "01");
        // Retenidos 9,000 is 7,000 plus 2,000, the middle column of both M-77 rows.
        ejecutar("INSERT INTO DETMANIFIESTO VALUES (?, ?, ?)", "M-77", 7000.0, 3000.0);
        ejecutar("INSERT INTO DETMANIFIESTO VALUES (?, ?, ?)", "M-77", 2000.0, 1000.0);
        // This URBANO manifest is expected to stay off the slip, 99,000 included.
        ejecutar("INSERT INTO MANIFIESTO VALUES (?, ?, ?, ?, ?, ?, ?)", "M-78", HOY, "ABC123", "URBANO", "ANA", 15.0, "01");
        ejecutar("INSERT INTO DETMANIFIESTO VALUES (?, ?, ?)", "M-78", 99000.0, 0.0);
        ejecutar("INSERT INTO TGPROD VALUES (?, ?, ?, ?, ?, ?, ?)", "NC", "A", 31.0, "GU-01-1001", HOY, "ANA", 15.0);
        ejecutar("INSERT INTO TDPROD VALUES (?, ?, ?, ?, ?)", "NC", "A", 31.0, "CAJA", 6000.0);
        // Only CAJA is expected: Total Notas is 6,000 and 88,000 must not appear.
        ejecutar("INSERT INTO TDPROD VALUES (?, ?, ?, ?, ?)", "NC", "A", 31.0, "OTRO", 88000.0);
    }

    // Runs the start, waits for the print threads it leaves behind, and returns the printed text.
    private String imprimir(String... args) throws Exception {
        // Any non-daemon thread new after main is joined, so the file is complete before it is
        // read.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        Main.main(args);
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            if (!antes.contains(hilo) && !hilo.isDaemon()) {
                hilo.join();
            }
        }
        if (!Files.exists(archivo)) {
            return "";
        }
        // Cuts ESC 2 as two characters, and any other ESC or GS with the two characters after it.
        // Alternation tries ESC 2 first, so that command does not swallow a text character.
        return new String(Files.readAllBytes(archivo), "cp437").replaceAll("\u001b2|[\u001b\u001d][\\s\\S]{2}", "");
    }

    private static void contiene(String slip, String... lineas) {
        for (String linea : lineas) {
            // The newline makes each expected text match only up to the end of a slip line.
            assertTrue(linea + " in\n" + slip, slip.contains(linea + "\n"));
        }
    }

    @Test
    public void imprimeElCuadreDeLaApertura() throws Exception {
        apertura();
        String slip = imprimir("ANA", "01", "15", "1");

        // Examples: contado 40,000 is 30,000 + 2,000 + 8,000. Total Flete 100,000 is 30,000 +
        // 50,000 + 20,000. Gran Total 123,000 is 40,000 + 58,000 + 25,000. The destination is cut
        // to 12 characters.
        contiene(slip, "CUADRE DE CAJA", "900123456", "TRANSPORTES EL SOL", "01 CENTRO", "Fecha         :2026-12-14",
                "GUIAS DE CONTADO", "001 GU-01-1001      MEDELLIN     40,000", "TOTAL(FLETE+SEGURO)            32,000", "Domicilio                      8,000", "GRAN TOTAL (CONTADO)           40,000",
                "GUIAS A CREDITO", "001 GU-01-1005      BARRANQUILLA 58,000", "GRAN TOTAL (CREDITO)           58,000",
                "GUIAS CONTRAENTREGA", "001 RM-01-0200      CALI         25,000", "TOTAL(FLETE+SEGURO)            21,000", "GRAN TOTAL (CONTRA_ENTREGA)    25,000",
                "PAGOS CONTRAENTREGA", "001 GU-01-0900      PASTO        12,000", "GRAN TOTAL (CONTRA_ENTREGA)    12,000",
                "             VALORES RETENIDOS            ", "001 M-77            ABC123 45 9,000", "Total Retenidos                 9,000",
                "             NOTAS CREDITO                ", "001 GU-01-1001      2026-12-14   6,000", "Total Notas                     6,000",
                "Total Flete     100,000.00", "Total Seguro    6,000.00", "Total Domicilio 12,000.00", "Total Reexp     5,000.00", "Gran Total      123,000.00",
                "Total Flete/Seg 106,000.00", "Total Contado   40,000.00", "Total Credito   58,000.00", "Total Contraent 25,000.00",
                "Pagos Contraent.12,000.00", "Total Retenidos.9,000.00", "Total Consignar.52,000.00",
                "Guia Inicial                  1001", "Guia Final                    1005", "Rm Inicial                    200", "Rm Final                      200",
                "Usuario: ANA Apertura; 15.0");
        for (String fuera : new String[]{"GU-01-2000", "M-78", "99,000", "88,000"}) {
            assertFalse(fuera + " in\n" + slip, slip.contains(fuera));
        }
    }

    @Test
    public void sinImpresoraInstaladaNoImprimeNada() throws Exception {
        apertura();
        ejecutar("UPDATE USUARIOS SET CMD = ? WHERE CD_USUARIO = ?", "OTRA", "ANA");

        // OTRA is not the listed printer, so slip.bin is never created.
        assertEquals("", imprimir("ANA", "01", "15", "1"));
    }

    @Test
    public void dosCopiasImprimenDosCuadresIguales() throws Exception {
        apertura();
        String slip = imprimir("ANA", "01", "15", "2");

        // Both copies append to one file, so equal halves mean two identical complete jobs.
        String primera = slip.substring(0, slip.length() / 2);
        assertEquals(primera, slip.substring(slip.length() / 2));
        contiene(primera, "Gran Total      123,000.00", "Total Consignar.52,000.00", "Total Retenidos                 9,000", "Total Notas                     6,000");
    }

    @Test
    public void aperturaSinFilasImprimeSoloTotalesEnCero() throws Exception {
        ejecutar("INSERT INTO USUARIOS VALUES (?, ?)", "ANA", "TM20");
        String slip = imprimir("ANA", "01", "15", "1");

        // With only the user present, the header falls back to 0 and NA, and the totals print as
        // .00.
        contiene(slip, "CUADRE DE CAJA\n0\nNA\n01 NA", "Gran Total      .00", "Total Consignar..00");
        for (String fuera : new String[]{"GUIAS", "RETENIDOS", "NOTAS", "Guia Inicial", "Rm Inicial"}) {
            assertFalse(fuera + " in\n" + slip, slip.contains(fuera));
        }
    }

}
