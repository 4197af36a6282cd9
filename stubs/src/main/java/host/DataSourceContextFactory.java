/* Stand-in for the host server's JNDI naming: serves the service's data source from an H2 database. */
package host;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Initial context factory named in jndi.properties. Its context knows one name, the data source
 * "jdbc/SAP/EP_CONFIG", whose JDBC URL is the system property "config.jdbc.url" (default: an
 * in-memory database).
 */
public class DataSourceContextFactory implements InitialContextFactory {

	public static final String DATA_SOURCE = "jdbc/SAP/EP_CONFIG";
	public static final String URL_PROPERTY = "config.jdbc.url";

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "lookup":
						if (!DATA_SOURCE.equals(String.valueOf(args[0]))) {
							throw new NameNotFoundException(String.valueOf(args[0]));
						}
						JdbcDataSource dataSource = new JdbcDataSource();
						dataSource.setURL(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:config"));
						return dataSource;
					case "close":
						return null;
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}
}
