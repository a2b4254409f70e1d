/*
 * Prints a cash-reconciliation ticket on an ESC/POS printer for one user's till opening at one
 * branch. The constructor does all of the work. It checks the printer and reads the company name
 * and NIT, then the branch description and opening date. For each copy it prints a header, four
 * PrintGrupo sections over the guide rows, then PrintRetenidos and PrintNC, and finally a summary
 * built from the Total_* fields. Those fields are shared state: the print methods add to them, and
 * the constructor zeroes them at the start of each copy and reads them afterwards. Every query
 * runs in its own transaction on Global.emt, followed by clear().
 */
package prints;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.output.PrinterOutputStream;

import controlador.Global;
import controlador.verficarImpresora;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.persistence.Query;
import javax.persistence.Tuple;

public class PrintCuadreCajaGuias {

    /**
     * Number of tickets the loop prints: 1 through Copias inclusive, so 0 prints none.
     */
    private Integer Copias;

    /**
     * Running sums that the print methods add to during one copy; the constructor zeroes them
     * before each copy.
     */
    private Double Total_Flete = 0.0;
    private Double Total_Seguro = 0.0;
    private Double Total_Domicilio = 0.0;
    private Double Total_Reexpedicion = 0.0;
    private Double Total = 0.0;
    private Double Total_Contado = 0.0;
    private Double Total_Credito = 0.0;
    private Double Total_Contraentrega = 0.0;
    private Double Total_Cortesia = 0.0;
    private Double Total_PgContraentrega = 0.0;
    private Double Total_Retenidos = 0.0;
    private Double Total_Consignar = 0.0;
    private Double Total_Empresa = 0.0;
    private Double Total_NC = 0.0;
    /**
     * Lowest and highest guide and remision numbers seen by PrintGrupo. They stay null until a
     * matching row appears, and the summary prints a range only when its start is non-null.
     */
    private Double GuiaI = null;
    private Double GuiaF = null;
    private Double RemisionI = null;
    private Double RemisionF = null;

    public PrintCuadreCajaGuias(ArrayList<Tuple> guia, Integer copias, String cd_usuario, String cd_sucursal, Double no_apertura) throws UnsupportedEncodingException, IOException {

        verficarImpresora prn = new verficarImpresora();

        // When the printer check fails, the method returns before any query runs or any stream
        // opens, so nothing is printed.
        if (!prn.imprimir(Global.RecUser.getCMD())) {
            return;
        }

        this.Copias = copias;

        // Formatted once, so every copy shows the same print time.
        SimpleDateFormat formatear = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date fecha = new Date();
        String fechaHoy = formatear.format(fecha);

        // FIRST 1 limits the result to at most one company row.
        String sql = "SELECT FIRST 1 A.NOMBRE_EMPRESA, A.NIT_EMPRESA FROM CIA A;";
        Global.emt.getTransaction().begin();
        Query queryCia = Global.emt.createNativeQuery(sql, Tuple.class);
        ArrayList<Tuple> listcia = (ArrayList<Tuple>) queryCia.getResultList();
        Global.emt.getTransaction().commit();
        Global.emt.clear();

        // Fallback values printed in the header when CIA returns no row.
        String nitcia = "0";
        String nombre_empresa = "NA";

        if (listcia.size() > 0) {

            for (Tuple c : listcia) {
                nitcia = c.get("NIT_EMPRESA").toString();
                nombre_empresa = c.get("NOMBRE_EMPRESA").toString();
            }
        }

        // Joins the opening with its branch. The three placeholders are bound in the order user,
        // opening number, branch.
        String sqlsuc = "SELECT A.CD_SUCURSAL, B.DESC_SUCURSAL, A.FECHA_APERTURA\r\n"
                + "  FROM APERT A, SUCS B\r\n"
                + "  WHERE ((A.CD_SUCURSAL = B.CD_SUCURSAL) AND          (A.CD_USUARIO = ?) AND          (A.NO_APERTURA = ?) AND          (A.CD_SUCURSAL = ?))\r\n";

        Global.emt.getTransaction().begin();
        Query querysuc = Global.emt.createNativeQuery(sqlsuc, Tuple.class);
        querysuc.setParameter(1, cd_usuario);
        // The opening number is bound as Double.toString text, so 15 is sent as "15.0".
        querysuc.setParameter(2, no_apertura.toString());
        querysuc.setParameter(3, cd_sucursal);

        ArrayList<Tuple> listsuc = (ArrayList<Tuple>) querysuc.getResultList();
        Global.emt.getTransaction().commit();
        Global.emt.clear();

        String desc_sucursal = "NA";
        // Stays null when no opening row matches, and string concatenation then prints the date
        // line as "null".
        String fecha_apertura = null;

        if (listsuc.size() > 0) {

            for (Tuple c : listsuc) {
                desc_sucursal = c.get("DESC_SUCURSAL").toString();
                fecha_apertura = c.get("FECHA_APERTURA").toString();

            }
        }

        for (int w = 1; w <= this.Copias; w++) {

            // Each copy prints on a stream of its own, closed even when a line fails, and adds its
            // totals from zero.
            PrinterOutputStream printerOutputStream = prn.printeroutputstream(Global.RecUser.getCMD());
            try {
                // Without this reset, copy 2 would print doubled sums: for example, contado 100 on
                // the first copy would become 200 on the second.
                Total_Flete = Total_Seguro = Total_Domicilio = Total_Reexpedicion = Total = Total_Contado = Total_Credito = Total_Contraentrega = Total_Cortesia = Total_PgContraentrega = Total_Retenidos = Total_Consignar = Total_Empresa = Total_NC = 0.0;

                // Double-width, normal-height, centred text for the title lines.
                Style title1 = new Style()
                        .setFontSize(Style.FontSize._2, Style.FontSize._1)
                        .setJustification(EscPosConst.Justification.Center);

                EscPos escpos = new EscPos(printerOutputStream);

                /*
                 *
                 * Writes text with new line
                 *
                 */
                String sp = "**************************************";
                escpos.writeLF(sp);
                escpos.writeLF(title1, "CUADRE DE CAJA");
                escpos.writeLF(title1, nitcia);
                escpos.writeLF(title1, nombre_empresa);
                escpos.writeLF(cd_sucursal + " " + desc_sucursal);
                escpos.writeLF(sp);

                escpos.writeLF("Fecha         :" + fecha_apertura);

                escpos.writeLF(sp);

                // With no guide rows, all four sections are skipped, and the guide and remision
                // ranges stay null unless an earlier copy set them.
                if (guia.size() > 0) {

                    // The calls run in a fixed order that sets the printed section order. The
                    // first three take type R rows by payment form. The fourth takes
                    // CONTRA_ENTREGA rows of type E, which are counted as collected payments
                    // rather than issued guides.
                    PrintGrupo(escpos, guia, "CONTADO", "R", "GUIAS DE CONTADO");
                    PrintGrupo(escpos, guia, "CREDITO", "R", "GUIAS A CREDITO");
                    PrintGrupo(escpos, guia, "CONTRA_ENTREGA", "R", "GUIAS CONTRAENTREGA");
                    PrintGrupo(escpos, guia, "CONTRA_ENTREGA", "E", "PAGOS CONTRAENTREGA");

                }

                PrintRetenidos(escpos, cd_sucursal, cd_usuario, no_apertura);
                PrintNC(escpos, cd_sucursal, cd_usuario, no_apertura);

                // Example: contado 100,000 plus contraentrega payments 50,000 gives 150,000;
                // credit and retained amounts do not enter this figure.
                Total_Consignar = Total_Contado + Total_PgContraentrega; // Solo se consignan el contado y los pagos de contraentrega.

                escpos.feed(1);
                escpos.writeLF("------------------------------------------");
                escpos.writeLF("Total Flete     " + Global.FormatNumberDec("##,###,###.00", Total_Flete));
                escpos.writeLF("Total Seguro    " + Global.FormatNumberDec("##,###,###.00", Total_Seguro));
                escpos.writeLF("Total Domicilio " + Global.FormatNumberDec("##,###,###.00", Total_Domicilio));
                escpos.writeLF("Total Reexp     " + Global.FormatNumberDec("##,###,###.00", Total_Reexpedicion));
                escpos.writeLF("Gran Total      " + Global.FormatNumberDec("##,###,###.00", Total));

                escpos.feed(1);
                // Freight plus insurance only, leaving out home delivery and reshipment from the
                // grand total above.
                escpos.writeLF("Total Flete/Seg " + Global.FormatNumberDec("##,###,###.00", Total_Flete + Total_Seguro));

                escpos.writeLF("------------------------------------------");
                escpos.writeLF("Total Contado   " + Global.FormatNumberDec("##,###,###.00", Total_Contado));
                escpos.writeLF("Total Credito   " + Global.FormatNumberDec("##,###,###.00", Total_Credito));
                escpos.writeLF("Total Contraent " + Global.FormatNumberDec("##,###,###.00", Total_Contraentrega));
                escpos.writeLF("Total Cortesia  " + Global.FormatNumberDec("##,###,###.00", Total_Cortesia));

                escpos.writeLF("Pagos Contraent." + Global.FormatNumberDec("##,###,###.00", Total_PgContraentrega));
                escpos.writeLF("Total Retenidos." + Global.FormatNumberDec("##,###,###.00", Total_Retenidos));

                escpos.writeLF("------------------------------------------");
                escpos.writeLF("Total Consignar." + Global.FormatNumberDec("##,###,###.00", Total_Consignar));
                escpos.writeLF("------------------------------------------");
                // The range lines print only when PrintGrupo has seen at least one matching type R
                // row of the matching remesa kind.
                if (GuiaI != null) {
                    escpos.writeLF(String.format("%-30s", "Guia Inicial") + Global.FormatNumberDec("#########", GuiaI));
                    escpos.writeLF(String.format("%-30s", "Guia Final") + Global.FormatNumberDec("#########", GuiaF));
                }
                if (RemisionI != null) {
                    escpos.writeLF(String.format("%-30s", "Rm Inicial") + Global.FormatNumberDec("#########", RemisionI));
                    escpos.writeLF(String.format("%-30s", "Rm Final") + Global.FormatNumberDec("#########", RemisionF));
                }
                escpos.feed(2);
                escpos.writeLF("Usuario: " + cd_usuario + " Apertura; " + no_apertura.toString());
                escpos.writeLF("Hora: " + fechaHoy);
                escpos.feed(3);

                escpos.feed(3);
                // Full paper cut after the feeds ends each copy as a separate ticket.
                escpos.cut(EscPos.CutMode.FULL);
                escpos.close();
            } finally {
                // Closes the printer stream even when a write throws, so a failed copy does not
                // leave the stream open.
                printerOutputStream.close();
            }
        }

    }

    /**
     * Scans every guide row but handles only those whose TIPO equals Tipo and whose FORMA_PAGO
     * equals FormaPago. Matching rows get a heading before the first one, then one line each, and
     * the method adds their amounts to the shared totals. A footer with subtotals follows when at
     * least one row matched.
     */
    void PrintGrupo(EscPos escpos, ArrayList<Tuple> guia, String FormaPago, String Tipo, String Titulo) throws IllegalArgumentException, IOException {

        // Section-local subtotals, reset on each call, unlike the shared Total_* fields.
        Double Domicilio = 0.0;
        Double TotalFp = 0.0;

        Integer n = 0;

        for (Tuple c : guia) {
            // Prints every scanned row to standard output. n is the count of matches so far, not
            // the row index.
            System.out.println(n + ": " + c.get("NO_GUIA"));
            // Calling equals on the column values requires TIPO and FORMA_PAGO to be non-null in
            // every row.
            if ((c.get("TIPO").equals(Tipo)) && (c.get("FORMA_PAGO").equals(FormaPago))) {

                if (Tipo.equals("R")) {
                    // The third dash-separated part of NO_GUIA is the number, so "G-01-1234" gives
                    // 1234.0. A number with fewer than three parts throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric part throws
                    // NumberFormatException.
                    String[] noguia = c.get("NO_GUIA").toString().split("-");
                    Double no = Double.parseDouble(noguia[2]);

                    // Only TIPO_REMESA "REMESA" updates the guide range; every other value updates
                    // the remision range.
                    if (c.get("TIPO_REMESA").equals("REMESA")) {

                        // The first number seen sets both ends of the range; later numbers widen
                        // it. For example, 1234, then 1200, then 1300 gives a range of 1200 to
                        // 1300.
                        if (GuiaI == null) {
                            GuiaF = GuiaI = no;
                        } else {

                            if (GuiaI > no) {
                                GuiaI = no;
                            }

                            if (GuiaF < no) {
                                GuiaF = no;
                            }
                        }

                    } else {

                        if (RemisionI == null) {
                            RemisionF = RemisionI = no;
                        } else {

                            if (RemisionI > no) {
                                RemisionI = no;
                            }

                            if (RemisionF < no) {
                                RemisionF = no;
                            }
                        }

                    }

                }

                // The heading prints only before the first match, so a section with no matching
                // rows prints nothing at all.
                if (n == 0) {
                    escpos.feed(1);
                    escpos.writeLF("------------------------------------------");
                    escpos.writeLF(Titulo);
                    escpos.writeLF("------------------------------------------");
                    escpos.writeLF("#   N\u00famero           Destino          Valor");
                    escpos.writeLF("------------------------------------------");
                }
                n++;
                // The line holds a three-digit counter, the number padded to 15 characters, the
                // destination padded to 13 and cut to exactly 13, and the total without decimals.
                // For example, "BOGOTA" becomes "BOGOTA" followed by seven spaces.
                escpos.writeLF(String.format("%03d", n) + " " + String.format("%-15s", c.get("NO_GUIA").toString()) + " " + String.format("%-13s", c.get("DESTINO").toString()).substring(0, 13) + Global.FormatNumberDec("#,###,###", Double.parseDouble(c.get("TOTAL").toString())));

                // Type E rows add only to the payments total. Type R rows add to the total for
                // their payment form, and a form other than the three named ones adds to none of
                // them.
                if (Tipo.equals("E")) {
                    Total_PgContraentrega += Double.parseDouble(c.get("TOTAL").toString());
                } else {
                    if (FormaPago.equals("CONTADO")) {
                        Total_Contado += Double.parseDouble(c.get("TOTAL").toString());
                    } else if (FormaPago.equals("CREDITO")) {
                        Total_Credito += Double.parseDouble(c.get("TOTAL").toString());
                    } else if (FormaPago.equals("CONTRA_ENTREGA")) {
                        Total_Contraentrega += Double.parseDouble(c.get("TOTAL").toString());
                    }

                }

                Domicilio += Double.parseDouble(c.get("DOMICILIO").toString());
                // The footer shows TotalFp minus Domicilio as freight plus insurance: a total of
                // 120,000 with 20,000 home delivery prints 100,000.
                TotalFp += Double.parseDouble(c.get("TOTAL").toString());

                // Only type R rows feed the freight, insurance, delivery and reshipment totals;
                // payment rows leave them unchanged.
                if (Tipo.equals("R")) {

                    Total_Flete += Double.parseDouble(c.get("FLETE").toString());
                    Total_Seguro += Double.parseDouble(c.get("SEGURO").toString());
                    Total_Domicilio += Double.parseDouble(c.get("DOMICILIO").toString());
                    Total_Reexpedicion += Double.parseDouble(c.get("REEXPEDICION").toString());
                    // Recomputed after every row, so after the last row it equals the sum of the
                    // four breakdown totals across all calls for this copy.
                    Total = Total_Flete + Total_Seguro + Total_Domicilio + Total_Reexpedicion;

                }

            }

        }

        if (n > 0) {
            escpos.writeLF("------------------------------------------");
            escpos.writeLF(String.format("%-31s", "TOTAL(FLETE+SEGURO)") + Global.FormatNumberDec("###,###,###", (TotalFp - Domicilio)));
            escpos.writeLF(String.format("%-31s", "Domicilio ") + Global.FormatNumberDec("###,###,###", Domicilio));
            escpos.writeLF(String.format("%-31s", "GRAN TOTAL ("+FormaPago+")") + Global.FormatNumberDec("###,###,###", (TotalFp)));
            escpos.writeLF("------------------------------------------");
        }
    }

    /**
     * Lists manifests for this user, opening and branch, excluding types URBANO and DOMICILIO.
     * Each manifest gets one line with its summed retained value, and those values add to
     * Total_Retenidos and Total_Empresa.
     */
    void PrintRetenidos(EscPos escpos, String cd_sucursal, String usuario, Double no_apertura) throws IllegalArgumentException, IOException {

        Integer n = 0;

        String sql = "SELECT A.NO_MANIFIESTO, A.FECHA, A.PLACA, C.NO_INTERNO,"
                + "      SUM(B.VR_RETENIDO) AS TOTAL,"
                + "     SUM(B.VR_EMPRESA) AS EMPRESA\r\n"
                + "  FROM MANIFIESTO A, DETMANIFIESTO B, VEHICULO C\r\n"
                + "  WHERE ((A.NO_MANIFIESTO = B.NO_MANIFIESTO) AND          (A.PLACA = C.PLACA) AND          (A.TIPO_DOC NOT IN('URBANO','DOMICILIO'))AND          (A.CD_USUARIO = ?) AND "
                + "         (A.NO_APERTURA = ?) AND "
                + "         (A.CD_SUCURSAL = ?))\r\n"
                + "  GROUP BY A.NO_MANIFIESTO, A.FECHA, A.PLACA, C.NO_INTERNO";

        // This separate transaction runs in the middle of printing; its results are read fully
        // before any line is written.
        Global.emt.getTransaction().begin();
        Query queryRet = Global.emt.createNativeQuery(sql, Tuple.class);
        queryRet.setParameter(1, usuario);
        queryRet.setParameter(2, no_apertura.toString());
        queryRet.setParameter(3, cd_sucursal);
        ArrayList<Tuple> listRet = (ArrayList<Tuple>) queryRet.getResultList();
        Global.emt.getTransaction().commit();
        Global.emt.clear();

        for (Tuple c : listRet) {

            if (n == 0) {
                escpos.writeLF("------------------------------------------");
                escpos.writeLF("             VALORES RETENIDOS            ");
                escpos.writeLF("------------------------------------------");
                escpos.writeLF("#                   Placa Movil      Valor");
                escpos.writeLF("------------------------------------------");
            }
            n++;
            // The casts require the driver to return the SUM columns as Double; any other numeric
            // type throws ClassCastException.
            Total_Retenidos += (Double) c.get("TOTAL");
            Total_Empresa += (Double) c.get("EMPRESA");
            // The %-5s applies to NO_INTERNO joined with the formatted value, so it pads only when
            // that combined text is shorter than five characters.
            escpos.writeLF(String.format("%03d", n) + " " + String.format("%-15s", c.get("NO_MANIFIESTO")) + " " + String.format("%-7s", c.get("PLACA")) + String.format("%-5s", c.get("NO_INTERNO") + " " + Global.FormatNumberDec("###,###,###", (Double) c.get("TOTAL"))));
        }

        if (n > 0) {
            escpos.writeLF("------------------------------------------");
            // Prints the running Total_Retenidos, which equals this section's sum because the
            // field is zeroed at the start of each copy.
            escpos.writeLF(String.format("%-31s", "Total Retenidos ") + " " + Global.FormatNumberDec("###,###,###", Total_Retenidos));
            escpos.writeLF("------------------------------------------");

        }

    }

    /**
     * Lists credit notes (TIPO_DOCUMENTO 'NC', item 'CAJA') for this user and opening. It sums
     * detail values per document and adds each document's sum to Total_NC.
     */
    void PrintNC(EscPos escpos, String cd_sucursal, String usuario, Double no_apertura) throws IllegalArgumentException, IOException {

        Integer n = 0;

        // The header is joined to its detail rows on all three key columns, and grouping yields
        // one row per document with its summed value.
        String sql = "SELECT A.TIPO_DOCUMENTO||'-'||A.PREFIJO||'-'||CAST(A.NUMERO_DOCUMENTO AS NUMERIC(12,0)) AS DOC, A.NO_PREIMPRESO AS NO_REMESA, A.FECHA, SUM(B.VALOR) AS TOTAL\r\n"
                + " FROM TGPROD A, TDPROD B\r\n"
                + " WHERE ((A.TIPO_DOCUMENTO = B.TIPO_DOCUMENTO) AND (A.PREFIJO = B.PREFIJO) AND (A.NUMERO_DOCUMENTO = B.NUMERO_DOCUMENTO)) AND \r\n"
                + "       (A.CD_USUARIO LIKE ?) AND "
                + "(A.NO_APERTURA = ?) AND "
                + "A.TIPO_DOCUMENTO = 'NC' AND B.CD_ITEM = 'CAJA'\r\n"
                + " GROUP BY A.TIPO_DOCUMENTO||'-'||A.PREFIJO||'-'||CAST(A.NUMERO_DOCUMENTO AS NUMERIC(12,0)), A.NO_PREIMPRESO, A.FECHA\r\n"
                + " \r\n";

        Global.emt.getTransaction().begin();
        Query queryNC = Global.emt.createNativeQuery(sql, Tuple.class);
        // The user is matched with LIKE, so any % or _ characters in the code act as wildcards.
        queryNC.setParameter(1, usuario);
        queryNC.setParameter(2, no_apertura.toString());
        ArrayList<Tuple> listNC = (ArrayList<Tuple>) queryNC.getResultList();
        Global.emt.getTransaction().commit();
        Global.emt.clear();

        for (Tuple c : listNC) {

            if (n == 0) {
                escpos.writeLF("------------------------------------------");
                escpos.writeLF("             NOTAS CREDITO                ");
                escpos.writeLF("------------------------------------------");
                escpos.writeLF("#Doc   Guia               Fecha      Valor");
                escpos.writeLF("------------------------------------------");
            }
            n++;
            // Like the retained totals, this cast requires the SUM to arrive as a Double.
            Total_NC += (Double) c.get("TOTAL");
            // FECHA is printed with its own toString and padded to 12 characters; longer text is
            // not cut.
            escpos.writeLF(String.format("%03d", n) + " " + String.format("%-15s", c.get("NO_REMESA")) + " " + String.format("%-12s", c.get("FECHA")) + " " + Global.FormatNumberDec("###,###,###", (Double) c.get("TOTAL")));
        }

        if (n > 0) {
            escpos.writeLF("------------------------------------------");
            // The total printed here is the running sum for this copy only, because the
            // constructor resets it before each copy.
            escpos.writeLF(String.format("%-31s", "Total Notas ") + " " + Global.FormatNumberDec("###,###,###", Total_NC));
            escpos.writeLF("------------------------------------------");

        }

    }

}
