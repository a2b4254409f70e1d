/*
 * Looks a printer up by exact name through escpos-coffee. imprimir only checks that the printer
 * exists, and printeroutputstream opens a stream to it.
 */
package controlador;

import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;

/**
 * Finds the user's receipt printer among the installed printers.
 */
public class verficarImpresora {

    // True when a printer of that name is installed; otherwise says which one is missing.
    public boolean imprimir(String impresora) {
        try {
            PrinterOutputStream.getPrintServiceByName(impresora);
            return true;
        } catch (IllegalArgumentException e) {
            System.out.println("La impresora " + impresora + " no est\u00e1 instalada");
            return false;
        }
    }

    /**
     * Throws the same IllegalArgumentException that imprimir catches when the name is not
     * installed, so check with imprimir first.
     */
    public PrinterOutputStream printeroutputstream(String impresora) throws IOException {
        return new PrinterOutputStream(PrinterOutputStream.getPrintServiceByName(impresora));
    }

}
