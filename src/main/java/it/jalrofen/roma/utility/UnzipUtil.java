/*
 * Extracts a zip stream into a destination folder, rebuilding the zip's folder layout. unzip reads
 * the entries in order, creates folders and copies each file's bytes, and closes the stream at the
 * end even when extraction fails.
 */
package it.jalrofen.roma.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip stream into a folder, keeping the zip's folders; the stream is closed at the end.
 */
public class UnzipUtil {

	private InputStream mZip;
	private String mDestDirPath;

	public UnzipUtil(InputStream zip, String destDirPath) {
		mZip = zip;
		mDestDirPath = destDirPath;
	}

	public void unzip() throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(mZip);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				File file = new File(mDestDirPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created for every file, because a zip may list a file
					// without a separate entry for its folder.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						int count;
						// read returns -1 at the end of the current entry, not of the whole
						// stream, so each file gets only its own bytes.
						while ((count = zipInputStream.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				}
				zipInputStream.closeEntry();
			}
		} finally {
			zipInputStream.close();
		}
	}

}
