// Stand-in for the UpdateChecker library's notice kinds (not available from Maven Central).
package com.rampo.updatechecker.notice;

public enum Notice {
    DIALOG, NOTIFICATION
}
