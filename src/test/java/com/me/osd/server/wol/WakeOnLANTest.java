package com.me.osd.server.wol;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;

import org.json.JSONObject;
import org.junit.Test;

public class WakeOnLANTest {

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
}
