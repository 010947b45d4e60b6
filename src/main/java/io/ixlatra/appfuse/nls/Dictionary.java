/*
 * A map from keys to Translation entries that also carries the Locale given when it was built.
 */
package io.ixlatra.appfuse.nls;

import java.util.HashMap;
import java.util.Locale;

public class Dictionary extends HashMap<String, Translation> {

    private Locale locale;

    public Dictionary(Locale locale) {
        this.locale = locale;
    }

    public Locale locale() {
       return this.locale;
    }
}
