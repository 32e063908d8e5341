/*
 * Exposes a PUT endpoint that takes a certificate and key as JSON and checks them with the
 * certificate utility. It answers with the check result only when a logged-in system administrator
 * makes the request. Every other caller gets 403 Forbidden. Both answers carry the shared no-cache
 * control from Utils.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateCheckResult;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/checkcertificate")
public class CertificateCheckingResource {


	private final CertUtil     certUtil;
	private final UserManager  userManager;


	public CertificateCheckingResource(CertUtil certUtil, @ComponentImport UserManager userManager) {
		this.certUtil    = certUtil;
		this.userManager = userManager;
	}


	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ReadOnlyAccessAllowed
	public Response checkCertificate(CertAndKeyPEM certAndKeyPEM, @Context HttpServletRequest req) {
		final UserProfile userProfile = userManager.getRemoteUser(req);
		// The null check comes first, so a request with no resolved user is refused before a user
		// key is read from the profile.
		if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey())) {
			// The cert and key strings are passed exactly as they arrived in the request body.
			CertificateCheckResult certificateCheckResult = certUtil.check(certAndKeyPEM.cert, certAndKeyPEM.key);
			// The result is wrapped in the transfer object, so the JSON body holds its plain
			// public fields rather than the result type itself.
			CertificateCheckResultTransferObject checkResultTo =  new CertificateCheckResultTransferObject(certificateCheckResult);
			return Response.ok(checkResultTo)
					.cacheControl(Utils.ccNoCache).build();
		}
		return Response.status(Response.Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
	}


}
