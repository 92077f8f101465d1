/*
 * Records driver repositories and the driver INF files found in them, and keeps those records in
 * step with the files on each repository's storage. A scan runs through DriverRepositoryHandler
 * into a local scannedDrivers folder. The first returned entry is stored as the repository's last
 * update time, and each further entry names a JSON result file that is read, passed to
 * OSDDriverLibraryUtil for storage, then deleted. Before a rescan, updateDriversInDB builds a
 * table of expected INF paths from HardwareTargetOSMapping, asks OSDWinAccessProvider which are
 * missing and deletes those mappings. The remaining methods are lookups over DriverRepository,
 * ShareRepository, mapping and scan-status records, all reached through one shared instance.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDriverRepository {

	/**
	 * Lazily created single instance, written only by getInstance; several internal calls go back
	 * through getInstance, which yields this same object once it exists.
	 */
	private static OSDDriverRepository osdDriverRepository = null;
	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls cannot each create an instance; later calls
	 * return the stored one.
	 */
	public static synchronized OSDDriverRepository getInstance() {

		if (osdDriverRepository == null) {
			osdDriverRepository = new OSDDriverRepository();
		}
		return osdDriverRepository;
	}

	/**
	 * Looks up the INF file name recorded for one DriverLibraryDetails ID and returns it as
	 * stored, as a bare name rather than the full path that getDriverPathsHash builds.
	 */
	public String getINFPath(final long infID) throws Exception {

		final SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
		infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
		infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));

		infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL));

		return OSDUtil.getInstance().getPersistence().get(infQuery).getFirstValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME").toString();
	}

	public void validateAllDriverRepository() throws Exception {

		// Only ShareRepository rows whose STORAGE_TYPE marks them as driver repositories are
		// collected.
		Iterator repositoryIDsIterator = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL)).get("ShareRepository", "SHARE_REPOSITORY_ID");

		ArrayList<String> repositoryIDList = new ArrayList<>();
		while (repositoryIDsIterator.hasNext()) {
			repositoryIDList.add(repositoryIDsIterator.next().toString());
		}

		// Converted to String[] because updateAllDriversInDB takes its IDs that way; with no
		// matching rows the array is empty rather than null, so the call below takes the IN
		// branch, not the all-repositories branch.
		String repositoryIDArray[] = new String[repositoryIDList.size()];

		repositoryIDArray = repositoryIDList.toArray(repositoryIDArray);

		// Passes rescan as false, so each repository is scanned with the time value its own hash
		// entry holds.
		getInstance().updateAllDriversInDB(false, repositoryIDArray);

	}

	/**
	 * Inserts one DriverRepository row, then scans the share behind it to load its drivers.
	 * Storage type 1 stores shareRepositoryID, type 2 stores path, and any other value stores
	 * neither. Every exception is logged and swallowed: a missing name or failed insert returns
	 * null, but if the insert succeeds and the scan fails, the new ID is still returned.
	 */
	public Long addDriverRepository(final String driverRepositoryName, final int storageType, final String path, final Long shareRepositoryID) {
		Long driverRepositoryID = null;
		try {
			final DataObject driverRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			// Checked after a DataObject is built but before any row is written, so a null name
			// leaves the database untouched.
			if (driverRepositoryName == null) {
				osdLogger.log(Level.WARNING, "Driver Repository Name missing to add Driver Repository");
				return driverRepositoryID;
			}
			final Row driverRepositoryRow = new Row("DriverRepository");
			driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", driverRepositoryName);
			driverRepositoryRow.set("STORAGE_TYPE", storageType);
			if (storageType == 1) {
				driverRepositoryRow.set("SHARE_REPOSITORY_ID", shareRepositoryID);
			}
			else if (storageType == 2) {
				driverRepositoryRow.set("PATH", path);
			}
			driverRepositoryDO.addRow(driverRepositoryRow);
			OSDUtil.getInstance().getPersistence().add(driverRepositoryDO);
			// Read from the row only after the add call, which is where the generated ID is taken
			// from.
			driverRepositoryID = (Long) driverRepositoryRow.get("DRIVER_REPOSITORY_ID");
			// The scan is keyed by shareRepositoryID, not the new DriverRepository ID, because
			// addDriversToDB uses its ID against ShareRepository and the mappings. It is unboxed
			// to long for that call, so a null shareRepositoryID throws here and lands in the
			// catch below.
			getInstance().addDriversToDB(OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(shareRepositoryID, false), shareRepositoryID);
		}
		catch (final Exception e) {
			osdLogger.log(Level.WARNING, "Exception in adding DriverRepository : ", e);
		}
		return driverRepositoryID;
	}

	/**
	 * Scans a repository for the first time and stores each driver found. Unlike
	 * updateDriversInDB, the scan gets "0" as its time argument, no missing-file mappings are
	 * removed first, and the METrack listener's second flag is false.
	 */
	public void addDriversToDB(final JSONObject repositoryDetails, final long driverRepositoryID) throws Exception {

		final String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
		final File scannedFolder = new File(folderPath);
		// Proceeds when the folder already exists or was just created; if mkdirs fails, nothing is
		// scanned and the method returns without error.
		if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {
			final ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(repositoryDetails.getString("SAVE_LOCATION"), repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"), repositoryDetails.getString("NAME"), repositoryDetails.getString("DESCRIPTION"), repositoryDetails.getBoolean("IS_AD_DOMAIN"), folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN, "0");
			// An empty result leaves both ShareRepository timestamps and all drivers untouched.
			if (fileNames.size() != 0) {
				final UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");

				// The first entry holds the repository's last update time, the rest are scanned result files
				updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("LAST_UPDATE_TIME", fileNames.get(0));
				// LAST_SCANNED_TIME is the server clock at the moment of storing, while
				// LAST_UPDATE_TIME is taken from the scan result.
				updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
				OSDUtil.getInstance().getPersistence().update(updateQuery);
				// Starts at 1 because index 0 is the update time, not a file; for a result of
				// ["t", "f1", "f2"], files f1 and f2 are read.
				for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
					// Result names are resolved against the same scannedDrivers folder that was
					// passed to the scan.
					final File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
					final String fileContents;
					try (Scanner scanner = new Scanner(scannedFile)) {
						// Read the whole file at once
						fileContents = scanner.useDelimiter("\\A").next();
					}
					// An empty file makes Scanner.next throw NoSuchElementException, which
					// propagates out and leaves this file and later ones in the folder.
					final JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContents);
					// Only the "ServerDBResponse" object of each result is stored, under the
					// repository ID this method received.
					OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), driverRepositoryID, null);
					// Deleted only after its contents are stored; the boolean that delete returns
					// is ignored.
					scannedFile.delete();

				}
				// The driver count is read after all files are stored, so it includes this scan's
				// drivers.
				OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(true, false, driverRepositoryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverRepositoryID));
			}
		}

	}

	/**
	 * Rescans several repositories and reports whether all succeeded. A null array selects every
	 * ShareRepository of the driver storage type; otherwise the given IDs are matched with IN and
	 * the storage type is not checked. Each ID maps to a value from getShareRepositoryHash that
	 * becomes the scan's time argument, unless rescan is true, in which case OSDConstants.LONG_ONE
	 * is passed for every repository.
	 */
	public boolean updateAllDriversInDB(boolean rescan, String[] driverRepositoryID) throws Exception {

		try {
			Hashtable<Long, Long> driverRepositoryHash;
			if (driverRepositoryID == null) {
				driverRepositoryHash = OSDShareRepository.getInstance().getShareRepositoryHash(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL));
			}
			else {
				driverRepositoryHash = OSDShareRepository.getInstance().getShareRepositoryHash(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.IN));
			}
			final Set<Long> driverRepositoryIDs = driverRepositoryHash.keySet();
			// Starts true, so an empty set of repositories reports success.
			boolean updated = true;
			for (Long repositoryID : driverRepositoryIDs) {
				if (rescan) {
					// The &= operator always evaluates its right side, so the loop keeps scanning
					// after a failure: results true, false, true give false, yet all three
					// repositories are scanned.
					updated &= getInstance().updateDriversInDB(repositoryID, OSDConstants.LONG_ONE);
				}
				else {
					updated &= getInstance().updateDriversInDB(repositoryID, driverRepositoryHash.get(repositoryID));
				}
			}
			return updated;
		}
		catch (Exception e) {
			// Any exception, including one from the repository lookup, yields false here instead
			// of reaching the caller.
			osdLogger.log(Level.WARNING, "Exception caught in updateAllDriversInDB");
			return false;
		} 

	}

	/**
	 * Fills the caller's table with the full path of each INF file mapped into one repository,
	 * keyed by that path, with the value "shareID,pathID,infID" that updateDriversInDB splits to
	 * delete a mapping. Existing entries stay unless the same path is built again, in which case
	 * the later row overwrites the earlier one.
	 */
	public void getDriverPathsHash(final Hashtable<String, String> driverPathHash, final long driverRepositoryID) throws Exception {
		final SelectQuery driverPathQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
		driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
		driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
		driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" }, new String[] { "DRIVER_LIBRARY_PATH_ID" }, Join.INNER_JOIN));
		driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
		driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
		driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
		driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
		driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
		driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
		driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
		driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
		driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
		driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
		// MAX of DRIVER_CREATED_TIME under its own alias is the only aggregate; grouping by every
		// other selected column gives one row per distinct mapping combination.
		final Column driverCreatedTimeColumn = Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum();
		driverCreatedTimeColumn.setColumnAlias("DRIVER_CREATED_TIME");
		driverPathQuery.addSelectColumn(driverCreatedTimeColumn);
		// LIBRARY_ID is joined to SHARE_REPOSITORY_ID above, so the ID compared here is a
		// ShareRepository ID.
		driverPathQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), driverRepositoryID, QueryConstants.EQUAL));
		driverPathQuery.setDistinct(true);
		final List groupList = new ArrayList<>();
		groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
		groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
		groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
		groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
		groupList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
		groupList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
		groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
		groupList.add(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
		groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
		groupList.add(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
		final GroupByClause groupByClause = new GroupByClause(groupList);
		driverPathQuery.setGroupByClause(groupByClause);
		final DataObject driverPathDO = OSDUtil.getInstance().getPersistence().get(driverPathQuery);
		if (!driverPathDO.isEmpty()) {
			// Related rows are fetched from the same DataObject by filtering on this row's mapping
			// ID, which ties each details, share and path row to the current mapping.
			final Iterator<Row> infDetailsRows = driverPathDO.getRows("HardwareTargetOSMapping");
			while (infDetailsRows.hasNext()) {
				final Row infRow = infDetailsRows.next();
				final Long mappingID = Long.valueOf(infRow.get("HW_TARGET_OS_MAPPING_ID").toString());
				final Long infID = Long.valueOf(driverPathDO.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("DRIVER_DETAILS_ID").toString());
				final Long shareID = Long.valueOf(driverPathDO.getRow("ShareRepository", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("SHARE_REPOSITORY_ID").toString());
				final Long pathID = Long.valueOf(driverPathDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH_ID").toString());
				String shareLocation = driverPathDO.getRow("ShareRepository", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
				final String pathLocation = driverPathDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
				final String infFileName = driverPathDO.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), mappingID, QueryConstants.EQUAL)).get("DRIVER_INF_FILE_NAME").toString();
				// Join share location, driver path and INF file name with exactly one separator between each
				if (!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator)) {
					shareLocation = shareLocation + File.separator + pathLocation;
				}
				else if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
					shareLocation = shareLocation + pathLocation.substring(File.separator.length());
				}
				else {
					shareLocation = shareLocation + pathLocation;
				}
				// Continuing the example, "/repo/net" and "a.inf" give "/repo/net/a.inf"; only the
				// end of the built path is checked, not the start of the file name.
				if (!shareLocation.endsWith(File.separator)) {
					shareLocation = shareLocation + File.separator + infFileName;
				}
				else {
					shareLocation = shareLocation + infFileName;
				}
				// Value order matches the split in updateDriversInDB: index 0 is LIBRARY_ID, 1 is
				// DRIVER_PATH and 2 is DRIVER_DETAILS_ID.
				driverPathHash.put(shareLocation, shareID.toString() + "," + pathID + "," + infID);
			}
		}
	}

	
	/**
	 * Rescans one repository: first deletes mappings whose INF file is missing, then scans with
	 * updatedTime as the time argument and stores each result file as addDriversToDB does, with
	 * the listener's second flag true. Returns true when the scan completes, when it returns
	 * nothing and when the folder cannot be created; returns false only after a caught exception,
	 * which is how a null updatedTime ends.
	 */
	public boolean updateDriversInDB(final long driverRepositoryID, final Long updatedTime) throws Exception {
		try {
			// Storage details are fetched first, so a repository without details fails here before
			// any mapping is deleted.
			final JSONObject repositoryDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(driverRepositoryID, false);
			final String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
			final File scannedFolder = new File(folderPath);
			if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {
				final Hashtable<String, String> driverPathsHash = new Hashtable<String, String>();
				// Keys are full INF paths, and values are the three IDs that identify the mapping
				// rows.
				getInstance().getDriverPathsHash(driverPathsHash, driverRepositoryID);
				final Object[] driverPathKeys = driverPathsHash.keySet().toArray();
				// Remove mappings whose INF files no longer exist in the repository
				ArrayList<String> errorINFs = OSDWinAccessProvider.getInstance().isFilesExisting(repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"), repositoryDetails.getString("NAME"), repositoryDetails.getString("DESCRIPTION"), repositoryDetails.getBoolean("IS_AD_DOMAIN"), Arrays.copyOf(driverPathKeys, driverPathKeys.length, String[].class));				
				// A null or empty result skips deletion, but the scan below still runs.
				if ((errorINFs != null) && (errorINFs.size() != 0)) {
					for (String errorPath : errorINFs) {
						final String[] mappingIDs = driverPathsHash.get(errorPath).toString().split(",");
						// All three columns must match, so only mappings for that exact
						// repository, driver path and INF are deleted; other mappings of the same
						// INF stay.
						Criteria mappingCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), mappingIDs[0], QueryConstants.EQUAL);
						mappingCriteria = mappingCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"), mappingIDs[1], QueryConstants.EQUAL);
						mappingCriteria = mappingCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingIDs[2], QueryConstants.EQUAL);
						OSDUtil.getInstance().getPersistence().delete(mappingCriteria);
					}
				}
				// Runs after the deletions, so the scan results are stored on top of the pruned
				// mappings.
				final ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(repositoryDetails.getString("SAVE_LOCATION"), repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"), repositoryDetails.getString("NAME"), repositoryDetails.getString("DESCRIPTION"), repositoryDetails.getBoolean("IS_AD_DOMAIN"), folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN, updatedTime.toString());
				if (fileNames.size() != 0) {
					final UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");

					updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL));
					// Same layout as in addDriversToDB: index 0 is the update time and later
					// entries are result file names.
					updateQuery.setUpdateColumn("LAST_UPDATE_TIME", fileNames.get(0));
					updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
					OSDUtil.getInstance().getPersistence().update(updateQuery);
					for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
						final File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
						final String fileContents;
						try (Scanner scanner = new Scanner(scannedFile)) {
							fileContents = scanner.useDelimiter("\\A").next();
						}
						final JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContents);						
						OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), driverRepositoryID, null);
						scannedFile.delete();
					}					
					OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(true, true, driverRepositoryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverRepositoryID));					
					return true;
				}
			}
			return true;
		}
		catch (SyMException ex) {
			osdLogger.log(Level.WARNING, "SyMException occurred during updating Drivers ", ex);
			osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ",
					new Object[] { ex.getErrorCode(), ex.getMessage() });
		}
		catch (final Exception e) {
			osdLogger.log(Level.WARNING, "Exception caught in updateDriversInDB :" + e);
		}

		return false;
	}

	
	/**
	 * Marks every mapping of one repository unavailable in one update, leaving the rows in place;
	 * failures are only logged.
	 */
	public void setDriversAsUnavailable(final long repositoryID) {
		try {
			final UpdateQuery updateQuery = new UpdateQueryImpl("HardwareTargetOSMapping");
			updateQuery.setUpdateColumn("IS_DRIVER_AVAILABLE", false);
			updateQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
			OSDUtil.getInstance().getPersistence().update(updateQuery);
		}
		catch (final Exception e) {
			osdLogger.log(Level.WARNING, "Exception caught in setDriversAsUnavailable :" + e);
		}
	}
	/**
	 * The Long overload: with a null ID no criteria is built and null is passed on as the
	 * criteria. DataAccessException is logged and rethrown, while other exceptions pass through
	 * unlogged.
	 */
	public DataObject getDriverRepositoryDO(final Long driverRepositoryID) throws Exception {
		try {
			Criteria driverRepositoryCriteria = null;
			if (driverRepositoryID != null) {
				driverRepositoryCriteria = new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL);
			}
			return OSDUtil.getInstance().getPersistence().get("DriverRepository", driverRepositoryCriteria);
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting DriverRepository DO : ");
			throw e;
		}
	}

	/**
	 * Same fetch for any caller-built criteria, used by getDriverRepositoryHash and
	 * getDriverRepoDO.
	 */
	public DataObject getDriverRepositoryDO(final Criteria driverRepositoryCriteria) throws Exception {
		try {
			return OSDUtil.getInstance().getPersistence().get("DriverRepository", driverRepositoryCriteria);
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting DriverRepository DO : ");
			throw e;
		}
	}

	/**
	 * LEFT_JOIN keeps DriverRepository rows with no matching ShareRepository row, such as storage
	 * type 2 rows whose SHARE_REPOSITORY_ID addDriverRepository never set, and "*" selects the
	 * columns of both tables.
	 */
	public DataObject getCompleteDriverRepositoryDO(final Long driverRepositoryID) throws Exception {
		try {
			Criteria driverRepositoryCriteria = null;
			final SelectQuery driverRepositoryQuery = new SelectQueryImpl(Table.getTable("DriverRepository"));
			driverRepositoryQuery.addJoin(new Join("DriverRepository", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.LEFT_JOIN));
			driverRepositoryQuery.addSelectColumn(new Column(null, "*"));
			if (driverRepositoryID != null) {
				driverRepositoryCriteria = new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL);
				driverRepositoryQuery.setCriteria(driverRepositoryCriteria);
			}
			return OSDUtil.getInstance().getPersistence().get(driverRepositoryQuery);
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting complete DriverRepository DO : ", e);
			throw e;
		}
	}

	/**
	 * Maps every DriverRepository ID to its name; failures are logged and rethrown.
	 */
	public Hashtable<Long, String> getDriverRepositoryHash() throws Exception {
		try {
			final Hashtable<Long, String> driverRepositoryHash = new Hashtable<>();
			// The cast picks the Criteria overload; a bare null would match both
			// getDriverRepositoryDO methods and would not compile.
			final Iterator<Row> driverRepositoryIte = getDriverRepositoryDO((Criteria) null).getRows("DriverRepository");
			while (driverRepositoryIte.hasNext()) {
				final Row driverRepositoryRow = driverRepositoryIte.next();
				driverRepositoryHash.put((Long) driverRepositoryRow.get("DRIVER_REPOSITORY_ID"), driverRepositoryRow.get("DRIVER_REPOSITORY_NAME").toString());
			}			
			return driverRepositoryHash;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting DriverRepository Hashtable : ", e);
			throw e;
		}
	}

	/**
	 * Builds, for each repository ID, a two-element list with the name at index 0 and its share
	 * repository's storage location at index 1; each key costs a further query through
	 * getDriverShareRepoID.
	 */
	public Hashtable<Long, ArrayList> getDriverRepositoryUI() throws Exception {
		final Hashtable<Long, ArrayList> driverRepositories = new Hashtable<>();
		try {
			final Hashtable<Long, String> driverRepositoryHash = getDriverRepositoryHash();
			final Set keys = driverRepositoryHash.keySet();
			for (Object key : keys) {
				final ArrayList details = new ArrayList<>();
				details.add(driverRepositoryHash.get(key));
				details.add(OSDShareRepository.getInstance().getStorageLocation(getDriverShareRepoID((Long) key)));
				driverRepositories.put((Long) key, details);
			}			
			return driverRepositories;
		}  
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while getting driverRepositoryForUI : ", ex);
			throw ex;
		}
	}

	/**
	 * Returns SHARE_REPOSITORY_ID from the first matching DriverRepository row, or null when no
	 * row matches; rows added with storage type 2 never had that column set by
	 * addDriverRepository.
	 */
	public Long getDriverShareRepoID(final Long driverRepositoryID) throws Exception {
		try {
			final DataObject driverDO = getDriverRepositoryDO(driverRepositoryID);			
			if (driverDO.isEmpty()) {
				return null;
			}
			return (Long) driverDO.getFirstRow("DriverRepository").get("SHARE_REPOSITORY_ID");
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting driver's shareRepository ID  : ", e);
			throw e;
		}
	}
	
	/**
	 * Fetches the DriverRepository rows that reference the given share repository ID.
	 */
	public DataObject getDriverRepoDO(Long sharePathID) throws Exception {
		try{
			Criteria driverCriteria = new Criteria(Column.getColumn("DriverRepository", "SHARE_REPOSITORY_ID"),sharePathID, QueryConstants.EQUAL);
			return getDriverRepositoryDO(driverCriteria);
		}
		catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception caught while getting DriverRepository DO : ",ex );
			throw ex;
		}
	}
	
	/**
	 * Returns true when no DriverRepository row references the given share path ID.
	 */
	public boolean validateDriverSharePathAI(Long sharePathID) throws Exception {
		try{
			DataObject driverDO = getDriverRepoDO(sharePathID);
			return driverDO.isEmpty();
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception while getting AI Driver Validation : ",e);
			throw e;
		}
	}
	
	/**
	 * Returns the name of the first DriverRepository row that references the share, or null when
	 * none does.
	 */
	public String getDriverName(Long sharePathID) throws Exception {
		try{
			DataObject driverDO = getDriverRepoDO(sharePathID);
			if(driverDO.isEmpty()){
				return null;
			}
			return driverDO.getFirstValue("DriverRepository", "DRIVER_REPOSITORY_NAME").toString();
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception while getting DriverName : ",e);
			throw e;
		}
	}

	/**
	 * Returns the DRIVER_SCAN_DETAILS parameter as text. When it is unset, "false" is stored first
	 * so later reads find it; any exception also yields "false", so callers cannot tell a failure
	 * from a stored "false".
	 */
	public String getScanInProgress() throws Exception {
		try{
			Object scanCurrentStatus = OSDUtil.getInstance().getOSDParameter("DRIVER_SCAN_DETAILS");
			if(scanCurrentStatus == null) {
				OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", "false");
				return "false";
			}
			return scanCurrentStatus.toString();
		}
		catch (final Exception ex) {
			osdLogger.log(Level.SEVERE, "Exception in getScanInProgress : " + ex);
			return "false";
		}
	}
	
	/**
	 * Returns true when at least one mapping exists for a driver whose DRIVER_CLASS is among the
	 * five listed classes; only the mapping ID is selected because the result is tested only for
	 * emptiness.
	 */
	public boolean isDriverAvailableForMedia() throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
		selectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
		
		selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"),
				new String[] {"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"}, QueryConstants.IN, false));
		DataObject driverDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
		if(driverDO.isEmpty()){
			return false;
		}
		else {
			return true;
		}
	}

}
