// Stand-in host's mail queue (for Atlassian's atlassian-mail MailQueue): keeps the queued mails and logs them; the
// stand-in host sends no mail.
package host.common;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Component
public class HostMailQueue implements MailQueue {

    private static final Logger log = LoggerFactory.getLogger(HostMailQueue.class);

    private final List<MailQueueItem> items = new CopyOnWriteArrayList<>();

    @Override
    public void addItem(MailQueueItem item) {
        items.add(item);
        if (item instanceof SingleMailQueueItem) {
            Email email = ((SingleMailQueueItem) item).getEmail();
            log.info("Mail queued to {}: {}", email.getTo(), email.getSubject());
            log.debug("Mail body: {}", email.getBody());
        } else {
            log.info("Mail queued: {}", item.getSubject());
        }
    }

    public List<MailQueueItem> getItems() {
        return List.copyOf(items);
    }
}
