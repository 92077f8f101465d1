/*
 * Carries one wake request for WakeOnLAN: IP-to-masks and MAC-to-IP maps.
 */
package com.me.osd.server.wol;

import java.util.HashMap;
import java.util.Hashtable;

public class WakeOnLANDetails
{
   /**
    * IP address to a comma-separated list of subnet masks.
    */
   public Hashtable <String,String>ipSubnetHash = new Hashtable();
   /**
    * MAC to IP; a null or "--" IP means only broadcast addresses are used.
    */
   public HashMap <String,String>macIPHash = new HashMap();
}
