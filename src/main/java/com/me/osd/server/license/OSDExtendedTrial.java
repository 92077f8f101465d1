/*
 * Keeps the licence state around the trial current. checkAppliedLicenseCount recounts deployed
 * machines per OS type into the cache entries that OSDLicenseImpl.getAppliedCount reads.
 * updateExtendedTrialLicense flags a passed trial expiry in the OSD parameters and logs an event,
 * and sendSupportMail logs a follow-up request. The expiry date comes from OSDLicenseUtil, whose
 * setTrialLicense deletes the expired flag when it extends the trial, so the flag is set at most
 * once per trial period.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import java.time.Instant;
import java.time.LocalDate;

public class OSDExtendedTrial {
    private static OSDExtendedTrial instance;

    public static synchronized OSDExtendedTrial getInstance() {
        if (instance == null) {
            instance = new OSDExtendedTrial();
        }
        return instance;
    }

    // Refreshes the licence caches with the machines deployed of each OS type.
    public void checkAppliedLicenseCount() throws Exception {
        for (int osType : OSDLicenseImpl.OS_TYPES) {
            int count = OSDDeploymentUtil.getInstance().getDeployedMACCount(osType);
            String cacheName = OSDLicenseUtil.getInstance().getLicenseCacheName(osType);
            // getDeployedMACCount gives -1 when its query fails, so null is put here instead of a
            // number; getAppliedCount treats a null entry as missing and counts again.
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, count < 0 ? null : count);
        }
    }

    // Records, once, that the (extended) trial has run out.
    public synchronized void updateExtendedTrialLicense() throws Exception {
        LocalDate expiry = OSDLicenseUtil.getInstance().getTrialExpiryDate();
        // The null check on TRIAL_EXPIRED means repeated calls write the flag and log the event
        // only once. isAfter keeps the expiry day itself in force: with expiry on the 10th, the
        // 11th is the first day flagged.
        if (expiry != null && LocalDate.now().isAfter(expiry) && OSDUtil.getInstance().getOSDParameter(OSDLicenseUtil.TRIAL_EXPIRED) == null) {
            OSDUtil.getInstance().updateOSDParameter(OSDLicenseUtil.TRIAL_EXPIRED, "true");
            DCEventLogUtil.getInstance().addEvent(10031, ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName(), null,
                    "osd.license.TRIAL_EXPIRED_EVENT", expiry.toString(), false);
        }
    }

    // The user allowed a follow-up by support; the request is kept in the framework's event log.
    public void sendSupportMail(long timeMillis) throws Exception {
        String user = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        // The event detail joins the login name and the ISO-8601 instant with "@@@"; for
        // timeMillis 0 it reads "<login>@@@1970-01-01T00:00:00Z".
        DCEventLogUtil.getInstance().addEvent(10032, user, null, "osd.license.TRIAL_FOLLOW_UP_EVENT", user + "@@@" + Instant.ofEpochMilli(timeMillis), false);
    }
}
