// Stand-in for Atlassian Bitbucket's MailMessage.
package com.atlassian.bitbucket.mail;

import java.util.Map;
import java.util.Set;

public class MailMessage {

    private final Set<String> to;
    private final String from;
    private final String text;
    private final String subject;

    public MailMessage(Set<String> to, String from, Set<String> cc, Set<String> bcc, Set<Object> attachments,
                       String text, String subject, Map<String, String> headers) {
        this.to = to;
        this.from = from;
        this.text = text;
        this.subject = subject;
    }

    public Set<String> getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public String getSubject() {
        return subject;
    }
}
