/*
 * Holds shared numeric codes for tasks, targets, license approval, OS architecture and kind,
 * storage types and share statuses. In the code shown, the STORAGE_TYPE values and the two share
 * statuses are written to and matched against ShareRepository rows, and LONG_ONE is used as the
 * main office's ID. OSDShareRepository adds status 3 for unreachable shares, beside 1 and 2 here.
 */
package com.me.osd.server.constants;

public class OSDConstants {
    public static final Integer OSD_TASK_TYPE = 5;
    public static final int TASK_COMMITTED = 0;
    public static final int TARGET_NOT_DEPLOYED_STATUS = 0;
    public static final Integer TASK_TARGET_SCHEDULED = -1;
    public static final Integer LICENSE_APPROVAL_WAITING_STATUS = 14;
    public static final int LICENSE_APPROVAL_DENIED_STATUS = 15;
    public static final int LICENSE_LIMIT_EXCEEDED_STATUS = 17;
    public static final long LONG_ONE = 1L;
    public static final long LONG_TWO = 2L;
    public static final long LONG_THREE = 3L;
    public static final Integer OS_ARCHITECTURE_32 = 1;
    public static final Integer OS_ARCHITECTURE_64 = 2;
    public static final int DESKTOP_OS_STATUS = 1;
    public static final int SERVER_OS_STATUS = 2;
    public static final int STORAGE_TYPE_SHARE = 0;
    public static final int STORAGE_TYPE_DRIVER_REPOSITORY = 1;
    public static final int STORAGE_TYPE_DRIVER_LIBRARY = 2;
    public static final int ACTIVE_SHARE_STATUS = 1;
    public static final int VALIDATION_PENDING_SHARE_STATUS = 2;
    public static final int DRIVER_LIBRARY_NATIVE_SCAN = 1;
}
