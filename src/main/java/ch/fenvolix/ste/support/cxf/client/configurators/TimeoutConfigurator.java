package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import java.util.concurrent.TimeUnit;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * Set connection and receive timeouts for the http connection. Default values are 30 seconds & 1 minute.
 */
public class TimeoutConfigurator implements CXFClientProxyConfigurator
{
    /**
     * Both values are in milliseconds: 30 * 1000 = 30000 ms and 60 * 1000 = 60000 ms.
     */
    private long connectionTimeout = 30 * 1000; // 30 seconds
    private long receiveTimeout = 60 * 1000; // 60 seconds

    public TimeoutConfigurator()
    {
    }

    /**
     * This constructor takes raw milliseconds, unlike the setters, which convert from a TimeUnit.
     */
    public TimeoutConfigurator(final long connectionTimeout, final long receiveTimeout)
    {
        this.connectionTimeout = connectionTimeout;
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * Set the connection timeout. Default is 30 seconds.
     * 
     * @param connectionTimeout
     * @param timeUnit
     */
    public void setConnectionTimeout(final long connectionTimeout, final TimeUnit timeUnit)
    {
        // For example (2, MINUTES) gives 120000 ms. toMillis saturates at Long.MAX_VALUE instead
        // of overflowing.
        this.connectionTimeout = timeUnit.toMillis(connectionTimeout);
    }

    /**
     * Set the receive timeout. Default is 1 minute.
     * 
     * @param recieveTimeout
     * @param timeUnit
     */
    public void setReceiveTimeout(final long recieveTimeout, final TimeUnit timeUnit)
    {
        this.receiveTimeout = timeUnit.toMillis(recieveTimeout);
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            // Timeouts are only applied to HTTP conduits, through their client policy.
            http.getClient().setConnectionTimeout(connectionTimeout);
            http.getClient().setReceiveTimeout(receiveTimeout);
        }
    }
}
