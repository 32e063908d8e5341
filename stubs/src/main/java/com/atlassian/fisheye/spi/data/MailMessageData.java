// Stand-in for Atlassian FishEye's MailMessageData: an e-mail to send.
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.List;

public class MailMessageData {

    private final List<String> recipients = new ArrayList<>();
    private String from;
    private String subject;
    private String contentType;
    private String bodyText;

    public List<String> getRecipients() {
        return recipients;
    }

    public void addRecipient(String recipient) {
        recipients.add(recipient);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String contentType, String body) {
        this.contentType = contentType;
        this.bodyText = body;
    }
}
