/*
 * Robolectric tests of the about screen under two default locales. In Germany the consent checkbox
 * is visible, and each click stores a choice that a newly built AATKitSetup turns into obtained or
 * withheld consent. In the United States the box is hidden and AATKit reports that no consent is
 * needed. Each test changes the default locale, and the @After hook restores it so other tests see
 * the original.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.intentsoftware.addapptr.AATKit;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen's contact mail and the personalized-ads choice, which AATKit's consent follows. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void contactSendsMailAndConsentIsStoredWhereGdprApplies() {
        Locale.setDefault(Locale.GERMANY);
        // setup runs create, start and resume, so the screen is fully built.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.about_contact).performClick();
        // The contact button starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"contact@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        CheckBox personalizedAds = about.findViewById(R.id.about_personalizedAds);
        assertEquals(View.VISIBLE, personalizedAds.getVisibility());
        // No choice is stored yet, so isGDPRAccepted starts false.
        assertFalse(AppLibraryActivity.isGDPRAccepted(about));
        personalizedAds.performClick();
        assertTrue(AppLibraryActivity.isGDPRAccepted(about));
        assertTrue(AppLibraryActivity.isPersonalizedAdsAccepted(about));

        // AATKitSetup reads the stored choice when built, so it is built again after each click.
        new AATKitSetup(RuntimeEnvironment.getApplication());
        assertTrue(AATKit.getConfiguration().isConsentRequired());
        assertEquals(AATKit.Consent.OBTAINED, AATKit.getConfiguration().getSimpleConsent());

        // The second click unchecks the box; the stored false still counts as an answer, and
        // AATKit now reports withheld consent.
        personalizedAds.performClick();
        new AATKitSetup(RuntimeEnvironment.getApplication());
        assertEquals(AATKit.Consent.WITHHELD, AATKit.getConfiguration().getSimpleConsent());
    }

    @Test
    public void outsideTheEeaTheCheckboxIsHiddenAndConsentUnknown() {
        Locale.setDefault(Locale.US);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.about_personalizedAds).getVisibility());
        // Outside the EEA list consent is neither required nor known.
        assertFalse(AATKit.getConfiguration().isConsentRequired());
        assertEquals(AATKit.Consent.UNKNOWN, AATKit.getConfiguration().getSimpleConsent());
    }
}
