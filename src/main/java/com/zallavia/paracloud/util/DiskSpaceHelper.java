package com.zallavia.paracloud.util;

import com.zallavia.paracloud.constant.PCHelperConstant;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * The space that the files under a cloud's folder take; 0 when the folder is absent.
 */
public final class DiskSpaceHelper {

	private DiskSpaceHelper() {}

	public static long spaceUsedInKB(String cloudName) {
		return spaceUsedInKB(new File(PCHelperConstant.getPropertyFileValueZallaviaFolderBasePath(cloudName)));
	}

	public static long spaceUsedInMB(String cloudName) {
		return spaceUsedInKB(cloudName) / 1024;
	}

	/**
	 * @return the KB of the files under the folder, 0 when it is absent
	 */
	public static long spaceUsedInKB(File folder) {
		return folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) / 1024 : 0;
	}
}
