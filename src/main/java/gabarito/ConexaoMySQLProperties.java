package gabarito;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the database connection from the settings in conexao.properties, read from the working
 * directory: driver, url, usuario and senha.
 */
public class ConexaoMySQLProperties {

    private static final String ARQUIVO = "./conexao.properties";

    /**
     * Loads the driver class and connects. A settings file that cannot be read is reported as an
     * SQLException naming the file.
     */
    public static Connection getConnection() throws SQLException, ClassNotFoundException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(ARQUIVO)) {
            props.load(in);
        } catch (IOException ex) {
            throw new SQLException("Não foi possível ler " + ARQUIVO, ex);
        }
        Class.forName(props.getProperty("driver"));
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("usuario"), props.getProperty("senha"));
    }
}
