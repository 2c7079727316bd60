/*
 * Extracts a zip into a folder, either every entry or only those under one leading folder,
 * recreating each entry's path below the output folder.
 */
package com.xm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XZip {

	/**
	 * Unzips every entry of zipFileString into outPathString.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		UnZipFolder(zipFileString, "", outPathString);
	}

	/**
	 * Unzips only the entries under folderString, keeping their paths, into outPathString.
	 */
	public static void UnZipFolder(String zipFileString, String folderString, String outPathString) throws Exception {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry zipEntry;
			byte[] buffer = new byte[8192];
			while ((zipEntry = inZip.getNextEntry()) != null) {
				String szName = zipEntry.getName();
				// The slash after the prefix means data matches data/x but not database/x; matched
				// entries keep the prefix in their output path.
				if (folderString.length() > 0 && !szName.startsWith(folderString + "/")) {
					continue;
				}
				File target = new File(outPathString, szName);
				if (zipEntry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parents are made for each file since a zip need not list its folders; an
				// existing file is overwritten.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					while ((len = inZip.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			inZip.close();
		}
	}
}
