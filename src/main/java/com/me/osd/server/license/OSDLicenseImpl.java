/*
 * Works out how many machines of each OS type may still be deployed. getLicensedMachineCount
 * yields "unlimited" while the trial is in force and "0" otherwise. getFreeCount turns that into a
 * number, less the applied count taken from the cache or counted from the database.
 * isLicenseLimitReachedOrExceeded reports true as soon as one type has none left.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

// No purchased licence is known to the framework, so only the module's in-product trial licenses machines.
public class OSDLicenseImpl {
    public static final String UNLIMITED = "unlimited";
    /**
     * Desktop first, then server; OSDExtendedTrial.checkAppliedLicenseCount walks the same array
     * to refresh the caches.
     */
    static final int[] OS_TYPES = {OSDConstants.DESKTOP_OS_STATUS, OSDConstants.SERVER_OS_STATUS};

    public boolean isLicenseLimitReachedOrExceeded() throws Exception {
        for (int osType : OS_TYPES) {
            // Outside the trial both types have a free count of 0, so this returns true at the
            // first type; during the trial both are Long.MAX_VALUE and it returns false.
            if (getFreeCount(osType) == 0) {
                return true;
            }
        }
        return false;
    }

    public String getLicensedMachineCount(int osType) throws Exception {
        if (osType != OSDConstants.DESKTOP_OS_STATUS && osType != OSDConstants.SERVER_OS_STATUS) {
            throw new IllegalArgumentException("Unknown OS type " + osType);
        }
        return OSDLicenseUtil.getInstance().isTrialInForce() ? UNLIMITED : "0";
    }

    long getFreeCount(int osType) throws Exception {
        String licensed = getLicensedMachineCount(osType);
        if (UNLIMITED.equalsIgnoreCase(licensed)) {
            // Long.MAX_VALUE stands for unlimited, so callers that spend one licence per target
            // never run out.
            return Long.MAX_VALUE;
        }
        long count = Long.parseLong(licensed);
        // A zero licence returns 0 without reading the cache or database. Otherwise the remainder
        // is clamped at 0: 10 licensed with 12 applied gives max(0, -2) = 0.
        return count == 0 ? 0L : Math.max(0L, count - getAppliedCount(osType));
    }

    // Deployed machines of the type, from the licence cache or else counted and cached.
    int getAppliedCount(int osType) throws Exception {
        String cacheName = OSDLicenseUtil.getInstance().getLicenseCacheName(osType);
        Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
        if (cached != null) {
            // The cached value is parsed through toString, so an Integer or its text both work.
            return Integer.parseInt(cached.toString());
        }
        int count = OSDDeploymentUtil.getInstance().getDeployedMACCount(osType);
        if (count < 0) {
            // A failed count is thrown rather than cached, unlike checkAppliedLicenseCount, which
            // caches null.
            throw new IllegalStateException("Deployed machine count unavailable");
        }
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, count);
        return count;
    }
}
