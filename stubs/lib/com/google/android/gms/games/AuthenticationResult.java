// Stand-in for Play Games v2 (not served): the answer of a sign-in check. See README.
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean m_authenticated;

    AuthenticationResult(boolean authenticated) {
        m_authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return m_authenticated;
    }
}
