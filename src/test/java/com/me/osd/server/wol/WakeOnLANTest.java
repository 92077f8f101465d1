/*
 * Tests the wake-on-LAN helper in two parts: the address range it derives per subnet mask from
 * WOLTaskTargets rows, and the magic packet it sends to a target's IP. Each settings test uses its
 * own task ID.
 */
package com.me.osd.server.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class WakeOnLANTest {

	static {
		// This JVM resolves the host name to 127.0.1.1, which no interface holds, as Debian's hosts file does.
		try {
			// Runs in a static initializer so the hosts file is in place before this class's
			// tests; the checked IOException is wrapped because an initializer cannot throw it.
			Path hosts = Files.createTempFile("hosts", "");
			hosts.toFile().deleteOnExit();
			Files.writeString(hosts, "127.0.1.1 " + Files.readString(Paths.get("/proc/sys/kernel/hostname")).trim() + "\n");
			System.setProperty("jdk.net.hosts.file", hosts.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void addSetting(long taskId, String ip, String mask) throws Exception {
		DataObject dataObject = OSDUtil.getInstance().getPersistence().constructDataObject();
		Row row = new Row("WOLTaskTargets");
		row.set("DEPLOYMENT_TASK_ID", taskId);
		row.set("IP_ADDRESS", ip);
		row.set("SUBNET_MASK", mask);
		dataObject.addRow(row);
		OSDUtil.getInstance().getPersistence().add(dataObject);
	}

	@Test
	public void latestSettingsGiveTheRangeOfEachSubnet() throws Exception {
		addSetting(11L, "192.168.5.20", "255.255.255.0");
		addSetting(11L, "10.1.2.3", "255.255.0.0");
		JSONObject settings = WakeOnLAN.getInstance().getLatestWOLSettings(11L);
		assertEquals(2, settings.length());
		assertEquals("192.168.5.1", settings.getJSONObject("255.255.255.0").get("LOW_ADDRESS"));
		assertEquals("192.168.5.254", settings.getJSONObject("255.255.255.0").get("HIGH_ADDRESS"));
		assertEquals("10.1.255.254", settings.getJSONObject("255.255.0.0").get("HIGH_ADDRESS"));
	}

	@Test
	public void aBadMaskStopsAtThatSettingAndKeepsTheEarlierOnes() throws Exception {
		addSetting(12L, "192.168.7.9", "255.255.255.128");
		addSetting(12L, "10.9.9.9", "255.0.255.0");
		JSONObject settings = WakeOnLAN.getInstance().getLatestWOLSettings(12L);
		assertEquals(1, settings.length());
		assertEquals("192.168.7.126", settings.getJSONObject("255.255.255.128").get("HIGH_ADDRESS"));
	}

	@Test
	public void aHostNameThatNoInterfaceHoldsStillWakesTheTarget() throws Exception {
		WakeOnLANDetails details = new WakeOnLANDetails();
		details.macIPHash.put("00:1A:2B:3C:4D:61", "127.0.0.1");
		byte[] packet = new byte[102];
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
			socket.setSoTimeout(1000);
			new WakeOnLAN(details);
			socket.receive(new DatagramPacket(packet, packet.length));
		}
		// A magic packet is 6 bytes of 0xFF followed by 16 copies of the MAC, 102 bytes in all;
		// the last copy fills bytes 96 to 101.
		assertArrayEquals(new byte[] {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x61}, Arrays.copyOfRange(packet, 96, 102));
	}
}
