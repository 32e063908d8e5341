// Stand-in for Acegi Security's SecurityContextHolder: the security context of the current thread. The stand-in host
// keeps the logged-in user on the HTTP session only, so there is no thread context to clear.
package org.acegisecurity.context;

public final class SecurityContextHolder {

    private SecurityContextHolder() {
    }

    public static void clearContext() {
        // no Acegi context is kept on the thread
    }
}
