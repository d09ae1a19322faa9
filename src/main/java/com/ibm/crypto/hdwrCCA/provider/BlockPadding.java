/*
 * Adds and removes block padding in which every pad byte holds the pad length, over a
 * caller-supplied array region given by offset and length. pad appends the bytes, padLength
 * predicts how many pad would write, unpad checks the trailing bytes and returns where the data
 * ends, and padWithLen fills a whole region with its length byte. Each instance keeps its own
 * block size. All instances share the static debug tracer and message table that the static
 * initializer sets up, and every trace call is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

class BlockPadding implements Padding{
	/**
	 * Kept when the no-argument constructor is used.
	 */
	private int blockSize = 8;

	public BlockPadding(int blockSize) {
		this.blockSize = blockSize;
	}

	public BlockPadding() {
	}

	private static Debug debug;
	private static String debugSourceName;
	@Override
	public int pad(byte[] data, int offset, int dataLen)
		throws ShortBufferException {

	    if(debug != null) {
                Object[] source = new Object[3];
                source[0]=data;
                source[1]=new Integer(offset);
                source[2]=new Integer(dataLen);
		debug.entry(Debug.TYPE_PUBLIC,debugSourceName,messages[5],source);
	    }
		if (data == null){
	    	if(debug!=null)
	    	    debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[1],0);
			return 0;
	    }
		// A full block is always added when the data is already aligned: with blockSize 8, dataLen
		// 13 gives 13 % 8 = 5 and padLen 3, while dataLen 16 gives padLen 8.
		byte padLen = (byte) (blockSize - (dataLen % blockSize));
		// The region from offset must have room for the data plus the pad bytes; otherwise nothing
		// is written before the exception.
		if (offset + dataLen + padLen > data.length){
		    if(debug!=null)
                    debug.text(Debug.TYPE_PUBLIC,debugSourceName,messages[5],messages[7]);
			throw new ShortBufferException(messages[7]);
		}
		for (int i = 0; i < padLen; i++){
			data[i + offset + dataLen] = padLen;
		}
	    if(debug!=null)
	    	    debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[4],0);
		return padLen;
	}

	@Override
	public void padWithLen(byte[] data, int offset, int dataLen)
			throws ShortBufferException {
		if(debug != null) {
          Object[] source = new Object[3];
          source[0]=data;
          source[1]=new Integer(offset);
          source[2]=new Integer(dataLen);
		debug.entry(Debug.TYPE_PUBLIC,debugSourceName,messages[8],source);
	    }
	    if (data == null) {
	    	if(debug!=null)
			    debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[3]);
			return;
		}

		if (offset + dataLen > data.length) {
			if(debug!=null)
		              debug.text(Debug.TYPE_PUBLIC,debugSourceName,messages[8],messages[7]);
			throw new ShortBufferException(messages[7]);
		}
		
		// Only the low byte of the length is stored, so dataLen 5 writes five bytes of 5, and
		// dataLen 300 writes bytes of 44.
		byte padLen = (byte)(dataLen & 0xFF);
		for (int i = 0; i < dataLen ; i++) {
			data[offset + i] = padLen;
		}
		if(debug!=null)
		    debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[2]);

		return;
	}

	@Override
	public int unpad(byte[] data, int offset, int dataLen) {
	    if(debug!=null) {
                  Object[] source = new Object[3];
                  source[0]=data;
                  source[1]=new Integer(offset);
                  source[2]=new Integer(dataLen);
		    debug.entry(Debug.TYPE_PUBLIC,debugSourceName,messages[10],source);
	     }  	
        // A null array or an empty region yields 0 rather than an error.
        if ((data == null) || (dataLen == 0)) {
	    	if(debug!=null)
			     debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[12],0);
		    return 0;
		}
		final byte padLen = data[offset + dataLen - 1];
		// The last byte is read unsigned and must lie in 1..blockSize, so a zero byte or one above
		// the block size gives -1.
		if (((padLen & 0xFF) < 1) || ((padLen & 0xFF) > blockSize)) {
		    if(debug!=null)
		         debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[0],-1);
			return -1;
		}
		final int endIndex = offset + dataLen - (padLen & 0xFF);
		// Catches a pad length longer than the region, such as dataLen 2 with a last byte of 5,
		// which would put endIndex before offset.
		if (endIndex < offset) {
		    if(debug!=null)
	              debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[11],-1);
			return -1;
		}
		// For example, dataLen 16 at offset 0 with a last byte of 3 gives endIndex 13, and bytes
		// 13 to 15 must all equal 3.
		for (int i = 0; i < (padLen & 0xFF); i++) {
			if (data[endIndex + i] != padLen) {
			    if(debug!=null)
		                  debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[14],-1);
				return -1;
			}
		}
	    if(debug!=null)
                   debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[13],endIndex);
		return endIndex;
	}


  @Override
  public int padLength(int dataLen) {
      // Gives the same count that pad writes, from 1 to blockSize, without touching any array.
      int padLen = blockSize - (dataLen % blockSize);
      if(debug!=null){
	        debug.entry(Debug.TYPE_PUBLIC,debugSourceName,messages[9],
	                new Integer(dataLen));
	        debug.exit(Debug.TYPE_PUBLIC,debugSourceName,messages[9],padLen);
      }
      return padLen;
  }

	/**
	 * The message strings are stored scrambled and are decoded here when
	 * the class is loaded. Each scrambled block holds length-prefixed
	 * segments; the first block is decoded with key 147, the second with 170.
	 */ 
	private final static String[] messages = new String[16];
	static {
		String scrambled = "";
		int total = scrambled.length();
		int count = 0;
		int segLen = 6;
		int key = 147;
		int mode = -1;
		int pos = -1;
		for (;;) {
			// With an empty string the loop ends at once and the table keeps its null entries.
			if (scrambled.isEmpty()) break;
			pos++;
			char[] e = scrambled.substring(pos, pos + segLen).toCharArray();
			int i = 0;
			do {
				e[i]=(char)(e[i]^(key^(i%7 == 0 ? 0x5A :
					i%7 == 1 ? 0xAD :
					i%7 == 2 ? 0x7F :
					i%7 == 3 ? 0x06 :
					i%7 == 4 ? 0x77 :
					i%7 == 5 ? 0xD6 :
					0x30)));
				i++;
			} while (i < e.length);
			messages[count++] = new String(e).intern();
			pos = pos + segLen;
			if (pos < total) {
				// After each segment, the next character gives the length of the following
				// segment.
				segLen = scrambled.charAt(pos);
			} else if (mode == -1) {
				// continue with the second scrambled block
				scrambled = "";
				total = scrambled.length();
				segLen = 6;
				pos = -1;
				key = 170;
				mode = 0;
			} else {
				break;
			}
		}
		// Looked up once at class load. A null result turns off every trace call in this class.
		debug = Debug.getInstance(messages[15]);
		debugSourceName = messages[6];
	}

} // end BlockPadding
