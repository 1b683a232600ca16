/*
 * Answers each request routed to it by HttpServer with the fixed body "Hello world!!" and
 * publishes a DebugEvent through the event broker.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.IStbManager;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HelloProvider implements HttpRequestHandler {
    private EventBroker eventBroker;

    /**
     * Only the event broker is kept; the other two arguments are not stored.
     */
    @Inject
    public HelloProvider(ContextHelper contextHelper, IStbManager stb, EventBroker eventBroker) {
        this.eventBroker = eventBroker;
    }

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
            throws HttpException, IOException {
        final String myData ="Hello world!!";

        eventBroker.publish(new DebugEvent(), false);

        // The body is the string's bytes in the platform default charset, and no content type is
        // set here.
        ByteArrayEntity entity = new ByteArrayEntity(myData.getBytes());
        response.setEntity(entity);
    }
}
