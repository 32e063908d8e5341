/*
 * Sends plain-text notification mails through the host mail service, behind two checks in order.
 * Nothing is sent while the mail host is unconfigured. An address is mailed only if it is in the
 * configured allowed-notification list. Both refusals only log and return, so the caller gets no
 * signal that nothing was sent.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.services.MailService;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruSendEmailServiceImpl implements SendEmailService
{
    private static final Logger logger = LoggerFactory.getLogger(FecruSendEmailServiceImpl.class);

    private final MailService mailService;
    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public FecruSendEmailServiceImpl(@FecruImport MailService mailService, RunningConfiguration pluginConfiguration)
    {
        this.mailService = mailService;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void sendEmail(String address, String subject, String body)
    {
        // Checked first, so with no mail host the allowed-address list is never read.
        boolean configured = mailService.isConfigured();
        if (!configured) {
            logger.debug("Mail host is not configured, not sending emails");
            return;
        }

        if (pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {
            // Each call builds one message with exactly one recipient.
            MailMessageData mailMessage = new MailMessageData();
            mailMessage.addRecipient(address);
            mailMessage.setSubject(subject);
            // The content type states the charset explicitly so the body is sent as UTF-8 plain
            // text.
            mailMessage.setBodyText("text/plain; charset=UTF-8", body);
            mailService.sendMessage(mailMessage);

            // Logged only after sendMessage returns, so a send that throws logs none of these
            // lines.
            logger.info("The email getFrom: {}", mailMessage.getFrom());
            logger.info("The email getRecipients: {}", mailMessage.getRecipients());
            logger.info("The email getSubject: {}", mailMessage.getSubject());
            logger.info("The email getBodyText: {}", mailMessage.getBodyText());
        } else {
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
