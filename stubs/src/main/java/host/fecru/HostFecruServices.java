// Stand-in host's FishEye/Crucible services (for Crucible's GroupService, FishEye's MailService and SAL's
// AuthenticationController): groups of the shared HostUserStore, a login allowed to its active users, and a
// configured mail host whose outbox keeps and logs each message instead of sending it.
package host.fecru;

import com.atlassian.crucible.spi.services.GroupService;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.services.MailService;
import com.atlassian.sal.api.auth.AuthenticationController;
import host.common.HostUser;
import host.common.HostUserStore;
import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Component
public class HostFecruServices implements GroupService, MailService, AuthenticationController {

    private static final Logger log = LoggerFactory.getLogger(HostFecruServices.class);
    public static final String FROM_ADDRESS = "fisheye@localhost";

    private final HostUserStore store;
    private final List<MailMessageData> outbox = new CopyOnWriteArrayList<>();

    public HostFecruServices(HostUserStore store) {
        this.store = store;
    }

    @Override
    public boolean exist(String groupName) {
        return store.findGroup(groupName) != null;
    }

    @Override
    public boolean canLogin(Principal principal, HttpServletRequest request) {
        HostUser user = principal == null ? null : store.findUser(principal.getName());
        return user != null && user.isActive();
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public void sendMessage(MailMessageData message) {
        if (message.getFrom() == null) {
            message.setFrom(FROM_ADDRESS);
        }
        outbox.add(message);
        log.info("Mail from {} to {}: {}", message.getFrom(), message.getRecipients(), message.getSubject());
    }

    /** The messages sent so far. */
    public List<MailMessageData> getOutbox() {
        return List.copyOf(outbox);
    }
}
