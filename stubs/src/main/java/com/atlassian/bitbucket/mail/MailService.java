// Stand-in for Atlassian Bitbucket's MailService.
package com.atlassian.bitbucket.mail;

public interface MailService {

    boolean isHostConfigured();

    void submit(MailMessage message);
}
