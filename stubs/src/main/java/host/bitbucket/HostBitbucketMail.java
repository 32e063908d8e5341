// Stand-in host's Bitbucket mail service (for Atlassian Bitbucket's MailService): a configured mail host whose
// outbox keeps and logs each submitted message instead of sending it.
package host.bitbucket;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Component
public class HostBitbucketMail implements MailService {

    private static final Logger log = LoggerFactory.getLogger(HostBitbucketMail.class);

    private final List<MailMessage> outbox = new CopyOnWriteArrayList<>();

    @Override
    public boolean isHostConfigured() {
        return true;
    }

    @Override
    public void submit(MailMessage message) {
        outbox.add(message);
        log.info("Mail from {} to {}: {}", message.getFrom(), message.getTo(), message.getSubject());
    }

    /** The messages submitted so far. */
    public List<MailMessage> getOutbox() {
        return List.copyOf(outbox);
    }
}
