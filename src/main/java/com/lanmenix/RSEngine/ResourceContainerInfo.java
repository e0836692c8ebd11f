package com.lanmenix.RSEngine;

/**
* Location of a resource inside a container file: the container file name, the start offset and the size.
*/
public class ResourceContainerInfo {
		/**
		 * Values are stored as given; nothing checks that offset and size are non-negative or lie
		 * inside the file.
		 */
		private String mContainerFileName;      /** The name of the container file. */
		/**
		 * Offset and size are int, so each is limited to Integer.MAX_VALUE bytes.
		 */
		private int mStartOffset;      /** The start offset of the resource in the container file. */
		private int mSize;         /** The size of the resource. */

		/**
		 * Constructor
		 * @param containerFileName					The name of the container file
		 * @param startOffset						The start offset of the resource in the container file
		 * @param size								The size of the resource
		 */
		public ResourceContainerInfo(String containerFileName, int startOffset, int size) { 
			mContainerFileName = containerFileName ;
			mStartOffset = startOffset;
			mSize = size;
		}

        /**
        * @return The name of the container file.
        */
		public String getContainerFileName() { 
			return mContainerFileName; 
		}
		
			
        /**
        * @return The start offset of the resource in the container file.
        */
		public int getContainerStartOffset() {
			return mStartOffset; 
		}
		
        /**
        * @return The size of the resource.
        */
		public int getContainerSize() { 
			return mSize; 
		}
}
