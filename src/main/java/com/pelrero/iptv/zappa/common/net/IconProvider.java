/*
 * Answers each request routed to it by HttpServer with the current user's avatar as a stream,
 * looking up the User from the application's injector on every request rather than at
 * construction.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.IStbManager;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.model.User;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class IconProvider implements HttpRequestHandler {

    @Inject
    public IconProvider(ContextHelper contextHelper, IStbManager stb) {
    }

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
            throws HttpException, IOException {
        InputStream icon = IptvApplication.getInjector().getInstance(User.class).getAvatarAsStream();
        // A length of -1 marks the content length as unknown, so the body is streamed until the
        // avatar stream ends.
        InputStreamEntity entity = new InputStreamEntity(icon, -1);
        response.setEntity(entity);
    }
}
