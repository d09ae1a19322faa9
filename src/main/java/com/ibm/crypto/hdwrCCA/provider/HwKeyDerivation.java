/*
 * Derives DES, DESede and AES secret keys, and a raw session token, from a key agreement that the
 * card performs between this party's private key token and the other party's public key token. For
 * a secret key, buildKeyTemplate first has the card build a 64-byte key token with CSNBKTB.
 * computeKeyBlock then hands that token to CSNDEDHJ as the output buffer, together with both key
 * tokens and the shared info. The bytes that come back are turned into a key object by a
 * SecretKeyFactory. All methods share static trace state set once in the static initializer, and
 * they overwrite the private key token and the shared info with the value 32 after use.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * An unconstructible private internal utility class intended to encapsulate
 * the details of the key derivation operation into a simple method call.  The
 * actual key derivation is performed by the hardware security module (HSM),
 * and this class simply manages the interface between that card and the
 * originating system.
 */
final class HwKeyDerivation
{
    /**
     * Key lengths without parity bits. computeKeyBlock swaps a requested length that equals one of
     * these for the matching length with parity below, so 56 becomes 64 and 112 becomes 128 before
     * the card is called.
     */
    private static final int DES_KEY_BITS = 56;
    private static final int DESEDE_KEY_BITS = 112;
    /**
     * Lengths that include one parity bit per byte: 8 bytes for single DES and 16 bytes for
     * double-length DESede.
     */
    private static final int DES_KEY_BITS_WITH_PARITY = 64;
    private static final int DESEDE_KEY_BITS_WITH_PARITY = 128;

    /**
     * Set only by the static initializer. Every trace call in this class is guarded by a null
     * check on this field, so a null value turns all tracing off.
     */
    private static Debug debug;
    private static String className;
    /**
     * Created only when debug is non-null, and used only inside blocks guarded by that same check,
     * so it is never dereferenced while tracing is off.
     */
    private static HexDumpEncoder hexEncoder;
    /**
     * Table of 121 entries filled once by the static initializer. Every trace message, exception
     * message, algorithm and provider name, charset name and card rule keyword in this class is
     * read from it by index.
     */
    private static final String[] STRINGS;

    static {
        // The highest index read anywhere in this class is 120, so the array size covers every
        // lookup. Both loops below append to it through the shared count.
        String[] decoded = new String[121];
        int count = 0;

        // Every chunk after the first one is preceded by a character holding its length.
        String encoded = "";
        // The loop pre-increments position, so the first chunk starts at index 0. After a chunk,
        // position lands on the length character that precedes the next chunk, and the next
        // increment steps past it. For example, with the first length of 8, the chunk is 0..7,
        // position becomes 8, the character at 8 gives the next length, and the next chunk starts
        // at 9.
        int encodedLength = encoded.length();
        int chunkLength = 8;
        int position = -1;
        while (true) {
            if (encoded.isEmpty()) break;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            // Each chunk is decoded with key 12 in this block and stored at the next free index,
            // so entry order follows chunk order.
            decoded[count++] = decodeString(chunk, 12);
            position += chunkLength;
            // Stops once the position passes the end of the data, so a chunk that ends exactly at
            // the end of the data is the last one read.
            if (position >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }

        // Second block, with the same chunk-and-length layout. Its first chunk is 23 characters
        // and it uses key 56. Its entries continue after the first block's because count is not
        // reset.
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = 23;
        position = -1;
        while (true) {
            if (encoded.isEmpty()) break;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            decoded[count++] = decodeString(chunk, 56);
            position += chunkLength;
            if (position >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }

        // The table must be complete before these lookups, so the assignments to debug, className
        // and hexEncoder come after both loops.
        STRINGS = decoded;
        debug = Debug.getInstance(STRINGS[91]);
        className = STRINGS[35];
        hexEncoder = debug != null? new HexDumpEncoder() : null;
    }

    /**
     * All entry points are static, and this private constructor keeps the class from being
     * instantiated.
     */
    private HwKeyDerivation () {}

    /**
     * Transforms each character in place by XOR with key XOR a mask that cycles every 7 positions.
     * For example, index 9 gives 9 % 7 = 2, which selects mask 91. The do-while body runs before
     * the length test, so the chunk must hold at least one character. Interning makes equal
     * entries share one String instance.
     */
    private static String decodeString (String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 244;
                    break;
                case 1:
                    mask = 244;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 72;
                    break;
                case 4:
                    mask = 122;
                    break;
                case 5:
                    mask = 92;
                    break;
                default:
                    mask = 168;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Performs the hardware-specific key derivation routine designed to derive
     * a DES key from the agreement between the two parties.
     * 
     * @param publicKey      The public key of the party with which we will agree upon a
     *                       secret.
     * @param privateKey     The private (hw) key used by this party to request agreement.
     * @param sharedInfo     The shared information used in the derivation; its contents
     *                       are overwritten afterwards.
     * @return               The derived DES key.
     * @exception            InvalidKeyException if no valid key can be generated from the derived key
     */
    static SecretKey deriveDesKey (ECPublicKey publicKey, ECPrivateHWKey privateKey, byte[] sharedInfo) throws InvalidKeyException {
        // The entry trace records all three arguments, including the shared info before
        // computeKeyBlock overwrites it.
        if (debug != null) {
            Object[] objectArray = {publicKey,privateKey,sharedInfo};
            debug.entry(Debug.TYPE_PUBLIC,className,STRINGS[105],objectArray);
        }
        // The template is built for 56 bits. The key length given to the card is raised to 64
        // inside computeKeyBlock, because 56 equals DES_KEY_BITS.
        byte[] desKeyTemplate = buildKeyTemplate(KeyAgreementUtils.SecretKeyAlgorithm.DES,DES_KEY_BITS);
        // Returns the card's output trimmed to the length the card reported. The caller's
        // sharedInfo array holds only the value 32 afterwards.
        byte[] desKey = computeKeyBlock(KeyAgreementUtils.SecretKeyAlgorithm.DES,publicKey,privateKey,desKeyTemplate,DES_KEY_BITS,sharedInfo);
        SecretKey result = null;
        SecretKeyFactory secretKeyFactory;
        try {
            // A missing provider or algorithm is rethrown as an unchecked RuntimeException with
            // the cause attached. This leaves InvalidKeyException as the only checked exception
            // the method declares.
            secretKeyFactory = SecretKeyFactory.getInstance(STRINGS[72],STRINGS[89]);
        }
        catch (NoSuchProviderException e) {
            RuntimeException rte = new RuntimeException(STRINGS[99],e);
            if (debug != null) {
                // Trace order on every failure path in this class is the cause, then the wrapper,
                // then the exit, and only then the throw.
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[105]);
            }
            throw rte;
        }
        catch (NoSuchAlgorithmException e) {
            RuntimeException rte = new RuntimeException(STRINGS[4],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[105]);
            }
            throw rte;
        }
        // The key spec is built from the derived token bytes plus a second argument from the
        // table, which is shared with the DESede and AES paths.
        DESKeySpec keySpec = new DESKeySpec(desKey,STRINGS[69]);
        try {
            // The cast assumes the factory returns a DESKey. Any other SecretKey type would raise
            // ClassCastException here, outside the InvalidKeySpecException handler.
            result = (DESKey)secretKeyFactory.generateSecret(keySpec);
        }
        catch (InvalidKeySpecException e) {
            // A spec the factory rejects is reported as InvalidKeyException, the checked exception
            // declared by this method, with the original exception as its cause.
            InvalidKeyException ike = new InvalidKeyException(STRINGS[117],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[105],ike);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[105]);
            }
            throw ike;
        } 
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[105],result);
        return result;
    }

    /**
     * Performs the hardware-specific key derivation routine designed to derive
     * a DESede key from the agreement between the two parties.
     * 
     * @param publicKey      The public key of the party with which we will agree upon a
     *                       secret.
     * @param privateKey     The private (hw) key used by this party to request agreement.
     * @param keyBits        The requested key length in bits.
     * @param sharedInfo     The shared information used in the derivation; its contents
     *                       are overwritten afterwards.
     * @return               The derived DESede key.
     * @exception            InvalidKeyException if no valid key can be generated from the derived key
     */
    static SecretKey deriveDesEdeKey (ECPublicKey publicKey, ECPrivateHWKey privateKey, int keyBits, byte[] sharedInfo) throws InvalidKeyException {
        if (debug != null) {
            // keyBits is boxed only so that the trace can log it alongside the other arguments.
            Object[] objectArray = {publicKey,privateKey,new Integer(keyBits),sharedInfo};
            debug.entry(Debug.TYPE_PUBLIC,className,STRINGS[61],objectArray);
        }
        // keyBits goes to the template unchanged. Only a value of exactly 112 is raised to 128 in
        // computeKeyBlock; for example, 168 is passed to the card as 168.
        byte[] desEdeKeyTemplate = buildKeyTemplate(KeyAgreementUtils.SecretKeyAlgorithm.DESEDE,keyBits);
        byte[] desEdeKey = computeKeyBlock(KeyAgreementUtils.SecretKeyAlgorithm.DESEDE,publicKey,privateKey,desEdeKeyTemplate,keyBits,sharedInfo);
        SecretKey result = null;
        SecretKeyFactory secretKeyFactory;
        try {
            // Uses a different algorithm name from the DES path but the same provider, so the
            // missing-provider message is shared with the other two methods.
            secretKeyFactory = SecretKeyFactory.getInstance(STRINGS[112],STRINGS[89]);
        }
        catch (NoSuchProviderException e) {
            RuntimeException rte = new RuntimeException(STRINGS[99],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[61]);
            }
            throw rte;
        }
        catch (NoSuchAlgorithmException e) {
            RuntimeException rte = new RuntimeException(STRINGS[79],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[61]);
            }
            throw rte;
        }
        // Same construction as the DES path, with DESedeKeySpec and DESedeKey in place of their
        // DES counterparts.
        DESedeKeySpec keySpec = new DESedeKeySpec(desEdeKey,STRINGS[69]);
        try {
            result = (DESedeKey)secretKeyFactory.generateSecret(keySpec);
        }
        catch (InvalidKeySpecException e) {
            InvalidKeyException ike = new InvalidKeyException(STRINGS[87],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[61],ike);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[61]);
            }
            throw ike;
        } 
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[61],result);
        return result;
    }

    /**
     * Performs the hardware-specific key derivation routine designed to derive
     * an AES key from the agreement between the two parties.
     * 
     * @param publicKey        The public key of the party with which we will agree upon a
     *                         secret.
     * @param privateKey       The private (hw) key used by this party to request agreement.
     * @param aesKeyLengthBits The requested key length in bits.
     * @param sharedInfo       The shared information used in the derivation; its contents
     *                         are overwritten afterwards.
     * @return                 The derived AES key.
     * @exception              InvalidKeyException if no valid key can be generated from the derived key
     */
    static SecretKey deriveAesKey (ECPublicKey publicKey, ECPrivateHWKey privateKey, int aesKeyLengthBits, byte[] sharedInfo) throws InvalidKeyException {
        if (debug != null) {
            // aesKeyLengthBits is boxed only for the trace record.
            Object[] objectArray = {publicKey,privateKey,new Integer(aesKeyLengthBits),sharedInfo};
            debug.entry(Debug.TYPE_PUBLIC,className,STRINGS[8],objectArray);
        }
        // The length selects the template rule: 192 and 256 each have their own rule text. Every
        // other value, such as 128, falls to the default rule.
        byte[] aesKeyTemplate = buildKeyTemplate(KeyAgreementUtils.SecretKeyAlgorithm.AES,aesKeyLengthBits);
        // The AES path gets the non-DES rule text in computeKeyBlock, and its bit length is never
        // adjusted for parity.
        byte[] aesKey = computeKeyBlock(KeyAgreementUtils.SecretKeyAlgorithm.AES,publicKey,privateKey,aesKeyTemplate,aesKeyLengthBits,sharedInfo);
        SecretKey result = null;
        SecretKeyFactory secretKeyFactory;
        try {
            // The algorithm name comes from the table, while the provider name is the same one the
            // DES and DESede paths use.
            secretKeyFactory = SecretKeyFactory.getInstance(STRINGS[22],STRINGS[89]);
        }
        catch (NoSuchProviderException e) {
            RuntimeException rte = new RuntimeException(STRINGS[99],e);
            if (debug != null) { 
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[8]);
            }
            throw rte;
        }
        catch (NoSuchAlgorithmException e) {
            RuntimeException rte = new RuntimeException(STRINGS[74],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],rte);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[8]);
            }
            throw rte;
        }
        AESKeySpec keySpec = new AESKeySpec(aesKey,STRINGS[69]);
        try {
            // The factory result is cast to AESKey; any other SecretKey type would raise
            // ClassCastException outside the handler below.
            result = (AESKey)secretKeyFactory.generateSecret(keySpec);
        }
        catch (InvalidKeySpecException e) {
            InvalidKeyException ike = new InvalidKeyException(STRINGS[49],e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],e);
                debug.exception(Debug.TYPE_PUBLIC,className,STRINGS[8],ike);
                debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[8]);
            }
            throw ike;
        } 
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[8],result);
        return result;
    }

    /**
     * Runs the Diffie Hellman service on the card with the two key tokens and
     * returns the key token it produces.
     * 
     * @param publicKey   The public key sent by the other party.
     * @param privateKey  The private key associated with this party.
     * @return            The resulting key token.
     */
    static byte[] deriveSessionToken (ECPublicKey publicKey, ECPrivateHWKey privateKey) {
        // Unlike the key derivation methods, this one needs no template. It calls the card service
        // directly with a fixed rule.
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,className,STRINGS[80],publicKey,privateKey);
        byte[] publicKeyToken = publicKey.getToken();
        
        byte[] privateKeyToken = null;
        // An external key token, when the key has one, takes precedence over the regular token.
        // computeKeyBlock applies the same choice.
        byte[] externalKeyToken = privateKey.getExternalKeyToken();
        if (externalKeyToken == null) {
            privateKeyToken = privateKey.getToken();
        }
        else {
            privateKeyToken = externalKeyToken;
        }
        
        byte[] result = null;
        // Shared info is empty here, so the card receives a length of zero for it, and the caller
        // supplies none.
        byte[] defaultSharedInfo = new byte[0];
        // A zero-filled 256-byte output buffer. runDiffieHellman trims it to the length the card
        // reports, and if the card reports zero, the full 256 bytes come back.
        byte[] diffieHellmanResultKey = new byte[256];
        // A requested key bit length of zero, with a rule count of 1, because only one rule
        // keyword is passed.
        hikmNativeInteger keyBitLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
        byte[] rule = new String(STRINGS[41]).getBytes(StandardCharsets.ISO_8859_1);
        result = runDiffieHellman(
          rule,
          ruleArrayCount,
          privateKeyToken,
          publicKeyToken,
          defaultSharedInfo,
          keyBitLength,
          diffieHellmanResultKey);
        // Overwrites the token array obtained above with the value 32. This runs only when
        // runDiffieHellman returns normally.
        fillBytes(privateKeyToken,(byte) 32);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,className,STRINGS[80],result);
        return result;
    }

    private static byte[] buildKeyTemplate (KeyAgreementUtils.SecretKeyAlgorithm algorithm, int keyBits) {
        // 8192L is the trace level used by every private helper in this class, while the public
        // methods use Debug.TYPE_PUBLIC.
        if (debug != null) debug.entry(8192L,className,STRINGS[40],algorithm,new Integer(keyBits));
        // A zero-filled 64-byte buffer that buildKeyToken clones and hands to the card, so this
        // array itself is not changed. keyValue stays empty, so the template carries no key
        // material.
        byte[] keyTemplate = new byte[64];
        byte[] keyValue = new byte[0];
        byte[] keyType;
        byte[] ruleArray;
        byte[] reserved1;
        hikmNativeInteger keyTemplateBuildRuleArrayCount;

        try {
          // DES and DESede use the same key type name and differ only in rule text. Every branch
          // passes a rule count of 3.
          if (algorithm == KeyAgreementUtils.SecretKeyAlgorithm.DES) {
            String keyTypeName = new String(STRINGS[52]);
            if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[42] + keyTypeName + "");
            // The charset name comes from the table, and an unknown name raises
            // UnsupportedEncodingException, which the catch below wraps.
            keyType = keyTypeName.getBytes(STRINGS[10]);
            String ruleArrayText = new String(STRINGS[100]);
            if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[76] + ruleArrayText + "");
            ruleArray = ruleArrayText.getBytes(STRINGS[10]);
            keyTemplateBuildRuleArrayCount = new hikmNativeInteger(3);
            reserved1 = new byte[0];
         }

            else if (algorithm == KeyAgreementUtils.SecretKeyAlgorithm.DESEDE) {
              String keyTypeName = new String(STRINGS[52]);
              if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[42] + keyTypeName + "");
              keyType = keyTypeName.getBytes(STRINGS[10]);
              String ruleArrayText = new String(STRINGS[55]);
              if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[76] + ruleArrayText + "");
              ruleArray = ruleArrayText.getBytes(STRINGS[10]);
              keyTemplateBuildRuleArrayCount = new hikmNativeInteger(3);
              reserved1 = new byte[0];
         }

            else if (algorithm == KeyAgreementUtils.SecretKeyAlgorithm.AES) {
              String keyTypeName = new String(STRINGS[0]);
              if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[42] + keyTypeName + "");
              keyType = keyTypeName.getBytes(STRINGS[10]);
              String ruleArrayText;
              // Only 192 and 256 have their own rule text; any other length, including 128 or an
              // invalid value, gets the default rule.
              switch (keyBits) {
                case 192:
                  ruleArrayText = new String(STRINGS[53]);
                  break;
                case 256:
                  ruleArrayText = new String(STRINGS[75]);
                  break;
                default:
                  ruleArrayText = new String(STRINGS[92]);
                  break;
              }
              if (debug != null) debug.text(8192L,className,STRINGS[40],STRINGS[76] + ruleArrayText + "");
              ruleArray = ruleArrayText.getBytes(STRINGS[10]);
              keyTemplateBuildRuleArrayCount = new hikmNativeInteger(3);
              // Only the AES branch passes an 8-byte zeroed reserved field; the DES and DESede
              // branches pass an empty one.
              reserved1 = new byte[8];
         } else {
            // An algorithm outside the three handled ones raises an unchecked exception. It is
            // thrown inside the try, but the catch below handles only
            // UnsupportedEncodingException, so this exception propagates unchanged.
            RuntimeException rte = new RuntimeException(STRINGS[48]);
                if (debug != null) {
                    debug.exception(8192L,className,STRINGS[40],rte);
                    debug.exit(8192L,className,STRINGS[40]);
                }
                throw rte;
            }
        } 
        catch (UnsupportedEncodingException e) {
          RuntimeException rte = new RuntimeException(STRINGS[96],e);
                if (debug != null) {
                    debug.exception(8192L,className,STRINGS[40],rte);
                    debug.exit(8192L,className,STRINGS[40]);
                }
                throw rte;
        }
        
        // Replaces the local buffer with the token the card filled in, which is a clone of the
        // buffer passed in.
        keyTemplate = buildKeyToken(
          keyTemplate,
          keyType,
          ruleArray,
          keyTemplateBuildRuleArrayCount,
          keyValue,
          reserved1);
        if (debug != null) debug.exit(8192L,className,STRINGS[40],keyTemplate);
        return keyTemplate;
    }

    /**
     * Returns the card's derived key token, trimmed to the length the card reports. The caller's
     * sharedInfo array is overwritten with 32 after the call, and so is the private key token
     * array read from the key.
     */
    private static byte[] computeKeyBlock (KeyAgreementUtils.SecretKeyAlgorithm algorithm, ECPublicKey publicKey, ECPrivateHWKey privateKey, byte[] keyTemplate, int keyBits, byte[] sharedInfo) {
        if (debug != null) {
            Object[] objectArray = {algorithm,publicKey,privateKey,keyTemplate,new Integer(keyBits),sharedInfo};
            debug.entry(8192L,className,STRINGS[39],objectArray);
        }
        Charset characterSet = StandardCharsets.ISO_8859_1;
        byte[] publicKeyToken = publicKey.getToken();
        // An alias, not a copy, of the caller's array. The fill after the card call therefore
        // clears the caller's shared info.
        byte[] sharedKeyInfo = sharedInfo;
        byte[] rule = null; 

        byte[] privateKeyToken = null;
        byte[] externalKeyToken = privateKey.getExternalKeyToken();
        if (externalKeyToken == null) {
            privateKeyToken = privateKey.getToken();
        }
        else {
            privateKeyToken = externalKeyToken;
        }

        // Starts at 0 but is always set to 2 after the switch, whatever branch is taken.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
        hikmNativeInteger keyBitLength = new hikmNativeInteger(keyBits);

        // DES and DESede key lengths are passed on including their parity bits
        switch (algorithm) {
          case DES:
            // Only an exact match is converted. For example, DES with 56 becomes 64, while DES
            // with 64 is already passed as 64.
            if (keyBits == DES_KEY_BITS) {
              keyBitLength.setValue(DES_KEY_BITS_WITH_PARITY);
            }
            // DES and DESede share the same rule text, and every other algorithm, which in
            // practice is AES, uses a second rule.
            rule = new String(STRINGS[46]).getBytes(characterSet);
            break;
          case DESEDE:
            if (keyBits == DESEDE_KEY_BITS) {
              keyBitLength.setValue(DESEDE_KEY_BITS_WITH_PARITY);
            }
            rule = new String(STRINGS[46]).getBytes(characterSet);
            break;
          default:
            rule = new String(STRINGS[81]).getBytes(characterSet);
            break;
        }
        ruleArrayCount.setValue(2);
        if (debug != null) debug.text(8192L,className,STRINGS[39],STRINGS[73] + new String(rule,characterSet));

        byte[] result = null;
        // The template serves as the output buffer. runDiffieHellman clones it before the call, so
        // the template array itself is not written to.
        byte[] diffieHellmanResultKey = keyTemplate;
            
        result = runDiffieHellman(
          rule,
          ruleArrayCount,
          privateKeyToken,
          publicKeyToken, 
          sharedKeyInfo,
          keyBitLength,
          diffieHellmanResultKey);
        // Runs only after runDiffieHellman returns normally. If that call throws, the fills on
        // this and the next line are skipped.
        fillBytes(privateKeyToken,(byte) 32);
        fillBytes(sharedKeyInfo,(byte) 32);
        if (debug != null) debug.exit(8192L,className,STRINGS[39],result);
        return result;
    }

    /**
     * Wraps the card's CSNBKTB key token build service. Every parameter the caller does not set is
     * passed as zero or an empty array. The method returns the card-updated copy of keyToken, or
     * throws if the card reports a nonzero result code.
     */
    private static byte[] buildKeyToken (byte[] keyToken,
                                            byte[] keyType,
                                            byte[] ruleArray,
                                            hikmNativeInteger ruleArrayCount,
                                            byte[] keyValue,
                                            byte[] reserved1) {
    if (debug != null) {
      Object[] objectArray = {keyToken,keyType,ruleArray,ruleArrayCount,keyValue,reserved1};
      debug.entry(8192L,className,STRINGS[59],objectArray);
    }
    // A new card interface object is created for each call, so no card state is shared between
    // calls.
    HIKM cryptoCard = new HIKM();

    hikmNativeInteger resultCode = new hikmNativeInteger(0); 
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength1 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength2 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength3 = new hikmNativeInteger(0);
        
    byte[] exitData = new byte[0];
    byte[] controlVector = new byte[0];
    byte[] reserved2 = new byte[0];
    byte[] reserved3 = new byte[0];
    byte[] masterKeyVerificationPattern = new byte[0];
        
    // The card writes into the buffers passed to it, so these clones keep the caller's arrays
    // unchanged. keyValue and reserved1 are passed through without cloning.
    keyToken = keyToken.clone();
    keyType = keyType.clone();
    ruleArray = ruleArray.clone();
        
    // At the finest level, every argument is dumped as hex before the call and again after it, so
    // that changes made by the card can be compared.
    if (null != debug) {
      String debugMessage;
      debugMessage = new StringBuilder().append(STRINGS[109]).append(resultCode.getValue())
        .append(STRINGS[25]).append(reasonCode.getValue())
        .append(STRINGS[29]).append(exitDataLength.getValue())
        .append(STRINGS[38]).append("\n" + hexEncoder.encodeBuffer(exitData))
        .append(STRINGS[28]).append("\n" + hexEncoder.encodeBuffer(keyToken))
        .append(STRINGS[18]).append("\n" + hexEncoder.encodeBuffer(keyType))
        .append(STRINGS[33]).append(ruleArrayCount.getValue())
        .append(STRINGS[95]).append("\n" + hexEncoder.encodeBuffer(ruleArray))
        .append(STRINGS[56]).append(hexEncoder.encodeBuffer(keyValue))
        .append(STRINGS[118]).append(reservedLength1.getValue())
        .append(STRINGS[15]).append(reservedLength2.getValue())
        .append(STRINGS[84]).append(hexEncoder.encodeBuffer(reserved1))
        .append(STRINGS[60]).append(hexEncoder.encodeBuffer(controlVector))
        .append(STRINGS[90]).append(hexEncoder.encodeBuffer(reserved2))
        .append(STRINGS[37]).append(reservedLength3.getValue())
        .append(STRINGS[6]).append(hexEncoder.encodeBuffer(reserved3))
        .append(STRINGS[27]).append("\n" + hexEncoder.encodeBuffer(masterKeyVerificationPattern))
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST,className,STRINGS[59],debugMessage);
    }
    try {
      // The result and reason codes are in/out holders that the service sets. They are read after
      // the call, not returned.
      cryptoCard.CSNBKTB(resultCode, reasonCode, exitDataLength, exitData, keyToken, keyType, ruleArrayCount, ruleArray, keyValue, reservedLength1, reservedLength2, reserved1, controlVector, reserved2, reservedLength3, reserved3, masterKeyVerificationPattern);
    }
    catch (IllegalArgumentException e) {
        // An argument rejected by the native interface becomes an unchecked exception whose
        // message appends the original exception's text, with that exception kept as the cause.
        RuntimeException rte = new RuntimeException(STRINGS[120] + e, e);
        if (debug != null) {
            debug.exception(8192L,className,STRINGS[59],e);
            debug.exception(8192L,className,STRINGS[59],rte);
            debug.exit(8192L,className,STRINGS[59]);
        }
        throw rte;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE,className,STRINGS[59],STRINGS[119] + resultCode.getValue() + STRINGS[97] + reasonCode.getValue());
    }
    if (null != debug) {
      String debugMessage;
      debugMessage = new StringBuilder().append(STRINGS[30]).append(resultCode.getValue())
        .append(STRINGS[7]).append(reasonCode.getValue())
        .append(STRINGS[14]).append(exitDataLength.getValue())
        .append(STRINGS[63]).append("\n" + hexEncoder.encodeBuffer(exitData))
        .append(STRINGS[85]).append("\n" + hexEncoder.encodeBuffer(keyToken))
        .append(STRINGS[5]).append("\n" + hexEncoder.encodeBuffer(keyType))
        .append(STRINGS[77]).append(ruleArrayCount.getValue())
        .append(STRINGS[71]).append("\n" + hexEncoder.encodeBuffer(ruleArray))
        .append(STRINGS[31]).append(hexEncoder.encodeBuffer(keyValue))
        .append(STRINGS[62]).append(reservedLength1.getValue())
        .append(STRINGS[116]).append(reservedLength2.getValue())
        .append(STRINGS[3]).append(hexEncoder.encodeBuffer(reserved1))
        .append(STRINGS[86]).append(hexEncoder.encodeBuffer(controlVector))
        .append(STRINGS[16]).append(hexEncoder.encodeBuffer(reserved2))
        .append(STRINGS[58]).append(reservedLength3.getValue())
        .append(STRINGS[12]).append(hexEncoder.encodeBuffer(reserved3))
        .append(STRINGS[94]).append("\n" + hexEncoder.encodeBuffer(masterKeyVerificationPattern))
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST,className,STRINGS[59],debugMessage);
    }
    // Any nonzero result code is a failure. The check comes after both traces, so a failed call is
    // still fully logged, and the exception carries both codes.
    if (resultCode.getValue() != 0) {
      JCECCARuntimeException jccert = new JCECCARuntimeException(1,
                                                    STRINGS[78],
                                                    STRINGS[98] + resultCode.getValue() + STRINGS[70] + reasonCode.getValue(),
                                                    resultCode.getValue(),
                                                    reasonCode.getValue());
      if (debug != null) {
        debug.exception(8192L,className,STRINGS[59],jccert);
        debug.exit(8192L,className,STRINGS[59]);
      }
      throw jccert;
    }
    
    if (debug != null) debug.exit(8192L,className,STRINGS[59],keyToken);
    return keyToken;
  }

    /**
     * Wraps the card's CSNDEDHJ key agreement service with eight empty reserved fields. It returns
     * a new array holding only as many bytes of the output buffer as the card reports, and it
     * wipes the cloned private token on success.
     */
    private static byte[] runDiffieHellman (byte[] ruleArray,
                                            hikmNativeInteger ruleArrayCount,
                                            byte[] ownPrivateKeyToken,
                                            byte[] otherPartyPublicKeyToken,
                                            byte[] sharedInfo, 
                                            hikmNativeInteger keyBitLength,
                                            byte[] diffieHellmanResultKey) {
      if (debug != null) {
        Object[] objectArray = {ruleArray,ruleArrayCount,ownPrivateKeyToken,otherPartyPublicKeyToken,sharedInfo,keyBitLength,diffieHellmanResultKey};
        debug.entry(8192L,className,STRINGS[17],objectArray);
      }
    HIKM cryptoCard = new HIKM();

    hikmNativeInteger resultCode = new hikmNativeInteger(0); 
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength1 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength2 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength3 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength4 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength5 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength6 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength7 = new hikmNativeInteger(0);
    hikmNativeInteger reservedLength8 = new hikmNativeInteger(0);

    byte[] exitData = new byte[0];
    byte[] reserved1 = new byte[0];
    byte[] reserved2 = new byte[0];
    byte[] reserved3 = new byte[0];
    byte[] reserved4 = new byte[0];
    byte[] reserved5 = new byte[0];
    byte[] reserved6 = new byte[0];
    byte[] reserved7 = new byte[0];
    byte[] reserved8 = new byte[0];
        
    // Lengths are taken from the caller's arrays before cloning. The clones have the same length,
    // so the values still match what is passed to the card.
    hikmNativeInteger privateKeyTokenLengthValue = new hikmNativeInteger(ownPrivateKeyToken.length);
    hikmNativeInteger publicKeyTokenLengthValue = new hikmNativeInteger(otherPartyPublicKeyToken.length);
    hikmNativeInteger sharedInfoLengthValue = new hikmNativeInteger(sharedInfo.length);
    hikmNativeInteger diffieHellmanResultKeyLength = new hikmNativeInteger(diffieHellmanResultKey.length); 
            
    // The rule, private token and output buffer are cloned so that the card's writes and the later
    // fill affect only local copies. The public token and shared info are passed as given.
    ruleArray = ruleArray.clone();
    ownPrivateKeyToken = ownPrivateKeyToken.clone();
    diffieHellmanResultKey = diffieHellmanResultKey.clone();

    if (null != debug) {
      String debugMessage;
      debugMessage = new StringBuilder().append(STRINGS[88]).append(resultCode.getValue())
        .append(STRINGS[9]).append(reasonCode.getValue())
        .append(STRINGS[45]).append(exitDataLength.getValue())
        .append(STRINGS[26]).append("\n" + hexEncoder.encodeBuffer(exitData))
        .append(STRINGS[23]).append(ruleArrayCount.getValue())
        .append(STRINGS[107]).append("\n" + hexEncoder.encodeBuffer(ruleArray))
        .append(STRINGS[104]).append(privateKeyTokenLengthValue.getValue())
        .append(STRINGS[51]).append("\n" + hexEncoder.encodeBuffer(ownPrivateKeyToken))
        .append(STRINGS[20]).append(reservedLength1.getValue())
        .append(STRINGS[54]).append("\n" + hexEncoder.encodeBuffer(reserved1))
        .append(STRINGS[43]).append(publicKeyTokenLengthValue.getValue())
        .append(STRINGS[24]).append("\n" + hexEncoder.encodeBuffer(otherPartyPublicKeyToken))
        .append(STRINGS[115]).append(reservedLength2.getValue())
        .append(STRINGS[34]).append("\n" + hexEncoder.encodeBuffer(reserved2))
        .append(STRINGS[44]).append(sharedInfoLengthValue.getValue())
        .append(STRINGS[108]).append("\n" + hexEncoder.encodeBuffer(sharedInfo))
        .append(STRINGS[36]).append(keyBitLength.getValue())
        .append(STRINGS[50]).append(reservedLength3.getValue())
        .append(STRINGS[106]).append("\n" + hexEncoder.encodeBuffer(reserved3))
        .append(STRINGS[19]).append(reservedLength4.getValue())
        .append(STRINGS[68]).append("\n" + hexEncoder.encodeBuffer(reserved4))
        .append(STRINGS[2]).append(reservedLength5.getValue())
        .append(STRINGS[93]).append("\n" + hexEncoder.encodeBuffer(reserved5))
        .append(STRINGS[66]).append(reservedLength6.getValue())
        .append(STRINGS[13]).append("\n" + hexEncoder.encodeBuffer(reserved6))
        .append(STRINGS[101]).append(reservedLength7.getValue())
        .append(STRINGS[21]).append("\n" + hexEncoder.encodeBuffer(reserved7))
        .append(STRINGS[82]).append(reservedLength8.getValue())
        .append(STRINGS[83]).append("\n" + hexEncoder.encodeBuffer(reserved8))
        .append(STRINGS[1]).append(diffieHellmanResultKeyLength.getValue())
        .append(STRINGS[114]).append("\n" + hexEncoder.encodeBuffer(diffieHellmanResultKey))
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST,className,STRINGS[17],debugMessage);
    }
    try {
      // The length holder for the output buffer goes in as the buffer size, and its value after
      // the call is read as the number of valid bytes.
      cryptoCard.CSNDEDHJ(resultCode, reasonCode, exitDataLength, exitData, ruleArrayCount,
            ruleArray, privateKeyTokenLengthValue, ownPrivateKeyToken, reservedLength1, reserved1,
            publicKeyTokenLengthValue, otherPartyPublicKeyToken, reservedLength2, reserved2,
            sharedInfoLengthValue, sharedInfo, keyBitLength, reservedLength3, reserved3,
            reservedLength4, reserved4, reservedLength5, reserved5, reservedLength6, reserved6,
            reservedLength7, reserved7, reservedLength8, reserved8, diffieHellmanResultKeyLength,
            diffieHellmanResultKey);
    }
    catch (IllegalArgumentException e) {
        RuntimeException rte = new RuntimeException(STRINGS[67] + e, e);
        if (debug != null) {
            debug.exception(8192L,className,STRINGS[17],e);
            debug.exception(8192L,className,STRINGS[17],rte);
            debug.exit(8192L,className,STRINGS[17]);
        }
        throw rte;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE,className,STRINGS[17],STRINGS[103] + resultCode.getValue() + STRINGS[97] + reasonCode.getValue());
    }

    // Trimming happens before the result code check, so the after-call trace shows only the valid
    // bytes. For example, if the card leaves the length at 24 in a 64-byte buffer, a 24-byte array
    // is returned and the 64-byte clone is filled with 32.
    byte[] actualDiffieHellmanResultKey = resizeKeyBytes(diffieHellmanResultKey, diffieHellmanResultKeyLength.getValue());
    if (null != debug) {
      String debugMessage;
      debugMessage = new StringBuilder().append(STRINGS[47]).append(resultCode.getValue())
        .append(STRINGS[9]).append(reasonCode.getValue())
        .append(STRINGS[45]).append(exitDataLength.getValue())
        .append(STRINGS[26]).append("\n" + hexEncoder.encodeBuffer(exitData))
        .append(STRINGS[23]).append(ruleArrayCount.getValue())
        .append(STRINGS[107]).append("\n" + hexEncoder.encodeBuffer(ruleArray))
        .append(STRINGS[104]).append(privateKeyTokenLengthValue.getValue())
        .append(STRINGS[51]).append("\n" + hexEncoder.encodeBuffer(ownPrivateKeyToken))
        .append(STRINGS[20]).append(reservedLength1.getValue())
        .append(STRINGS[54]).append("\n" + hexEncoder.encodeBuffer(reserved1))
        .append(STRINGS[43]).append(publicKeyTokenLengthValue.getValue())
        .append(STRINGS[24]).append("\n" + hexEncoder.encodeBuffer(otherPartyPublicKeyToken))
        .append(STRINGS[115]).append(reservedLength2.getValue())
        .append(STRINGS[34]).append("\n" + hexEncoder.encodeBuffer(reserved2))
        .append(STRINGS[44]).append(sharedInfoLengthValue.getValue())
        .append(STRINGS[108]).append("\n" + hexEncoder.encodeBuffer(sharedInfo))
        .append(STRINGS[36]).append(keyBitLength.getValue())
        .append(STRINGS[50]).append(reservedLength3.getValue())
        .append(STRINGS[106]).append("\n" + hexEncoder.encodeBuffer(reserved3))
        .append(STRINGS[19]).append(reservedLength4.getValue())
        .append(STRINGS[68]).append("\n" + hexEncoder.encodeBuffer(reserved4))
        .append(STRINGS[2]).append(reservedLength5.getValue())
        .append(STRINGS[93]).append("\n" + hexEncoder.encodeBuffer(reserved5))
        .append(STRINGS[66]).append(reservedLength6.getValue())
        .append(STRINGS[13]).append("\n" + hexEncoder.encodeBuffer(reserved6))
        .append(STRINGS[101]).append(reservedLength7.getValue())
        .append(STRINGS[21]).append("\n" + hexEncoder.encodeBuffer(reserved7))
        .append(STRINGS[82]).append(reservedLength8.getValue())
        .append(STRINGS[83]).append("\n" + hexEncoder.encodeBuffer(reserved8))
        .append(STRINGS[1]).append(diffieHellmanResultKeyLength.getValue())
        .append(STRINGS[114]).append("\n" + hexEncoder.encodeBuffer(actualDiffieHellmanResultKey))
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST,className,STRINGS[17],debugMessage);
    }
    // A nonzero result code raises the card exception after the trace, so the private token clone
    // is not wiped on this path.
    if (resultCode.getValue() != 0) {
      JCECCARuntimeException jccert = new JCECCARuntimeException(1,
                                                    STRINGS[57],
                                                    STRINGS[11] + resultCode.getValue() + STRINGS[70] + reasonCode.getValue(),
                                                    resultCode.getValue(),
                                                    reasonCode.getValue()); 
      if (debug != null) {
        debug.exception(8192L,className,STRINGS[17],jccert);
        debug.exit(8192L,className,STRINGS[17]);
      }
      throw jccert;
    }
    // Wipes only the local clone of the private token. The caller's own token array is filled
    // separately by deriveSessionToken or computeKeyBlock.
    fillBytes(ownPrivateKeyToken,(byte) 32);
    if (debug != null) debug.exit(8192L,className,STRINGS[17],actualDiffieHellmanResultKey);
    return actualDiffieHellmanResultKey;
    }
    
     /**
      * Accepts sizes from 0 up to the array length. Zero returns the same array untouched and
      * unwiped. Any other valid size returns a new array holding the first desiredSize bytes and
      * fills the source with 32. A negative size or one larger than the array raises a
      * RuntimeException whose message holds both lengths.
      */
     private static byte[] resizeKeyBytes(byte[] keyToResize, int desiredSize) {
    if (debug != null) {
      Object[] objectArray = {keyToResize,new Integer(desiredSize)};
      debug.entry(8192L,className,STRINGS[32],objectArray);
    }
    byte[] result = null;
    if (desiredSize > keyToResize.length || desiredSize < 0) {
      RuntimeException rte = new RuntimeException(STRINGS[110] + keyToResize.length + STRINGS[113] + desiredSize);
      if (debug != null) {
        debug.exception(8192L,className,STRINGS[32],rte);
        debug.exit(8192L,className,STRINGS[32]);
      }
      throw rte;
    }
    else if (desiredSize == 0) {
      result = keyToResize;
      if (debug != null) {
        debug.text(8192L,className,STRINGS[32],STRINGS[64]);
        debug.exit(8192L,className,STRINGS[32],result);
      }
    }
    else {
      result = new byte[desiredSize];
      if (debug != null) debug.text(8192L,className,STRINGS[32],STRINGS[102] + keyToResize.length);
      // The copy must happen before the fill on the next step, which overwrites the source in
      // place.
      System.arraycopy(keyToResize, 0, result, 0, desiredSize);
      if (debug != null) debug.text(8192L,className,STRINGS[32],STRINGS[65] + result.length);
      fillBytes(keyToResize,(byte) 32);
      if (debug != null) debug.exit(8192L,className,STRINGS[32],result);
    }
    return result;
    }

    /**
     * Overwrites every element in place. An empty array is left as it is, and a null array would
     * raise NullPointerException at the length check.
     */
    private static void fillBytes (byte[] toFill, byte fillValue) {
        if (debug != null) {
            // The fill value is boxed only so the trace can record it.
            Object[] objectArray = {toFill,new Byte(fillValue)};
            debug.entry(8192L,className,STRINGS[111],objectArray);
        }
        for (int index = 0; index < toFill.length; index++) {
            toFill[index] = fillValue;
        }
        if (debug != null) debug.exit(8192L,className,STRINGS[111]);
    }

}
