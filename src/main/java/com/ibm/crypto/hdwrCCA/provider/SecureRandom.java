package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandomSpi;

public final class SecureRandom extends SecureRandomSpi {

	static final long serialVersionUID = 3710442104357176287L;

	private static Debug debug;

	private static String className;

	private static final String[] messages;

	private byte[] temp;

	private hikmNativeInteger returnCode = new hikmNativeInteger(0);
	private	hikmNativeInteger reasonCode = new hikmNativeInteger(0);
	private byte[] exitData = new byte[4];
	private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
	byte[] ruleArray = null;


	private HIKM hardwareKeyManager;

	// Decodes the message table from two encoded parts. Each part is a run of
	// chunks, each prefixed by its length; every character is XORed with the
	// part's key and a value cycling over seven entries.
	static
		{
		String[] decoded = new String[36];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '-';
		int position = -1;
		int key = 46;
		boolean secondPart = false;

		while (true)
			{
			if (encoded.isEmpty()) break;
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

			int index = 0;
			do
				{
				int mask;
				switch (index % 7)
					{
					case 0:
						mask = 233;
						break;
					case 1:
						mask = 131;
						break;
					case 2:
						mask = 68;
						break;
					case 3:
						mask = 128;
						break;
					case 4:
						mask = 39;
						break;
					case 5:
						mask = 247;
						break;
					default:
						mask = 199;
						break;
					}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
				}
			while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength)
				{
				chunkLength = encoded.charAt(position);
				continue;
				}

			if (secondPart)
				{
				break;
				}

			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u000f';
			position = -1;
			key = 248;
			secondPart = true;
			}

		messages = decoded;
		debug = Debug.getInstance(messages[18]);
		className = messages[16];
		}

	public SecureRandom()
		{
		if (debug != null) debug.entry(Debug.TYPE_FINE,
									   className,
									   messages[33]);

		hardwareKeyManager = new HIKM();

		try
			{
			ruleArray = new String(messages[24]).getBytes(messages[32]);
			}
		catch (UnsupportedEncodingException e0)
			{
			if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, messages[33], e0); 
			throw new InternalError(messages[10]) ;
			}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE,
									   className,
									   messages[33]); 
		}

	public SecureRandom(byte[] seed)
		{
		this();
		}

	// SecureRandomSpi implementation
	@Override
	public synchronized void engineSetSeed(byte[] seed)
		{
		if (debug != null)
			{
			debug.entry(Debug.TYPE_FINE,
						className,
						messages[4],  
						seed);

			debug.text(Debug.TYPE_PUBLIC,
					   className,
					   messages[4],  
					   messages[30]);

			debug.exit(Debug.TYPE_FINE,
					   className,
					   messages[4]);  
			}
		}

	@Override
	public synchronized void engineNextBytes(byte[] bytes) throws InternalError, RuntimeException
	{
		if (debug != null) debug.entry(Debug.TYPE_FINE,
									 className,
									 messages[20],
									 (bytes==null)? messages[31] : Integer.valueOf(bytes.length),
									 bytes); 
	  if (bytes==null)
		  {
		  throw new InternalError(messages[2]); 
		  }

	  boolean is4096RNGLSupported = HardwareCapabilities.getIs4096RNGLSupported();
	  int blockCount = 0;
	  int blockSize = 8;
	  if (is4096RNGLSupported) 
		  {
		  blockSize = 8192;
		  }
	  
	  blockCount = bytes.length/blockSize;
	  
	  if ((bytes.length % blockSize) > 0)
		  {
		  blockCount = blockCount+1;
		  }
	
      temp = new byte[blockCount*blockSize]; 
	  byte[] tempArray = new byte[blockSize];
	  
	  
	  int dataLeft = bytes.length;
	  
	  for (int i=0; i<blockCount;i++) 	 {
		  
		  if (is4096RNGLSupported) 
		  	  {
			  try	 {
			  	 hikmNativeInteger blockLength;
			  	 if (dataLeft>=blockSize) {
			  		 blockLength = new hikmNativeInteger(blockSize);
			  	 } else {
			  		 tempArray = new byte[dataLeft];
			  		 blockLength = new hikmNativeInteger(dataLeft);
			  	 }

			  	 
				 if (null!= debug )
				 {
				 String exitDataLog = "\n"+(new HexDumpEncoder()).encodeBuffer(exitData);
				 String ruleArrayLog = "\n"+(new HexDumpEncoder()).encodeBuffer(ruleArray);
				 String dbgStr
				 = messages[9]+returnCode.getValue()+
				 messages[12]+reasonCode.getValue()+
				 messages[35]+exitDataLength.getValue()+
				 messages[8]+exitDataLog+
				 messages[21]+
				 messages[11]+ruleArrayLog+
				 messages[5]+blockLength.getValue()+"\n";
				 
				 debug.text(Debug.TYPE_FINEST, className,
						 messages[20], dbgStr);
				 }
				 
				 
				hardwareKeyManager.CSNBRNGLJ(returnCode, 
											  reasonCode, 
											  exitDataLength, 
											  exitData, 
											  new hikmNativeInteger(1), 
											  ruleArray, 
											  new hikmNativeInteger(0), 
											  new byte[0], 
											  blockLength, 
											  tempArray);

				 if (debug != null) debug.text(Debug.TYPE_FINE,
											   className,
											   messages[20],
											   messages[3]+returnCode.getValue()+messages[34]+reasonCode.getValue());
				 
				 if (null!= debug)
				 {
				 String exitDataLog = "\n"+(new HexDumpEncoder()).encodeBuffer(exitData);
				 String tempArrayLog = "\n"+(new HexDumpEncoder()).encodeBuffer(tempArray);
				 String dbgStr
				 = messages[29]+returnCode.getValue()+
				 messages[12]+reasonCode.getValue()+
				 messages[35]+exitDataLength.getValue()+
				 messages[8]+exitDataLog+
				 messages[5]+blockLength.getValue()+
				 messages[25]+tempArrayLog+"\n";
				 
				 debug.text(Debug.TYPE_FINEST, className,
						 messages[20], dbgStr);
				 }	

				 dataLeft = dataLeft-blockLength.getValue();
			 } catch (IllegalArgumentException e0) {
				 if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, messages[20], e0); 
				 throw new RuntimeException(messages[22]+e0);
			 }

			 if (returnCode.getValue() != 0)
				 {
				 if (debug != null) debug.text(Debug.TYPE_PUBLIC,
											   className,
											   messages[20],
											   messages[0]+returnCode.getValue()+messages[26]+reasonCode.getValue());
				 
				 throw new JCECCARuntimeException(1, messages[13],
						 					  messages[0]+returnCode.getValue()+messages[26]+reasonCode.getValue(),
						 					  returnCode.getValue(),reasonCode.getValue());
				 }

		  	 } else {
				 try	 {
					 	if (null!= debug )
					 	 {
					 	 String exitDataLog = "\n"+(new HexDumpEncoder()).encodeBuffer(exitData);
					 	 String ruleArrayLog = "\n"+(new HexDumpEncoder()).encodeBuffer(ruleArray);
					 	 String dbgStr
					 	 = messages[6]+returnCode.getValue()+
					 	 messages[12]+reasonCode.getValue()+
					 	 messages[35]+exitDataLength.getValue()+
					 	 messages[8]+exitDataLog+
					 	 messages[1]+
					 	 ruleArrayLog+"\n";
					 	 debug.text(Debug.TYPE_FINEST, className,
					 			 messages[20], dbgStr);
					 	 }
					 	
					 	hardwareKeyManager.CSNBRNGJ(returnCode, 
									  reasonCode, 
									  exitDataLength, 
									  exitData, 
									  ruleArray, 
									  tempArray);
					 	
					 	if (debug != null) debug.text(Debug.TYPE_FINE,
					 						  className,
					 						  messages[20],
					 						  messages[14]+returnCode.getValue()+messages[34]+reasonCode.getValue());	
					 	
					 	if (null!= debug)
					 	 {
					 	 String exitDataLog = "\n"+(new HexDumpEncoder()).encodeBuffer(exitData);
					 	 String tempArrayLog = "\n"+(new HexDumpEncoder()).encodeBuffer(tempArray);
					 	 String dbgStr
					 	 = messages[7]+returnCode.getValue()+
					 		messages[12]+reasonCode.getValue()+
					 		messages[35]+exitDataLength.getValue()+
					 		messages[8]+exitDataLog+
					 		messages[25]+tempArrayLog+"\n";
					 	 
					 	 debug.text(Debug.TYPE_FINEST, className,
					 			 messages[20], dbgStr);
					 	 }
				 } catch (IllegalArgumentException ex) {
					 if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, messages[20], ex); 
					 throw new RuntimeException(messages[17]+ex);
				 }

				 if (returnCode.getValue() != 0)
			 		{
			 		if (debug != null) debug.text(Debug.TYPE_PUBLIC,
			 									  className,
			 									  messages[20],
			 									  messages[27]+returnCode.getValue()+messages[26]+reasonCode.getValue());
			 		
			 		throw new JCECCARuntimeException(1, messages[15],
			 								         messages[27]+returnCode.getValue()+messages[26]+reasonCode.getValue(),
			 								         returnCode.getValue(),reasonCode.getValue());
			 		}

			 }
		  System.arraycopy(tempArray, 0,temp, i*blockSize, tempArray.length);		  
	  }
	  
	  System.arraycopy(temp, 0,bytes, 0, bytes.length);

	  if (debug != null) debug.exit(Debug.TYPE_FINE,
		 						    className,
									messages[20],
								    bytes.length);  
	  }

	@Override
	public byte[] engineGenerateSeed(int numBytes) throws UnsupportedOperationException
		{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC,
						className,
						messages[19],
						new Integer(numBytes));
			debug.text(Debug.TYPE_PUBLIC,
					   className,
					   messages[19],
					   messages[23]);
		}

		throw new UnsupportedOperationException(messages[28]);   
		}
}
