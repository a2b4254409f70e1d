/*
 * Holds the program-wide state: the open entity manager and the logged-in user's record, both set
 * by Main before anything prints.
 */
package controlador;

import java.text.DecimalFormat;

import javax.persistence.EntityManager;

/**
 * Values the whole program shares: the entity manager of the open persistence unit and the record
 * of the logged-in user.
 */
public class Global {

    public static EntityManager emt;
    public static Usuarios RecUser;

    /**
     * Formats with the default locale's separators, so "#,##0" on 40000.0 gives "40,000" only
     * under a locale like US.
     */
    public static String FormatNumberDec(String pattern, Double value) {
        return new DecimalFormat(pattern).format(value);
    }

}
