package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.MessageFormat;

public final class SymmetricKeyUtils {

    
	private static Debug debug = null;

    
	private static String debugClassName = null;
	
	private HIKM hikm = new HIKM();
	
	private SecureRandom secureRandom = new SecureRandom();

	private static final String[] strings;

	protected byte[] wrapKey(String masterKeyLabel, byte[] keyData) {
		if (null != debug) {
            debug.entry(8192L, debugClassName, strings[48], masterKeyLabel + "");
        }
		// Create the new token.
		byte[] wrappedKeyData = generateKeyToken(masterKeyLabel);
		// Write the key data using the new token.
		try {
			wrapKeyData(wrappedKeyData, keyData);
		} catch (RuntimeException e) {
			// Clean up with decryptKeyData, ignoring any exception that occurs.
			try {
				decryptKeyData(wrappedKeyData);
			} catch (Exception e1) {
				// ignore and throw e.
			}

			throw e;
		}
		
		if (null != debug) {
            debug.exit(8192L, debugClassName, strings[48]);
        }
		
		// return the wrapped key
		return wrappedKeyData;
	}

	protected void checkReturnCode(byte[] wrappedKeyData) {
		if (null != debug) {
            debug.entry(8192L, debugClassName, strings[39]);
        }
		Object returnCodes[] = null;
		// Obtain the return and reason codes for the operation.
		try {
			returnCodes = decryptKeyData(wrappedKeyData);
			Integer returnCode = (Integer) returnCodes[0];
			Integer reasonCode = (Integer) returnCodes[1];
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
        hikmNativeInteger L1 = new hikmNativeInteger(0);
        hikmNativeInteger L3 = new hikmNativeInteger(0);
        byte[] D3 = new byte[0];
        
        hikmNativeInteger L6 = new hikmNativeInteger(0);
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

        for( int numLoops=0; numLoops<=2; numLoops++ ){
        	byte[] masterkey = null;
            if (null == masterKeyLabel || "".equals(masterKeyLabel)) {
            	masterkey = LabelUtils.generateLabel();
            } else {
            	try {
            		// A given label is upper-cased and not retried.
            		masterkey = masterKeyLabel.toUpperCase().getBytes(strings[35]);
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
        	String id = strings[15];
			try {
				masterKeyLabelBytes = id.getBytes(strings[35]);
			} catch (UnsupportedEncodingException e) {
				// Should never happen
				if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
            	}
				throw new InternalError(strings[43]);
			}
        	System.arraycopy(masterkey, 0, masterKeyLabelBytes, 0, masterkey.length);
        	
            if (null != debug) {
            	String s1 = strings[37];
                if (null != D3) {
                    s1 = hdump.encodeBuffer(D3);
                }
                String s2 = hdump.encodeBuffer(masterKeyLabelBytes);
                String s = new StringBuilder().append(strings[66]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s1).append(strings[73]).append(s2).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
            }
            try {
            	hikm.CSNBKRCJ(L1, L3, L6, D3, masterKeyLabelBytes);
            } catch (IllegalArgumentException e) {
            	// Should never happen
            	if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
            	}
            	RuntimeException re = new RuntimeException(strings[44] + e);
            	throw re;                	
            }
            if (null != debug) {
            	String s1 = strings[37];
                if (null != D3) {
                    s1 = hdump.encodeBuffer(D3);
                }
                String s2 = hdump.encodeBuffer(masterKeyLabelBytes);
                String s = new StringBuilder().append(strings[30]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s1).append(strings[73]).append(s2).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
            }
            if (null != debug) {
            	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[50] + L1.getValue() + strings[3] + L3.getValue());
            }
            if ((L1.getValue() == 8) && (L3.getValue() == 16036)) {
                if (numLoops >= 2) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, strings[8], strings[45] + L1.getValue() + strings[25] + L3.getValue() + strings[70], L1.getValue(), L3.getValue());
                    if (null != debug) {
                    	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
                    }
                    throw e;
                }
                if (null != debug) {
                	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[45] + L1.getValue() + strings[25] + L3.getValue() + strings[38]);
                }
            } else if (L1.getValue() != 0) {
                if (numLoops >= 2) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, strings[8], strings[16] + L1.getValue() + strings[25] + L3.getValue(), L1.getValue(), L3.getValue());
                    if (null != debug) {
                    	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[77], e);
                    }
                    throw e;
                }
                if (null != debug) {
                	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[77], strings[16] + L1.getValue() + strings[25] + L3.getValue());
                }
            } else {
                return masterKeyLabelBytes;
            }

            // Reset the outputs and try again.
            L1.setValue(0);
            L3.setValue(0);
            L6.setValue(0);
            D3 = new byte[0];
        }
        
        return masterKeyLabelBytes;
    }

    /**
     * Passes the key data and the token from generateKeyToken to CSNBKRWJ.
     *
     * @param wrappedKeyData
     *        The token from generateKeyToken.
     * @param enc_key_data
     *        The key bytes.
     */
    private void wrapKeyData(byte[] wrappedKeyData, byte[] enc_key_data) {
        hikmNativeInteger L1 = new hikmNativeInteger(0);
        hikmNativeInteger L3 = new hikmNativeInteger(0);
        byte[] D3 = new byte[0];
        hikmNativeInteger L6 = new hikmNativeInteger(0);

        HexDumpEncoder hdump = null;

        if (null != debug) {
            debug.entry(8192L, debugClassName, strings[68]);
            hdump = new HexDumpEncoder();
        }

        if (!HardwareCapabilities.getIsHCR7780OrLaterPresent() && HardwareCapabilities.getIs64Bit()) {
        	 RuntimeException re = new RuntimeException(strings[9]);
        	 if (null != debug) {
                 debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], re);
             }
        	 throw re; 
        }

        if (null != debug) {
        	String s1 = strings[37];
            if (null != D3) {
                s1 = hdump.encodeBuffer(D3);
            }
            String s2 = hdump.encodeBuffer(enc_key_data);
            String s3 = hdump.encodeBuffer(wrappedKeyData);
            String s = new StringBuilder().append(strings[49]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s1).append(strings[80]).append(s2).append(strings[73]).append(s3).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
        }
        // Call into the native layer.
        try {
            hikm.CSNBKRWJ(L1, L3, L6, D3, enc_key_data, wrappedKeyData);
        } catch (IllegalArgumentException ex) {
        	if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], ex);
            }
            throw new RuntimeException(strings[58] + ex);
        }
        if (null != debug) {
        	String s1 = strings[37];
            if (null != D3) {
                s1 = hdump.encodeBuffer(D3);
            }
            String s2 = hdump.encodeBuffer(enc_key_data);
            String s3 = hdump.encodeBuffer(wrappedKeyData);
            String s = new StringBuilder().append(strings[18]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s1).append(strings[80]).append(s2).append(strings[24]).append(s3).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[77], s);
        }
        if (0 != L1.getValue()) {
            JCECCARuntimeException e = new JCECCARuntimeException(1, strings[23], strings[42] + L1.getValue() + strings[25] + L3.getValue(), L1.getValue(), L3.getValue());
            if (null != debug) {
            	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[68], e);
            }
            throw e;
        }
        if (null != debug) {
        	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[68], strings[32] + L1.getValue() + strings[3] + L3.getValue());
        }
        return;
    }

    // Calls CSNBKRDJ for the given token and returns its return and reason codes.
    private Object[] decryptKeyData(byte[] wrappedKeyData) {
        hikmNativeInteger L1 = new hikmNativeInteger(0);
        hikmNativeInteger L3 = new hikmNativeInteger(0);
        hikmNativeInteger L6 = new hikmNativeInteger(0);
        byte[] D3 = new byte[0];
        
        hikmNativeInteger L5 = new hikmNativeInteger(1);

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
       
        byte[] rule_array_length;
        byte[] key_token;
        try {
        	rule_array_length = new String(strings[27]).getBytes(strings[35]);
        	key_token = new String(wrappedKeyData, strings[19]).getBytes(strings[35]);
        } catch (UnsupportedEncodingException ex) {
        	throw new RuntimeException(ex);
        }
        try {
            if (null != debug) {
            	String s2 = strings[37];
                if (null != D3) {
                    s2 = hdump.encodeBuffer(D3);
                }
                String s3 = strings[37];
                if (null != key_token) {
                    s3 = hdump.encodeBuffer(key_token);
                }
                String s4 = strings[37];
                if (null != rule_array_length) {
                    s4 = hdump.encodeBuffer(rule_array_length);
                }
                String  s = new StringBuilder().append(strings[10]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s2).append(strings[33]).append(L5.getValue()).append(strings[40]).append(s4).append(strings[73]).append(s3).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[62], s);
            }
            hikm.CSNBKRDJ(L1, L3, L6, D3, L5, rule_array_length, key_token);

            returnCodes[0] = new Integer(L1.getValue());
            returnCodes[1] = new Integer(L3.getValue());
            if (null != debug) {
            	String s2 = strings[37];
                if (null != D3) {
                    s2 = hdump.encodeBuffer(D3);
                }
                String s3 = strings[37];
                if (null != key_token) {
                    s3 = hdump.encodeBuffer(key_token);
                }
                String s4 = strings[37];
                if (null != rule_array_length) {
                    s4 = hdump.encodeBuffer(rule_array_length);
                }
                String  s = new StringBuilder().append(strings[28]).append(L1.getValue()).append(strings[29]).append(L3.getValue()).append(strings[54]).append(L6.getValue()).append(strings[1]).append(s2).append(strings[33]).append(L5.getValue()).append(strings[55]).append(s4).append(strings[31]).append(s3).append("\n").toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, strings[62], s);
            }
        } catch (IllegalArgumentException ex) {
        	RuntimeException re = new RuntimeException(ex);
            throw re;
        }
        if (null != debug) {
        	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[62], strings[63] + L1.getValue() + strings[3] + L3.getValue());
        }
        if (0 != L1.getValue()) {
        	JCECCARuntimeException e = new JCECCARuntimeException(1, strings[59], strings[11] + L1.getValue() + strings[25] + L3.getValue(), L1.getValue(), L3.getValue());
            if (null != debug) {
            	debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[62], e);
            }
            throw e;
        }

        return returnCodes;
    }

    // Builds a key token for the given key size and key type.
    protected byte[] buildKeyToken(int keysize, byte kt) {

        HIKM hikm = new HIKM();
        hikmNativeInteger L1 = new hikmNativeInteger(0);
        hikmNativeInteger L3 = new hikmNativeInteger(0);
        hikmNativeInteger L6 = new hikmNativeInteger(0);
        byte[] D3 = new byte[0];
        byte[] clear_key = new byte[64];
        
        //---------------------------
        byte[] D3_PKT;
        hikmNativeInteger L6_PKT = new hikmNativeInteger(0);
        hikmNativeInteger L8_PKT = new hikmNativeInteger(0);
        byte[] L9_PKT = new byte[0];
        byte[] D8_PKT = new byte[16];
        byte[] D9_PKT = new byte[0];
        hikmNativeInteger L7_9_PKT = new hikmNativeInteger(0);
        byte[] D7_PKT = new byte[0];
        byte[] D8_8_PKT = new byte[0];

        HexDumpEncoder hdump = null;

        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            hdump = new HexDumpEncoder();
        }
        
        for (int i = 0; i < clear_key.length; clear_key[i++] = 0);
        
        byte[] rule_array;
        byte[] rule_array_length;
        hikmNativeInteger L5;
        
        try {
        	rule_array = new String(strings[7]).getBytes(strings[19]);
            // Let's build our rules array..
            String ruleArrayString = new String(strings[61]);
            int numRules = 2;
            if (keysize == 168) {
                ruleArrayString = ruleArrayString + strings[47];
                D3_PKT = new byte[24];
                numRules++;
                   
            } else if(keysize == 112) {
                ruleArrayString = ruleArrayString + strings[46];
                D3_PKT = new byte[16];
                numRules++;

            } else if(keysize == 56) {
                ruleArrayString = ruleArrayString + strings[20];
                D3_PKT = new byte[8];
                numRules++;
            } else {
            	InvalidParameterException e = new InvalidParameterException(strings[81]);
            		if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
                }
                throw e;
            }
            if(kt == 10) {
            	// nothing to add
            }
            else if(kt == 11) {
            	ruleArrayString = ruleArrayString + strings[26];
            	numRules++;
            }
            else if(kt == 12) {
            	ruleArrayString = ruleArrayString + strings[53];
            	numRules++;
            }
            else{
            	RuntimeException e = new RuntimeException(strings[78]);
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
                }
                throw e;
            }

            rule_array_length = ruleArrayString.getBytes(strings[19]);
            L5 = new hikmNativeInteger(numRules);
        } catch (UnsupportedEncodingException ex) {
            RuntimeException e = new RuntimeException(strings[34], ex);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[6], e);
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            }
            throw e;
        }
        
        if (null != debug) {
        	String s1 = strings[37];
            if (null != clear_key) {
                s1 = hdump.encodeBuffer(clear_key);
            }
            String s2 = strings[37];
            if (null != rule_array) {
                s2 = hdump.encodeBuffer(rule_array);
            }
            String s3 = strings[37];
            if (null != rule_array_length) {
                s3 = hdump.encodeBuffer(rule_array_length);
            }
            String s4 = strings[37];
            if (null != D3_PKT) {
                s4 = hdump.encodeBuffer(D3_PKT);
            }
            String s5 = strings[37];
            if (null != L9_PKT) {
                s5 = hdump.encodeBuffer(L9_PKT);
            }
            String s6 = strings[37];
            if (null != D8_PKT) {
                s6 = hdump.encodeBuffer(D8_PKT);
            }
            String s7 = strings[37];
            if (null != D7_PKT) {
                s7 = hdump.encodeBuffer(D7_PKT);
            }
            String s8 = strings[37];
            if (null != D8_8_PKT) {
                s8 = hdump.encodeBuffer(D8_8_PKT);
            }
            String s9 = new StringBuilder().append(strings[75]).append(L1.getValue()).append(strings[65]).append(L3.getValue()).append(strings[17]).append(s1).append(strings[5]).append(s2).append(strings[64]).append(L5.getValue()).append(strings[36]).append(s3).append(strings[52]).append(s4).append(strings[74]).append(L6_PKT.getValue()).append(strings[4]).append(s5).append(strings[2]).append(s6).append(strings[69]).append(L7_9_PKT.getValue()).append(strings[72]).append(s7).append(strings[14]).append(s8).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[6], s9);
        }
        hikm.CSNBKTB(L1, L3, L6, D3, clear_key, rule_array, L5, rule_array_length, D3_PKT, L6_PKT, L8_PKT, L9_PKT, D8_PKT, D9_PKT, L7_9_PKT, D7_PKT, D8_8_PKT);
        if (null != debug) {
        	debug.text(Debug.TYPE_FINE, debugClassName, strings[6], strings[79] + L1.getValue() + strings[67] + L3.getValue());
        }
        
        if (null != debug) {
        	String s1 = strings[37];
            if (null != clear_key) {
                s1 = hdump.encodeBuffer(clear_key);
            }
            String s =  new StringBuilder().append(strings[57]).append(L1.getValue()).append(strings[65]).append(L3.getValue()).append(strings[17]).append(s1).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[6], s);
        }
        if (0 != L1.getValue()) {
            if (null != debug) {
            	debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[6], strings[56] + L1.getValue() + strings[25] + L3.getValue());
            	debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            }
            throw new JCECCARuntimeException(1, strings[13], strings[41] + L1.getValue() + strings[0] + L3.getValue(), L1.getValue(), L3.getValue());
        }
        if (null != debug) {
        	String s1 = strings[37];
            if (null != clear_key) {
                s1 = hdump.encodeBuffer(clear_key);
            }
            String s2 = new StringBuilder().append('\n').append(s1).append('\n').toString();
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6], s2);
        }
        return clear_key;
    }

	// Decodes the string table from two blocks of length-prefixed chunks.
	static {
		String[] strarr = new String[82];
		
		int idx = 0;
		String words = "";
		int length = words.length();
		char delimiter = '\f';
		int key = 84;
		boolean secondBlock = false;
		int current = -1;
		
		while(true) {
			 if (words.isEmpty()) break;
			 current++;
			 String word = words.substring(current, current + delimiter);
			 
			 char[] chars = word.toCharArray();
			 int length1 = chars.length;
			 int ii = 0;
			 do {
				  int mask;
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
			 strarr[idx++] = new String(chars).intern();
			 
			 current += delimiter;
			 if (current < length) {
				 delimiter = words.charAt(current);
				 continue;
			 }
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
        debug = Debug.getInstance(strings[22]);
        debugClassName = strings[51];
	}
}
