/*
 * Prints the cuadre de caja of one user's cash opening at one branch. main parses four arguments
 * and opens the "cuadre" persistence unit. It stores the entity manager and the user's record in
 * Global, selects that opening's guias, and hands them with the copy count to
 * PrintCuadreCajaGuias.
 */
package controlador;

import java.io.IOException;
import java.util.ArrayList;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.Tuple;

import prints.PrintCuadreCajaGuias;

/**
 * The start: prints the cuadre de caja of one cash opening. Arguments: USUARIO SUCURSAL APERTURA
 * COPIAS. The slip goes to a print thread that ends on its own after main returns.
 */
public class Main {

    public static void main(String[] args) throws IOException {

        String cd_usuario = args[0];
        String cd_sucursal = args[1];
        // Parsed as a Double, so "15" binds and prints as 15.0.
        Double no_apertura = Double.valueOf(args[2]);
        Integer copias = Integer.valueOf(args[3]);

        EntityManagerFactory emf = Persistence.createEntityManagerFactory("cuadre");
        Global.emt = emf.createEntityManager();
        // JPA find gives null when no USUARIOS row has this key.
        Global.RecUser = Global.emt.find(Usuarios.class, cd_usuario);

        // Sorted by NO_GUIA, so the guias reach the print code in guia-number order.
        String sql = "SELECT A.NO_GUIA, A.TIPO, A.FORMA_PAGO, A.DESTINO, A.TIPO_REMESA, A.FLETE, A.SEGURO, A.DOMICILIO, A.REEXPEDICION, A.TOTAL\r\n"
                + "  FROM GUIAS A\r\n"
                + "  WHERE ((A.CD_USUARIO = ?) AND (A.CD_SUCURSAL = ?) AND (A.NO_APERTURA = ?))\r\n"
                + "  ORDER BY A.NO_GUIA";
        Query queryGuias = Global.emt.createNativeQuery(sql, Tuple.class);
        queryGuias.setParameter(1, cd_usuario);
        queryGuias.setParameter(2, cd_sucursal);
        queryGuias.setParameter(3, no_apertura);
        ArrayList<Tuple> guias = (ArrayList<Tuple>) queryGuias.getResultList();

        new PrintCuadreCajaGuias(guias, copias, cd_usuario, cd_sucursal, no_apertura);

        Global.emt.close();
        emf.close();
    }

}
