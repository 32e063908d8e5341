/*
 * Answers POST /websudo with the URLs the browser needs to elevate to web sudo. It asks the
 * additional-authentication service to start an authentication and parses the JSON body for the
 * destination. When that authentication is enabled, it stores the returned status id under a new
 * WebSudoService token and builds a return URL to the web sudo servlet carrying that token.
 * WebSudoServlet later resolves the token, and the two classes must share one WebSudoService
 * instance for that to work. The logout URL is included in either case.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.commons.util.StringUtil;
import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/websudo")
public class WebSudoRestResource {
  private final AdditionalAuthenticationService additionalAuthenticationService;
  private final WebSudoService webSudoService;
  private final SamlSsoService samlSsoService;

  /**
   * Used only to read the request body; responses are serialized through Utils.asJsonString
   * instead.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger = LoggerFactory.getLogger(WebSudoRestResource.class);

  @Inject
  public WebSudoRestResource(AdditionalAuthenticationService additionalAuthenticationService,
                             WebSudoService webSudoService,
                             SamlSsoService samlssoService) {
    this.additionalAuthenticationService = additionalAuthenticationService;
    this.webSudoService = webSudoService;
    this.samlSsoService = samlssoService;
  }

  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public Response triggerNewWebsudoAuthentication(String triggerWebSudoRequestDataString,
                                                  @Context HttpServletRequest request) {
    // The authentication is requested before the body is parsed, so a request with an unparsable
    // body still makes this call before getting 400.
    final AdditionalAuthenticationData additionalAuthenticationData =
        this.additionalAuthenticationService.requestAuthentication(request, "Start WebSudo session");
    final TriggerWebSudoRequestData triggerWebSudoRequestData;
    try {
      triggerWebSudoRequestData = objectMapper.readValue(triggerWebSudoRequestDataString,
          TriggerWebSudoRequestData.class);
    } catch (IOException e) {
      logger.warn("Could not parse triggerWebSudoRequestData from String {}",
          StringUtil.sanitize(triggerWebSudoRequestDataString), e);
      // A body that cannot be parsed ends here with an empty 400 response and no token created.
      return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
    }
    final String logoutUrl = this.samlSsoService.getLogoutUrl();
    // This flag from the additional-authentication service, not WebSudoService.isEnabled, decides
    // which result shape is returned.
    if (additionalAuthenticationData.isEnabled()) {
      final String authenticationUrl = additionalAuthenticationData.getAuthenticationUrl();
      final String webSudoDestination = triggerWebSudoRequestData.getWebSudoDestination();
      // The token stands in for the status id in the URL, and the servlet maps it back through
      // getStatusId.
      String token = webSudoService.createToken(additionalAuthenticationData.getStatusId());
      String afterAuthenticationUrl;
      try {
        // Example: with relative base "/ctx", token "t1" and destination "/admin?a=1", the result
        // is "/ctx/plugins/servlet/samlsso/websudo?token=t1&webSudoDestination=%2Fadmin%3Fa%3D1".
        // Only the destination is URL-encoded here.
        afterAuthenticationUrl = this.samlSsoService.getRelativeBaseUrl()
            + "/plugins/servlet/samlsso/websudo"
            + "?token=" + token
            + "&webSudoDestination=" + URLEncoder.encode(webSudoDestination, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java runtime must support, so this branch is not expected to
        // run.
        throw new SAMLSSORuntimeException("Unsupported Encoding should never happen", e);
      }
      return Response.ok(Utils.asJsonString(new TriggerWebSudoResult(true,
              authenticationUrl,
              afterAuthenticationUrl,
              logoutUrl
          )))
          .build();
    } else {
      // With additional authentication off, both URLs are null and the client only learns
      // enabled=false and the logout URL.
      return Response.ok(Utils.asJsonString(new TriggerWebSudoResult(false,
              null,
              null,
              logoutUrl
          )))
          .build();
    }
  }

  @JsonAutoDetect
  public static class TriggerWebSudoRequestData {
    private final String webSudoDestination;

    @JsonCreator
    public TriggerWebSudoRequestData(@JsonProperty("webSudoDestination") String webSudoDestination) {
      this.webSudoDestination = webSudoDestination;
    }

    public String getWebSudoDestination() {
      return this.webSudoDestination;
    }
  }

  /**
   * Response payload; its getters define the JSON field names enabled, authenticationUrl,
   * afterAuthenticationUrl and logoutUrl.
   */
  @JsonAutoDetect
  public static class TriggerWebSudoResult {
    private final boolean enabled;
    private final String authenticationUrl;
    private final String afterAuthenticationUrl;
    private final String logoutUrl;

    /**
     * The two URLs are null exactly when enabled is false, as built by the resource above.
     */
    public TriggerWebSudoResult(boolean enabled,
                                @Nullable String authenticationUrl,
                                @Nullable String afterAuthenticationUrl,
                                @Nonnull String logoutUrl) {
      this.enabled = enabled;
      this.authenticationUrl = authenticationUrl;
      this.afterAuthenticationUrl = afterAuthenticationUrl;
      this.logoutUrl = logoutUrl;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public String getAuthenticationUrl() {
      return authenticationUrl;
    }

    public String getAfterAuthenticationUrl() {
      return afterAuthenticationUrl;
    }

    public String getLogoutUrl() {
      return logoutUrl;
    }
  }

}
