/*
 * Maps one USUARIOS row, keyed by CD_USUARIO. Only CMD can be read, and Main keeps the loaded
 * record in Global.RecUser.
 */
package controlador;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user of the program. CMD is the name of the user's receipt printer.
 */
@Entity
@Table(name = "USUARIOS")
public class Usuarios {

    @Id
    @Column(name = "CD_USUARIO")
    private String CD_USUARIO;

    @Column(name = "CMD")
    private String CMD;

    public String getCMD() {
        return CMD;
    }

}
