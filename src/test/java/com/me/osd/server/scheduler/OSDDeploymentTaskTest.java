package com.me.osd.server.scheduler;

import static com.me.osd.webclient.action.task.TaskFixture.await;
import static com.me.osd.webclient.action.task.TaskFixture.db;
import static com.me.osd.webclient.action.task.TaskFixture.run;
import static com.me.osd.webclient.action.task.TaskFixture.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.me.osd.webclient.action.task.TaskFixture;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

public class OSDDeploymentTaskTest {

	@Test
	public void aBulkcastRunWakesItsTargetSendsTheImageByMulticastAndReleasesTheIP() throws Exception {
		// Wake-on-LAN also goes to the local host's subnets: only run where that host is the loopback one.
		Assume.assumeTrue(InetAddress.getLocalHost().isLoopbackAddress());
		Path home = Paths.get(System.getProperty("server.home"));
		TaskFixture.trial(30);
		long task = TaskFixture.draft("Bulk", TaskFixture.template("Win11"));
		// A one-byte image file, and the share created below points at its folder.
		Path image = Files.write(Files.createDirectories(home.resolve("multicast-images")).resolve("Win11.wim.osdi"), new byte[1]);
		Row share = TaskFixture.add("ShareRepository", "SHARE_REPOSITORY_NAME", "Multicast", "STORAGE_LOCATION", image.getParent().toString());
		set("ImageDetails", "IMAGE_NAME", "Win11.wim", "IMAGE_LOCATION_ID", share.get("SHARE_REPOSITORY_ID"));
		assertTrue(TaskFixture.target(task, "00:1A:2B:3C:4D:5E", "127.0.0.1", "").getBoolean("status"));
		assertEquals("true", TaskFixture.create(task, "135790", 2, 0, "{\"schedulerDisabled\":true}"));
		// A wake packet is 102 bytes: six 0xFF bytes followed by the MAC repeated 16 times (6 + 16
		// × 6).
		byte[] packet = new byte[102];
		// The socket is bound before the task starts so the packet can't be missed. The 20-second
		// timeout makes receive throw SocketTimeoutException instead of hanging.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
			socket.setSoTimeout(20000);
			assertEquals("Task started successfully", TaskFixture.post("actionToCall", "startTaskImmediately", "taskId", "" + task));
			// While the target is woken it boots and connects to the run, as its agent would report.
			Row deployment = await(() -> db().get("DeploymentDetails", (Criteria) null).getFirstRow("DeploymentDetails"));
			set("DeploymentDetails", "DEPLOYMENT_ID", deployment.get("DEPLOYMENT_ID"), "DEPLOYMENT_STATUS", 2);
			socket.receive(new DatagramPacket(packet, packet.length));
		}
		byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
		// 0xFF reads as -1 in a signed Java byte, and the last MAC copy fills bytes 96 to 101.
		assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, Arrays.copyOfRange(packet, 0, 6));
		assertArrayEquals(mac, Arrays.copyOfRange(packet, 96, 102));

		// await polls until the run's remark reads "Completed" and then returns that run row.
		Row done = await(() -> run(task) != null && "Completed".equals(run(task).get("TASK_REMARKS")) ? run(task) : null);
		assertTrue((Long) done.get("TASK_COMPLETED_AT") <= System.currentTimeMillis());
		String sent = new String(Files.readAllBytes(home.resolve("logs/multicast-sender.log")));
		// The sender log names the run id, a multicast group starting 239.255.110., the image path
		// and a bandwidth of 100.
		assertTrue(sent, sent.contains("run=" + done.get("TASK_STATUS_ID") + " ip=239.255.110.") && sent.contains("image=" + image + " bandwidth=100"));
		assertTrue(db().get("OSDMulticastIPs", new Criteria(Column.getColumn("OSDMulticastIPs", "DEPLOYMENT_TASK_ID"), task, 0)).isEmpty());
	}

	@Test
	public void aBulkcastRunWhoseTargetNeverConnectsSkipsTheTransferAndReleasesTheIP() throws Exception {
		Assume.assumeTrue(InetAddress.getLocalHost().isLoopbackAddress());
		TaskFixture.trial(30);
		long task = TaskFixture.draft("Silent", TaskFixture.template("Win10"));
		assertTrue(TaskFixture.target(task, "00:1A:2B:3C:4D:60", "127.0.0.1", "").getBoolean("status"));
		assertEquals("true", TaskFixture.create(task, "246801", 2, 0, "{\"schedulerDisabled\":true}"));
		// Starts the run directly on this thread, and the target never connects.
		new OSDDeploymentTask().initiateOSDDeploymentTask(task);
		assertEquals("Completed", run(task).get("TASK_REMARKS"));
		// The target's deployment row is found through the MAC_ADDRESS_ID looked up from its MAC
		// string.
		assertEquals(-3, TaskFixture.first("DeploymentDetails", "MAC_ADDRESS_ID", TaskFixture.first("DeployedMACAddresses", "MAC_ADDRESS", "00:1A:2B:3C:4D:60").get("MAC_ADDRESS_ID")).get("DEPLOYMENT_STATUS"));
		assertTrue(db().get("OSDMulticastIPs", new Criteria(Column.getColumn("OSDMulticastIPs", "DEPLOYMENT_TASK_ID"), task, 0)).isEmpty());
	}
}
