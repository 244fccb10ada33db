/*
 * Stand-in for the Siemens phones' own file API, which no registry serves: only the members that
 * FileStore calls, working on the host's files. A Siemens path such as 0:/Lib/a.txt is the same
 * file that file:///0:/Lib/a.txt opens in MicroEmulator, which keeps each drive root as a folder
 * under ~/.microemulator/filesystem.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {

	/**
	 * Open files by handle. A closed handle leaves a null slot for the next open.
	 */
	private static final Vector<RandomAccessFile> handles = new Vector<RandomAccessFile>();

	private static java.io.File hostFile(String fileName) {
		return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/"
				+ fileName);
	}

	private static RandomAccessFile handleFile(int fileDescriptor) throws IOException {
		if (fileDescriptor < 0 || fileDescriptor >= handles.size()
				|| handles.elementAt(fileDescriptor) == null) {
			throw new IOException("bad file handle " + fileDescriptor);
		}
		return handles.elementAt(fileDescriptor);
	}

	/**
	 * Opens the file for reading and writing, creating it (and its folder) if missing.
	 * 
	 * @return the handle for the other calls
	 */
	public int open(String fileName) throws IOException {
		java.io.File file = hostFile(fileName);
		file.getParentFile().mkdirs();
		RandomAccessFile opened = new RandomAccessFile(file, "rw");
		synchronized (handles) {
			int fileDescriptor = handles.indexOf(null);
			if (fileDescriptor < 0) {
				handles.addElement(opened);
				return handles.size() - 1;
			}
			handles.setElementAt(opened, fileDescriptor);
			return fileDescriptor;
		}
	}

	public void close(int fileDescriptor) throws IOException {
		handleFile(fileDescriptor).close();
		handles.setElementAt(null, fileDescriptor);
	}

	public static void delete(String fileName) throws IOException {
		if (!hostFile(fileName).delete()) {
			throw new IOException("cannot delete " + fileName);
		}
	}

	public void seek(int fileDescriptor, int position) throws IOException {
		handleFile(fileDescriptor).seek(position);
	}

	public int length(int fileDescriptor) throws IOException {
		return (int) handleFile(fileDescriptor).length();
	}

	public void write(int fileDescriptor, byte[] buffer, int offset, int count) throws IOException {
		handleFile(fileDescriptor).write(buffer, offset, count);
	}
}
