// Stand-in for the imaging agent on a client computer: connects to the module's agent WebSocket endpoint as one
// client (an OSD resource ID; for an offline image, the time it started) and answers each request from this
// machine's own facts. The image it writes into the repository folder is a listing of this machine's partitions.
// Installed by the host agent from its task's package, it reports that install before it answers requests.
//   java stubs/java/com/me/osd/agent/ImagingAgent.java ws://localhost:8080 <osdResourceID>
//   java stubs/java/com/me/osd/agent/ImagingAgent.java ws://localhost:8080 <osdResourceID> online <shareRepositoryID> <imageName>
//   java stubs/java/com/me/osd/agent/ImagingAgent.java ws://localhost:8080 <osdResourceID> install <package.zip>
//   java stubs/java/com/me/osd/agent/ImagingAgent.java ws://localhost:8080 offline <shareRepositoryID> <imageName>
package com.me.osd.agent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class ImagingAgent implements WebSocket.Listener {
	private static final long STEP_MILLIS = Long.getLong("agent.step.ms", 500);
	private final long clientId;
	private final boolean offline;
	private final StringBuilder partial = new StringBuilder();
	private final Map<Long, Integer> states = new ConcurrentHashMap<>();
	public final CompletableFuture<Void> closed = new CompletableFuture<>();
	private WebSocket socket;

	private ImagingAgent(long clientId, boolean offline) {
		this.clientId = clientId;
		this.offline = offline;
	}

	public static void main(String[] args) throws Exception {
		boolean offline = args[1].equals("offline");
		ImagingAgent agent = connect(args[0], offline ? System.currentTimeMillis() : Long.parseLong(args[1]), offline);
		System.out.println("Connected as client " + agent.clientId);
		if (args.length > 3 && args[2].equals("install")) {
			agent.reportInstall(args[3]);
		} else if (args.length > 3) {
			agent.startImage(Long.parseLong(args[args.length - 2]), args[args.length - 1]);
		}
		agent.closed.join();
	}

	public static ImagingAgent connect(String server, long clientId, boolean offline) {
		ImagingAgent agent = new ImagingAgent(clientId, offline);
		agent.socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(server + "/osdagent/" + clientId), agent).join();
		return agent;
	}

	public void startImage(long shareRepositoryId, String imageName) {
		send("{\"OSDRequest\":{\"ACTIVE_APPLICATION\":4,\"REQUEST_TYPE\":1,\"ImageCreation\":{\"IMAGE_TYPE\":" + (offline ? 2 : 1) + ",\"IMAGE_NAME\":" + quote(imageName)
				+ ",\"IMAGE_LOCATION_ID\":" + shareRepositoryId + ",\"COMPUTER_NAME\":" + quote(hostName()) + ",\"COMPUTER_DOMAIN_NAME\":\"WORKGROUP\",\"DISK_DRIVE_NAME\":"
				+ quote(diskDriveName()) + "}" + agentInfo() + "}}");
	}

	private void reportInstall(String packageFile) {
		try (ZipFile zip = new ZipFile(packageFile)) {
			zip.getInputStream(zip.getEntry("serverinfo.json")).readAllBytes();
			reply(11, 0, "Image creator installed from " + packageFile, "");
		} catch (Exception e) {
			reply(11, 1, "Image creator not installed from " + packageFile + ": " + e, "");
		}
	}

	public void close() {
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		partial.append(data);
		if (last) {
			String message = partial.toString();
			partial.setLength(0);
			new Thread(() -> handle(message)).start();
		}
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		closed.complete(null);
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		closed.completeExceptionally(error);
	}

	private synchronized void send(String json) {
		socket.sendText(json, true).join();
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(json);
		return !m.find() ? null : m.group(1) == null ? m.group(2) : m.group(1).replaceAll("\\\\(.)", "$1");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	private void handle(String message) {
		if (message.contains("\"OSDResponse\"")) {
			System.out.println("Refused: " + field(message, "OSD_ERROR_MESSAGE"));
			return;
		}
		int type = Integer.parseInt(field(message, "REQUEST_TYPE"));
		String facts = ",\"COMPUTER_NAME\":" + quote(hostName());
		switch (type) {
			case 5:
				reply(type, 0, "Agent validated", agentInfo());
				break;
			case 6:
			case 7:
				reply(type, 0, type == 6 ? "Agent installed" : "Agent uninstalled", "");
				break;
			case 8:
			case 10:
				reply(type, 0, type == 8 ? "" : "Partitions shrunk", ",\"PartitionDetails\":{\"Partitions\":" + partitions(false) + "}");
				break;
			case 9:
				reply(type, 0, "", ",\"Partitions\":" + partitions(true));
				break;
			case 1:
			case 17:
				image(type, message, facts);
				break;
			default:
				long imageId = Long.parseLong(field(message, "IMAGE_ID") == null ? "-1" : field(message, "IMAGE_ID"));
				for (Map.Entry<Long, Integer> state : states.entrySet()) {
					if (imageId == -1 || state.getKey() == imageId) {
						state.setValue(type == 2 ? -1 : type == 3 ? 3 : 2);
						reply(type, 0, "", ",\"IMAGE_ID\":" + state.getKey() + ",\"IMAGE_STATUS\":" + state.getValue() + facts);
					}
				}
		}
	}

	@SuppressWarnings("deprecation")
	private static String agentInfo() {
		String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
		long ram = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
		return ",\"AgentInfo\":{\"OSD_AGENT_VERSION\":\"2.6\",\"OS_NAME\":" + quote(os) + ",\"OS_ARCHITECTURE\":" + (System.getProperty("os.arch").contains("64") ? 2 : 1)
				+ ",\"RAM_SIZE\":" + ram + ",\"PROCESSOR_NAME\":" + quote(Runtime.getRuntime().availableProcessors() + " x " + System.getProperty("os.arch")) + "}";
	}

	private static String diskDriveName() {
		try {
			for (File device : new File("/sys/block").listFiles()) {
				if (new File(device, "device").exists()) {
					return Files.readString(new File(device, "queue/rotational").toPath()).trim().equals("0") ? "SSD" : "HDD";
				}
			}
		} catch (Exception e) {
			// no block device information on this machine
		}
		return "Unknown";
	}

	private void reply(int type, int code, String message, String extra) {
		send("{\"OSDResponse\":{\"REQUEST_TYPE\":" + type + ",\"OSD_ERROR_CODE\":" + code + ",\"OSD_ERROR_MESSAGE\":" + quote(message) + extra + "}}");
	}

	private void log(long imageId, String text) {
		send("{\"AgentLog\":{\"TASK_ID\":4,\"IMAGE_ID\":" + (offline ? -1 : imageId) + ",\"CLIENT_ID\":" + clientId + ",\"LOG_MSG\":" + quote(new java.util.Date() + " " + text + "\n") + "}}");
	}

	private static String partitions(boolean shrink) {
		StringBuilder list = new StringBuilder("[");
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			long size = roots[i].getTotalSpace();
			long used = size - roots[i].getFreeSpace();
			String fileSystem;
			try {
				fileSystem = Files.getFileStore(roots[i].toPath()).type();
			} catch (Exception e) {
				fileSystem = "--";
			}
			list.append(i > 0 ? "," : "").append("{\"DISK_NUMBER\":0,\"PARTITION_NUMBER\":").append(i + 1).append(",\"DRIVE_LETTER\":").append(quote(roots[i].getPath()))
					.append(",\"FILE_SYSTEM\":").append(quote(fileSystem)).append(",\"PARTITION_SIZE\":").append(size).append(",\"USED_SIZE\":").append(used)
					.append(shrink ? ",\"SHRINKABLE_SIZE\":" + (roots[i].getUsableSpace() / 2) : "").append("}");
		}
		return list.append("]").toString();
	}

	private void image(int type, String request, String facts) {
		long imageId = Long.parseLong(field(request, "IMAGE_ID"));
		File file = new File(field(request, "STORAGE_LOCATION"), field(request, "IMAGE_NAME") + ".osdi");
		String partitions = partitions(false);
		states.put(imageId, 2);
		log(imageId, "Imaging to " + file + " started");
		try {
			for (int percent = 10; percent < 100; percent += 10) {
				Thread.sleep(STEP_MILLIS);
				while (states.get(imageId) == 3) {
					Thread.sleep(20);
				}
				if (states.get(imageId) == -1) {
					log(imageId, "Imaging stopped");
					return;
				}
				reply(type, 0, "", ",\"IMAGE_ID\":" + imageId + ",\"IMAGE_STATUS\":2,\"COMPLETED_PERCENT\":" + percent + facts);
			}
			Files.writeString(file.toPath(), "Image of " + hostName() + "\n" + partitions + "\n");
			log(imageId, "Imaging completed");
			reply(type, 0, "", ",\"IMAGE_ID\":" + imageId + ",\"IMAGE_STATUS\":1,\"IMAGE_SIZE\":" + file.length() + ",\"CAPTURED_OS\":"
					+ quote(System.getProperty("os.name")) + ",\"DISK_DRIVE_NAME\":" + quote(diskDriveName()) + ",\"Partitions\":" + partitions + facts + agentInfo());
		} catch (Exception e) {
			log(imageId, "Imaging failed: " + e);
			reply(type, 3, "", ",\"IMAGE_ID\":" + imageId + ",\"IMAGE_STATUS\":0,\"REMARKS\":" + quote(e.toString()) + facts);
		} finally {
			states.remove(imageId);
		}
	}
}
