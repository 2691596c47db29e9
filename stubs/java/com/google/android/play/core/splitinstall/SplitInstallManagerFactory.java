// Stand-in for Play Core's split install factory (not available here): no modules installed, installs fail.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

import java.util.Collections;
import java.util.Set;

public final class SplitInstallManagerFactory {
    private SplitInstallManagerFactory() {
    }

    public static SplitInstallManager create(Context context) {
        // Unlike Play Core's manager, this one reports no installed modules, ignores listeners,
        // fails every install and never starts a confirmation dialog.
        return new SplitInstallManager() {
            @Override
            public Set<String> getInstalledModules() {
                return Collections.emptySet();
            }

            @Override
            public void registerListener(SplitInstallStateUpdatedListener listener) {
            }

            @Override
            public void unregisterListener(SplitInstallStateUpdatedListener listener) {
            }

            @Override
            public Task<Integer> startInstall(SplitInstallRequest request) {
                return Task.forException(new IllegalStateException("The Play Store is not available here"));
            }

            @Override
            public Task<Void> cancelInstall(int sessionId) {
                return Task.forResult(null);
            }

            @Override
            public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode) {
                return false;
            }
        };
    }
}
