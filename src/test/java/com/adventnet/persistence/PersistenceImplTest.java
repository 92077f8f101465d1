package com.adventnet.persistence;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;

import org.junit.Test;

public class PersistenceImplTest {
	/** A restart, or a second program, opens the tables that exist; a new row still gets its generated key. */
	@Test
	public void addsAfterSecondOpening() throws Exception {
		String url = "jdbc:h2:file:" + Files.createTempDirectory("osd-db") + "/osd;AUTO_SERVER=TRUE;LOCK_TIMEOUT=2000";
		new PersistenceImpl(url);
		PersistenceImpl second = new PersistenceImpl(url);
		Row row = new Row("Credential");
		row.set("CREDENTIAL_NAME", "second");
		DataObject dataObject = second.constructDataObject();
		dataObject.addRow(row);
		second.add(dataObject);
		assertNotNull(row.get("CREDENTIAL_ID"));
	}
}
