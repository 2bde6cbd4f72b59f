// Stand-in for the UpdateChecker library's stores (not available from Maven Central).
package com.rampo.updatechecker.store;

public enum Store {
    GOOGLE_PLAY, AMAZON
}
