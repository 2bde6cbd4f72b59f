// Stand-in for the AppFireworks ad SDK's listener (not available from Maven Central).
package com.appfireworks.android.listener;

public interface AppModuleListener {
    void onModuleLoaded();

    void onModuleFailed();

    void onModuleClosed();

    void onModuleCached();
}
