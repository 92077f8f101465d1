// Example: does the host framework's table-view part for the module's three table-cell transformers (PE media,
// remote offices, a task's previous targets): reads the rows from the module's database, builds a
// TransformerContext per cell and prints what checkIfColumnRendererable, renderHeader and renderCell give.
// Usage: TableViewExample <user of stubs/realm.properties> [deployment task ID]

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.PersistenceImpl;
import com.me.devicemanagement.framework.webclient.common.SignedInUserFilter;
import com.me.osd.webclient.transformer.OSDRemoteOfficeColumnTransformer;
import com.me.osd.webclient.transformer.PEMediaColumnTransformer;
import com.me.osd.webclient.transformer.PreviousTargetsColumnTransformer;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class TableViewExample {
	/**
	 * Columns whose header display name render swaps for the localized
	 * "osd.common.CHECKBOX_COLUMN" message instead of the column name; only the header context
	 * gets the swapped name, and cell contexts keep the plain column name.
	 */
	static final List<String> CHECKBOX_COLUMNS = Arrays.asList("PeMediaDetails.PE_MEDIA_ID", "OSDTaskTargetMachines.TARGET_MACHINE_ID");

	/**
	 * Each column is aliased as "Table.COLUMN", and render uses the column label as the row-map
	 * key, so a cell context sees values under these qualified names. The three left joins keep
	 * media that have no PXE, USB or ISO row, with nulls in those columns.
	 */
	static final String PE_MEDIA_SQL = "SELECT m.PE_MEDIA_ID AS \"PeMediaDetails.PE_MEDIA_ID\", m.PE_MEDIA_NAME AS \"PeMediaDetails.PE_MEDIA_NAME\", "
			+ "m.PE_MEDIA_TYPE AS \"PeMediaDetails.PE_MEDIA_TYPE\", m.PE_MEDIA_FOR AS \"PeMediaDetails.PE_MEDIA_FOR\", "
			+ "m.PE_MEDIA_ARCHITECTURE AS \"PeMediaDetails.PE_MEDIA_ARCHITECTURE\", m.MEDIA_STATUS AS \"PeMediaDetails.MEDIA_STATUS\", "
			+ "m.CREATED_TIME AS \"PeMediaDetails.CREATED_TIME\", m.LOGIN_ID AS \"PeMediaDetails.LOGIN_ID\", m.REMARKS AS \"PeMediaDetails.REMARKS\", "
			+ "p.IS_HOSTED AS \"PXEPEMedia.IS_HOSTED\", p.PXE_SERVER_NAME AS \"PXEPEMedia.PXE_SERVER_NAME\", "
			+ "u.DESTINATION_PATH AS \"USBPEMedia.DESTINATION_PATH\", i.ISO_FULL_PATH AS \"ISOPEMedia.ISO_FULL_PATH\" FROM PEMediaDetails m "
			+ "LEFT JOIN PXEPEMedia p ON p.PE_MEDIA_ID = m.PE_MEDIA_ID LEFT JOIN USBPEMedia u ON u.PE_MEDIA_ID = m.PE_MEDIA_ID "
			+ "LEFT JOIN ISOPEMedia i ON i.PE_MEDIA_ID = m.PE_MEDIA_ID ORDER BY m.PE_MEDIA_ID";
	/**
	 * Sets the order of header and cell entries for the PE media table. Entries that are not query
	 * labels, such as "DESTINATION_PATH" and "Action", have no value of their own in the row map.
	 */
	static final List<String> PE_MEDIA_COLUMNS = Arrays.asList("PeMediaDetails.PE_MEDIA_ID", "PeMediaDetails.PE_MEDIA_NAME",
			"PeMediaDetails.PE_MEDIA_TYPE", "PeMediaDetails.PE_MEDIA_FOR", "PeMediaDetails.PE_MEDIA_ARCHITECTURE", "DESTINATION_PATH",
			"PeMediaDetails.MEDIA_STATUS", "PeMediaDetails.CREATED_TIME", "PeMediaDetails.LOGIN_ID", "PeMediaDetails.REMARKS", "Action");

	/**
	 * The left joins keep offices that have no policy relation or no OSDDSDetails row. An office
	 * related to several policies comes back once per relation row.
	 */
	static final String OFFICE_SQL = "SELECT b.BRANCH_OFFICE_ID AS \"BranchOfficeDetails.BRANCH_OFFICE_ID\", "
			+ "b.BRANCH_OFFICE_NAME AS \"BranchOfficeDetails.BRANCH_OFFICE_NAME\", r.POLICY_ID AS \"OSDPolicyToBranchOfficeRel.POLICY_ID\", "
			+ "d.REMARKS AS \"OSDDSDetails.REMARKS\" FROM BranchOfficeDetails b "
			+ "LEFT JOIN OSDPolicyToBranchOfficeRel r ON r.BRANCH_OFFICE_ID = b.BRANCH_OFFICE_ID "
			+ "LEFT JOIN OSDDSDetails d ON d.BRANCH_OFFICE_ID = b.BRANCH_OFFICE_ID ORDER BY b.BRANCH_OFFICE_ID";
	/**
	 * "ImageReplicationStatus", "nextReplicationSchedule" and "Action" are not labels of
	 * OFFICE_SQL, so the row map holds nothing under those names.
	 */
	static final List<String> OFFICE_COLUMNS = Arrays.asList("BranchOfficeDetails.BRANCH_OFFICE_NAME", "OSDPolicyToBranchOfficeRel.POLICY_ID",
			"OSDDSDetails.REMARKS", "ImageReplicationStatus", "nextReplicationSchedule", "Action");

	/**
	 * The single "?" is the deployment task ID that render binds. ip.IP_ADDRESS is aliased twice,
	 * so both keys carry the same value. A target whose MAC address has several IP rows appears
	 * once per IP row.
	 */
	static final String TARGETS_SQL = "SELECT t.TARGET_MACHINE_ID AS \"OSDTaskTargetMachines.TARGET_MACHINE_ID\", "
			+ "t.COMPUTER_NAME_ASSIGNED AS \"OSDTaskTargetMachines.COMPUTER_NAME_ASSIGNED\", t.DESCRIPTION AS \"OSDTaskTargetMachines.DESCRIPTION\", "
			+ "ip.IP_ADDRESS AS \"OSDTaskTargetMachines.IP_ADDRESS\", m.MAC_ADDRESS AS \"DeployedMACAddresses.MAC_ADDRESS\", "
			+ "ip.IP_ADDRESS AS \"MACAddressToIPAddress.IP_ADDRESS\" FROM OSDTaskTargetMachines t "
			+ "LEFT JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = t.MAC_ADDRESS_ID "
			+ "LEFT JOIN MACAddressToIPAddress ip ON ip.MAC_ADDRESS_ID = t.MAC_ADDRESS_ID WHERE t.DEPLOYMENT_TASK_ID = ? ORDER BY t.TARGET_MACHINE_ID";
	/**
	 * Column order for the previous-targets table.
	 */
	static final List<String> TARGET_COLUMNS = Arrays.asList("OSDTaskTargetMachines.TARGET_MACHINE_ID", "OSDTaskTargetMachines.COMPUTER_NAME_ASSIGNED",
			"DeployedMACAddresses.MAC_ADDRESS", "OSDTaskTargetMachines.IP_ADDRESS", "OSDTaskTargetMachines.DESCRIPTION", "Action");

	/**
	 * Takes the user from the first argument, falling back to "admin", and an optional task ID
	 * from the second. Each table is printed twice, first plainly and then with isExport set, so
	 * the two outputs can be compared.
	 */
	public static void main(String[] args) throws Exception {
		String user = args.length > 0 ? args[0] : "admin";
		// A non-numeric second argument makes Long.valueOf throw before anything is printed.
		Long taskId = args.length > 1 ? Long.valueOf(args[1]) : null;
		for (boolean export : new boolean[] {false, true}) {
			System.out.println("== PE media" + (export ? " (export)" : ""));
			print(render(new PEMediaColumnTransformer(), PE_MEDIA_SQL, null, PE_MEDIA_COLUMNS, user, export));
			System.out.println("== Remote offices" + (export ? " (export)" : ""));
			print(render(new OSDRemoteOfficeColumnTransformer(), OFFICE_SQL, null, OFFICE_COLUMNS, user, export));
			// The targets table is skipped without a task ID, because TARGETS_SQL cannot run with
			// its parameter unbound.
			if (taskId != null) {
				System.out.println("== Previous targets of task " + taskId + (export ? " (export)" : ""));
				print(render(new PreviousTargetsColumnTransformer(), TARGETS_SQL, taskId, TARGET_COLUMNS, user, export));
			}
		}
	}

	/**
	 * Prints one map per line with its toString; the first map is the header.
	 */
	static void print(List<Map<String, Object>> table) {
		for (Map<String, Object> line : table) {
			System.out.println(line);
		}
	}

	/** The header line first, then one line per row: rendered VALUE per column that may be rendered. */
	public static List<Map<String, Object>> render(DefaultTransformer transformer, String sql, Long taskId, List<String> columns, String user,
			boolean export) throws Exception {
		// All rows are read and the connection is closed before any transformer runs. Rendering
		// therefore works only on these in-memory maps.
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection connection = PersistenceImpl.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			// Only TARGETS_SQL has a parameter; callers pass null for the other queries, and then
			// nothing is bound.
			if (taskId != null) {
				statement.setLong(1, taskId);
			}
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					// A HashMap keyed by column label. Its order does not matter, because cells
					// look values up by name.
					Map<String, Object> row = new HashMap<>();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						row.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		List<Map<String, Object>> table = new ArrayList<>();
		HttpServletRequest request = request(user, export);
		// Rendering runs inside the filter's chain lambda, so whatever the filter sets up for the
		// signed-in user is in place while the transformers run. The lambda ignores its own
		// request argument and uses the outer proxy. If the filter never calls the chain, the
		// returned table is empty.
		new SignedInUserFilter().doFilter(request, null, (req, res) -> {
			try {
				// getDeclaredMethod finds the method only where DefaultTransformer declares it,
				// and setAccessible allows the call even if it is not public. Method.invoke still
				// dispatches virtually, so an override in the given transformer subclass is the
				// one that runs.
				Method rendererable = DefaultTransformer.class.getDeclaredMethod("checkIfColumnRendererable", TransformerContext.class);
				rendererable.setAccessible(true);
				Map<String, Object> header = new LinkedHashMap<>();
				List<String> shown = new ArrayList<>();
				// The header pass decides which columns are shown. Only those columns get cells
				// later, so every line has the same keys in the same order as the header.
				for (String column : columns) {
					String display = CHECKBOX_COLUMNS.contains(column) ? I18N.getMsg("osd.common.CHECKBOX_COLUMN") : column;
					// A header context has no data row, so it gets an empty map.
					TransformerContext context = new TransformerContext(request, column, display, new HashMap<>());
					// A null result would fail when unboxed. That exception, like any other in the
					// lambda, is wrapped below.
					if ((Boolean) rendererable.invoke(transformer, context)) {
						transformer.renderHeader(context);
						// The header entry is whatever renderHeader left under "VALUE", or null if
						// it set nothing.
						header.put(column, context.getRenderedAttributes().get("VALUE"));
						shown.add(column);
					}
				}
				table.add(header);
				for (Map<String, Object> row : rows) {
					Map<String, Object> line = new LinkedHashMap<>();
					for (String column : shown) {
						// Each cell shares its row's full map, so the transformer can read any
						// label in it. For example, a PE media cell for
						// "PeMediaDetails.MEDIA_STATUS" can also read "PXEPEMedia.IS_HOSTED".
						TransformerContext context = new TransformerContext(request, column, column, row);
						transformer.renderCell(context);
						line.put(column, context.getRenderedAttributes().get("VALUE"));
					}
					table.add(line);
				}
			} catch (Exception e) {
				// Checked reflection exceptions and transformer failures are rethrown unchecked,
				// because the chain lambda can only throw what FilterChain.doFilter declares.
				throw new IllegalStateException(e);
			}
		});
		return table;
	}

	/** A request of the signed-in user, with the roles stubs/realm.properties gives him, and isExport when exporting. */
	static HttpServletRequest request(String user, boolean export) throws Exception {
		// stubs/realm.properties is read again on every call, relative to the working directory.
		Properties realm = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/realm.properties")) {
			realm.load(in);
		}
		// A realm value looks like "x, Admin, User": the split tolerates spaces around the commas.
		// An unknown user yields a list holding only one empty entry, and so no roles.
		List<String> roles = Arrays.asList(realm.getProperty(user, "").split("\\s*,\\s*"));
		return (HttpServletRequest) Proxy.newProxyInstance(TableViewExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						// Only the isExport parameter is answered, and only while exporting; every
						// other parameter reads as null.
						return export && "isExport".equals(args[0]) ? "true" : null;
					case "getRemoteUser":
						return user;
					case "isUserInRole":
						// With the value "x, Admin, User", isUserInRole("Admin") returns true
						// (index 1), while isUserInRole("x") returns false (index 0).
						return roles.indexOf(args[0]) > 0; // the first entry is the password
					default:
						// Every other request method returns false when its return type is
						// boolean, and null otherwise.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}
}
