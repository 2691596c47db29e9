// Stand-in for the AATKit ad SDK's configuration (not available here): plain setters and getters.
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration {
    private final Application application;
    private boolean consentRequired;
    private AATKit.Consent simpleConsent;
    private AATKit.Delegate delegate;

    public AATKitConfiguration(Application application) {
        this.application = application;
    }

    public Application getApplication() { return application; }

    /**
     * Ignored here, as is setDetailedConsent; AATKit would keep both settings.
     */
    public void setUseDebugShake(boolean useDebugShake) { }

    public void setConsentRequired(boolean consentRequired) { this.consentRequired = consentRequired; }

    public boolean isConsentRequired() { return consentRequired; }

    public void setSimpleConsent(AATKit.Consent simpleConsent) { this.simpleConsent = simpleConsent; }

    public AATKit.Consent getSimpleConsent() { return simpleConsent; }

    public void setDetailedConsent(ConsentAutomatic detailedConsent) { }

    public void setDelegate(AATKit.Delegate delegate) { this.delegate = delegate; }

    public AATKit.Delegate getDelegate() { return delegate; }
}
