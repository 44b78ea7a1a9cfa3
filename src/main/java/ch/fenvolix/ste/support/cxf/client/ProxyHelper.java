/*
 * Builds CXF JAX-WS client proxies for a service interface and URL, then lets configurators adjust
 * the underlying Client and Endpoint. The four convenience overloads each start from the same
 * list: SAAJ out, SAML header, call-context header and schema validation, in that order. As more
 * parameters are given, they add chunking, then timeouts, then an HTTP proxy, and all of them
 * delegate to the list-based overload. That overload optionally adds logging interceptors, creates
 * the proxy, appends a GainInsightClientInterceptorConfigurator and calls configure on every entry
 * in list order.
 */
package ch.fenvolix.ste.support.cxf.client;

import ch.fenvolix.ste.support.cxf.client.configurators.CallContextHeaderOutInterceptorConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.GainInsightClientInterceptorConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.HTTPChunckingConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.ProxyConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.SAAJOutInterceptorConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.SAMLHeaderOutInterceptorConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.SchemaValidationConfigurator;
import ch.fenvolix.ste.support.cxf.client.configurators.TimeoutConfigurator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class ProxyHelper {

    /**
     * Read each time a proxy is created, so a change affects only proxies created afterwards; null
     * leaves the logging interceptors at their own default limit.
     */
    public static Integer LOGGING_SIZE_LIMIT = null;

    public static <T> T getNewProxyInstance( Class<T> klass,
                                             String url,
                                             SAMLAssertionProvider samlProvider,
                                             CallContextProvider ccProvider,
                                             boolean inOutLogging,
                                             boolean schemaValidation ) {
        // List order is the order in which configure runs on the new client.
        List<CXFClientProxyConfigurator> configs = new ArrayList<CXFClientProxyConfigurator>();
        configs.add( new SAAJOutInterceptorConfigurator() );
        configs.add( new SAMLHeaderOutInterceptorConfigurator( samlProvider ) );
        configs.add( new CallContextHeaderOutInterceptorConfigurator( ccProvider ) );
        configs.add( new SchemaValidationConfigurator( schemaValidation ) );
        return getNewProxyInstance( klass, url, inOutLogging, configs );
    }

    public static <T> T getNewProxyInstance( Class<T> klass,
                                             String url,
                                             SAMLAssertionProvider samlProvider,
                                             CallContextProvider ccProvider,
                                             boolean inOutLogging,
                                             boolean schemaValidation,
                                             boolean allowChunking ) {
        // Same list as the six-argument overload, plus the chunking setting as the last entry
        // before the logging flag is applied.
        List<CXFClientProxyConfigurator> configs = new ArrayList<CXFClientProxyConfigurator>();
        configs.add( new SAAJOutInterceptorConfigurator() );
        configs.add( new SAMLHeaderOutInterceptorConfigurator( samlProvider ) );
        configs.add( new CallContextHeaderOutInterceptorConfigurator( ccProvider ) );
        configs.add( new SchemaValidationConfigurator( schemaValidation ) );
        configs.add( new HTTPChunckingConfigurator( allowChunking ) );
        return getNewProxyInstance( klass, url, inOutLogging, configs );
    }

    public static <T> T getNewProxyInstance( Class<T> klass,
                                             String url,
                                             SAMLAssertionProvider samlProvider,
                                             CallContextProvider ccProvider,
                                             boolean inOutLogging,
                                             boolean schemaValidation,
                                             boolean allowChunking,
                                             long connectionTimeout,
                                             long receiveTimeout ) {
        // Both timeout values are passed through unchanged to TimeoutConfigurator.
        List<CXFClientProxyConfigurator> configs = new ArrayList<CXFClientProxyConfigurator>();
        configs.add( new SAAJOutInterceptorConfigurator() );
        configs.add( new SAMLHeaderOutInterceptorConfigurator( samlProvider ) );
        configs.add( new CallContextHeaderOutInterceptorConfigurator( ccProvider ) );
        configs.add( new SchemaValidationConfigurator( schemaValidation ) );
        configs.add( new HTTPChunckingConfigurator( allowChunking ) );
        configs.add( new TimeoutConfigurator( connectionTimeout, receiveTimeout ) );
        return getNewProxyInstance( klass, url, inOutLogging, configs );
    }

    public static <T> T getNewProxyInstance( Class<T> klass,
                                             String url,
                                             SAMLAssertionProvider samlProvider,
                                             CallContextProvider ccProvider,
                                             boolean inOutLogging,
                                             boolean schemaValidation,
                                             boolean allowChunking,
                                             long connectionTimeout,
                                             long receiveTimeout,
                                             String proxyServer,
                                             int proxyPort ) {
        // Adds the HTTP proxy host and port as the final configurator, after timeouts.
        List<CXFClientProxyConfigurator> configs = new ArrayList<CXFClientProxyConfigurator>();
        configs.add( new SAAJOutInterceptorConfigurator() );
        configs.add( new SAMLHeaderOutInterceptorConfigurator( samlProvider ) );
        configs.add( new CallContextHeaderOutInterceptorConfigurator( ccProvider ) );
        configs.add( new SchemaValidationConfigurator( schemaValidation ) );
        configs.add( new HTTPChunckingConfigurator( allowChunking ) );
        configs.add( new TimeoutConfigurator( connectionTimeout, receiveTimeout ) );
        configs.add( new ProxyConfigurator( proxyServer, proxyPort ) );
        return getNewProxyInstance( klass, url, inOutLogging, configs );
    }

    /**
     * When the list accepts additions, the extra configurator is added to the caller's own list,
     * so that list grows by one entry per call.
     */
    public static <T> T getNewProxyInstance( Class<T> klass,
                                             String url,
                                             boolean inOutLogging,
                                             List<CXFClientProxyConfigurator> configs ) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();

        factory.setServiceClass( klass );
        factory.setAddress( url );

        // Logging interceptors are registered on the factory before create, so they become part of
        // the created client's chains.
        if( inOutLogging ) {
            LoggingInInterceptor loggingInInterceptor = new LoggingInInterceptor();
            if( LOGGING_SIZE_LIMIT != null ) {
                loggingInInterceptor.setLimit( LOGGING_SIZE_LIMIT );
            }
            factory.getInInterceptors().add( loggingInInterceptor );
            LoggingOutInterceptor loggingOutInterceptor = new LoggingOutInterceptor();
            if( LOGGING_SIZE_LIMIT != null ) {
                loggingOutInterceptor.setLimit( LOGGING_SIZE_LIMIT );
            }
            factory.getOutInterceptors().add( loggingOutInterceptor );
        }

        T proxy = (T)factory.create();
        // The CXF Client behind the proxy, and its Endpoint, are what every configurator receives.
        Client client = ClientProxy.getClient( proxy );
        Endpoint cxfEndpoint = client.getEndpoint();

        /*
         * Add the gain insight client interceptor configurator. The supplied
         * list may be unmodifiable.
         */
        try {
            // Lists such as Arrays.asList or Collections.unmodifiableList throw
            // UnsupportedOperationException on add, so the entries are copied into a new list
            // instead.
            configs.add( new GainInsightClientInterceptorConfigurator() );
        } catch( UnsupportedOperationException e ) {
            // copy to a new modifyable and list and add ours to it
            List<CXFClientProxyConfigurator> newList = new LinkedList<CXFClientProxyConfigurator>( configs );
            newList.add( new GainInsightClientInterceptorConfigurator() );
            configs = newList;
        }

        // Configurators run only after the proxy exists, each once, with the added one last.
        for( CXFClientProxyConfigurator c : configs ) {
            c.configure( client, cxfEndpoint );
        }

        return proxy;
    }

}
