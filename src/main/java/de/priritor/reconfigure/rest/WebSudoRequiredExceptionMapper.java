package de.priritor.reconfigure.rest;

import de.priritor.reconfigure.WebSudoRequiredException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Answers a request that needs WebSudo in a session that is not elevated with 403 Forbidden, so that the UI can ask
 * the administrator to authenticate again.
 */
@Provider
public class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {

    @Override
    public Response toResponse(WebSudoRequiredException exception) {
        return Response.status(Response.Status.FORBIDDEN)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("message", exception.getMessage(), "webSudoRequired", true))
                .build();
    }
}
