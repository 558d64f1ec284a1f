// Stand-in for the base library's connector connection.
package kd.isc.iscb.platform.core.connector;

public abstract class ConnectionWrapper implements AutoCloseable {
    public abstract char getQuot();

    public abstract ConnectionFactory getFactory();

    @Override
    public abstract void close();
}
