/*
 * Holds two fixed integer arrays, one named for network errors and one for credential errors.
 */
package com.me.osd.server.constants;

public class OSDAgentConstants {
    public static final Integer[] NETWORK_ERROR_CODES = {53, 64, 67, 1203, 1231, 1232};
    public static final Integer[] CREDENTIAL_ERROR_CODES = {5, 86, 1326, 1327, 1330, 1331, 1909};
}
