/*
 * Turns schema validation of incoming and outgoing messages on or off for one CXF endpoint, as
 * chosen at construction.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.message.Message;

/**
 * Configure the Endpoint to enable/disable the schema validation for incoming and outgoing messages.
 */
public class SchemaValidationConfigurator implements CXFClientProxyConfigurator
{
    private boolean schemaValidation;

    public SchemaValidationConfigurator(final boolean schemaValidation)
    {
        this.schemaValidation = schemaValidation;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        // The endpoint acts as a property map, so the boxed flag overwrites any earlier value
        // under this key.
        cxfEndpoint.put(Message.SCHEMA_VALIDATION_ENABLED, schemaValidation);
    }
}
