/*
 * Tests package editing and deletion. addPackage stores an OSDPackages row, reads its generated
 * PACKAGE_ID from the row after the add, and then stores one OSDPackageFiles row per file name.
 * exists reports whether the package row is still present. One test goes through
 * /packageProcess.do as an admin and as a reader. The other calls OSDPackage directly for a
 * package that a deployment template uses.
 */
package com.me.osd.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class OSDPackageTest {

    private static Long addPackage(String name, String... files) throws Exception {
        DataObject packageDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row row = new Row("OSDPackages");
        row.set("PACKAGE_NAME", name);
        row.set("PACKAGE_TYPE", 2);
        row.set("INSTALL_COMMANDS", "setup.exe /quiet");
        packageDO.addRow(row);
        OSDUtil.getInstance().getPersistence().add(packageDO);
        // The file rows need this generated key, so the package must be added before them, in a
        // separate add.
        Long id = (Long) row.get("PACKAGE_ID");
        DataObject fileDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        for (String file : files) {
            Row fileRow = new Row("OSDPackageFiles");
            fileRow.set("PACKAGE_ID", id);
            fileRow.set("FILE_NAME", file);
            fileDO.addRow(fileRow);
        }
        // This add runs even when no file names are given, as for "office" below.
        OSDUtil.getInstance().getPersistence().add(fileDO);
        return id;
    }

    private static boolean exists(Long packageId) throws Exception {
        return !OSDUtil.getInstance().getPersistence().get("OSDPackages", new Criteria(Column.getColumn("OSDPackages", "PACKAGE_ID"), packageId, 0)).isEmpty();
    }

    @Test
    public void packageModifiedThenDeleted() throws Exception {
        Long id = addPackage("7zip", "setup.exe", "config.ini");
        // The package's folder under the install path, osd/packages/<id>, must be gone after the
        // delete.
        File folder = new File(OSDUtil.getInstance().getServerInstallationPath(), "osd/packages/" + id);
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, "setup.exe").toPath(), new byte[]{1});

        String page = WebApp.get("admin", "/packageProcess.do?actionToCall=modifyPackage&packageId=" + id).body;
        // The modify page renders the showAddPackages view with each form value as a table row of
        // name and value.
        assertTrue(page, page.contains("<h1>showAddPackages</h1>") && page.contains("<td>packageName</td><td>7zip</td>"));
        assertTrue(page.contains("<td>installCommands</td><td>setup.exe /quiet</td>") && page.contains("<td>packageType</td><td>2</td>"));
        assertTrue(page.contains("<tr><td>setup.exe</td></tr>") && page.contains("<tr><td>config.ini</td></tr>"));
        // A reader can neither open the page nor delete the package, and the package survives both
        // attempts.
        assertTrue(WebApp.get("reader", "/packageProcess.do?actionToCall=modifyPackage&packageId=" + id).body.contains("osdNotAuthorized"));
        assertTrue(WebApp.post("reader", "/packageProcess.do", "actionToCall", "deletePackage", "packageId", id.toString()).body.contains("osdNotAuthorized"));
        assertTrue(exists(id));

        // isDeleteAlertEnabled answers "true" before the delete and "false" after a delete sent
        // with checkBoxSelected=true.
        assertEquals("true", WebApp.get("admin", "/packageProcess.do?actionToCall=isDeleteAlertEnabled").body);
        String reply = WebApp.post("admin", "/packageProcess.do", "actionToCall", "deletePackage", "packageId", id.toString(), "checkBoxSelected", "true").body;
        assertTrue(reply, reply.contains("\"status\":true"));
        assertFalse(exists(id));
        assertFalse(folder.exists());
        assertEquals("false", WebApp.get("admin", "/packageProcess.do?actionToCall=isDeleteAlertEnabled").body);
    }

    @Test
    public void packageOfATemplateIsKept() throws Exception {
        // A package with no files, which a template is about to reference.
        Long id = addPackage("office");
        DataObject rel = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row template = new Row("DeploymentTemplate");
        template.set("TEMPLATE_NAME", "tpl");
        rel.addRow(template);
        OSDUtil.getInstance().getPersistence().add(rel);
        rel = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row row = new Row("TemplatePackageRel");
        row.set("TEMPLATE_ID", template.get("TEMPLATE_ID"));
        row.set("PACKAGE_ID", id);
        rel.addRow(row);
        OSDUtil.getInstance().getPersistence().add(rel);
        // While a TemplatePackageRel row links the package, deletePackage reports status false.
        assertFalse(OSDPackage.getInstance().deletePackage(id.toString(), "admin").getBoolean("status"));
        assertTrue(exists(id));
        // fetchAllOSDPackagesUI maps each package id to its name, and the kept package is still
        // listed.
        assertEquals("office", OSDPackage.getInstance().fetchAllOSDPackagesUI().get(id));
    }
}
