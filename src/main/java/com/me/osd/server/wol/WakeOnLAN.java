/*
 * Wakes machines by MAC address with Wake-on-LAN magic packets. Each packet goes to the machine's
 * recorded IP and to the broadcast address of every subnet. Those subnets come from the supplied
 * IP/mask pairs and from the local host's own interface addresses. Constructing with
 * WakeOnLANDetails runs the whole path: masks become prefix lengths, CIDR text becomes subnet
 * properties through WOLSubnetUtils, broadcast addresses are gathered into a set, and packets are
 * built and sent over UDP. Settings helpers reuse the same subnet math to find which given IPs
 * fall outside a subnet and to report low and high addresses for a task's saved targets.
 */
package com.me.osd.server.wol;

import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WakeOnLAN {
	/**
	 * Created lazily by getInstance; the public constructors can still make separate instances.
	 */
	private static WakeOnLAN wakeOnLAN = null;
    private Logger osdWolLogger =  Logger.getLogger("OSDWolLogger");

	/**
	 * Synchronized so that concurrent first calls create only one shared instance.
	 */
	public static synchronized WakeOnLAN getInstance(){
		if(wakeOnLAN == null){
            wakeOnLAN = new WakeOnLAN();
		}
		return wakeOnLAN;
	}

    public WakeOnLAN() {
    }

	/**
	 * Runs the full wake flow during construction; any failure is logged at WARNING and not
	 * rethrown, so the caller gets an object whether or not packets were sent.
	 */
	public WakeOnLAN(WakeOnLANDetails wakeOnLANDetails) {
		try {
			initiateWakeOnLAN(wakeOnLANDetails.ipSubnetHash,wakeOnLANDetails.macIPHash);
		} catch (Exception e) {
            osdWolLogger.log(Level.WARNING,"Exception occurred in Wake On LAN : ",e);
		}
	}

    private void initiateWakeOnLAN(Hashtable<String, String> ipSubnetHash, HashMap<String, String> macIPHash) throws Exception {
        try{
            osdWolLogger.log(Level.INFO,"initiateWakeOnLAN - ipSubnetHash : {0} and macIPHash : {1}",new Object[]{ipSubnetHash,macIPHash});
            HashMap<String,ArrayList<Properties>> networkDetailsHash = new HashMap<>();
            HashSet<String> ipList = new HashSet<>(ipSubnetHash.keySet());
            for(String ipAddress : ipList) {
                String[] subnetMasks = ipSubnetHash.get(ipAddress).split(",");
                ArrayList<Properties> networkDetails = new ArrayList<>();
                for(String subnetMask : subnetMasks) {
                    networkDetails.add(getNetworkMachineSubnetDetails(ipAddress,subnetMask.trim()));
                }
                networkDetailsHash.put(ipAddress,networkDetails);
            }
            // Adds the server's own subnets under its host address, replacing any given entry with
            // that same address.
            getLocalMachineSubnetDetails(networkDetailsHash);

            // The set drops duplicate broadcast addresses when several IPs share a subnet.
            HashSet<String> broadcastAddresses = getSubnetDetails(networkDetailsHash,"BROADCAST_ADDRESS");
            initiateBroadcast(macIPHash, broadcastAddresses);
        }catch(Exception e){
            osdWolLogger.log(Level.WARNING, "Exception occurred in initiateWakeOnLAN : ", e);
            throw e;
        }
    }

    private Properties getNetworkMachineSubnetDetails(String networkMachineIP, String subnetMaskIP) throws Exception {
        try {
            osdWolLogger.log(Level.INFO,"getNetworkMachineSubnetDetails - networkMachineIP : {0} and subnetMaskIP : {1}",new Object[]{networkMachineIP,subnetMaskIP});
            InetAddress subnetMaskAddress = Inet4Address.getByName(subnetMaskIP);
            int nwPrefixLength = convertNetMaskToCIDR(subnetMaskAddress);
            String cidrAddress = networkMachineIP + "/" + nwPrefixLength;      //No I18N
            return getNetworkDetails(cidrAddress);
        }catch (Exception e) {
            osdWolLogger.log(Level.WARNING,"Exception occurred in getNetworkMachineSubnetDetails for network ip {0} and subnet mask {1} : {2}",new Object[]{networkMachineIP,subnetMaskIP,e});
            throw e;
        }
    }

    private void getLocalMachineSubnetDetails(HashMap<String, ArrayList<Properties>> networkDetailsHash) throws Exception {
    	try {	
    		osdWolLogger.log(Level.INFO,"getLocalMachineSubnetDetails - networkDetailsHash : {0} ",new Object[]{networkDetailsHash});
            ArrayList<Properties> localMachineNetworkProperties = new ArrayList<>();
			InetAddress localHost = Inet4Address.getLocalHost();
			// Only the interface holding the local host address is read, not every interface of
			// the machine.
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
			// A host name that resolves to an address no interface holds (such as 127.0.1.1)
			// gives no local subnets.
			for (InterfaceAddress address : networkInterface == null ? new ArrayList<InterfaceAddress>() : networkInterface.getInterfaceAddresses()){
                String cidrAddress = getCIDRAddress(address);
				// Skips null and any address text starting with "fe", such as IPv6 link-local fe80
				// addresses.
				if(cidrAddress != null && !cidrAddress.startsWith("fe")) {
                    Properties networkProperties = getNetworkDetails(cidrAddress);
					localMachineNetworkProperties.add(networkProperties);
				}
			}
			networkDetailsHash.put(localHost.getHostAddress(), localMachineNetworkProperties);
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING,"Exception occurred while fetching Network Details for localhost : ",e);
            throw e;
		}
	}

    private String getCIDRAddress(InterfaceAddress address) throws Exception {
       try{
           String ipAddress = address.getAddress().toString().replace("/","");
           int nwPrefixLength = address.getNetworkPrefixLength();
           return ipAddress+"/"+nwPrefixLength;
       }catch(Exception e){
           osdWolLogger.log(Level.WARNING, "Exception occurred in getCIDRAddress : ", e);
           throw e;
       }
    }

    private int convertNetMaskToCIDR(InetAddress netMaskAddress) throws Exception {
        try {
            byte[] netMaskBytes = netMaskAddress.getAddress();
            int cidr = 0;
            boolean zero = false;
            for (byte b : netMaskBytes){
                int mask = 0x80;
                for (int i = 0; i < 8; i++){
                    int result = b & mask;
                    if (result == 0) {
                        zero = true;
                    } else if (zero) {
                        throw new IllegalArgumentException("Invalid Subnet Mask provided...");
                    } else {
                        cidr++;
                    }
                    // Unsigned shift walks the test bit from 0x80 down to 0x01 within each byte.
                    mask >>>= 1;
                }
            }
            return cidr;
        } catch (Exception e) {
            osdWolLogger.log(Level.WARNING,"Exception occurred in convertNetMaskToCIDR for subnet mask {0} : {1}",new Object[]{netMaskAddress.getHostAddress(), e});
            throw e;
        }
    }

    /**
     * Returns null instead of throwing when the CIDR text is rejected, so list entries built from
     * it may be null; getSubnetDetails skips those.
     */
    private Properties getNetworkDetails(String cidrAddress) {
        Properties networkProperties = new Properties();
        try {
            WOLSubnetUtils subnetUtils=new WOLSubnetUtils(cidrAddress);
			networkProperties.put("NET_MASK",subnetUtils.getInfo().getNetmask());  //No I18N
            networkProperties.put("ADDRESS",subnetUtils.getInfo().getAddress());
			networkProperties.put("BROADCAST_ADDRESS",subnetUtils.getInfo().getBroadcastAddress());
			networkProperties.put("NETWORK_ADDRESS",subnetUtils.getInfo().getNetworkAddress());
			networkProperties.put("LOW_ADDRESS",subnetUtils.getInfo().getLowAddress());
			networkProperties.put("HIGH_ADDRESS",subnetUtils.getInfo().getHighAddress());
			networkProperties.put("ALL_ADDRESSES",subnetUtils.getInfo().getAllAddresses());
		}catch (Exception e) {
		    osdWolLogger.log(Level.WARNING,"Exception occurred in getNetworkDetails for subnet mask {0} : {1}",new Object[]{cidrAddress,e});
		    return null;
		}
		return networkProperties;
	}

    private HashSet<String> getSubnetDetails(HashMap<String, ArrayList<Properties>> networkDetailsHash, String subnetDetailKey) throws Exception {
        try{
            HashSet<String> subnetDetailsList = new HashSet<>();
            ArrayList<ArrayList<Properties>> allSubnetDetails = new ArrayList<>(networkDetailsHash.values());
            for(int i = 0; i < allSubnetDetails.size(); i++){
                ArrayList<Properties> subnetDetails = allSubnetDetails.get(i);
                for(Properties subnetProperties : subnetDetails){
                    // Collects one key across every host's subnets; missing and empty values are dropped.
                    String subnetDetail = subnetProperties == null ? null : subnetProperties.get(subnetDetailKey).toString();
                    if(subnetDetail != null && !subnetDetail.isEmpty()){
                        subnetDetailsList.add(subnetDetail);
                    }
                }
            }
            return subnetDetailsList;
        }catch(Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in getSubnetDetails for {0} : {1}",new Object[]{subnetDetailKey,e});
            throw e;
        }
    }
	
	/**
	 * For each MAC, sends first to its recorded IP unless that is null or "--", then to every
	 * broadcast address; the first failure is logged and rethrown, so remaining MACs are not
	 * woken.
	 */
	private void initiateBroadcast(HashMap<String,String> macIPHash, HashSet<String> broadcastAddresses) throws Exception {
        try{
            HashSet<String> macAddresses = new HashSet<>(macIPHash.keySet());
            for(String macAddress : macAddresses) {
                String ipAddress = macIPHash.get(macAddress);
                try {
                    if (ipAddress != null && !ipAddress.equals("--")) {
                        generateAndSendBroadcastPacket(macAddress, ipAddress);
                    }
                    for (String broadcastAddress : broadcastAddresses) {
                        generateAndSendBroadcastPacket(macAddress, broadcastAddress);
                    }
                } catch (Exception e) {
                    osdWolLogger.log(Level.WARNING, "Exception occurred in initiateBroadcast for MAC {0} and IP {1} : {2}", new Object[]{macAddress, ipAddress, e});
                    throw e;
                }
            }
        }catch(Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in initiateBroadcast : ",e);
            throw  e;
        }
	}

    private void generateAndSendBroadcastPacket(String macAddress, String broadcastIP) throws Exception {
        try {
            // Five rounds per address, each ending in 1000 datagrams and a one-second pause in
            // sendMagicPacket, so one MAC and address pair costs 5000 datagrams and at least five
            // seconds.
            for (int attempt=0;attempt<5;attempt++){
                osdWolLogger.log(Level.INFO,"Going to generate magic packets for MAC Address \t {0} \t and Broadcast Address \t {1}",new Object[]{macAddress,broadcastIP});
                byte[] macBytes = getBytesForMAC(macAddress);
                // Magic packet: six 0xFF bytes followed by the MAC address repeated 16 times
                byte[] bytes = new byte[6 + 16 * macBytes.length];
                for (int i = 0; i < 6; i++) {
                    bytes[i] = (byte) 0xff;
                }
                // Stepping by the MAC length from offset 6 fills exactly 16 copies up to the end
                // of the array.
                for (int i = 6; i < bytes.length; i += macBytes.length) {
                    System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
                }
                sendMagicPacket(broadcastIP, bytes);
            }
        } catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred in generateAndSendBroadcastPacket for MAC {0}, " +
                    "with Broadcast IP {1} : {2}", new Object[]{macAddress, broadcastIP, e});
            throw e;
        }
    }

    private void sendMagicPacket(String broadcastIP, byte[] magicPacketBytes) throws Exception {
        try {
            InetAddress address = InetAddress.getByName(broadcastIP);
            // Sent to UDP port 9.
            DatagramPacket packet = new DatagramPacket(magicPacketBytes, magicPacketBytes.length, address, 9);
            for (int count=0;count<1000;count++) {
                // A fresh socket for each send, closed by try-with-resources right after.
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(packet);
                }
            }
            // Only IOException is logged here; InterruptedException from the sleep passes up to
            // the callers' handlers.
            Thread.sleep(1000);
        } catch (IOException e) {
            osdWolLogger.log(Level.WARNING,"Exception occurred in sendMagicPacket for Broadcast IP {0} : {1}",new Object[]{broadcastIP,e});
            throw e;
        }
    }
	
	private byte[] getBytesForMAC(String macAddress) throws Exception {

		byte[] bytes = new byte[6];
		
	    // Splits on colons or hyphens, so "00:1A:2B:3C:4D:5E" and "00-1A-2B-3C-4D-5E" both give
	    // six groups; any other group count is rejected before parsing.
	    String[] hex = macAddress.split("(\\:|\\-)");
	    
	    if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
	    }
	    
        try {
            for (int i = 0; i < 6; i++) {
                // Parses hex and narrows to a byte, so "FF" (255) is stored as -1 with the same
                // bits.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        }catch(NumberFormatException e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in generating MAC Bytes for MAC {0} : {1}",new Object[]{macAddress,e});
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
		
		return bytes;
	}
	
	private boolean validateIP(String ipAddress) {
		Pattern pattern;
		Matcher matcher;
		final String IPADDRESS_PATTERN = 
  				"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
  		        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
  		        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
  		        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		pattern = Pattern.compile(IPADDRESS_PATTERN);
		matcher = pattern.matcher(ipAddress);
		return matcher.matches();			    
	}

    /**
     * In local mode, filters the IP list against each local subnet and reports the local address
     * and masks. Otherwise it filters only against the given IP and mask. Any failure returns
     * null.
     */
    public JSONObject getDetailsForWoLSettings(Long deploymentTaskID, String unidentifiedIPs, String givenIP, String givenSubnetMask, boolean getLocalDetails){
        try{
            if(getLocalDetails){
                HashMap<String, ArrayList<Properties>> networkDetailsHash = new HashMap<>();
                getLocalMachineSubnetDetails(networkDetailsHash);
                String localAddress = Inet4Address.getLocalHost().getHostAddress();
                HashSet<String> subnetMasks = getSubnetDetails(networkDetailsHash,"NET_MASK");
                for (String mask : subnetMasks) {
                    // Each pass filters the previous pass's result; on the first pass a null list
                    // means the task's auto-fill addresses are used.
                    unidentifiedIPs = findUnidentifiedIPsInTarget(deploymentTaskID, unidentifiedIPs, localAddress, mask);
                }
                JSONObject ipJSON = new JSONObject();
                ipJSON.put("LOCAL_IP_ADDRESS", localAddress);
                ipJSON.put("NET_MASK", subnetMasks.toString().replaceAll("\\[", "").replaceAll("]", "").trim());
                ipJSON.put("IP_ADDRESS", unidentifiedIPs);
                return ipJSON;
            }else {
                // Given mode needs a non-empty list; null or empty returns null without any
                // lookup.
                if (unidentifiedIPs == null || unidentifiedIPs.isEmpty()) return null;
                unidentifiedIPs = findUnidentifiedIPsInTarget(deploymentTaskID, unidentifiedIPs, givenIP, givenSubnetMask);
                JSONObject ipJSON = new JSONObject();
                ipJSON.put("IP_ADDRESS", unidentifiedIPs);
                return ipJSON;
            }
        }catch(Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in getDetailsForWoLSettings : {0}",new Object[]{e});
            return null;
        }
    }

    /**
     * A null list means the task's own auto-fill addresses are used; a given list is split on
     * commas and the spaces after them.
     */
    private String findUnidentifiedIPsInTarget(Long deploymentTaskID, String unidentifiedIPs, String givenIP, String givenSubnetMask) {
        try {
            ArrayList<String> unidentifiedIPList = unidentifiedIPs == null ? OSDDeploymentUtil.getInstance().getIPAddressesForAutoFilling(deploymentTaskID): new ArrayList<>(Arrays.asList(unidentifiedIPs.split(",\\s*")));
            Properties subnetProperties = getNetworkMachineSubnetDetails(givenIP,givenSubnetMask);
            // getNetworkDetails stores ALL_ADDRESSES as a String array; removeAll drops every list
            // entry equal to one of those addresses, including repeated entries.
            ArrayList<String> coveredAddresses = new ArrayList<>(Arrays.asList((String[]) subnetProperties.get("ALL_ADDRESSES")));
            unidentifiedIPList.removeAll(coveredAddresses);
            return unidentifiedIPList.toString().replaceAll("\\[", "").replaceAll("]", "").trim();
        } catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception while fetching IP Addresses for auto filling in WoL subnet details : ", e);
            // Any failure gives null; in local mode the next pass then falls back to the task's
            // auto-fill addresses.
            return null;
        }
    }

    /*
     * For each WoL target setting of the task, computes the low and high address of its subnet.
     * Structure of JSON : {netMask:{LOW_ADDRESS,HIGH_ADDRESS},...}
     */
    public JSONObject getLatestWOLSettings(Long osdTaskId)
    {
        JSONObject wolSettingsObj = new JSONObject();
        try {
            ArrayList<Hashtable<String, String>> wolSettingsHash = OSDDeploymentActionTasks.getInstance().getTaskWOLTargetSettings(osdTaskId);
            for (Hashtable<String, String> wolValue : wolSettingsHash) {
                String ipAddress = wolValue.get("IP_ADDRESS");
                String subnetMask = wolValue.get("SUBNET_MASK");
                InetAddress subnetMaskAddress = Inet4Address.getByName(subnetMask);
                // Same mask-to-prefix rule as the wake flow, so a mask with a one-bit after a
                // zero-bit aborts the loop.
                int nwPrefixLength = WakeOnLAN.getInstance().convertNetMaskToCIDR(subnetMaskAddress);
                String cidrAddress = ipAddress + "/" + nwPrefixLength;      //No I18N
                Properties networkProperties = getNetworkDetails(cidrAddress);
                JSONObject eachEntry = new JSONObject();
                eachEntry.put("LOW_ADDRESS", networkProperties.get("LOW_ADDRESS"));
                eachEntry.put("HIGH_ADDRESS", networkProperties.get("HIGH_ADDRESS"));
                // Keyed by mask text, so a later setting with the same mask replaces an earlier
                // entry.
                wolSettingsObj.put(networkProperties.get("NET_MASK").toString(), eachEntry);
            }
        } catch (Exception e) {
            // Entries already built before a failure are still returned.
            osdWolLogger.log(Level.SEVERE, "Exception in getting subnetMask and ip address for WOL:", e);
        }
        return wolSettingsObj;
    }
}
