/*
 * Serves a SOAP 1.1 RequestInfoService, which echoes its text and throws on "fail", and a SOAP 1.2
 * echo service on one port. Each server has one GainInsightServerInterceptor in its in, out and
 * out-fault chains, plus a RECEIVE interceptor that saves the Fibre-Token header and the content
 * type of the latest request into RECEIVED. A ListAppender on the "ch.fenvolix.ste.gaininsight"
 * logger collects the INFO records of GIWebserviceCall and GIWebserviceOperation, and records
 * splits them by logger name. Client and server run in this JVM, so both sides' records land in
 * the same list.
 */
package ch.fenvolix.ste.support.cxf.gaininsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenvolix.ste.gaininsight.nesko.model.GIWebserviceCall;
import ch.fenvolix.ste.gaininsight.nesko.model.GIWebserviceOperation;
import ch.fenvolix.ste.support.cxf.client.ProxyHelper;
import ch.fenvolix.ste.support.cxf.example.RequestInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.BindingType;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Client and server records and the fibre token, against CXF servers on localhost.
 */
public class GainInsightTest {

    private static final String ADDRESS_11 = "http://localhost:9181/soap11";
    private static final String ADDRESS_12 = "http://localhost:9181/soap12";

    /**
     * A SOAP 1.2 client learns its binding from the service's WSDL.
     */
    @WebService(targetNamespace = "urn:gi", wsdlLocation = ADDRESS_12 + "?wsdl")
    public interface Soap12Service {
        String echo(String text);
    }

    /**
     * The names match those JAX-WS derives for Soap12Service, so the client finds its port in the
     * served WSDL; BindingType makes the served binding SOAP 1.2.
     */
    @WebService(targetNamespace = "urn:gi", name = "Soap12Service", serviceName = "Soap12ServiceService",
        portName = "Soap12ServicePort")
    @BindingType(SOAPBinding.SOAP12HTTP_BINDING)
    public static class Soap12ServiceImpl {
        public String echo(String text) {
            return text;
        }
    }

    private static final Map<String, String> RECEIVED = new HashMap<String, String>();
    private static final ListAppender<ILoggingEvent> RECORDS = new ListAppender<ILoggingEvent>();
    private static Server soap11;
    private static Server soap12;

    @BeforeClass
    public static void startServers() {
        soap11 = startServer(ADDRESS_11, RequestInfoService.class, (RequestInfoService) text -> {
            if ("fail".equals(text)) {
                throw new IllegalArgumentException("boom");
            }
            return text;
        });
        // No service class is given: the bean's annotations define the service and its binding.
        soap12 = startServer(ADDRESS_12, null, new Soap12ServiceImpl());
        RECORDS.start();
        ((Logger) LoggerFactory.getLogger("ch.fenvolix.ste.gaininsight")).addAppender(RECORDS);
    }

    private static Server startServer(String address, Class<?> serviceClass, Object bean) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setServiceClass(serviceClass);
        factory.setServiceBean(bean);
        factory.setAddress(address);
        GainInsightServerInterceptor gainInsight = new GainInsightServerInterceptor();
        factory.getInInterceptors().add(gainInsight);
        factory.getOutInterceptors().add(gainInsight);
        // Added to the out-fault chain too, so that an operation ending in a fault is also
        // recorded.
        factory.getOutFaultInterceptors().add(gainInsight);
        factory.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
            public void handleMessage(Message message) {
                Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
                // Only an exact-case Fibre-Token key is found; null is stored when the request has
                // none, so no value from an earlier test can remain.
                RECEIVED.put("Fibre-Token", headers.containsKey("Fibre-Token") ? headers.get("Fibre-Token").get(0) : null);
                RECEIVED.put("Content-Type", (String) message.get(Message.CONTENT_TYPE));
            }
        });
        return factory.create();
    }

    @AfterClass
    public static void stopServers() {
        soap11.destroy();
        soap12.destroy();
    }

    @Before
    public void clearRecords() {
        // Each test counts only its own records, so the list shared across tests is emptied first.
        RECORDS.list.clear();
    }

    private List<String> records(Class<?> type) {
        List<String> records = new ArrayList<String>();
        for (ILoggingEvent event : RECORDS.list) {
            // GIWebserviceOperation logs under getClass(), so a client call's record comes from
            // the GIWebserviceCall logger and the server's from the GIWebserviceOperation logger.
            if (event.getLoggerName().equals(type.getName())) {
                records.add(event.getFormattedMessage());
            }
        }
        return records;
    }

    @Test
    public void callAndOperationAreRecordedAndTokenIsSentAsHeaderForSoap11() {
        RequestInfoService client = ProxyHelper.getNewProxyInstance(RequestInfoService.class, ADDRESS_11, null, null, false, false);
        assertEquals("hi", client.describe("hi"));

        List<String> calls = records(GIWebserviceCall.class);
        assertEquals(1, calls.size());
        // A QName prints as {namespace}local; the elapsed milliseconds sit between the operation
        // and the outcome.
        assertTrue(calls.get(0), calls.get(0).startsWith("{urn:fenvolix:example}describe ") && calls.get(0).endsWith(" ok"));
        List<String> operations = records(GIWebserviceOperation.class);
        assertEquals(1, operations.size());
        assertTrue(operations.get(0), operations.get(0).startsWith("{urn:fenvolix:example}describe "));
        // The test thread made the call, so its fibre token is the one the server must have
        // received.
        assertEquals(GIWebserviceCall.getTransactionFibreToken().toString(),
            RECEIVED.get("Fibre-Token"));
    }

    @Test
    public void failedCallIsRecordedWithItsException() {
        RequestInfoService client = ProxyHelper.getNewProxyInstance(RequestInfoService.class, ADDRESS_11, null, null, false, false);
        try {
            client.describe("fail");
            fail("the service throws");
        } catch (SOAPFaultException e) {
            // The message of the server's IllegalArgumentException reaches the client as the
            // fault's message.
            assertEquals("boom", e.getMessage());
        }
        List<String> calls = records(GIWebserviceCall.class);
        assertEquals(1, calls.size());
        // done(Exception) appends the exception's toString after "failed: ", here the SoapFault
        // the client got.
        assertTrue(calls.get(0), calls.get(0).endsWith("failed: org.apache.cxf.binding.soap.SoapFault: boom"));
    }

    @Test
    public void tokenIsSentInContentTypeForSoap12() {
        Soap12Service client = ProxyHelper.getNewProxyInstance(Soap12Service.class, ADDRESS_12, null, null, false, false);
        assertEquals("hi", client.echo("hi"));
        // For SOAP 1.2 the token travels as a Fibre-Token parameter of the application/soap+xml
        // content type.
        assertTrue(RECEIVED.get("Content-Type"), RECEIVED.get("Content-Type").startsWith("application/soap+xml")
            && RECEIVED.get("Content-Type").contains("Fibre-Token="
                + GIWebserviceCall.getTransactionFibreToken()));
    }

}
