/*
 * Stand-in for the ESC/POS receipt printer, a device that is not rebuilt here. This lookup lists
 * one printer, named by the system property "impresora", and every job sent to it appends its
 * bytes to the file named by the system property "impresora.archivo". With "impresora" unset it
 * lists no printer. It is registered in META-INF/services/javax.print.PrintServiceLookup.
 */
package stubs;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class ImpresoraArchivo extends PrintServiceLookup {

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        // The flavor and attributes are ignored and the one printer is always listed. A real
        // PrintServiceLookup lists only the services that support them.
        return getPrintServices();
    }

    // The printer and its jobs answer only what escpos-coffee calls: the name, a new job and print.
    @Override
    public PrintService[] getPrintServices() {
        String nombre = System.getProperty("impresora");
        if (nombre == null) {
            return new PrintService[0];
        }
        PrintService impresora = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PrintService.class}, (servicio, metodo, args) -> {
            switch (metodo.getName()) {
                case "getName":
                case "toString":
                    return nombre;
                case "createPrintJob":
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DocPrintJob.class}, (trabajo, metodoTrabajo, argsTrabajo) -> {
                        if (metodoTrabajo.getName().equals("print")) {
                            imprimir((Doc) argsTrabajo[0]);
                        }
                        return null;
                    });
                default:
                    // Every other PrintService method throws here, unlike a real service, which
                    // answers them all.
                    throw new UnsupportedOperationException(metodo.getName());
            }
        });
        return new PrintService[]{impresora};
    }

    // Reads the whole job, then appends it at once, so that jobs running together do not mix.
    private static void imprimir(Doc doc) throws Exception {
        byte[] bytes = doc.getStreamForBytes().readAllBytes();
        synchronized (ImpresoraArchivo.class) {
            Files.write(Paths.get(System.getProperty("impresora.archivo")), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }

}
