/*
 * Starts three CXF servers for RequestInfoServiceImpl on localhost (plain HTTP on 9381, TLS on
 * 9382, and TLS with a required client certificate on 9383) and calls them through proxies from
 * ProxyHelper, each set up with one configurator or option. A RECEIVE-phase interceptor on every
 * server stores the HTTP headers of the latest request in the shared static received, which header
 * reads after a call. Tests that must get no answer use a ServerSocket on a free port instead.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;
import ch.fenvolix.ste.support.cxf.client.ProxyHelper;
import ch.fenvolix.ste.support.cxf.example.KeystoreSAMLAssertionProvider;
import ch.fenvolix.ste.support.cxf.example.RequestInfoService;
import ch.fenvolix.ste.support.cxf.example.RequestInfoServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Each transport configurator's effect on a real call to a CXF server or a plain socket on localhost.
 */
public class ConfiguratorsTest
{
    private static final String HTTP = "http://localhost:9381/info";
    private static final String HTTPS = "https://localhost:9382/info";
    private static final String HTTPS_2WAY = "https://localhost:9383/info";
    private static final String PASSWORD = KeystoreSAMLAssertionProvider.PASSWORD;

    private static String keystore;
    private static Map<String, List<String>> received;
    private static final Server[] SERVERS = new Server[3];

    @BeforeClass
    public static void startServers() throws Exception
    {
        // The configurators take a file path, so the classpath keystore is turned into one; the
        // same keystore serves as key store and truststore on both sides.
        keystore = new File(ConfiguratorsTest.class.getResource(KeystoreSAMLAssertionProvider.KEYSTORE).toURI()).getPath();
        final KeyStore keyStore = KeystoreSAMLAssertionProvider.loadKeyStore();
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        final JettyHTTPServerEngineFactory engines = new JettyHTTPServerEngineFactory();
        engines.setBus(BusFactory.getDefaultBus());
        // TLS parameters are registered per port on the default bus's engine factory before any
        // server is created, so the servers on 9382 and 9383 start with them; only 9383 requires a
        // client certificate.
        for (final int port : new int[] {9382, 9383})
        {
            final TLSServerParameters tls = new TLSServerParameters();
            tls.setKeyManagers(keys.getKeyManagers());
            tls.setTrustManagers(trust.getTrustManagers());
            final ClientAuthentication clientAuthentication = new ClientAuthentication();
            clientAuthentication.setRequired(port == 9383);
            tls.setClientAuthentication(clientAuthentication);
            engines.setTLSServerParametersForPort(port, tls);
        }
        final String[] addresses = {HTTP, HTTPS, HTTPS_2WAY};
        for (int i = 0; i < addresses.length; i++)
        {
            final JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
            factory.setServiceBean(new RequestInfoServiceImpl());
            factory.setAddress(addresses[i]);
            factory.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE)
            {
                @Override
                public void handleMessage(final Message message)
                {
                    // Every request to any of the three servers overwrites this, so it holds the
                    // headers of the latest call and is only meaningful right after one.
                    received = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
                }
            });
            SERVERS[i] = factory.create();
        }
    }

    @AfterClass
    public static void stopServers()
    {
        for (final Server server : SERVERS)
        {
            server.destroy();
        }
    }

    private static RequestInfoService client(final String url, final CXFClientProxyConfigurator... configurators)
    {
        // All configurators given are passed on to ProxyHelper as one list.
        return ProxyHelper.getNewProxyInstance(RequestInfoService.class, url, false, Arrays.asList(configurators));
    }

    /**
     * Header names are matched ignoring case and only the first value is returned, with null when
     * the last request lacked the header; received stays null until some request has reached a
     * server.
     */
    private static String header(final String name)
    {
        for (final Map.Entry<String, List<String>> entry : received.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(name))
            {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    @Test
    public void basicAuthIsSentWithTheFirstRequest()
    {
        client(HTTP, new BasicAuthConfigurator("joe", "secret")).describe("hi");
        // The configurator must add the header to the very first request: the server has no
        // authentication and sends no challenge, so a header sent only after a challenge would be
        // missing here.
        assertEquals("Basic am9lOnNlY3JldA==", header("Authorization"));
    }

    @Test
    public void oneWayTlsTrustsTheServerCertificate()
    {
        // With the keystore as truststore the client accepts the server's certificate, and the
        // answer starts with the echoed text.
        assertTrue(client(HTTPS, new SSLCertsConfigurator(keystore, PASSWORD)).describe("hi").startsWith("text=hi"));
    }

    @Test
    public void twoWayTlsNeedsTheClientKey()
    {
        // The keystore is given as both key store and truststore, with PASSWORD for each password
        // argument; with only a truststore the handshake on 9383 fails and surfaces as
        // WebServiceException.
        assertTrue(client(HTTPS_2WAY, new SSLFor2WayCertsConfigurator(keystore, PASSWORD, keystore, PASSWORD, PASSWORD))
            .describe("hi").startsWith("text=hi"));
        try
        {
            client(HTTPS_2WAY, new SSLCertsConfigurator(keystore, PASSWORD)).describe("hi");
            fail("the server took a client without certificate");
        }
        catch (final WebServiceException e)
        {
            // expected
        }
    }

    @Test
    public void truststoreThatCannotBeReadFailsInTheConstructor()
    {
        // Both a missing file and a wrong password must make the constructor throw, before any
        // call is made.
        for (final String[] store : new String[][] {{"missing.jks", PASSWORD}, {keystore, "wrong"}})
        {
            try
            {
                new SSLCertsConfigurator(store[0], store[1]);
                fail("read " + Arrays.toString(store));
            }
            catch (final RuntimeException e)
            {
                // expected
            }
        }
    }

    @Test
    public void receiveTimeoutEndsACallThatGetsNoAnswer() throws Exception
    {
        // Port 0 picks a free port; the socket never accepts, so the connection can open but no
        // answer ever comes.
        try (ServerSocket silent = new ServerSocket(0))
        {
            final RequestInfoService client = ProxyHelper.getNewProxyInstance(RequestInfoService.class,
                "http://localhost:" + silent.getLocalPort() + "/info", null, null, false, false, false, 1000, 700);
            final long start = System.currentTimeMillis();
            try
            {
                client.describe("hi");
                fail("a call without answer returned");
            }
            catch (final WebServiceException e)
            {
                final long elapsed = System.currentTimeMillis() - start;
                // The call must end near the 700 given as the last argument: 600 ms allows for
                // timer coarseness, and the 3000 ms bound shows the call did not hang.
                assertTrue(elapsed + " ms", elapsed >= 600 && elapsed < 3000);
            }
        }
    }

    @Test
    public void requestGoesThroughTheProxyGiven() throws Exception
    {
        try (ServerSocket proxy = new ServerSocket(0))
        {
            // Reads only the request line on another thread and then closes the connection without
            // answering, which makes the client call fail.
            final CompletableFuture<String> requestLine = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = proxy.accept())
                {
                    return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                }
                catch (final Exception e)
                {
                    return e.toString();
                }
            });
            try
            {
                // Port 9 of the target is never contacted; the proxy host and port are the last
                // two arguments.
                ProxyHelper.getNewProxyInstance(RequestInfoService.class, "http://localhost:9/info", null, null, false,
                    false, false, 1000, 3000, "localhost", proxy.getLocalPort()).describe("hi");
            }
            catch (final WebServiceException e)
            {
                // the proxy does not answer
            }
            // A request sent through a proxy names the full target URL in its request line, which
            // shows it went to the proxy.
            assertEquals("POST http://localhost:9/info HTTP/1.1", requestLine.get());
        }
    }

    @Test
    public void chunkingIsUsedOnlyWhenAllowed()
    {
        // 8000 characters give a body large enough that the client streams it chunked when
        // chunking is allowed.
        final char[] large = new char[8000];
        Arrays.fill(large, 'x');
        for (final boolean allowChunking : new boolean[] {true, false})
        {
            try
            {
                ProxyHelper.getNewProxyInstance(RequestInfoService.class, HTTP, null, null, false, false, allowChunking)
                    .describe(new String(large));
            }
            catch (final WebServiceException e)
            {
                // With auto-redirect the request is cached, and CXF 2.3.9 flushes the closed chunked
                // stream again after the answer was read, which JDK 17 refuses.
                assertTrue(e.toString(), allowChunking);
            }
            // The server stores the headers before any client error arises, so they are checked in
            // both rounds: chunked means Transfer-Encoding is set and Content-Length is absent,
            // and unchunked the reverse.
            assertEquals(allowChunking ? "chunked" : null, header("Transfer-Encoding"));
            assertEquals(allowChunking, header("Content-Length") == null);
        }
    }

    @Test
    public void schemaValidationRejectsAMessageThatBreaksTheSchema()
    {
        // With the last flag false the null text is sent and echoed as "text=null"; with it true
        // the required text element is enforced and the call fails.
        assertTrue(ProxyHelper.getNewProxyInstance(RequestInfoService.class, HTTP, null, null, false, false)
            .describe(null).startsWith("text=null"));
        try
        {
            ProxyHelper.getNewProxyInstance(RequestInfoService.class, HTTP, null, null, false, true).describe(null);
            fail("a request without its required text passed the schema");
        }
        catch (final WebServiceException e)
        {
            // expected
        }
    }

    @Test
    public void loggedPayloadIsCutAtTheLimit()
    {
        final ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();
        logged.start();
        // Collects in memory what LoggingOutInterceptor logs at INFO.
        final Logger logger = (Logger) LoggerFactory.getLogger(LoggingOutInterceptor.class);
        logger.setLevel(Level.INFO);
        logger.addAppender(logged);
        // The limit is static and shared, so it is reset in finally and later tests log in full.
        ProxyHelper.LOGGING_SIZE_LIMIT = 100;
        try
        {
            ProxyHelper.getNewProxyInstance(RequestInfoService.class, HTTP, null, null, true, false).describe("hi");
        }
        finally
        {
            ProxyHelper.LOGGING_SIZE_LIMIT = null;
            logger.detachAppender(logged);
        }
        final String message = logged.list.get(0).getFormattedMessage();
        // The payload runs from after the 9 characters of "Payload: " to the end of its line; it
        // must be exactly 100 characters long and lack the envelope's closing tag.
        final String payload = message.substring(message.indexOf("Payload: ") + 9).split("\n")[0];
        assertEquals(message, 100, payload.length());
        assertFalse(message, message.contains("</soap:Envelope>"));
    }
}
