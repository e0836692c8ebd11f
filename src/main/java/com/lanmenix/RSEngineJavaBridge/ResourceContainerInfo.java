/*
 * Holds where a resource container lives: the file path, the container's byte offset within that
 * file, and its length in bytes. The values are set once in the constructor and have no setters.
 */
package com.lanmenix.RSEngineJavaBridge;

public class ResourceContainerInfo {
	private String mContainerFileName;
	private int mStartOffset;
	private int mSize;

	public ResourceContainerInfo(String containerFileName, int startOffset, int size) {
		this.mContainerFileName = containerFileName;
		this.mStartOffset = startOffset;
		this.mSize = size;
	}

	public String getContainerFileName() {
		return this.mContainerFileName; 
	}

	public int getContainerStartOffset() {
		return this.mStartOffset;
	}
	
	public int getContainerSize() {
		return this.mSize;
	}
}
