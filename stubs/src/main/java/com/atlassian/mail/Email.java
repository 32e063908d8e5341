// Stand-in for Atlassian's atlassian-mail Email: a mail to send.
package com.atlassian.mail;

public class Email {

    private final String to;
    private String subject;
    private String body;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }
}
