/*
 * Serializable holder of a single boolean, fixed at construction because the field is final.
 */
package com.mobile.bizo.rewards;

import java.io.Serializable;

public class InstallRewardManager$Save implements Serializable {
    public final boolean installationInited;

    public InstallRewardManager$Save(boolean installationInited) {
        this.installationInited = installationInited;
    }
}
