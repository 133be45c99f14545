/*
 * Holds a file descriptor together with the byte offset and length of dictionary data inside it,
 * filled from either a file path or a raw resource. A path gives offset 0 and the file's size. A
 * resource gives the start offset and length of that resource within its containing file. close
 * releases whichever stream or descriptor was opened.
 */
package com.evvofen.combinedime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DictionaryFileDescriptor {

	/**
	 * Null until one of the getDictionary methods succeeds.
	 */
	public FileDescriptor fd;
	/**
	 * Position where the dictionary bytes start inside fd: always 0 for a path, and the resource's
	 * start offset for a resource.
	 */
	public long offset;
	public long length;
	
	/**
	 * Kept open so that fd stays valid until close is called.
	 */
	FileInputStream fis = null;
	AssetFileDescriptor afd = null;

	/**
	 * Closes a stream opened by getDictionaryFromPath and a descriptor taken from a resource.
	 */
	public void close() {
		try {
			if (this.fis != null) {
				this.fis.close();
			}
			if (this.afd != null) {
				this.afd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getDictionaryFromPath(String dictionaryPath) {
		File fileDictionary = new File(dictionaryPath);
		// File.length returns 0 for a missing file. In that case the open below fails, the method
		// returns early, fd is not assigned, and length stays 0.
		this.length = fileDictionary.length();
		this.offset = 0;
		try {
			fis = new FileInputStream(fileDictionary);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			fd = fis.getFD();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getDictionaryFromResource(Context context, int dictionaryResourceId) {
		this.afd = context.getResources().openRawResourceFd(dictionaryResourceId);
		// The descriptor belongs to afd, so it remains valid only until close releases afd.
		this.fd = this.afd.getFileDescriptor();
		this.offset = this.afd.getStartOffset();
		this.length = this.afd.getLength();
	}

}
