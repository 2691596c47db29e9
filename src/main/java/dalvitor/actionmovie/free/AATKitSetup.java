/*
 * Configures and starts the AATKit ad SDK from the consent answers that AppLibraryActivity has
 * stored for this context. Each construction builds a fresh configuration, attaches an
 * AdDelegateDispatcher that is given this object, and calls AATKit.init.
 */
package dalvitor.actionmovie.free;

import android.app.Application;
import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.ConsentAutomatic;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.HashMap;
import java.util.Map;

public class AATKitSetup {
    protected Map<Integer, AATKit.Delegate> delegates = new HashMap<Integer, AATKit.Delegate>();
    protected Map<Integer, AdCallback> adCallbacks = new HashMap<Integer, AdCallback>();

    public AATKitSetup(Context context) {
        // The cast assumes getApplicationContext returns the Application, since
        // AATKitConfiguration takes an Application.
        Application application = (Application)context.getApplicationContext();
        AATKitConfiguration configuration = new AATKitConfiguration(application);

        AdDelegateDispatcher delegate = new AdDelegateDispatcher(this);

        configuration.setUseDebugShake(false);
        configuration.setConsentRequired(AppLibraryActivity.isGDPRRequired(context));
        // Without GDPR acceptance the SDK gets UNKNOWN. After acceptance it gets OBTAINED if
        // personalized ads were also accepted, otherwise WITHHELD.
        configuration.setSimpleConsent(!AppLibraryActivity.isGDPRAccepted(context) ? AATKit.Consent.UNKNOWN : (AppLibraryActivity.isPersonalizedAdsAccepted(context) ? AATKit.Consent.OBTAINED : AATKit.Consent.WITHHELD));

        configuration.setDetailedConsent(new ConsentAutomatic());

        configuration.setDelegate(delegate);

        // This comes last so that the SDK starts with every setting made above.
        AATKit.init(configuration);
    }
}
