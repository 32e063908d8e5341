/*
 * REST endpoints under /certificate either generate a new certificate with its private key or
 * check a certificate and key that a client submits. Each handler first checks that the caller has
 * the READ privilege for the given UI path. It then enforces web sudo if the configuration service
 * requires it, and only after that calls the certificate utility. The utility comes from the
 * provider once, at construction. Every response carries no-cache and no-store headers, so clients
 * and proxies are told not to keep generated keys or check details.
 */
package de.priritor.reconfigure.rest.certificate;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertUtilException;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.api.CertificateCheckResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.rest.certificate.api.CertUtilProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/certificate")
public class CreateCertificateRestResource<C extends Configuration> {

    private static final Logger logger = LoggerFactory.getLogger(CreateCertificateRestResource.class);

    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    /**
     * The header is parsed once and reused by every response, including the error response from
     * createCertAndKey.
     */
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    private final CertUtilProvider certUtilProvider;
    private final CertUtil certUtil;


    /**
     * Creates a {@link CreateCertificateRestResource} object.
     *
     * @param configurationService the configuration service of the current plugin
     * @param privilegeChecker the privilege checker for the current plugin
     * @param certUtilProvider a provider for access to the certificate utility functions
     */
    @Autowired
    public CreateCertificateRestResource(ConfigurationService<C> configurationService,
                                         PrivilegeChecker privilegeChecker,
                                         CertUtilProvider certUtilProvider) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
        this.certUtilProvider = certUtilProvider;
        // The utility is fetched only here and reused for all requests. The common name, by
        // contrast, is read from the provider on each creation call.
        this.certUtil = certUtilProvider.getCertUtil();
    }

    /**
     * Creates a new TLS certificate and a private key.
     *
     * @param request the request send by the client
     * @param uiPath the path to the page the client requested
     * @return a Jackson serialized Response object
     * @throws WebSudoRequiredException if web sudo is not valid anymore
     * @throws InsufficientUserPrivilegeException if the user lacks the permission to access the requested functionality
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/createcertandkey/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response createCertAndKey(@Context HttpServletRequest request,
                                @PathParam("uiPath") String uiPath) throws WebSudoRequiredException,
                                InsufficientUserPrivilegeException {
        // The required privilege depends on uiPath, so the same endpoint can demand different
        // privileges for different pages. The returned profile is needed for the web sudo decision
        // below, so this check must come first.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(
                        privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ,
                        uiPath));

        // The call gets a flag saying whether web sudo is needed for this user and path. Per the
        // method's contract, it throws WebSudoRequiredException when that check fails.
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request,
                null);

        try {
            // The subject is the provider's common name prefixed with "cn=", so a common name of
            // "example.org" gives the subject "cn=example.org".
            String cn = "cn=" + certUtilProvider.getCommonName();
            CertificateAndKey certAndKey = certUtil.createCertificate(cn);
            CertAndKeyPEM certAndKeyPEM = new CertAndKeyPEM(certAndKey);
            // Only the certificate PEM goes to the log, not the private key.
            logger.info("Created a new certificate {}", certAndKeyPEM.cert);
            return Response.ok(certAndKeyPEM).cacheControl(CC_NO_CACHE).build();
        } catch (CertUtilException e) {
            // The failure is logged and control falls through to the 500 response, which has no
            // body.
            logger.warn("Creating a new certificate failed", e);
        }

        // This point is reached only when creation throws CertUtilException. Other exceptions
        // propagate out of the method.
        return Response.serverError().cacheControl(CC_NO_CACHE).build();
    }

    /**
     * Checks the given certificate and private key and returns the result of the check.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checkcertificate/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response checkCertificate(CertAndKeyPEM certAndKey,
                                              @Context HttpServletRequest request,
                                              @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException,
                            WebSudoRequiredException {
        // These are the same privilege and web sudo checks as in createCertAndKey, in the same
        // order.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(
                        privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ,
                        uiPath));

        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request,
                null);

        // Both PEM strings go to the utility exactly as sent. An invalid or expired certificate
        // still gets a 200 response, with its state reported in the valid, expired and message
        // fields.
        CertificateCheckResult check = certUtil.check(certAndKey.cert, certAndKey.key);
        CertificateCheckResultTransferObject to = new CertificateCheckResultTransferObject(check);
        logger.debug("Checking certificate successful");
        return Response.ok(to).cacheControl(CC_NO_CACHE).build();
    }
}
