/*
 * Tests three web-client features: the getting-started flag on the tab page, the file listing of a
 * share repository, and the start-up handling of PE media rows. Rows are added directly through
 * the persistence API. Results are read back from the database or from pages fetched as a given
 * user.
 */
package com.me.osd.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.test.WebApp;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class OSDWebClientUtilTest {

    /**
     * Persists the row and returns its generated key, chosen by table name: SHARE_REPOSITORY_ID
     * for ShareRepository and PE_MEDIA_ID for any other table.
     */
    private static Long add(Row row) throws Exception {
        DataObject dataObject = OSDUtil.getInstance().getPersistence().constructDataObject();
        dataObject.addRow(row);
        OSDUtil.getInstance().getPersistence().add(dataObject);
        return (Long) row.get(row.getTableName().equals("ShareRepository") ? "SHARE_REPOSITORY_ID" : "PE_MEDIA_ID");
    }

    /**
     * Adds a PEMediaDetails row of type 2 with the given status, server IP and version.
     */
    private static Long media(int status, String ip, String version) throws Exception {
        Row row = new Row("PEMediaDetails");
        row.set("PE_MEDIA_TYPE", 2);
        row.set("MEDIA_STATUS", status);
        row.set("SERVER_IP_ADDRESS", ip);
        row.set("MEDIA_VERSION", version);
        return add(row);
    }

    private static int status(Long mediaId) throws Exception {
        return (Integer) OSDUtil.getInstance().getPersistence().get("PEMediaDetails",
                new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, 0)).getFirstValue("PEMediaDetails", "MEDIA_STATUS");
    }

    @Test
    public void gettingStartedShownThenClosed() throws Exception {
        String home = "/osDeployerTab.do?actionToCall=showOSDeployerTab";
        String page = WebApp.get("admin", home).body;
        assertTrue(page, page.contains("<h1>homepage</h1>") && page.contains("<td>gettingStarted</td><td>true</td>"));
        String steps = WebApp.get("admin", "/osDeployerTab.do?actionToCall=gettingStarted").body;
        assertTrue(steps, steps.contains("<h1>gettingStarted</h1>") && steps.contains("<td>taskCreated</td><td>false</td>"));
        // Closing answers true and turns the flag off only for admin; reader still sees it on.
        assertEquals("true", WebApp.post("admin", "/osDeployerTab.do", "actionToCall", "gettingStarted", "close", "true").body);
        assertTrue(WebApp.get("admin", home).body.contains("<td>gettingStarted</td><td>false</td>"));
        assertTrue(WebApp.get("reader", home).body.contains("<td>gettingStarted</td><td>true</td>"));
    }

    @Test
    public void repositoryFilesAreThoseInItsFolder() throws Exception {
        // One 3-byte file and one empty subfolder, so the listing must show both a folder entry
        // and a file size of 3.
        File folder = Files.createTempDirectory("repo").toFile();
        Files.write(new File(folder, "win10.wim").toPath(), new byte[]{1, 2, 3});
        new File(folder, "drivers").mkdir();
        Row row = new Row("ShareRepository");
        row.set("SHARE_REPOSITORY_NAME", "repo");
        row.set("STORAGE_LOCATION", folder.getPath());
        Long id = add(row);
        String files = WebApp.get("admin", "/shareRepository.do?actionToCall=showImages&repository=" + id).body;
        assertTrue(files, files.startsWith("[{") && files.contains("\"NAME\":\"drivers\"") && files.contains("\"IS_FOLDER\":true"));
        assertTrue(files.contains("\"NAME\":\"win10.wim\"") && files.contains("\"SIZE\":3"));
    }

    @Test
    public void peMediaStoppedAndMarkedForRecreateAtStart() throws Exception {
        Row server = new Row("OSDServerInfo");
        server.set("SERVER_IP_ADDRESS", "10.0.0.2");
        DataObject serverDO = OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Criteria) null);
        if (serverDO.isEmpty()) {
            serverDO.addRow(server);
            OSDUtil.getInstance().getPersistence().add(serverDO);
        } else {
            serverDO.set("OSDServerInfo", "SERVER_IP_ADDRESS", "10.0.0.2");
            OSDUtil.getInstance().getPersistence().update(serverDO);
        }
        // Four rows: inProgress at 4 on this IP, movedServer at 5 on another IP, oldVersion at 12
        // with version 0, and current at 2.
        Long inProgress = media(4, "10.0.0.2", OSDPEMediaUtil.MEDIA_VERSION);
        Long movedServer = media(5, "10.0.0.1", OSDPEMediaUtil.MEDIA_VERSION);
        Long oldVersion = media(12, "10.0.0.2", "0");
        Long current = media(2, "10.0.0.2", OSDPEMediaUtil.MEDIA_VERSION);
        // After both calls, 4 has become 6, the other-IP row -1 and the old-version row -2, while
        // the current row stays at 2, which fits a success count of 1.
        OSDPEMediaUtil.getInstance().stopMediaCreationProgress();
        OSDPEMediaUtil.getInstance().triggerPeMediaRecreate();
        assertEquals(6, status(inProgress));
        assertEquals(-1, status(movedServer));
        assertEquals(-2, status(oldVersion));
        assertEquals(2, status(current));
        assertEquals(1, OSDPEMediaUtil.getInstance().getMediaSuccessCount());
        // The status page then asks for a PE media update and carries the IP/version change
        // message.
        String box = WebApp.get("admin", "/osdSettings.do?actionToCall=getMediaStatus").body;
        assertTrue(box, box.contains("<td>UPDATE_PE_MEDIA</td><td>true</td>") && box.contains("OSD_SERVER_IP_VERSION_CHANGE_MSG"));
    }
}
