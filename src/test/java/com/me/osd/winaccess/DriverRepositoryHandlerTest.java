/*
 * Runs the driver-repository code on real files: INF bytes go straight to the parser, while the
 * scan tests build a repository in a temporary folder, set modification times and read back the
 * JSON files the scan writes. A scan returns the newest modification time first, then the names of
 * the files it wrote. The last test copies a report from the folder named by a system property.
 */
package com.me.osd.winaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverRepositoryHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Covers a comment line and a trailing comment, %...% tokens resolved from [Strings], a quoted
	 * semicolon, a backslash continuation line and the first ID repeated in lower case under the
	 * x86 section.
	 */
	static final String NET_INF = "; a network driver\r\n[Version]\r\nSignature=\"$WINDOWS NT$\"\r\nClass = Net ; comment\r\nProvider=%Mfg%\r\n"
			+ "DriverVer=05/01/2020,12.18.9.10\r\n\r\n[Manufacturer]\r\n%Mfg% = Intel, NTamd64.10.0, NTx86\r\n\r\n"
			+ "[Intel.NTamd64.10.0]\r\n%Dev% = Inst, PCI\\VEN_8086&DEV_15B8, \\\r\n   PCI\\VEN_8086&DEV_15B7\r\n"
			+ "[Intel.NTx86]\r\n%Dev% = Inst, pci\\ven_8086&dev_15b8\r\n[Strings]\r\nMfg = \"Intel; Corp\"\r\nDev=\"Ethernet\"\r\n";

	@Test
	public void parsesClassProviderVersionArchitecturesAndHardwareIdsOfAUtf16File() {
		byte[] text = NET_INF.getBytes(StandardCharsets.UTF_16LE);
		// Prefixes the UTF-16LE text with the byte-order mark FF FE.
		byte[] withBom = new byte[text.length + 2];
		withBom[0] = (byte) 0xff;
		withBom[1] = (byte) 0xfe;
		System.arraycopy(text, 0, withBom, 2, text.length);
		JSONObject driver = DriverRepositoryHandler.parseInf(withBom);
		assertEquals("Net", driver.getString("CLASS"));
		assertEquals("Intel; Corp", driver.getString("PROVIDER"));
		assertEquals("12.18.9.10", driver.getString("VERSION"));
		assertEquals("amd64,x86", driver.getString("ARCHITECTURE"));
		// Two IDs only, so the lower-case repeat is not added again; backslashes are doubled once
		// for Java and once for JSON.
		assertEquals("[\"PCI\\\\VEN_8086&DEV_15B8\",\"PCI\\\\VEN_8086&DEV_15B7\"]", driver.getJSONArray("HARDWARE_IDS").toString());
		JSONObject plain = DriverRepositoryHandler.parseInf("[Version]\nClass=HDC\n[Manufacturer]\nStd\n[Std]\nDisk=I,IDE\\X".getBytes(StandardCharsets.ISO_8859_1));
		// Without a decoration the architecture is x86; without DriverVer the version is an empty
		// string.
		assertEquals("x86", plain.getString("ARCHITECTURE"));
		assertEquals("", plain.getString("VERSION"));
		assertEquals("IDE\\X", plain.getJSONArray("HARDWARE_IDS").getString(0));
	}

	static Path inf(Path folder, String name, long modified) throws IOException {
		Files.createDirectories(folder);
		Path file = Files.write(folder.resolve(name), NET_INF.getBytes(StandardCharsets.ISO_8859_1));
		file.toFile().setLastModified(modified);
		return file;
	}

	@Test
	public void scanWritesOnlyTheDriversChangedSinceTheGivenTimeAndReturnsTheNewestTimeFirst() throws Exception {
		Path repo = tmp.newFolder("repo").toPath();
		File out = tmp.newFolder("out");
		// A since of 2000000 falls between the two drivers and exactly on autorun.inf; new.INF
		// checks that the extension matches in any case.
		inf(repo.resolve("a"), "old.inf", 1_000_000L);
		inf(repo.resolve("b").resolve("c"), "new.INF", 3_000_000L);
		Files.write(repo.resolve("autorun.inf"), "[autorun]\nopen=x.exe".getBytes());
		Files.write(repo.resolve("readme.txt"), "x".getBytes());
		repo.resolve("autorun.inf").toFile().setLastModified(2_000_000L);

		// Four files give two driver entries, and element 0 is the largest time, 3000000, as text.
		List<String> all = DriverRepositoryHandler.getInstance().ScanDriverRepository(repo.toString(), "pc", "", "", "", false, out.getPath(), 1, "0");
		assertEquals("3000000", all.get(0));
		assertEquals(2, drivers(out, all).size());

		List<String> since = DriverRepositoryHandler.getInstance().ScanDriverRepository(repo.toString(), "pc", "", "", "", false, out.getPath(), 1, "2000000");
		List<JSONObject> changed = drivers(out, since);
		assertEquals(1, changed.size());
		assertEquals("new.INF", changed.get(0).getString("INF_FILE_NAME"));
		// PATH is the folder relative to the repository root.
		assertEquals("b" + File.separator + "c", changed.get(0).getString("PATH"));
		assertEquals(3_000_000L, changed.get(0).getLong("CREATED_TIME"));

		// A time equal to since is not newer, so nothing is written and the time stays 3000000.
		List<String> none = DriverRepositoryHandler.getInstance().ScanDriverRepository(repo.toString(), "pc", "", "", "", false, out.getPath(), 1, "3000000");
		assertEquals(List.of("3000000"), none);
	}

	@Test(expected = IOException.class)
	public void aRepositoryFolderThatCannotBeOpenedFailsTheScan() throws Exception {
		DriverRepositoryHandler.getInstance().ScanDriverRepository(tmp.getRoot() + "/gone", "pc", "", "", "", false, tmp.getRoot().getPath(), 1, "0");
	}

	@Test
	public void theAgentsReportIsCopiedFromTheComputersFolder() throws Exception {
		System.setProperty("osd.computers.dir", tmp.getRoot().getPath());
		File dest = new File(tmp.getRoot(), "client-data/7/Report.json");
		assertFalse(OSDWinAccessProvider.getInstance().copyReport("pc2", dest.getPath(), "u", "d", "p"));
		Files.write(tmp.newFolder("pc2").toPath().resolve("Report.json"), "{}".getBytes());
		// Only pc2 is created here, so copyReport makes the client-data/7 folders itself.
		assertTrue(OSDWinAccessProvider.getInstance().copyReport("pc2", dest.getPath(), "u", "d", "p") && dest.isFile());
	}

	/**
	 * Reads only the files a scan names after element 0, since all three scans share one out
	 * folder.
	 */
	private static List<JSONObject> drivers(File out, List<String> result) throws IOException {
		List<JSONObject> drivers = new ArrayList<>();
		for (String name : result.subList(1, result.size())) {
			String json = new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.US_ASCII);
			new JSONObject(json).getJSONObject("ServerDBResponse").getJSONArray("DRIVERS").forEach(d -> drivers.add((JSONObject) d));
		}
		assertFalse(result.isEmpty());
		return drivers;
	}
}
