/*
 * Maintains the PE media records in PEMediaDetails and the folder of PE tools they are built from.
 * Media statuses are handled through the two tables at the top. stopMediaCreationProgress moves
 * rows caught mid-creation to their failed status. triggerPeMediaRecreate marks successful media
 * whose server address or media version no longer matches. The PE_TOOLS_PATH OSD parameter records
 * the tools folder; checkAndUpdatePeToolsPath keeps it in line with the disk, and
 * deleteToolInstallationFiles acts only once it is set. Database work goes through OSDUtil's
 * persistence with the shared IN criterion from statusCriteria.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.io.FileUtils;

public class OSDPEMediaUtil {
    public static final String MEDIA_VERSION = "1";
    private static final String PE_TOOLS_PATH = "PE_TOOLS_PATH";
    // In-progress status -> its failed status (1 PXE, 4 USB/ISO, 7 update, 13/14 zip for remote offices).
    private static final Map<Integer, Integer> IN_PROGRESS_TO_FAILED = Map.of(1, 3, 4, 6, 7, 8, 13, 3, 14, 3);
    /**
     * Statuses counted as finished media; getMediaSuccessCount and triggerPeMediaRecreate look
     * only at rows with these values.
     */
    private static final Integer[] SUCCESS_STATUSES = {2, 5, 9, 12};
    private static Logger logger = Logger.getLogger("OSDLogger");
    private static OSDPEMediaUtil instance;

    public static synchronized OSDPEMediaUtil getInstance() {
        if (instance == null) {
            instance = new OSDPEMediaUtil();
        }
        return instance;
    }

    // Keeps the recorded PE tools folder only while it exists; finds the tools in their folder otherwise.
    public void checkAndUpdatePeToolsPath() throws Exception {
        // With no parameter and an existing default folder, that folder is recorded; a recorded
        // path that is no longer a directory is logged and removed; otherwise the parameter stays,
        // and with neither parameter nor default folder nothing happens.
        String recorded = OSDUtil.getInstance().getOSDParameter(PE_TOOLS_PATH);
        File tools = recorded != null ? new File(recorded) : getToolsFolder();
        if (tools.isDirectory() && !tools.getPath().equals(recorded)) {
            OSDUtil.getInstance().updateOSDParameter(PE_TOOLS_PATH, tools.getPath());
        } else if (!tools.isDirectory() && recorded != null) {
            logger.log(Level.WARNING, "PE tools folder {0} is gone", recorded);
            OSDUtil.getInstance().deleteOSDParameter(PE_TOOLS_PATH);
        }
    }

    public void stopMediaCreationProgress() throws Exception {
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        // The map's keys are the in-progress statuses, so only rows caught mid-creation load; for
        // example a row at 4 becomes 6, and one at 13 or 14 becomes 3.
        DataObject media = persistence.get("PEMediaDetails", statusCriteria(IN_PROGRESS_TO_FAILED.keySet().toArray()));
        for (Iterator<Row> rows = media.getRows("PEMediaDetails"); rows.hasNext();) {
            Row row = rows.next();
            // The status goes through toString so the map lookup works whatever numeric type the
            // column returns.
            row.set("MEDIA_STATUS", IN_PROGRESS_TO_FAILED.get(Integer.parseInt(row.get("MEDIA_STATUS").toString())));
            row.set("REMARKS", I18N.getMsg("osd.media.STOPPED_BY_RESTART"));
            media.updateRow(row);
        }
        // All changed rows are saved in one update after the loop.
        persistence.update(media);
    }

    // Media created for another server IP or media version must be created again.
    public void triggerPeMediaRecreate() throws Exception {
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        DataObject serverInfo = persistence.get("OSDServerInfo", (Criteria) null);
        // Without an OSDServerInfo row the address check is skipped and only the version is
        // compared.
        Object serverIp = serverInfo.isEmpty() ? null : serverInfo.getFirstValue("OSDServerInfo", "SERVER_IP_ADDRESS");
        DataObject media = persistence.get("PEMediaDetails", statusCriteria(SUCCESS_STATUSES));
        for (Iterator<Row> rows = media.getRows("PEMediaDetails"); rows.hasNext();) {
            Row row = rows.next();
            Object mediaIp = row.get("SERVER_IP_ADDRESS");
            Object version = row.get("MEDIA_VERSION");
            // The address check comes first, so media whose address and version both differ gets
            // -1 and the address remark; a null stored address or version never triggers its
            // check.
            if (serverIp != null && mediaIp != null && !serverIp.equals(mediaIp)) {
                row.set("MEDIA_STATUS", -1);
                row.set("REMARKS", I18N.getMsg("osd.media.SERVER_IP_CHANGED", mediaIp, serverIp));
            } else if (version != null && !MEDIA_VERSION.equals(version)) {
                row.set("MEDIA_STATUS", -2);
                row.set("REMARKS", I18N.getMsg("osd.media.VERSION_CHANGED", version, MEDIA_VERSION));
            } else {
                // Unchanged rows are not marked for update.
                continue;
            }
            media.updateRow(row);
        }
        persistence.update(media);
    }

    // The downloaded installers are dropped once the tools are installed.
    public void deleteToolInstallationFiles() throws Exception {
        if (OSDUtil.getInstance().getOSDParameter(PE_TOOLS_PATH) != null) {
            // The setup folder sits beside the default tools folder, at
            // <install>/osd/PETools/setup, whatever path the parameter records;
            // FileUtils.deleteDirectory simply returns when the folder does not exist.
            FileUtils.deleteDirectory(new File(getToolsFolder().getParentFile(), "setup"));
        }
    }

    public int getMediaSuccessCount() throws Exception {
        DataObject media = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", statusCriteria(SUCCESS_STATUSES));
        // Counts the success rows by walking their row iterator.
        return OSDWebClientUtil.getInstance().getIteratorSize(media.getRows("PEMediaDetails"));
    }

    private Criteria statusCriteria(Object[] statuses) {
        // An IN criterion on MEDIA_STATUS matching any of the given Integer values.
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statuses, QueryConstants.IN);
    }

    private File getToolsFolder() {
        // Built from the server installation path on each call, independent of the recorded
        // parameter.
        return new File(OSDUtil.getInstance().getServerInstallationPath(), "osd" + File.separator + "PETools" + File.separator + "tools");
    }
}
