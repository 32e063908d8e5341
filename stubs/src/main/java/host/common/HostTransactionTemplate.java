// Stand-in host's transaction template (for Atlassian SAL's TransactionTemplate): runs each callback under one lock,
// so that callbacks do not interleave.
package host.common;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import org.springframework.stereotype.Component;

@Component
public class HostTransactionTemplate implements TransactionTemplate {

    @Override
    public synchronized <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
