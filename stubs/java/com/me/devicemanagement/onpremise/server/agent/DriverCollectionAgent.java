// Stand-in for the host product's agent on a managed computer collecting that computer's drivers into a share: the computer's
// driver store is the folder <osd.computers.dir>/<computer name>/DriverStore (default <server.home>/computers); new or newer files are copied.
package com.me.devicemanagement.onpremise.server.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DriverCollectionAgent {
	private static final DriverCollectionAgent INSTANCE = new DriverCollectionAgent();

	public static DriverCollectionAgent getInstance() {
		return INSTANCE;
	}

	/** False when the computer has no driver store. */
	public boolean collectDrivers(String computerName, String destinationFolder) throws IOException {
		String home = System.getProperty("server.home", System.getProperty("user.dir"));
		Path store = Paths.get(System.getProperty("osd.computers.dir", home + File.separator + "computers"), computerName, "DriverStore");
		if (!Files.isDirectory(store)) {
			return false;
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(store)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			Path target = Paths.get(destinationFolder).resolve(store.relativize(file).toString());
			if (!Files.exists(target) || Files.getLastModifiedTime(target).compareTo(Files.getLastModifiedTime(file)) < 0) {
				Files.createDirectories(target.getParent());
				Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return true;
	}
}
