/*
 * Scans a folder tree for Windows driver INF files changed after a given time and writes their
 * parsed details as JSON in batches of up to 100 per temporary file. ScanDriverRepository walks
 * and filters the files, parseInf decodes the bytes, groups lines by section, substitutes %token%
 * values from the strings sections, and follows the manufacturer entries to the model sections
 * holding hardware IDs. The returned list starts with the newest modification time seen, followed
 * by the output file names.
 */
package com.me.osd.winaccess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverRepositoryHandler {
    private static final int DRIVERS_PER_FILE = 100;
    private static DriverRepositoryHandler instance;

    public static synchronized DriverRepositoryHandler getInstance() {
        if (instance == null) {
            instance = new DriverRepositoryHandler();
        }
        return instance;
    }

    public ArrayList<String> ScanDriverRepository(String saveLocation, String computerName, String domainName, String userName, String password, boolean isADDomain, String outputFolder, int scanType, String sinceTime) throws Exception {
        Path root = Paths.get(saveLocation);
        if (!Files.isDirectory(root)) {
            throw new IOException("Cannot open the driver repository " + saveLocation);
        }
        // sinceTime is epoch milliseconds, compared with the files' modification times; it must be
        // a decimal long after trimming or parsing throws.
        long since = Long.parseLong(sinceTime.trim());
        long updateTime = since;
        List<Path> infFiles;
        try (Stream<Path> walk = Files.walk(root)) {
            // The .inf suffix is matched case-insensitively, and sorting fixes the order of
            // drivers across the batches.
            infFiles = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".inf")).sorted().collect(Collectors.toList());
        }
        ArrayList<String> result = new ArrayList<>();
        JSONArray drivers = new JSONArray();
        for (Path inf : infFiles) {
            long modified = Files.getLastModifiedTime(inf).toMillis();
            // The time counts unchanged files too. For example, with since 1000 and files modified
            // at 900 and 1500, only the 1500 file is parsed and the result time is 1500; with no
            // newer file it stays at since.
            updateTime = Math.max(updateTime, modified);
            JSONObject driver = modified > since ? parseInf(Files.readAllBytes(inf)) : null;
            if (driver == null || driver.getJSONArray("HARDWARE_IDS").isEmpty()) {
                continue;
            }
            // PATH is the folder relative to the repository root, an empty string for files
            // directly in it.
            drivers.put(driver.put("INF_FILE_NAME", inf.getFileName().toString()).put("PATH", root.relativize(inf.getParent()).toString()).put("CREATED_TIME", modified));
            // A full batch is written at once; 250 drivers give files of 100, 100 and 50.
            if (drivers.length() == DRIVERS_PER_FILE) {
                result.add(writeResult(drivers, outputFolder));
                drivers = new JSONArray();
            }
        }
        if (drivers.length() > 0) {
            result.add(writeResult(drivers, outputFolder));
        }
        // Inserted at index 0 after all writes, so callers read the time first and the file names
        // after it.
        result.add(0, String.valueOf(updateTime));
        return result;
    }

    private static String writeResult(JSONArray drivers, String outputFolder) throws IOException {
        // createTempFile gives a unique name inside outputFolder, which must already exist.
        File file = File.createTempFile("drivers", ".json", new File(outputFolder));
        String json = new JSONObject().put("ServerDBResponse", new JSONObject().put("DRIVERS", drivers)).toString();
        StringBuilder ascii = new StringBuilder();
        for (char c : json.toCharArray()) {
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        Files.write(file.toPath(), ascii.toString().getBytes(StandardCharsets.US_ASCII));
        return file.getName();
    }

    /**
     * A byte-order mark picks UTF-16LE, UTF-16BE or UTF-8 and is dropped. Without one, a zero
     * second byte is read as UTF-16LE, as ASCII text in that encoding has one; anything else is
     * read as ISO-8859-1, which maps every byte.
     */
    static String decode(byte[] b) {
        if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        return b.length >= 2 && b[1] == 0 ? new String(b, StandardCharsets.UTF_16LE) : new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Quotes toggle quoting and stay in the part. An unquoted ';' ends the value, and commas split
     * only when list is true. For example, a, "b;c" ; note with list gives [a, "b;c"]; with list
     * false the first part is the line without its comment.
     */
    private static List<String> split(String value, boolean list) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (char c : value.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ';' || c == ',' && list)) {
                parts.add(part.toString().trim());
                part.setLength(0);
                if (c == ';') {
                    return parts;
                }
                continue;
            }
            part.append(c);
        }
        parts.add(part.toString().trim());
        return parts;
    }

    /**
     * Drops one outer pair of quotes and turns doubled quotes into one, then replaces each %token%
     * with its strings entry, looked up lowercased. An unknown token is kept without its percent
     * signs, %% gives %, and a % with no closing one stays as it is. For example, "%Prov% Ltd"
     * with prov=abc gives abc Ltd.
     */
    private static String resolve(String value, Map<String, String> strings) {
        String text = value.trim();
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int end = text.charAt(i) == '%' ? text.indexOf('%', i + 1) : -1;
            if (end < 0) {
                out.append(text.charAt(i));
                continue;
            }
            String token = text.substring(i + 1, end);
            out.append(token.isEmpty() ? "%" : strings.getOrDefault(token.toLowerCase(Locale.ROOT), token));
            i = end;
        }
        return out.toString().trim();
    }

    static JSONObject parseInf(byte[] content) {
        Map<String, List<String>> sections = new HashMap<>();
        List<String> current = null;
        StringBuilder pending = new StringBuilder();
        for (String raw : decode(content).split("\\r?\\n|\\r")) {
            String line = split(raw, false).get(0);
            // The comment is already removed, so only a backslash in the code part joins the next
            // line.
            if (line.endsWith("\\")) {
                pending.append(line, 0, line.length() - 1);
                continue;
            }
            line = pending.append(line).toString().trim();
            pending.setLength(0);
            // Section names are trimmed and lowercased, and a repeated header adds to the same
            // list. Lines before the first header are dropped.
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                current = sections.computeIfAbsent(line.substring(1, line.indexOf(']')).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
            } else if (current != null && !line.isEmpty()) {
                current.add(line);
            }
        }
        Map<String, String> strings = new HashMap<>();
        // Every section whose name starts with "strings" is read in sorted name order, and
        // putIfAbsent keeps the first value for a key, so plain "strings" wins over "strings.xxx".
        // Values are resolved with an empty map, so they are not substituted further.
        sections.entrySet().stream().filter(e -> e.getKey().startsWith("strings")).sorted(Map.Entry.comparingByKey())
                .forEach(e -> e.getValue().forEach(l -> strings.putIfAbsent(key(l), resolve(l.substring(l.indexOf('=') + 1), Map.of()))));
        // Defaults of "" keep the three keys present when the version section lacks them.
        JSONObject driver = new JSONObject().put("CLASS", "").put("PROVIDER", "").put("VERSION", "");
        for (String line : sections.getOrDefault("version", List.of())) {
            String value = line.substring(line.indexOf('=') + 1);
            switch (key(line)) {
                case "class": driver.put("CLASS", resolve(value, strings)); break;
                case "provider": driver.put("PROVIDER", resolve(value, strings)); break;
                case "driverver": List<String> parts = split(value, true); driver.put("VERSION", resolve(parts.get(parts.size() > 1 ? 1 : 0), strings)); break;
                default: break;
            }
        }
        Set<String> architectures = new LinkedHashSet<>();
        Set<String> hardwareIds = new LinkedHashSet<>();
        for (String line : sections.getOrDefault("manufacturer", List.of())) {
            // A line without '=' has indexOf -1, so the whole line is used as the model list.
            List<String> models = split(line.substring(line.indexOf('=') + 1), true);
            List<String> modelSections = new ArrayList<>(List.of(resolve(models.get(0), strings).toLowerCase(Locale.ROOT)));
            for (String decoration : models.subList(1, models.size())) {
                String lower = resolve(decoration, strings).toLowerCase(Locale.ROOT);
                // Each decoration adds the section "models.decoration", and the undecorated base
                // section is searched too; for example NTamd64.10.0 adds "models.ntamd64.10.0" and
                // the architecture amd64.
                modelSections.add(modelSections.get(0) + "." + lower);
                String arch = lower.startsWith("nt") ? lower.substring(2).split("\\.")[0] : "";
                if (!arch.isEmpty()) {
                    architectures.add(arch);
                }
            }
            for (String section : modelSections) {
                for (String model : sections.getOrDefault(section, List.of())) {
                    List<String> ids = split(model.substring(model.indexOf('=') + 1), true);
                    // The first item is the install section and is skipped; the rest are
                    // uppercased hardware IDs, and the linked set drops duplicates while keeping
                    // first-seen order.
                    ids.subList(1, ids.size()).stream().map(id -> resolve(id, strings).toUpperCase(Locale.ROOT)).filter(id -> !id.isEmpty()).forEach(hardwareIds::add);
                }
            }
        }
        // Without any nt decoration the architecture defaults to "x86"; several are joined with
        // commas, such as "amd64,arm64".
        return driver.put("ARCHITECTURE", architectures.isEmpty() ? "x86" : String.join(",", architectures)).put("HARDWARE_IDS", new JSONArray(hardwareIds));
    }

    private static String key(String line) {
        // The text before the first '=', resolved and lowercased; a line without '=' gives "",
        // which matches no version key.
        return line.indexOf('=') < 0 ? "" : resolve(line.substring(0, line.indexOf('=')), Map.of()).toLowerCase(Locale.ROOT);
    }
}
