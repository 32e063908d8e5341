/*
 * Exposes a GET endpoint that lets a logged-in system administrator generate a new certificate and
 * key. The certificate is named after the instance's canonical base URL, and both parts come back
 * as JSON. Other callers get 403 Forbidden. A CertUtilException from the certificate utility is
 * logged and answered with an empty 500. Every response is marked no-cache.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.exception.CertUtilException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/createcertandkey")
public class CreateCertificateRestResource {

	private final static Logger logger = LoggerFactory.getLogger(CreateCertificateRestResource.class);

	private final SamlSsoService samlSsoService;
	private final CertUtil       certUtil;
	private final UserManager    userManager;

	@Autowired
	public CreateCertificateRestResource(@ComponentImport CertUtil certUtil, SamlSsoService samlSsoService,
	                                     @ComponentImport UserManager userManager) {
		this.certUtil        = certUtil;
		this.samlSsoService  = samlSsoService;
		this.userManager     = userManager;
	}


	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response createCertAndKey(@Context HttpServletRequest req) {
		final UserProfile userProfile = userManager.getRemoteUser(req);
		// The profile is tested for null before isSystemAdmin, so an unidentified request falls
		// through to the 403 without dereferencing it.
		if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey())) {
			try {
				String baseUrl = samlSsoService.getCanonicalBaseUrl();
				// The base URL is appended unchanged after the literal prefix, so for a base URL B
				// the subject is "cn=SAML SingleSignOn certificate for " followed by B.
				String cn = "cn=SAML SingleSignOn certificate for " + baseUrl;
				CertificateAndKey certificateAndKey = certUtil.createCertificate(cn);
				CertAndKeyPEM certAndKeyPEM = new CertAndKeyPEM(certificateAndKey);
				// Only the certificate goes into the log, not the key.
				logger.info("Created a new certificate {}", certAndKeyPEM.cert);
				// No-cache keeps the response, which contains the generated key, from being reused
				// by caches.
				return Response.ok(certAndKeyPEM).cacheControl(Utils.ccNoCache).build();
			} catch (CertUtilException e) {
				logger.warn("Creating a new certificate failed", e);
				// The error response has no body; the cause is visible only in the warn log above.
				return Response.serverError().cacheControl(Utils.ccNoCache).build();
			}
		}
		return Response.status(Response.Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
	}

}
