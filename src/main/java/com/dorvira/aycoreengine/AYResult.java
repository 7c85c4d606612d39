/*
 * Result codes shared by the engine methods, with helpers that classify any code by its sign.
 */
package com.dorvira.aycoreengine;

public class AYResult {
		/**
		 * Non-negative codes report outcomes, including detection and clean results; negative
		 * codes report errors.
		 */
		public static final int AY_SUCCESS = 0;
		public static final int AY_FAIL = -1;
		public static final int AY_MALWARE_DETECTED = 1;
		public static final int AY_MALWARE_NOT_DETECTED = 2;
		public static final int AY_CLEAN_SUCCESS = 3;
		public static final int AY_CLEAN_REBOOT_REQUIRED = 4;

		// Error
		public static final int AY_LOAD_FAIL = -2;
		public static final int AY_NOT_INITIALIZED = -3;
		
		public static final int AY_FAIL_OPEN_FILE = -4;
		public static final int AY_FAIL_CREATE_FILE = -5;
		public static final int AY_FAIL_COPY_FILE = -6;
		public static final int AY_FAIL_EXTRACT_FILE = -7;
		public static final int AY_FAIL_CONNECT = -8;
		
		public static final int AY_NOT_SUPPORTED = -9;
		public static final int AY_DB_ERROR = -10;
		public static final int AY_INVALID_ARGUMENT = -11;
		
		public static final int AY_LICENSE_NOT_REGISTERED = -12;
		public static final int AY_LICENSE_EXPIRED = -13;
		public static final int AY_UPDATE_EXPIRED = -14;

		public static final int AY_INVALID_SCANNER = -15;
		public static final int AY_CANCEL = -16;
		public static final int AY_END_OF_LIST = -17;

		public static final int AY_FAIL_USER_VALUE = -10000;

		/**
		 * Treats every non-negative code as success, so AY_MALWARE_DETECTED (1) and
		 * AY_CLEAN_REBOOT_REQUIRED (4) both return true.
		 */
		public static boolean Succeeded(int result) {
			return (result >= AY_SUCCESS);
		}

		/**
		 * Exact complement of Succeeded: for example, AY_END_OF_LIST (-17) and AY_FAIL_USER_VALUE
		 * (-10000) both return true.
		 */
		public static boolean Failed(int result) {
			return (result < AY_SUCCESS);
		}
}
