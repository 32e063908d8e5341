package de.priritor.reconfigure.rest.certificate.api;

import de.priritor.commons.cert.api.CertUtil;

/**
 * Supplies the CertUtil and the common name for the certificate REST endpoints.
 */
public interface CertUtilProvider {

    /**
     * Returns a {@link CertUtil} object.
     *
     * @return a {@link CertUtil} object.
     */
    CertUtil getCertUtil();

    /** Returns the common name used for newly created certificates. */
    String getCommonName();
}
