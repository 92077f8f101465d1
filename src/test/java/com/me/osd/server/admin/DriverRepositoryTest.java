/*
 * Tests driver repositories through the running web app. inf writes a minimal one-driver INF file.
 * add registers a share through /shareRepository.do and returns its id. share reads back the
 * share's ShareRepository row. The tests cover scanning and rescanning a repository, the global
 * job's handling of a vanished folder, and the collection job copying each computer's DriverStore
 * into a driver library. WebApp.start runs once before all tests, and each test gets fresh folders
 * from the TemporaryFolder rule.
 */
package com.me.osd.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.scheduler.OSDDriverCollection;
import com.me.osd.server.scheduler.OSDglobalTask;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;
import com.me.osd.webclient.action.settings.ShareRepositoryActionTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverRepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	static void inf(Path folder, String name) throws Exception {
		Files.createDirectories(folder);
		// One network-class driver for amd64, with the Version, Manufacturer and model sections a
		// driver scan reads.
		Files.write(folder.resolve(name), "[Version]\nClass=Net\nProvider=Acme\nDriverVer=1/1/2020,1.0\n[Manufacturer]\nAcme=M,NTamd64\n[M.NTamd64]\nNic=I,PCI\\VEN_1\n".getBytes());
	}

	static Long add(String name, String folder, String type) throws Exception {
		String body = WebApp.post("admin", "/shareRepository.do", "actionToCall", "addShareRepo", "shareName", name, "sharePath", folder,
				"credentialId", ShareRepositoryActionTest.credential(name).toString(), "shareType", type).body;
		// The reply carries the new share id under its "Error" key. getLong throws if that key is
		// absent or not numeric.
		return new JSONObject(body).getLong("Error");
	}

	static Row share(Long id) throws Exception {
		return OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), id, 0)).getFirstRow("ShareRepository");
	}

	@Test
	public void aRepositoryOfTwoDriversIsScannedAndARemovedFileIsDroppedOnRescan() throws Exception {
		Path repo = tmp.newFolder("drivers").toPath();
		inf(repo, "root.inf");
		inf(repo.resolve("b"), "two.inf");
		// The share path keeps its trailing separator, and the template page below shows the path
		// exactly as stored.
		Long shareId = add("Drivers", repo + File.separator, "driverRepo");
		// root.inf and b/two.inf are both counted, so the scan descends into subfolders.
		assertEquals(2, OSDDriverLibraryUtil.getInstance().getDriverCount(shareId));
		assertTrue(OSDDriverRepository.getInstance().isDriverAvailableForMedia());
		assertTrue(WebApp.get("admin", "/deploymentTemplate.do?actionToCall=addDeploymentTemplate").body.contains("<td>Drivers</td></tr><tr><td>" + repo + File.separator + "</td>"));
		// Asking about "drivers" while "Drivers" exists answers "false". A "+" decodes to a space,
		// so the next call checks a blank name and gets its own message.
		assertEquals("false", WebApp.get("admin", "/shareRepository.do?actionToCall=validateshareName&shareType=driverRepo&shareName=drivers").body.trim());
		assertEquals("The share name is empty", WebApp.get("admin", "/shareRepository.do?actionToCall=validateshareName&shareType=driverRepo&shareName=+").body.trim());

		Files.delete(repo.resolve("root.inf"));
		// Rescans only this share, and a successful rescan returns true.
		assertTrue(OSDDriverRepository.getInstance().updateAllDriversInDB(false, new String[] {shareId.toString()}));
		Hashtable<String, String> paths = new Hashtable<>();
		OSDDriverRepository.getInstance().getDriverPathsHash(paths, shareId);
		// The remaining driver is keyed by its full file path, and the deleted root.inf is no
		// longer listed.
		assertEquals(Set.of(repo.resolve("b").resolve("two.inf").toString()), paths.keySet());
		assertEquals(1, OSDDriverLibraryUtil.getInstance().getDriverCount(shareId));
	}

	@Test
	public void theGlobalJobMarksARepositoryWhoseFolderIsGoneAndItsDriversUnavailable() throws Exception {
		Path repo = tmp.newFolder("gone").toPath();
		inf(repo, "a.inf");
		Long shareId = add("Gone", repo.toString(), "driverRepo");
		// The file goes first because Files.delete refuses a non-empty folder.
		Files.delete(repo.resolve("a.inf"));
		Files.delete(repo);

		// Runs the global job directly with empty properties, with no scheduler involved.
		new OSDglobalTask().executeTask(new Properties());
		assertEquals(OSDShareRepository.NOT_REACHABLE_SHARE_STATUS, share(shareId).get("STATUS"));
		DataObject mappings = OSDUtil.getInstance().getPersistence().get("HardwareTargetOSMapping", new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareId, 0));
		// The share's driver mappings become unavailable, and the two credential flags are left at
		// "false".
		assertEquals(false, mappings.getFirstValue("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"));
		assertEquals("false", OSDUtil.getInstance().getOSDParameter("DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE"));
		assertEquals("false", OSDUtil.getInstance().getOSDParameter("NO_CREDENTIAL_SPECIFIED"));
	}

	@Test
	public void theCollectionJobCopiesEachComputersDriversIntoTheLibraryAndStoresThem() throws Exception {
		Path computers = tmp.newFolder("computers").toPath();
		// This is the property copyReport also reads. It stays set for the rest of the JVM, so the
		// computers folder must exist before the job runs.
		System.setProperty("osd.computers.dir", computers.toString());
		inf(computers.resolve("pc1").resolve("DriverStore").resolve("net"), "nic.inf");
		inf(computers.resolve("pc2").resolve("DriverStore").resolve("net"), "nic.inf");
		Path library = tmp.newFolder("library").toPath();
		// The first run happens before any library share exists, so nothing is copied.
		new OSDDriverCollection().executeTask(new Properties());
		assertFalse(Files.exists(library.resolve("pc1")));

		Long libraryId = add("Library", library.toString(), "driverLibrary");
		Persistence db = OSDUtil.getInstance().getPersistence();
		DataObject computer = db.constructDataObject();
		for (String name : new String[] {"pc1", "pc2"}) {
			Row row = new Row("OSDResource");
			row.set("COMPUTER_NAME", name);
			computer.addRow(row);
		}
		// Each computer needs an OSDResource row with its name before the collection job handles
		// it.
		db.add(computer);
		new OSDDriverCollection().executeTask(new Properties());
		// The DriverStore contents land under library/<computer>, without the DriverStore folder
		// itself.
		assertTrue(Files.isRegularFile(library.resolve("pc1").resolve("net").resolve("nic.inf")));
		assertTrue(Files.isRegularFile(library.resolve("pc2").resolve("net").resolve("nic.inf")));
		assertEquals(2, OSDDriverLibraryUtil.getInstance().getDriverCount(libraryId));
	}
}
