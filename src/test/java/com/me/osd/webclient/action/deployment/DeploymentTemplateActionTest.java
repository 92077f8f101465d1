/*
 * Drives the deployment template actions over HTTP as an admin, and as reader and guest, and
 * checks their results by counting rows straight from the database. Rows these actions depend on
 * (images, partitions, tasks, deployment targets) are inserted through the persistence layer with
 * add. The templates themselves are built as JSON by template. The main test follows one template
 * from creation through modification, display, refused deletion while a deployment of it runs,
 * hiding, and final deletion with its child rows. The tests share the webapp and database, so the
 * row counts depend on what each test leaves behind.
 */
package com.me.osd.webclient.action.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.me.osd.test.WebApp;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DeploymentTemplateActionTest {
	/**
	 * Values come as column name and value pairs, so an odd count throws on the missing value.
	 * Callers read the generated key from the returned row after the add.
	 */
	private static Row add(String table, Object... values) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
		dataObject.addRow(row);
		PersistenceImpl.getInstance().add(dataObject);
		return row;
	}

	/**
	 * where is appended after FROM as raw SQL: count("DeploymentTemplate WHERE STATUS = 1") runs
	 * SELECT COUNT(*) FROM DeploymentTemplate WHERE STATUS = 1.
	 */
	private static long count(String where) throws Exception {
		try (Connection c = PersistenceImpl.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + where)) {
			// COUNT(*) yields exactly one row, so next is not checked.
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Every action call is a form POST as admin.
	 */
	private static WebApp.Response call(String... params) throws Exception {
		return WebApp.post("admin", "/deploymentTemplate.do", params);
	}

	/**
	 * The template name is fixed as Lab PCs. extra is placed before TEMPLATE_NAME and must end in
	 * a comma; passing "\"TEMPLATE_ID\":5," turns the JSON into a modification of template 5.
	 * imageId and partitionId are inserted as bare JSON numbers.
	 */
	private static String template(String extra, Object imageId, Object partitionId) {
		return "{\"DeploymentTemplate\":[{" + extra + "\"TEMPLATE_NAME\":\"Lab PCs\",\"IMAGE_ID\":" + imageId + ",\"DEPLOYMENT_TYPE\":2}],"
				+ "\"DeploymentPartitions\":[{\"PARTITION_ID\":" + partitionId + ",\"TARGET_DISK_NUMBER\":0}],"
				+ "\"TemplateDiskSettings\":[{\"SOURCE_DISK_NUMBER\":0,\"TARGET_DISK_NUMBER\":1}],"
				+ "\"PostDeploymentSettings\":{\"JOIN_TYPE\":1,\"DOMAIN_NAME\":\"corp.example\",\"OU_PATH\":\"OU=Lab\"}}";
	}

	@Test
	public void aTemplateIsCreatedModifiedShownHiddenWhileUsedAndDeleted() throws Exception {
		Long image = (Long) add("ImageDetails", "IMAGE_NAME", "win11-base", "IMAGE_STATUS", 1, "CAPTURED_OS", "Windows 11", "IS_IMAGE_AVAILABLE", true).get("IMAGE_ID");
		Long partition = (Long) add("ImagePartitions", "IMAGE_ID", image, "DISK_NUMBER", 0, "PARTITION_NAME", "SystemDrive").get("PARTITION_ID");
		// This partition points at IMAGE_ID image + 100, a different image, so a template pairing
		// it with image must be rejected.
		Long otherImagesPartition = (Long) add("ImagePartitions", "IMAGE_ID", image + 100, "PARTITION_NAME", "Foreign").get("PARTITION_ID");

		assertEquals("true", call("actionToCall", "createDeploymentTemplate", "deploymentDetails", template("", image, partition)).body);
		// Answers true while a visible template has the name, matched regardless of case; after
		// both versions are hidden the same check answers false.
		assertEquals("true", call("actionToCall", "validateTemplateName", "templateName", "lab pcs").body);
		assertNotEquals("name taken", "true", call("actionToCall", "createDeploymentTemplate", "deploymentDetails", template("", image, partition)).body);
		String first = call("actionToCall", "getTemplateID", "templateName", "Lab PCs").body;

		String modified = template("\"TEMPLATE_ID\":" + first + ",", image, partition);
		assertNotEquals("partition of another image", "true",
				call("actionToCall", "modifyDeploymentTemplate", "deploymentDetails", template("\"TEMPLATE_ID\":" + first + ",", image, otherImagesPartition)).body);
		assertEquals("true", call("actionToCall", "modifyDeploymentTemplate", "deploymentDetails", modified).body);
		// Modifying gives the template a new ID, yet only one row keeps STATUS 1. The earlier
		// version stays as a row, which is why two rows are hidden later.
		String second = call("actionToCall", "getTemplateID", "templateName", "Lab PCs").body;
		assertNotEquals(first, second);
		assertEquals(1, count("DeploymentTemplate WHERE STATUS = 1"));

		String view = WebApp.get("admin", "/deploymentTemplate.do?actionToCall=showDeploymentTemplate&templateID=" + second).body;
		for (String shown : new String[] {"osdTemplateView", "Lab PCs", "win11-base", "Windows 11", "corp.example", "SystemDrive"}) {
			assertTrue(shown + " in " + view, view.contains(shown));
		}
		// isPop=2 renders the task popup view of the same template.
		assertTrue(WebApp.get("admin", "/deploymentTemplate.do?actionToCall=showDeploymentTemplate&isPop=2&templateID=" + second).body.contains("taskTemplateView"));
		String editor = WebApp.get("admin", "/deploymentTemplate.do?actionToCall=addDeploymentTemplate&templateID=" + second).body;
		assertTrue(editor, editor.contains("OU=Lab") && editor.contains("SystemDrive"));
		assertTrue(call("actionToCall", "ListImagePartitions", "imageID", image.toString()).body.contains("SystemDrive"));

		// The chain runs task, status row, audit mapping and current target (status 2), and it
		// hangs off the first version. Deleting the current version is still refused with 500
		// while that deployment runs.
		Long task = (Long) add("OSDDeploymentTaskInfo", "TASK_NAME", "t", "TEMPLATE_ID", Long.valueOf(first), "COMMITTED", 0).get("DEPLOYMENT_TASK_ID");
		Long run = (Long) add("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", task).get("TASK_STATUS_ID");
		add("OSDTaskToAuditMapping", "TASK_STATUS_ID", run, "DEPLOYMENT_ID", 900L);
		add("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID", 900L, "DEPLOYMENT_STATUS", 2);
		assertEquals("deploying now", "500", call("actionToCall", "deleteTemplates", "templateIDs", second).body);
		assertEquals(1, count("DeploymentTemplate WHERE STATUS = 1"));

		// With the running target gone but the task still referring to the first version, deletion
		// only hides both versions with STATUS 0.
		PersistenceImpl.getInstance().delete(new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), 900L, 0));
		assertEquals("true", call("actionToCall", "deleteTemplates", "templateIDs", second).body);
		assertEquals("hidden, both versions", 2, count("DeploymentTemplate WHERE STATUS = 0"));
		assertEquals("false", call("actionToCall", "validateTemplateName", "templateName", "Lab PCs").body);

		PersistenceImpl.getInstance().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), task, 0));
		assertEquals("true", call("actionToCall", "isDeleteAlertEnabled").body);
		// Once no task refers to the template, deleting removes it and its child rows.
		// checkBoxSelected also switches the delete alert off, as the next check shows.
		assertEquals("true", call("actionToCall", "deleteTemplates", "templateIDs", second, "checkBoxSelected", "true").body);
		assertEquals(0, count("DeploymentTemplate"));
		assertEquals("children go with it", 0, count("PostDeploymentSettings") + count("DeploymentPartitions") + count("TemplateDiskSettings"));
		assertEquals("false", call("actionToCall", "isDeleteAlertEnabled").body);
	}

	@Test
	public void theListAndTheEditorsOpenForWritersOnly() throws Exception {
		assertTrue(WebApp.get("reader", "/deploymentTemplate.do?actionToCall=showTemplates").body.contains("showTemplates"));
		assertTrue(WebApp.get("reader", "/deploymentTemplate.do?actionToCall=addDeploymentTemplate").body.contains("osdNotAuthorized"));
		assertTrue(WebApp.get("guest", "/deploymentTemplate.do?actionToCall=showTemplates").body.contains("osdNotAuthorized"));
		String editor = WebApp.get("admin", "/deploymentTemplate.do?actionToCall=addDeploymentTemplate").body;
		assertTrue(editor, editor.contains("addDeploymentTemplate") && editor.contains("Template0"));
		assertFalse(call("actionToCall", "ouDetailsEdit").body.contains("osdError"));
	}

	@Test
	public void aReaderNeitherWritesNorDeletesTemplatesNorOpensTheOUEditor() throws Exception {
		Long image = (Long) add("ImageDetails", "IMAGE_NAME", "win10-base", "IMAGE_STATUS", 1, "IS_IMAGE_AVAILABLE", true).get("IMAGE_ID");
		Long partition = (Long) add("ImagePartitions", "IMAGE_ID", image, "DISK_NUMBER", 0, "PARTITION_NAME", "SystemDrive").get("PARTITION_ID");
		Object kept = add("DeploymentTemplate", "TEMPLATE_NAME", "Kept", "IMAGE_ID", image, "STATUS", 1).get("TEMPLATE_ID");
		String[][] writes = {{"actionToCall", "createDeploymentTemplate", "deploymentDetails", template("", image, partition)},
				{"actionToCall", "modifyDeploymentTemplate", "deploymentDetails", template("\"TEMPLATE_ID\":" + kept + ",", image, partition)},
				{"actionToCall", "deleteTemplates", "templateIDs", kept.toString()}, {"actionToCall", "ouDetailsEdit"}};
		for (String[] write : writes) {
			assertTrue(write[1], WebApp.post("reader", "/deploymentTemplate.do", write).body.contains("osdNotAuthorized"));
		}
		assertEquals(1, count("DeploymentTemplate WHERE STATUS = 1"));
		assertEquals(0, count("DeploymentTemplate WHERE TEMPLATE_NAME = 'Lab PCs'"));
		assertTrue(WebApp.get("reader", "/deploymentTemplate.do?actionToCall=showDeploymentTemplate&templateID=" + kept).body.contains("Kept"));
		assertTrue(WebApp.get("guest", "/deploymentTemplate.do?actionToCall=showDeploymentTemplate&templateID=" + kept).body.contains("osdNotAuthorized"));
		assertEquals("true", call("actionToCall", "deleteTemplates", "templateIDs", kept.toString()).body);
		assertEquals(0, count("DeploymentTemplate"));
	}
}
