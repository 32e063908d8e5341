/*
 * Sends notification emails through the host application's mail queue, but only to addresses on
 * the plugin configuration's allowlist. Any other recipient is dropped with a warning, and no
 * exception reaches the caller.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BambooComponent
public class JiraSendEmailServiceImpl implements SendEmailService {
    private static final Logger logger = LoggerFactory.getLogger(JiraSendEmailServiceImpl.class);
    private final MailQueue mailQueue;
    private final RunningConfiguration pluginConfiguration;

    @Inject
    public JiraSendEmailServiceImpl(@JiraImport MailQueue mailQueue, RunningConfiguration pluginConfiguration) {
        this.mailQueue = mailQueue;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void sendEmail(String address, String subject, String body) {
        // The allowlist is re-read from the running configuration on each call, so changes take
        // effect without rebuilding this component.
        if (pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {
            Email email = new Email(address);
            email.setBody(body);
            email.setSubject(subject);
            SingleMailQueueItem mailQueueItem = new SingleMailQueueItem(email);
            // The mail is queued rather than sent inside this call, so errors during delivery do
            // not surface here.
            mailQueue.addItem(mailQueueItem);
        } else {
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
