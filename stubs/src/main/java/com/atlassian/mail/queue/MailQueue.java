// Stand-in for Atlassian's atlassian-mail MailQueue: the host's queue of mails to send.
package com.atlassian.mail.queue;

public interface MailQueue {

    void addItem(MailQueueItem item);
}
