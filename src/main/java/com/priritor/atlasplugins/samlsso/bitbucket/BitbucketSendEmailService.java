/*
 * Sends notification emails through Bitbucket's mail service, but only when a mail host is
 * configured and the recipient is on the plugin's allowed list. The sender address is built once,
 * at construction, from the host part of the canonical base URL.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.inject.Inject;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketSendEmailService implements SendEmailService {

	private static final Logger logger = LoggerFactory.getLogger(BitbucketSendEmailService.class);
	private final MailService mailService;
	private final RunningConfiguration pluginConfiguration;
	private final String fromAddress;

	@Inject
	public BitbucketSendEmailService(@BitbucketImport MailService mailService, RunningConfiguration pluginConfiguration,
			@BitbucketImport ApplicationProperties applicationProperties) {
		this.mailService = mailService;
		this.pluginConfiguration = pluginConfiguration;
		String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		String strippedBaseUrl = baseUrl.replaceFirst("http.?://", "").replaceFirst("[:/].*$", "");
		this.fromAddress = "noreply@" + strippedBaseUrl;
		logger.debug("Using from address {}", fromAddress);
	}

	@Override
	public void sendEmail(String address, String subject, String body) {

		// Without a mail host, nothing is sent and the method just logs at debug level.
		if (mailService.isHostConfigured()) {

			// The address must match an allowed entry exactly, or the message is dropped with a
			// warning.
			if (pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {

				// The single allowed address is the only recipient; the other sets and the map are
				// left empty.
				MailMessage mailMessage = new MailMessage(Collections.singleton(address), fromAddress,
						Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), body, subject,
						Collections.emptyMap());

				mailService.submit(mailMessage);

			} else {
				logger.warn("{} is not in the list of allowed addresses, not sending", address);
			}
		} else {
			logger.debug("Mail host is not configured, not sending emails");
		}
	}
}
