// Stand-in for Play Games v2 (not served): data loaded from the games service. See README.
package com.google.android.gms.games;

public final class AnnotatedData<T> {
    private final T m_data;

    AnnotatedData(T data) {
        m_data = data;
    }

    public T get() {
        return m_data;
    }
}
