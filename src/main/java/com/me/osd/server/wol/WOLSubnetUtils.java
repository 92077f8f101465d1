/*
 * Extends Commons Net SubnetUtils without changes, passing the CIDR string on; a malformed one
 * makes construction throw IllegalArgumentException.
 */
package com.me.osd.server.wol;

import org.apache.commons.net.util.SubnetUtils;

public class WOLSubnetUtils extends SubnetUtils {
    public WOLSubnetUtils(String cidrNotation) {
        super(cidrNotation);
    }
}
