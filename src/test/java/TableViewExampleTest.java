/*
 * Tests TableViewExample.render with three column transformers: PE media, branch offices and the
 * previous targets of a deployment task. Each test seeds rows through TaskFixture.add and then
 * renders the same query twice. The first render is HTML (last argument false) and the second is
 * export (true). Index 0 of the result holds the header cells and each following map is one data
 * row keyed by column name. HTML output is escaped and decorated with checkboxes, icons and links.
 * Export output drops the checkbox and Action columns and keeps the raw values.
 */
import static com.me.osd.webclient.action.task.TaskFixture.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.osd.webclient.action.task.TaskFixture;
import com.me.osd.webclient.transformer.OSDRemoteOfficeColumnTransformer;
import com.me.osd.webclient.transformer.PEMediaColumnTransformer;
import com.me.osd.webclient.transformer.PreviousTargetsColumnTransformer;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TableViewExampleTest {

	@Test
	public void peMediaInProgressAndFailed() throws Exception {
		// add returns the stored row, whose generated PE_MEDIA_ID links the USB details below.
		// Status 1 is the in-progress case, and the name "usb<1>" is there to check HTML escaping.
		Object inProgress = add("PEMediaDetails", "PE_MEDIA_TYPE", 2, "MEDIA_STATUS", 1, "PE_MEDIA_NAME", "usb<1>", "PE_MEDIA_FOR", 1,
				"PE_MEDIA_ARCHITECTURE", 2, "LOGIN_ID", 1L, "REMARKS", "Creating").get("PE_MEDIA_ID");
		// DESTINATION_PATH shows the USB destination for USB media and, as asserted below, the
		// ISO_FULL_PATH for ISO media.
		add("USBPEMedia", "PE_MEDIA_ID", inProgress, "DESTINATION_PATH", "E:\\");
		// Status 8 with a remark is the failed case, which the HTML render marks with the
		// alerts.png icon.
		Object failed = add("PEMediaDetails", "PE_MEDIA_TYPE", 3, "MEDIA_STATUS", 8, "PE_MEDIA_NAME", "iso", "PE_MEDIA_FOR", 2,
				"PE_MEDIA_ARCHITECTURE", 1, "LOGIN_ID", 1L, "REMARKS", "Disk full").get("PE_MEDIA_ID");
		add("ISOPEMedia", "PE_MEDIA_ID", failed, "ISO_FULL_PATH", "/media/R&D.iso");

		// The arguments are the transformer, SQL, a query parameter (null here, the task id in the
		// targets test), column list, login name and the export flag.
		List<Map<String, Object>> html = TableViewExample.render(new PEMediaColumnTransformer(),
				TableViewExample.PE_MEDIA_SQL, null, TableViewExample.PE_MEDIA_COLUMNS, "admin", false);
		// One header row plus the two media rows.
		assertEquals(3, html.size());
		assertTrue(html.get(0).get("PeMediaDetails.PE_MEDIA_ID").toString().contains("selectAll"));
		String inProgressName = html.get(1).get("PeMediaDetails.PE_MEDIA_NAME").toString();
		// The name is HTML-escaped, so "<1>" becomes "&lt;1&gt;", and it sits inside a link. The
		// first argument prints the actual cell if the check fails.
		assertTrue(inProgressName, inProgressName.contains("usb&lt;1&gt;</a>"));
		assertTrue(html.get(1).get("PeMediaDetails.PE_MEDIA_ID").toString().contains("disabled"));
		assertTrue(html.get(2).get("PeMediaDetails.PE_MEDIA_NAME").toString().contains("alerts.png"));
		// In HTML the ampersand of "R&D" is escaped to "&amp;".
		assertEquals("/media/R&amp;D.iso", html.get(2).get("DESTINATION_PATH"));

		List<Map<String, Object>> export = TableViewExample.render(new PEMediaColumnTransformer(),
				TableViewExample.PE_MEDIA_SQL, null, TableViewExample.PE_MEDIA_COLUMNS, "admin", true);
		// Export has no checkbox column and no Action column, not even in the header row.
		assertFalse(export.get(0).containsKey("PeMediaDetails.PE_MEDIA_ID"));
		assertFalse(export.get(0).containsKey("Action"));
		assertEquals("iso", export.get(2).get("PeMediaDetails.PE_MEDIA_NAME"));
		// Export keeps the raw path with its unescaped ampersand.
		assertEquals("/media/R&D.iso", export.get(2).get("DESTINATION_PATH"));
	}

	@Test
	public void officesWithAndWithoutPolicyAndALongRemark() throws Exception {
		// Chennai gets a replication policy and a distribution server, while Austin gets neither,
		// so the two rows cover both cases.
		Object withPolicy = add("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "Chennai").get("BRANCH_OFFICE_ID");
		add("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "Austin");
		// The policy replicates on all seven days with a midnight-to-midnight window.
		Object policy = add("OSDReplicationPolicy", "POLICY_NAME", "Nightly", "REP_DAYS_OF_WEEK", "1,2,3,4,5,6,7",
				"REP_WINDOW_START_TIME", "00:00", "REP_WINDOW_END_TIME", "00:00").get("POLICY_ID");
		add("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID", withPolicy, "POLICY_ID", policy);
		String remark = "The distribution server could not reach the share";
		// The remark is 49 characters, and the HTML cell cuts it to its first 29 characters ("The
		// distribution server could") plus "...".
		add("OSDDSDetails", "RESOURCE_ID", 900L, "BRANCH_OFFICE_ID", withPolicy, "DS_STATUS", 1, "REMARKS", remark);

		List<Map<String, Object>> html = TableViewExample.render(new OSDRemoteOfficeColumnTransformer(),
				TableViewExample.OFFICE_SQL, null, TableViewExample.OFFICE_COLUMNS, "admin", false);
		assertEquals(3, html.size());
		// The office name becomes a showRODetails call carrying the office's generated id.
		assertTrue(html.get(1).get("BranchOfficeDetails.BRANCH_OFFICE_NAME").toString().contains("showRODetails(" + withPolicy + ")"));
		assertTrue(html.get(1).get("OSDPolicyToBranchOfficeRel.POLICY_ID").toString().contains("success.gif"));
		assertTrue(html.get(1).get("OSDDSDetails.REMARKS").toString().contains(remark.substring(0, 29) + "..."));
		assertTrue(html.get(1).get("Action").toString().contains(",true )"));
		// Austin has no policy, so its policy cell is disabled and its next replication shows
		// "--".
		assertTrue(html.get(2).get("OSDPolicyToBranchOfficeRel.POLICY_ID").toString().contains("disabled"));
		assertEquals("--", html.get(2).get("nextReplicationSchedule"));

		List<Map<String, Object>> export = TableViewExample.render(new OSDRemoteOfficeColumnTransformer(),
				TableViewExample.OFFICE_SQL, null, TableViewExample.OFFICE_COLUMNS, "admin", true);
		assertFalse(export.get(0).containsKey("Action"));
		assertEquals("Chennai", export.get(1).get("BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		assertEquals(remark, export.get(1).get("OSDDSDetails.REMARKS"));
		// Export gives Chennai a real next replication value instead of "--".
		assertFalse(export.get(1).get("nextReplicationSchedule").toString().equals("--"));
	}

	@Test
	public void previousTargetsWithAndWithoutIpForWritersAndReaders() throws Exception {
		// Puts a 30-day trial in force so the targets added below pass the licence check.
		TaskFixture.trial(30);
		long task = TaskFixture.draft("Previous", TaskFixture.template("Win10Previous"));
		// Four MACs: two with an IP and two with an empty IP, all sharing the same mask.
		for (String[] target : new String[][] {{"01", "127.0.0.21"}, {"02", ""}, {"03", "127.0.0.23"}, {"04", ""}}) {
			assertTrue(TaskFixture.target(task, "00:1A:2B:3C:4D:" + target[0], target[1], "255.0.0.0").getBoolean("status"));
		}
		// This removes target 04's IP mapping row entirely, so its row differs from target 02,
		// which has an empty IP.
		FrameworkDB.update("DELETE FROM MACAddressToIPAddress WHERE MAC_ADDRESS_ID = (SELECT MAC_ADDRESS_ID FROM DeployedMACAddresses WHERE MAC_ADDRESS = ?)", "00:1A:2B:3C:4D:04");

		List<Map<String, Object>> admin = TableViewExample.render(new PreviousTargetsColumnTransformer(),
				TableViewExample.TARGETS_SQL, task, TableViewExample.TARGET_COLUMNS, "admin", false);
		// The header plus four targets.
		assertEquals(5, admin.size());
		assertTrue(admin.get(0).get("OSDTaskTargetMachines.TARGET_MACHINE_ID").toString().contains("selectAllPrevious"));
		// The checkbox value joins the MAC and IP with an underscore.
		assertTrue(admin.get(1).get("OSDTaskTargetMachines.TARGET_MACHINE_ID").toString().contains("00:1A:2B:3C:4D:01_127.0.0.21"));
		assertEquals("127.0.0.21", admin.get(1).get("OSDTaskTargetMachines.IP_ADDRESS"));
		assertEquals("--", admin.get(2).get("OSDTaskTargetMachines.IP_ADDRESS"));
		assertEquals("127.0.0.23", admin.get(3).get("OSDTaskTargetMachines.IP_ADDRESS"));
		assertEquals("--", admin.get(2).get("OSDTaskTargetMachines.DESCRIPTION"));
		// With no IP mapping the value ends in a bare underscore, while the IP cell shows "--".
		assertTrue(admin.get(4).get("OSDTaskTargetMachines.TARGET_MACHINE_ID").toString().contains("\"00:1A:2B:3C:4D:04_\""));
		assertEquals("--", admin.get(4).get("OSDTaskTargetMachines.IP_ADDRESS"));
		assertEquals("--", admin.get(4).get("OSDTaskTargetMachines.DESCRIPTION"));

		List<Map<String, Object>> reader = TableViewExample.render(new PreviousTargetsColumnTransformer(),
				TableViewExample.TARGETS_SQL, task, TableViewExample.TARGET_COLUMNS, "reader", false);
		// A reader gets empty checkbox cells, in the header row as well, and no Action column.
		assertEquals("", reader.get(0).get("OSDTaskTargetMachines.TARGET_MACHINE_ID"));
		assertEquals("", reader.get(1).get("OSDTaskTargetMachines.TARGET_MACHINE_ID"));
		assertFalse(reader.get(0).containsKey("Action"));

		List<Map<String, Object>> export = TableViewExample.render(new PreviousTargetsColumnTransformer(),
				TableViewExample.TARGETS_SQL, task, TableViewExample.TARGET_COLUMNS, "admin", true);
		// Export drops the checkbox column but keeps the IP values.
		assertFalse(export.get(0).containsKey("OSDTaskTargetMachines.TARGET_MACHINE_ID"));
		assertEquals("127.0.0.23", export.get(3).get("OSDTaskTargetMachines.IP_ADDRESS"));
	}
}
