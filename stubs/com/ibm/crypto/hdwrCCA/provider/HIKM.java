// Stand-in for the crypto card and its native library: every verb answers return code 0, reason code 0.
// Random and key-generate verbs give bytes from java.security.SecureRandom, hash verbs the digest of the message part,
// token verbs the key bytes they were given. It holds no keys, so it writes no signature, no shared secret and
// reads back no key record.
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class HIKM implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final SecureRandom random = new SecureRandom();

    public HIKM()
    {
    }

    public void SetupCardInformation(HardwareCapabilities capabilities, byte[] cardInfo)
    {
    }

    public void CSFIQF(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger replyLength,
            byte[] reply, hikmNativeInteger reservedLength, byte[] reserved)
    {
        done(returnCode, reasonCode);
        replyLength.setValue(0);
    }

    public void CSNBRNGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, byte[] ruleArray, byte[] randomNumber)
    {
        // Fills the whole randomNumber array and ignores ruleArray, so a request for ODD or EVEN
        // parity gets plain random bytes; the CCA random number generate verb sets the requested
        // parity in each byte.
        random.nextBytes(randomNumber);
        done(returnCode, reasonCode);
    }

    public void CSNBRNGLJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger reservedLength,
            byte[] reserved, hikmNativeInteger randomNumberLength, byte[] randomNumber)
    {
        byte[] bytes = new byte[Math.min(randomNumberLength.getValue(), randomNumber.length)];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, randomNumber, 0, bytes.length);
        randomNumberLength.setValue(bytes.length);
        done(returnCode, reasonCode);
    }

    public void CSNBOWHJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger messageLength,
            byte[] message, hikmNativeInteger chainingVectorLength, byte[] chainingVector,
            hikmNativeInteger hashLength, byte[] hash)
    {
        // Ignores ruleArray and the chaining vector and picks the digest from hash.length alone
        // (20, 28, 32 or 48 bytes, otherwise SHA-512), hashing each call as a whole message. The
        // CCA one-way hash verb instead takes its method and its FIRST, MIDDLE, LAST or ONLY
        // chaining from the rule array.
        hashLength.setValue(hash(message, messageLength.getValue(), hash));
        done(returnCode, reasonCode);
    }

    public void KXMDSHA(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger messageLength, byte[] message, byte[] chainingVector, byte[] hash)
    {
        hash(message, messageLength.getValue(), hash);
        done(returnCode, reasonCode);
    }

    public void KXMDSHA224(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger messageLength, byte[] message, byte[] chainingVector, byte[] hash)
    {
        KXMDSHA(returnCode, reasonCode, ruleArrayCount, ruleArray, messageLength, message, chainingVector, hash);
    }

    public void KXMDSHA256(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger messageLength, byte[] message, byte[] chainingVector, byte[] hash)
    {
        KXMDSHA(returnCode, reasonCode, ruleArrayCount, ruleArray, messageLength, message, chainingVector, hash);
    }

    public void KXMDSHA384(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger messageLength, byte[] message, byte[] chainingVector, byte[] hash)
    {
        KXMDSHA(returnCode, reasonCode, ruleArrayCount, ruleArray, messageLength, message, chainingVector, hash);
    }

    public void KXMDSHA512(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger messageLength, byte[] message, byte[] chainingVector, byte[] hash)
    {
        KXMDSHA(returnCode, reasonCode, ruleArrayCount, ruleArray, messageLength, message, chainingVector, hash);
    }

    public void CSNBKGNJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, byte[] keyForm, byte[] keyLength, byte[] keyType, byte[] keyType2,
            byte[] kekIdentifier1, byte[] kekIdentifier2, byte[] keyIdentifier1, byte[] keyIdentifier2)
    {
        random.nextBytes(keyIdentifier1);
        done(returnCode, reasonCode);
    }

    public void CSNBKTB(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, byte[] keyToken, byte[] keyType, hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            byte[] keyValue, hikmNativeInteger reserved1Length, hikmNativeInteger reserved2Length, byte[] reserved1,
            byte[] controlVector, byte[] reserved2, hikmNativeInteger reserved3Length, byte[] reserved3,
            byte[] masterKeyVerificationPattern)
    {
        System.arraycopy(keyValue, 0, keyToken, 0, Math.min(keyValue.length, keyToken.length));
        done(returnCode, reasonCode);
    }

    public void CSNBKRCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, byte[] keyLabel)
    {
        done(returnCode, reasonCode);
    }

    public void CSNBKRWJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, byte[] keyToken, byte[] keyLabel)
    {
        done(returnCode, reasonCode);
    }

    public void CSNBKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, byte[] keyLabel)
    {
        done(returnCode, reasonCode);
    }

    public void CSNDKRCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, byte[] keyLabel,
            hikmNativeInteger keyTokenLength, byte[] keyToken)
    {
        done(returnCode, reasonCode);
    }

    public void CSNDPKGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger regenerationDataLength, byte[] regenerationData, hikmNativeInteger skeletonKeyLength,
            byte[] skeletonKey, byte[] transportKey, hikmNativeInteger generatedKeyLength, byte[] generatedKey)
    {
        byte[] bytes = new byte[Math.min(skeletonKeyLength.getValue(), generatedKey.length)];
        random.nextBytes(bytes);
        generatedKeyLength.setValue(copy(bytes, bytes.length, generatedKey));
        done(returnCode, reasonCode);
    }

    public void CSNDPKIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger sourceKeyLength,
            byte[] sourceKey, byte[] importerKey, hikmNativeInteger targetKeyLength, byte[] targetKey)
    {
        targetKeyLength.setValue(copy(sourceKey, sourceKeyLength.getValue(), targetKey));
        done(returnCode, reasonCode);
    }

    public void CSNDKRRJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, byte[] keyLabel,
            hikmNativeInteger keyTokenLength, byte[] keyToken)
    {
        keyTokenLength.setValue(0);
        done(returnCode, reasonCode);
    }

    public void CSNDKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, byte[] keyLabel)
    {
        done(returnCode, reasonCode);
    }

    public void CSNDPKBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger keyValueLength,
            byte[] keyValue, hikmNativeInteger privateKeyNameLength, byte[] privateKeyName,
            hikmNativeInteger userDefinedLength, byte[] userDefined, hikmNativeInteger keyDerivationLength,
            byte[] keyDerivation, hikmNativeInteger reserved3Length, byte[] reserved3,
            hikmNativeInteger reserved4Length, byte[] reserved4, hikmNativeInteger reserved5Length, byte[] reserved5,
            hikmNativeInteger keyTokenLength, byte[] keyToken)
    {
        keyTokenLength.setValue(copy(keyValue, keyValueLength.getValue(), keyToken));
        done(returnCode, reasonCode);
    }

    public void CSNDPKXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger sourceKeyLength,
            byte[] sourceKey, hikmNativeInteger targetKeyLength, byte[] targetKey)
    {
        targetKeyLength.setValue(copy(sourceKey, sourceKeyLength.getValue(), targetKey));
        done(returnCode, reasonCode);
    }

    public void CSNDDSGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger privateKeyLength,
            byte[] privateKey, hikmNativeInteger hashLength, byte[] hash, hikmNativeInteger signatureFieldLength,
            hikmNativeInteger signatureBitLength, byte[] signatureField)
    {
        signatureFieldLength.setValue(0);
        signatureBitLength.setValue(0);
        done(returnCode, reasonCode);
    }

    public void CSNDDSVJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger publicKeyLength,
            byte[] publicKey, hikmNativeInteger hashLength, byte[] hash, hikmNativeInteger signatureFieldLength,
            byte[] signatureField)
    {
        // Answers 0 whatever the signature is, so every verification passes, whereas the card
        // gives a nonzero return code for a signature that does not match.
        done(returnCode, reasonCode);
    }

    public void CSNDEDHJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength,
            byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger privateKeyLength, byte[] privateKey, hikmNativeInteger reserved1Length, byte[] reserved1,
            hikmNativeInteger publicKeyLength, byte[] publicKey, hikmNativeInteger reserved2Length, byte[] reserved2,
            hikmNativeInteger sharedInfoLength, byte[] sharedInfo, hikmNativeInteger keyBitLength,
            hikmNativeInteger reserved3Length, byte[] reserved3, hikmNativeInteger reserved4Length, byte[] reserved4,
            hikmNativeInteger reserved5Length, byte[] reserved5, hikmNativeInteger reserved6Length, byte[] reserved6,
            hikmNativeInteger reserved7Length, byte[] reserved7, hikmNativeInteger reserved8Length, byte[] reserved8,
            hikmNativeInteger outputKeyLength, byte[] outputKey)
    {
        outputKeyLength.setValue(0);
        done(returnCode, reasonCode);
    }

    private static void done(hikmNativeInteger returnCode, hikmNativeInteger reasonCode)
    {
        returnCode.setValue(0);
        reasonCode.setValue(0);
    }

    private static int copy(byte[] source, int length, byte[] target)
    {
        int n = Math.min(Math.min(length, source.length), target.length);
        System.arraycopy(source, 0, target, 0, n);
        return n;
    }

    private static int hash(byte[] message, int length, byte[] hash)
    {
        String algorithm;
        switch (hash.length)
        {
        case 20: algorithm = "SHA-1"; break;
        case 28: algorithm = "SHA-224"; break;
        case 32: algorithm = "SHA-256"; break;
        case 48: algorithm = "SHA-384"; break;
        default: algorithm = "SHA-512"; break;
        }
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm, "SUN");
            md.update(message, 0, length);
            return copy(md.digest(), hash.length, hash);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
