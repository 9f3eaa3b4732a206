/*
 * Names the sub-directory each package lives in; InitProvider.hasPackage checks for it under the
 * data directory.
 */
package com.ralnono.init;

/**
 * The data packages of the data directory, each in its own sub-directory.
 */
public enum EPackageType {
	MAPDATA("mapdata"),
	TILES("tiles");

	private final String dirName;

	EPackageType(String dirName) {
		this.dirName = dirName;
	}

	public String getDirName() {
		return dirName;
	}
}
