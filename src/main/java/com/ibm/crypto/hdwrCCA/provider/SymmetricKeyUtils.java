/*
 * Creates, fills and deletes key records named by a label token through the native HIKM calls, and
 * separately builds key tokens for 56, 112 or 168 bit keys. wrapKey first asks generateKeyToken
 * for a label token via CSNBKRCJ, then writes the key bytes under it via wrapKeyData (CSNBKRWJ).
 * If that write throws, it removes the new record through deleteKeyRecord (CSNBKRDJ) before
 * rethrowing. deleteCKDSEntry wraps deleteKeyRecord and turns any failure into a RuntimeException.
 * The three record calls refuse to run on a 64-bit system without HCR7780-or-later support, and
 * every message comes from the string table filled by the static block.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.MessageFormat;

public final class SymmetricKeyUtils {

    
	/**
	 * Null unless the static block's Debug.getInstance returns a logger; every trace call is
	 * guarded by a null check, so the hex dumps are only built when tracing is on.
	 */
	private static Debug debug = null;

    
	/**
	 * Class name passed to each Debug call; set in the static block alongside debug.
	 */
	private static String debugClassName = null;
	
	/**
	 * Native entry point shared by the record methods; buildKeyToken creates its own instead.
	 */
	private HIKM hikm = new HIKM();
	
	private SecureRandom secureRandom = new SecureRandom();

	/**
	 * Table of 82 messages filled once by the static block; every index used in the methods refers
	 * to it.
	 */
	private static final String[] strings;

	/**
	 * If generateKeyToken throws, no record exists yet and the exception passes straight out. The
	 * returned token is the buffer CSNBKRCJ accepted, which deleteCKDSEntry takes to remove the
	 * record.
	 */
	protected byte[] wrapKey(String masterKeyLabel, byte[] keyData) {
		if (null != debug) {
            debug.entry(8192L, debugClassName, strings[48], masterKeyLabel + "");
        }
		// Create the new token.
		byte[] label = generateKeyToken(masterKeyLabel);
		// Write the key data using the new token.
		try {
			// Only a RuntimeException triggers the clean-up; a failure inside deleteKeyRecord is
			// swallowed so the caller sees the original write error, not the delete error.
			wrapKeyData(label, keyData);
		} catch (RuntimeException e) {
			// Clean up with deleteKeyRecord, ignoring any exception that occurs.
			try {
				deleteKeyRecord(label);
			} catch (Exception e1) {
				// ignore and throw e.
			}

			throw e;
		}
		
		if (null != debug) {
            debug.exit(8192L, debugClassName, strings[48]);
        }
		
		// return the wrapped key
		return label;
	}

	/**
	 * Turns every outcome other than a successful delete into a RuntimeException whose text is
	 * strings[12] followed by the caught exception's text; the caught exception is not attached as
	 * the cause.
	 */
	protected void deleteCKDSEntry(byte[] label) {
		if (null != debug) {
            debug.entry(8192L, debugClassName, strings[39]);
        }
		Object returnCodes[] = null;
		// Obtain the return and reason codes for the operation.
		try {
			returnCodes = deleteKeyRecord(label);
			Integer returnCode = (Integer) returnCodes[0];
			Integer reasonCode = (Integer) returnCodes[1];
			// Slot 0 holds the return code; the whole codes array is then given to MessageFormat
			// so its pattern can place the return and reason codes as arguments 0 and 1.
			if (!((new Integer(0)).equals(returnCode))) {
				// A error occurred.
				MessageFormat form = new MessageFormat(strings[71]);
				StringBuffer buffer = new StringBuffer(strings[76]);
				buffer.append(form.format(returnCodes));
				RuntimeException e = new RuntimeException(buffer.toString());
				if (null != debug) {
					debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[39], e);
			        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[39]);
			    }
				throw e;
			}
		} catch (Exception e) {
			StringBuffer errorMessage = new StringBuffer(strings[12]).append(e);
			RuntimeException re = new RuntimeException(errorMessage.toString());
			if (null != debug) {
				debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[39], re);
			    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[39]);
			}
			throw re;
		}
    }
	
    // Obtains a label token through CSNBKRCJ. Without a given label the call
    // is tried up to three times.
    private byte[] generateKeyToken(String masterKeyLabel) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        // Rebuilt on every pass from the strings[15] template before the label is copied over it,
        // so a failed attempt's bytes never carry into the next one.
        byte[] masterKeyLabelBytes = new byte[64];
        
        HexDumpEncoder hdump = null;
        
        if (null != debug) {
            debug.entry(8192L, debugClassName, strings[77], masterKeyLabel + "");
            hdump = new HexDumpEncoder();
        }
        
		// Fail on 64-bit systems without HCR7780 or later support.
		 if (!HardwareCapabilities.getIsHCR7780OrLaterPresent() && HardwareCapabilities.getIs64Bit()) {
			RuntimeException re = new RuntimeException(strings[21]);
			 
			if (null != debug) {
	            debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], re);
	        }
			
			throw re;
		 }             

        // At most three passes: numLoops 0 and 1 may retry on a nonzero return code, while
        // numLoops 2 throws it. A caller-supplied label jumps numLoops to 2, so it gets exactly
        // one attempt and a failure throws at once.
        for( int numLoops=0; numLoops<=2; numLoops++ ){
        	byte[] label = null;
            // Null and empty both mean a label is generated, and each pass asks LabelUtils for a
            // new one, which is what gives the retries a purpose.
            if (null == masterKeyLabel || "".equals(masterKeyLabel)) {
            	label = LabelUtils.generateLabel();
            } else {
            	try {
            		// A given label is upper-cased and not retried.
            		label = masterKeyLabel.toUpperCase().getBytes(strings[35]);
            		// Setting the counter here ends the loop after this pass, whatever CSNBKRCJ
            		// returns.
            		numLoops = 2;
            	} catch (UnsupportedEncodingException ex) {
            		// Should never happen
            		if (null != debug) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], ex);
                	}
            		throw new InternalError(strings[43]);
            	}
            }

            // Let's copy it to the bytes to pass in.
			try {
				masterKeyLabelBytes = strings[15].getBytes(strings[35]);
			} catch (UnsupportedEncodingException e) {
				// Should never happen
				if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
            	}
				throw new InternalError(strings[43]);
			}
        	// The label overwrites the leading bytes of the template and the rest keep the
        	// template bytes; a label longer than the template makes arraycopy throw
        	// IndexOutOfBoundsException.
        	System.arraycopy(label, 0, masterKeyLabelBytes, 0, label.length);
        	
            if (null != debug) {
            	String s1 = strings[37];
                if (null != exitData) {
                    s1 = hdump.encodeBuffer(exitData);
                }
                String s2 = hdump.encodeBuffer(masterKeyLabelBytes);
                String s = new StringBuilder().append(strings[66]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s1).append(strings[73]).append(s2).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
            }
            try {
            	// CSNBKRCJ reports through the hikmNativeInteger holders; an
            	// IllegalArgumentException from the wrapper becomes a RuntimeException prefixed
            	// with strings[44].
            	hikm.CSNBKRCJ(returnCode, reasonCode, exitDataLength, exitData, masterKeyLabelBytes);
            } catch (IllegalArgumentException e) {
            	// Should never happen
            	if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
            	}
            	throw new RuntimeException(strings[44] + e);
            }
            if (null != debug) {
            	String s1 = strings[37];
                if (null != exitData) {
                    s1 = hdump.encodeBuffer(exitData);
                }
                String s2 = hdump.encodeBuffer(masterKeyLabelBytes);
                String s = new StringBuilder().append(strings[30]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s1).append(strings[73]).append(s2).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
            }
            if (null != debug) {
            	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[50] + returnCode.getValue() + strings[3] + reasonCode.getValue());
            }
            // Return code 8 with reason 16036 gets its own messages (strings[38] when retrying,
            // strings[70] on the last pass); any other nonzero code uses strings[16]. Example: a
            // generated label whose first pass returns 8/16036 is logged and retried; if the
            // second pass returns 0 that buffer is returned.
            if ((returnCode.getValue() == 8) && (reasonCode.getValue() == 16036)) {
                if (numLoops >= 2) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, strings[8], strings[45] + returnCode.getValue() + strings[25] + reasonCode.getValue() + strings[70], returnCode.getValue(), reasonCode.getValue());
                    if (null != debug) {
                    	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
                    }
                    throw e;
                }
                if (null != debug) {
                	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[45] + returnCode.getValue() + strings[25] + reasonCode.getValue() + strings[38]);
                }
            } else if (returnCode.getValue() != 0) {
                if (numLoops >= 2) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, strings[8], strings[16] + returnCode.getValue() + strings[25] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
                    if (null != debug) {
                    	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
                    }
                    throw e;
                }
                if (null != debug) {
                	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[16] + returnCode.getValue() + strings[25] + reasonCode.getValue());
                }
            } else {
                return masterKeyLabelBytes;
            }

            // Reset the outputs and try again.
            returnCode.setValue(0);
            reasonCode.setValue(0);
            exitDataLength.setValue(0);
            exitData = new byte[0];
        }
        
        return masterKeyLabelBytes;
    }

    /**
     * Passes the key data and the token from generateKeyToken to CSNBKRWJ.
     *
     * @param label
     *        The token from generateKeyToken.
     * @param enc_key_data
     *        The key bytes.
     */
    private void wrapKeyData(byte[] label, byte[] enc_key_data) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

        HexDumpEncoder hdump = null;

        if (null != debug) {
            debug.entry(8192L, debugClassName, strings[68]);
            hdump = new HexDumpEncoder();
        }

        // Same platform check as generateKeyToken, with its own message strings[9].
        if (!HardwareCapabilities.getIsHCR7780OrLaterPresent() && HardwareCapabilities.getIs64Bit()) {
        	 RuntimeException re = new RuntimeException(strings[9]);
        	 if (null != debug) {
                 debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], re);
             }
        	 throw re; 
        }

        if (null != debug) {
        	String s1 = strings[37];
            if (null != exitData) {
                s1 = hdump.encodeBuffer(exitData);
            }
            String s2 = hdump.encodeBuffer(enc_key_data);
            String s3 = hdump.encodeBuffer(label);
            String s = new StringBuilder().append(strings[49]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s1).append(strings[80]).append(s2).append(strings[73]).append(s3).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
        }
        // Call into the native layer.
        try {
            // The token must be one CSNBKRCJ accepted; the key bytes are passed as given, with no
            // length check here.
            hikm.CSNBKRWJ(returnCode, reasonCode, exitDataLength, exitData, enc_key_data, label);
        } catch (IllegalArgumentException ex) {
        	if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], ex);
            }
            throw new RuntimeException(strings[58] + ex);
        }
        if (null != debug) {
        	String s1 = strings[37];
            if (null != exitData) {
                s1 = hdump.encodeBuffer(exitData);
            }
            String s2 = hdump.encodeBuffer(enc_key_data);
            String s3 = hdump.encodeBuffer(label);
            String s = new StringBuilder().append(strings[18]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s1).append(strings[80]).append(s2).append(strings[24]).append(s3).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
        }
        // Any nonzero return code fails the write; wrapKey catches this and deletes the record
        // created for the token.
        if (0 != returnCode.getValue()) {
            JCECCARuntimeException e = new JCECCARuntimeException(1, strings[23], strings[42] + returnCode.getValue() + strings[25] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            if (null != debug) {
            	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], e);
            }
            throw e;
        }
        if (null != debug) {
        	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[68], strings[32] + returnCode.getValue() + strings[3] + reasonCode.getValue());
        }
        return;
    }

    // Calls CSNBKRDJ for the given token and returns its return and reason codes.
    private Object[] deleteKeyRecord(byte[] label) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        
        // One rule keyword, strings[27], is passed, matching the single keyword string in
        // ruleArray.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);

        // Setup an array for the return codes of this function.
        Object[] returnCodes = {new Integer(-1), new Integer(-1)};
        HexDumpEncoder hdump = null;
        
        if (null != debug) {
            debug.entry(8192L, debugClassName, strings[62]);
            hdump = new HexDumpEncoder();
        }
        
        if (!HardwareCapabilities.getIsHCR7780OrLaterPresent() && HardwareCapabilities.getIs64Bit()) {
        	RuntimeException  re = new RuntimeException(strings[60]);
        	if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[62], re);
            }
        	throw re;
        }
       
        byte[] ruleArray;
        byte[] keyLabel;
        try {
        	ruleArray = new String(strings[27]).getBytes(strings[35]);
        	// The token bytes are decoded with the strings[19] charset and re-encoded with
        	// strings[35], the charset generateKeyToken used to build the label.
        	keyLabel = new String(label, strings[19]).getBytes(strings[35]);
        } catch (UnsupportedEncodingException ex) {
        	throw new RuntimeException(ex);
        }
        try {
            if (null != debug) {
            	String s2 = strings[37];
                if (null != exitData) {
                    s2 = hdump.encodeBuffer(exitData);
                }
                String s3 = strings[37];
                if (null != keyLabel) {
                    s3 = hdump.encodeBuffer(keyLabel);
                }
                String s4 = strings[37];
                if (null != ruleArray) {
                    s4 = hdump.encodeBuffer(ruleArray);
                }
                String  s = new StringBuilder().append(strings[10]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s2).append(strings[33]).append(ruleArrayCount.getValue()).append(strings[40]).append(s4).append(strings[73]).append(s3).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[62], s);
            }
            hikm.CSNBKRDJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, keyLabel);

            returnCodes[0] = new Integer(returnCode.getValue());
            returnCodes[1] = new Integer(reasonCode.getValue());
            if (null != debug) {
            	String s2 = strings[37];
                if (null != exitData) {
                    s2 = hdump.encodeBuffer(exitData);
                }
                String s3 = strings[37];
                if (null != keyLabel) {
                    s3 = hdump.encodeBuffer(keyLabel);
                }
                String s4 = strings[37];
                if (null != ruleArray) {
                    s4 = hdump.encodeBuffer(ruleArray);
                }
                String  s = new StringBuilder().append(strings[28]).append(returnCode.getValue()).append(strings[29]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[1]).append(s2).append(strings[33]).append(ruleArrayCount.getValue()).append(strings[55]).append(s4).append(strings[31]).append(s3).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[62], s);
            }
        } catch (IllegalArgumentException ex) {
        	// An IllegalArgumentException from the native call becomes a plain RuntimeException
        	// with it as cause.
        	throw new RuntimeException(ex);
        }
        if (null != debug) {
        	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[62], strings[63] + returnCode.getValue() + strings[3] + reasonCode.getValue());
        }
        // A nonzero return throws, so the array returned below only ever holds return code 0 and
        // the reason code.
        if (0 != returnCode.getValue()) {
        	JCECCARuntimeException e = new JCECCARuntimeException(1, strings[59], strings[11] + returnCode.getValue() + strings[25] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            if (null != debug) {
            	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[62], e);
            }
            throw e;
        }

        return returnCodes;
    }

    // Builds a key token for the given key size and wrapping mode.
    protected byte[] buildKeyToken(int keysize, byte wrappingMode) {

        // A fresh HIKM local shadows the hikm field, so this method does not share the instance
        // used by the record methods.
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        // Passed to CSNBKTB as the token output, and the same array is what this method returns.
        byte[] keyToken = new byte[64];
        
        //---------------------------
        byte[] keyValue;
        hikmNativeInteger reserved1Length = new hikmNativeInteger(0);
        hikmNativeInteger reserved2Length = new hikmNativeInteger(0);
        byte[] reserved1 = new byte[0];
        // All-zero control vector and empty reserved fields, each paired with a zero length
        // holder.
        byte[] controlVector = new byte[16];
        byte[] reserved2 = new byte[0];
        hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
        byte[] reserved3 = new byte[0];
        byte[] masterKeyVerificationPattern = new byte[0];

        HexDumpEncoder hdump = null;

        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            hdump = new HexDumpEncoder();
        }
        
        for (int i = 0; i < keyToken.length; keyToken[i++] = 0);
        
        byte[] keyType;
        byte[] ruleArray;
        hikmNativeInteger ruleArrayCount;
        
        try {
        	// Key type and rule keywords are both encoded with the strings[19] charset.
        	keyType = new String(strings[7]).getBytes(strings[19]);
            // Let's build our rules array..
            String ruleArrayString = new String(strings[61]);
            // Counts the keywords in ruleArrayString: the base string counts as two, the size
            // keyword adds one, and an ECB or CBC keyword adds one more. Example: keysize 112 with
            // WRAPPING_MODE_CBC gives strings[61]+strings[46]+strings[53], 4 rules and a 16-byte
            // key value; 56 with the default mode gives 3 rules and an 8-byte value.
            int numRules = 2;
            if (keysize == 168) {
                ruleArrayString = ruleArrayString + strings[47];
                // Key value length is the size in bytes (168 bits to 24, 112 to 16, 56 to 8); the
                // array is left zero-filled when passed to CSNBKTB.
                keyValue = new byte[24];
                numRules++;
                   
            } else if(keysize == 112) {
                ruleArrayString = ruleArrayString + strings[46];
                keyValue = new byte[16];
                numRules++;

            } else if(keysize == 56) {
                ruleArrayString = ruleArrayString + strings[20];
                keyValue = new byte[8];
                numRules++;
            } else {
            	// Any other size is rejected before a native call is made.
            	InvalidParameterException e = new InvalidParameterException(strings[81]);
            		if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
                }
                throw e;
            }
            // The default mode adds no keyword, so the count stays at 3.
            if(wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
            	// nothing to add
            }
            else if(wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
            	ruleArrayString = ruleArrayString + strings[26];
            	numRules++;
            }
            else if(wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
            	ruleArrayString = ruleArrayString + strings[53];
            	numRules++;
            }
            else{
            	// A wrapping mode other than the three known constants is refused with
            	// strings[78].
            	RuntimeException e = new RuntimeException(strings[78]);
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
                }
                throw e;
            }

            ruleArray = ruleArrayString.getBytes(strings[19]);
            ruleArrayCount = new hikmNativeInteger(numRules);
        } catch (UnsupportedEncodingException ex) {
            // The charset failure is kept as the cause of the thrown exception.
            RuntimeException e = new RuntimeException(strings[34], ex);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            }
            throw e;
        }
        
        if (null != debug) {
        	String s1 = strings[37];
            if (null != keyToken) {
                s1 = hdump.encodeBuffer(keyToken);
            }
            String s2 = strings[37];
            if (null != keyType) {
                s2 = hdump.encodeBuffer(keyType);
            }
            String s3 = strings[37];
            if (null != ruleArray) {
                s3 = hdump.encodeBuffer(ruleArray);
            }
            String s4 = strings[37];
            if (null != keyValue) {
                s4 = hdump.encodeBuffer(keyValue);
            }
            String s5 = strings[37];
            if (null != reserved1) {
                s5 = hdump.encodeBuffer(reserved1);
            }
            String s6 = strings[37];
            if (null != controlVector) {
                s6 = hdump.encodeBuffer(controlVector);
            }
            String s7 = strings[37];
            if (null != reserved3) {
                s7 = hdump.encodeBuffer(reserved3);
            }
            String s8 = strings[37];
            if (null != masterKeyVerificationPattern) {
                s8 = hdump.encodeBuffer(masterKeyVerificationPattern);
            }
            String s9 = new StringBuilder().append(strings[75]).append(returnCode.getValue()).append(strings[65]).append(reasonCode.getValue()).append(strings[17]).append(s1).append(strings[5]).append(s2).append(strings[64]).append(ruleArrayCount.getValue()).append(strings[36]).append(s3).append(strings[52]).append(s4).append(strings[74]).append(reserved1Length.getValue()).append(strings[4]).append(s5).append(strings[2]).append(s6).append(strings[69]).append(reserved3Length.getValue()).append(strings[72]).append(s7).append(strings[14]).append(s8).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[6], s9);
        }
        // CSNBKTB fills keyToken and the code holders; only the return and reason codes decide
        // success below.
        hikm.CSNBKTB(returnCode, reasonCode, exitDataLength, exitData, keyToken, keyType, ruleArrayCount, ruleArray, keyValue, reserved1Length, reserved2Length, reserved1, controlVector, reserved2, reserved3Length, reserved3, masterKeyVerificationPattern);
        if (null != debug) {
        	debug.text(Debug.TYPE_FINE, debugClassName, strings[6], strings[79] + returnCode.getValue() + strings[67] + reasonCode.getValue());
        }
        
        if (null != debug) {
        	String s1 = strings[37];
            if (null != keyToken) {
                s1 = hdump.encodeBuffer(keyToken);
            }
            String s =  new StringBuilder().append(strings[57]).append(returnCode.getValue()).append(strings[65]).append(reasonCode.getValue()).append(strings[17]).append(s1).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[6], s);
        }
        // On a nonzero return the token is not returned and JCECCARuntimeException carries both
        // codes, joined in its message by strings[0].
        if (0 != returnCode.getValue()) {
            if (null != debug) {
            	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[6], strings[56] + returnCode.getValue() + strings[25] + reasonCode.getValue());
            	debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            }
            throw new JCECCARuntimeException(1, strings[13], strings[41] + returnCode.getValue() + strings[0] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
        }
        if (null != debug) {
        	String s1 = strings[37];
            if (null != keyToken) {
                s1 = hdump.encodeBuffer(keyToken);
            }
            String s2 = new StringBuilder().append('\n').append(s1).append('\n').toString();
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6], s2);
        }
        return keyToken;
    }

	// Decodes the string table from two blocks of length-prefixed chunks.
	static {
		// Each decoded chunk is stored at the next index in order, so the position of a chunk in
		// the blocks fixes its index in strings.
		String[] strarr = new String[82];
		
		int idx = 0;
		String words = "";
		int length = words.length();
		char delimiter = '\f';
		// The delimiter holds the current chunk's length, and every char of a chunk is XORed with
		// key ^ mask.
		int key = 84;
		boolean secondBlock = false;
		int current = -1;
		
		while(true) {
			 if (words.isEmpty()) break;
			 current++;
			 // The chunk starts just after the length char at current and spans delimiter
			 // characters.
			 String word = words.substring(current, current + delimiter);
			 
			 char[] chars = word.toCharArray();
			 int length1 = chars.length;
			 int ii = 0;
			 do {
				  int mask;
				  // The mask cycles through seven values by position within the chunk, so position
				  // 7 reuses the mask of position 0.
				  switch (ii % 7) {
				  case 0:
					  mask = 80;
					  break;
				  case 1:
					  mask = 186;
					  break;
				  case 2:
					  mask = 187;
					  break;
				  case 3:
					  mask = 121;
					  break;
				  case 4:
					  mask = 138;
					  break;
				  case 5:
					  mask = 42;
					  break;
				  default:
					  mask = 173;
					  break;
				  }
				  chars[ii] = (char) (chars[ii] ^ (key ^ mask));
				  ii++;
			 } while (ii < length1);
			 // Interning lets equal table entries share one String instance.
			 strarr[idx++] = new String(chars).intern();
			 
			 // Moves past the chunk; the char found there, if any, is the next chunk's length.
			 current += delimiter;
			 if (current < length) {
				 delimiter = words.charAt(current);
				 continue;
			 }
			 // Ending the second block completes the table; ending the first switches to the
			 // second block with its own first length and key.
			 if (secondBlock) break;
			 // Continue with the second block.
			 secondBlock = true;
			 words = "";
			 length = words.length();
			 delimiter = '\u0015';
			 key = 182;
			 current = -1;
		}
		strings = strarr;
        // The logger and class name are set only after the table exists, since both come from it;
        // until then debug stays null.
        debug = Debug.getInstance(strings[22]);
        debugClassName = strings[51];
	}
}
