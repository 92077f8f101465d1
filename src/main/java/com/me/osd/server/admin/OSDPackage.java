/*
 * Lists, reads and deletes OSD packages. Each package is an OSDPackages row, with file names in
 * OSDPackageFiles and files in a folder under the server installation path. Every lookup goes
 * through idCriteria on PACKAGE_ID. deletePackage refuses to act on a missing package or one
 * referenced from TemplatePackageRel. Otherwise it removes the rows, then the folder, then logs
 * the deletion and records an event. The single instance is created lazily under a lock.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.osd.server.util.OSDUtil;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDPackage {
    private static Logger logger = Logger.getLogger("OSDLogger");
    private static OSDPackage instance;

    public static synchronized OSDPackage getInstance() {
        if (instance == null) {
            instance = new OSDPackage();
        }
        return instance;
    }

    /**
     * Maps each package ID to its name; a Hashtable keeps no order.
     */
    public Hashtable<Long, String> fetchAllOSDPackagesUI() throws Exception {
        Hashtable<Long, String> packages = new Hashtable<Long, String>();
        DataObject packageDO = OSDUtil.getInstance().getPersistence().get("OSDPackages", (Criteria) null);
        for (Iterator<Row> rows = packageDO.getRows("OSDPackages"); rows.hasNext();) {
            Row row = rows.next();
            packages.put((Long) row.get("PACKAGE_ID"), row.get("PACKAGE_NAME").toString());
        }
        return packages;
    }

    // A package that a deployment template installs is kept.
    public JSONObject deletePackage(String packageId, String loginUserName) throws Exception {
        // The ID arrives as text and is trimmed. Non-numeric text throws before any database
        // access.
        Long id = Long.valueOf(packageId.trim());
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        JSONObject status = new JSONObject();
        DataObject packageDO = persistence.get("OSDPackages", idCriteria("OSDPackages", id));
        // A missing package and a package in use both give status false with a localized message,
        // and nothing is changed.
        if (packageDO.isEmpty()) {
            return status.put("status", false).put("msg", I18N.getMsg("osd.package.NOT_FOUND"));
        }
        String name = packageDO.getFirstValue("OSDPackages", "PACKAGE_NAME").toString();
        if (!persistence.get("TemplatePackageRel", idCriteria("TemplatePackageRel", id)).isEmpty()) {
            return status.put("status", false).put("msg", I18N.getMsg("osd.package.USED_BY_TEMPLATE", name));
        }
        // Rows are deleted before the folder. If the folder deletion throws, the rows are already
        // gone, and neither the log line nor the event is written.
        persistence.delete(idCriteria("OSDPackages", id));
        FileUtils.deleteDirectory(getPackageFolder(id));
        logger.log(Level.INFO, "Package {0} deleted by {1}", new Object[]{name, loginUserName});
        // The event arguments are joined with "@@@", so package "Drivers" deleted by "admin" gives
        // "Drivers@@@admin".
        DCEventLogUtil.getInstance().addEvent(10030, loginUserName, null, "osd.package.PACKAGE_DELETED_EVENT", name + "@@@" + loginUserName, false);
        return status.put("status", true).put("msg", I18N.getMsg("osd.package.PACKAGE_DELETED", name));
    }

    /**
     * Throws IllegalArgumentException for an unknown ID. installCommands goes through
     * String.valueOf, so a missing value comes back as the text "null". uploadedFiles lists the
     * package's FILE_NAME values.
     */
    public JSONObject fetchModifyOSDPackage(long packageId) throws Exception {
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        DataObject packageDO = persistence.get("OSDPackages", idCriteria("OSDPackages", packageId));
        if (packageDO.isEmpty()) {
            throw new IllegalArgumentException("Unknown package " + packageId);
        }
        Row row = packageDO.getFirstRow("OSDPackages");
        JSONArray files = new JSONArray();
        DataObject fileDO = persistence.get("OSDPackageFiles", idCriteria("OSDPackageFiles", packageId));
        for (Iterator<Row> rows = fileDO.getRows("OSDPackageFiles"); rows.hasNext();) {
            files.put(rows.next().get("FILE_NAME"));
        }
        return new JSONObject().put("packageName", row.get("PACKAGE_NAME")).put("installCommands", String.valueOf(row.get("INSTALL_COMMANDS")))
                .put("packageType", row.get("PACKAGE_TYPE")).put("uploadedFiles", files);
    }

    /**
     * Package 7 lives in "<installation path>/osd/packages/7", with the platform separator.
     */
    private File getPackageFolder(Long packageId) {
        return new File(OSDUtil.getInstance().getServerInstallationPath(), "osd" + File.separator + "packages" + File.separator + packageId);
    }

    /**
     * All three package tables carry the ID in a column named PACKAGE_ID, so one criteria builder
     * serves them all.
     */
    private Criteria idCriteria(String table, Long packageId) {
        return new Criteria(Column.getColumn(table, "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
    }
}
