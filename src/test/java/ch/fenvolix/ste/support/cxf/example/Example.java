package ch.fenvolix.ste.support.cxf.example;

import ch.fenvolix.ste.stdobj.ApplicationInfo;
import ch.fenvolix.ste.support.cxf.CallContext;
import ch.fenvolix.ste.support.cxf.client.ProxyHelper;
import ch.fenvolix.ste.support.cxf.gaininsight.GainInsightServerInterceptor;
import ch.fenvolix.ste.support.cxf.server.CxfSamlValidationInterceptorWithSystemProperties;
import ch.fenvolix.ste.support.cxf.server.SVHeaderInInterceptor;
import ch.fenvolix.ste.support.cxf.server.SVHeaderOutInterceptor;

import java.util.Locale;

import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

/**
 * Starts a service on localhost as a service using this library would be configured, calls it once
 * through a proxy from ProxyHelper and prints what the service computed from its request data.
 * Arguments: user, locale, text.
 */
public class Example {

    public static final String ADDRESS = "http://localhost:9090/requestinfo";

    static {
        // The example's truststore settings; a service sets its own with -Dsaml.truststore.path
        // and -Dsaml.truststore.password.
        System.getProperties().putIfAbsent( "saml.truststore.path", "FenvolixRSATest.jks" );
        System.getProperties().putIfAbsent( "saml.truststore.password", KeystoreSAMLAssertionProvider.PASSWORD );
    }

    public static void main( String[] args ) throws Exception {
        Server server = startServer( ADDRESS, new RequestInfoServiceImpl() );
        try {
            RequestInfoService client = ProxyHelper.getNewProxyInstance( RequestInfoService.class, ADDRESS,
                    new KeystoreSAMLAssertionProvider( args[0] ),
                    () -> new CallContext( new Locale( args[1] ), new ApplicationInfo( "example", "1.0", "localhost" ) ),
                    false, true );
            System.out.println( client.describe( args[2] ) );
        } finally {
            // Stops the server's Jetty engine too.
            BusFactory.getDefaultBus().shutdown( true );
        }
    }

    public static Server startServer( String address, Object implementor ) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setServiceBean( implementor );
        factory.setAddress( address );
        GainInsightServerInterceptor gainInsight = new GainInsightServerInterceptor();
        factory.getInInterceptors().add( new SAAJInInterceptor() );
        factory.getInInterceptors().add( new CxfSamlValidationInterceptorWithSystemProperties() );
        factory.getInInterceptors().add( new SVHeaderInInterceptor() );
        factory.getInInterceptors().add( gainInsight );
        factory.getOutInterceptors().add( new SVHeaderOutInterceptor() );
        factory.getOutInterceptors().add( gainInsight );
        return factory.create();
    }

}
