/*
 * Keeps the trial as OSD parameters (expiry date as ISO text, extended flag, expired flag), starts
 * it or extends it once, and puts licence and trial state on web requests for the UI.
 * OSDLicenseImpl asks isTrialInForce to choose between "unlimited" and "0". OSDExtendedTrial sets
 * the expired flag once the expiry passes, and setTrialLicense deletes that flag when it extends.
 * getLicenseCacheName gives the cache names shared by OSDLicenseImpl and OSDExtendedTrial.
 */
package com.me.osd.server.license;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class OSDLicenseUtil {
    // Trial state: OSD parameters named OSD_TRIAL_*, which OSDUtil.changeOSDSetting refuses to write.
    static final String TRIAL_EXPIRY = "OSD_TRIAL_EXPIRY_DATE";
    static final String TRIAL_EXTENDED = "OSD_TRIAL_EXTENDED";
    static final String TRIAL_EXPIRED = "OSD_TRIAL_EXPIRED";
    /**
     * TRIAL_DAYS counts the start day, hence the minus 1 at the start. EXTENDED_TRIAL_DAYS is
     * added without it, so an extension covers 16 days including the day it is granted.
     */
    static final int TRIAL_DAYS = 30;
    static final int EXTENDED_TRIAL_DAYS = 15;
    private static Logger logger = Logger.getLogger("OSDLogger");
    private static OSDLicenseUtil instance;

    public static synchronized OSDLicenseUtil getInstance() {
        if (instance == null) {
            instance = new OSDLicenseUtil();
        }
        return instance;
    }

    /**
     * OSDExtendedTrial writes and OSDLicenseImpl.getAppliedCount reads the same names; any other
     * type throws instead of sharing a cache entry.
     */
    public String getLicenseCacheName(int machineType) throws Exception {
        if (machineType == OSDConstants.SERVER_OS_STATUS) {
            return "OSD_SERVER_LICENSE_COUNT";
        } else if (machineType == OSDConstants.DESKTOP_OS_STATUS) {
            return "OSD_WORKSTATION_LICENSE_COUNT";
        }
        throw new IllegalArgumentException("Unknown machine type " + machineType);
    }

    // The trial is granted once; after it has expired it can be extended once.
    public synchronized void setTrialLicense() throws Exception {
        // The method is synchronized so two concurrent calls cannot both start or both extend the
        // trial from the same stored date.
        LocalDate expiry = getTrialExpiryDate();
        LocalDate today = LocalDate.now();
        String key;
        if (expiry == null) {
            // Started on the 1st, expiry is the 30th; since isTrialInForce uses isAfter, that is
            // 30 days including both ends.
            expiry = today.plusDays(TRIAL_DAYS - 1);
            key = "osd.license.TRIAL_STARTED_EVENT";
        } else if (today.isAfter(expiry) && OSDUtil.getInstance().getOSDParameter(TRIAL_EXTENDED) == null) {
            // Extended on the 5th, the new expiry is the 20th, in force from the 5th through the
            // 20th.
            expiry = today.plusDays(EXTENDED_TRIAL_DAYS);
            OSDUtil.getInstance().updateOSDParameter(TRIAL_EXTENDED, "true");
            // Deleting the expired flag lets updateExtendedTrialLicense record the end of the
            // extension later.
            OSDUtil.getInstance().deleteOSDParameter(TRIAL_EXPIRED);
            key = "osd.license.TRIAL_EXTENDED_EVENT";
        } else {
            throw new IllegalStateException("The OS deployment trial has already been used");
        }
        // Stored as ISO yyyy-MM-dd text, which getTrialExpiryDate reads back with LocalDate.parse.
        OSDUtil.getInstance().updateOSDParameter(TRIAL_EXPIRY, expiry.toString());
        logger.log(Level.INFO, "OS deployment trial in force until {0}", expiry);
        DCEventLogUtil.getInstance().addEvent(10031, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, key, expiry.toString(), false);
    }

    public void licenseCheck(HttpServletRequest request, Long customerId) throws Exception {
        // The same limit check and message box serve both OS types.
        boolean reached = new OSDLicenseImpl().isLicenseLimitReachedOrExceeded();
        request.setAttribute("licenseLimitReached", reached);
        if (reached) {
            OSDWebClientUtil.getInstance().showRoleMessageBox(request, customerId, "OSD_SERVER_LICENSE_REACHED");
        }
    }

    public void trialLicenseMsg(HttpServletRequest request, Long customerId) throws Exception {
        LocalDate expiry = getTrialExpiryDate();
        LocalDate today = LocalDate.now();
        // No expiry gives NOT_STARTED, a date after expiry gives EXPIRED, and otherwise IN_FORCE,
        // which still includes the expiry day.
        String status = expiry == null ? "NOT_STARTED" : today.isAfter(expiry) ? "EXPIRED" : "IN_FORCE";
        request.setAttribute("trialStatus", status);
        // The key becomes e.g. osd.license.TRIAL_IN_FORCE. The date argument is the text "null"
        // before a start. Days left are inclusive: today the 28th with expiry the 30th gives 2 + 1
        // = 3, and the day after expiry gives 0.
        request.setAttribute("trialLicenseMsg", I18N.getMsg("osd.license.TRIAL_" + status, String.valueOf(expiry),
                expiry == null ? 0L : ChronoUnit.DAYS.between(today, expiry) + 1, TRIAL_DAYS));
        // The box appears just where setTrialLicense would succeed: before any trial, or once it
        // has expired without an extension.
        if (expiry == null || ("EXPIRED".equals(status) && OSDUtil.getInstance().getOSDParameter(TRIAL_EXTENDED) == null)) {
            OSDWebClientUtil.getInstance().showRoleMessageBox(request, customerId, "OSD_LICENSE_TRIAL");
        }
    }

    LocalDate getTrialExpiryDate() throws Exception {
        String expiry = OSDUtil.getInstance().getOSDParameter(TRIAL_EXPIRY);
        // Null means no trial has ever been started.
        return expiry == null ? null : LocalDate.parse(expiry);
    }

    boolean isTrialInForce() throws Exception {
        LocalDate expiry = getTrialExpiryDate();
        // In force through the expiry day inclusive; false when no trial was started.
        return expiry != null && !LocalDate.now().isAfter(expiry);
    }
}
