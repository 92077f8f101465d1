/*
 * Answers questions about a computer's files from this server's own disk. isFilesExisting returns
 * the given paths that are not regular files; it never uses the computer, domain or credential
 * arguments. copyReport copies the Report.json from the computer's folder under the computers
 * directory to the destination, and creates the destination's parent folders first. getInstance
 * creates one shared instance lazily under the class lock.
 */
package com.me.osd.winaccess;

import com.me.osd.server.util.OSDUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDWinAccessProvider {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static OSDWinAccessProvider instance;

    public static synchronized OSDWinAccessProvider getInstance() {
        if (instance == null) {
            instance = new OSDWinAccessProvider();
        }
        return instance;
    }

    /**
     * The result keeps the order of paths, and a duplicated missing path is listed twice. An empty
     * list means every path is an existing regular file, and a directory counts as missing.
     */
    public ArrayList<String> isFilesExisting(String computerName, String domainName, String userName, String password, boolean isADDomain, String[] paths) throws Exception {
        ArrayList<String> missing = new ArrayList<>();
        for (String path : paths) {
            if (!new File(path).isFile()) {
                missing.add(path);
            }
        }
        return missing;
    }

    // A computer's files are in <osd.computers.dir>/<computer name> (default <server.home>/computers).
    public boolean copyReport(String computerName, String destFilePath, String userName, String domainName, String password) throws Exception {
        // With osd.computers.dir unset, computer "pc1" and install path /srv/osd give
        // /srv/osd/computers/pc1/Report.json.
        Path report = Paths.get(System.getProperty("osd.computers.dir", OSDUtil.getInstance().getServerInstallationPath() + File.separator + "computers"),
                computerName, "Report.json");
        if (!Files.isRegularFile(report)) {
            LOGGER.log(Level.INFO, "No agent report on {0} at {1}", new Object[]{computerName, report});
            return false;
        }
        Path dest = Paths.get(destFilePath);
        // Making the path absolute first gives a bare name like "out.json" a parent folder, where
        // getParent on the relative path would return null.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        Files.copy(report, dest, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
