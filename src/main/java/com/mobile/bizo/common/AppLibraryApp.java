/*
 * Application base that turns on ACRA crash reporting when a subclass supplies a configuration,
 * and gives the privacy, promotion and messaging hooks defaults that return nothing. ACRA is set
 * up in attachBaseContext, so it is in place before onCreate runs. configureACRAlyzer and
 * getACRAlyzerFormUri together build a configuration that posts JSON reports to the acralyzer path
 * on the content server.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;

import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.social.FirebaseMessagingCallback;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Base application of the library. Subclasses override the hooks below.
 */
public class AppLibraryApp extends Application {

    /** host:port of the content server, set with the "homecloud.ip" system property. */
    public static final String HOMECLOUD_IP = System.getProperty("homecloud.ip", "localhost:8443");

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // A null from configureACRA skips ACRA.init entirely.
        CoreConfigurationBuilder acraConfig = configureACRA();
        if (acraConfig != null) {
            ACRA.init(this, acraConfig);
        }
    }

    /**
     * Returns the ACRA configuration, or null to leave ACRA off.
     */
    protected CoreConfigurationBuilder configureACRA() {
        return null;
    }

    /**
     * JSON reports sent with POST to formUri, using basic auth.
     */
    protected CoreConfigurationBuilder configureACRAlyzer(String formUri, String login, String password) {
        return new CoreConfigurationBuilder()
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(new HttpSenderConfigurationBuilder()
                        .withEnabled(true)
                        .withUri(formUri)
                        .withBasicAuthLogin(login)
                        .withBasicAuthPassword(password)
                        .withHttpMethod(HttpSender.Method.POST)
                        .build());
    }

    /**
     * The form id is one path segment, encoded.
     */
    protected String getACRAlyzerFormUri(String formId) {
        return "https://" + HOMECLOUD_IP + "/acralyzer/" + android.net.Uri.encode(formId);
    }

    public String getPrivacyPolicyUrl() {
        return null;
    }

    protected String[] getPromotionConfigAddresses() {
        // An empty array instead of null, so callers can loop over it without a check.
        return new String[0];
    }

    public PromotionContentHelper.NotificationData getPromotionNotificationData() {
        return null;
    }

    public boolean canShowPromotionNotification() {
        return false;
    }

    public FirebaseMessagingCallback getFirebaseMessagingCallback() {
        return null;
    }
}
