/*
 * Writes an imaging log of 2 MiB less 10 bytes (2097142 bytes) and then a 14-byte message. The
 * second write is expected to rotate the first into imaging1.log and start imaging0.log afresh,
 * and directory 77 must then count as having a log.
 */
package com.me.osd.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class OSDLogUtilTest {

	@Test
	public void anImagingLogPastTwoMiBRotatesAndReadsBack() throws Exception {
		File directory = new File(OSDUtil.getInstance().getServerInstallationPath(), "logs/osDeployer/imagingLogs/77");
		directory.mkdirs();
		byte[] big = new byte[2 * 1024 * 1024 - 10];
		Arrays.fill(big, (byte) 'a');
		OSDLogUtil.getInstance().writeImagingLogToFile(big, directory);
		OSDLogUtil.getInstance().writeImagingLogToFile("second message".getBytes("UTF-8"), directory);

		String current = OSDLogUtil.getInstance().getStringFromFileWritten(new File(directory, "imaging0.log").getPath());
		assertEquals("second message", current);
		assertEquals(big.length, new File(directory, "imaging1.log").length());
		assertTrue(OSDLogUtil.getInstance().isImagingLogAvailable(77L));
	}
}
