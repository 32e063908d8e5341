// Stand-in for Atlassian's atlassian-mail MailQueueItem: an item waiting in the host's mail queue.
package com.atlassian.mail.queue;

public interface MailQueueItem {

    String getSubject();
}
