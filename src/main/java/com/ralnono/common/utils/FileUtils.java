/*
 * Creates the parent directories of a file path. mkdirs returns false when they already exist, so
 * isDirectory decides the result then, and a path with no parent counts as success.
 */
package com.ralnono.common.utils;

import java.io.File;

public class FileUtils {
	/**
	 * Creates the missing parent directories of a file path.
	 * @return true when the parent directory exists
	 */
	public static boolean ensureParentDir(String path) {
		File parent = new File(path).getParentFile();
		return parent == null || parent.mkdirs() || parent.isDirectory();
	}
}
