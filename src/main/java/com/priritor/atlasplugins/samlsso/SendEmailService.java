/*
 * Contract for sending one email with an XML body, a subject and a recipient.
 */
package com.priritor.atlasplugins.samlsso;

public interface SendEmailService {
    void sendEmail(String xml, String subject, String to);
}
