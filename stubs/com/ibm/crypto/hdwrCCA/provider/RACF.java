// Stand-in for the host's security server (RACF) and the key rings it keeps, which these machines lack.
// It answers from key rings held in memory by user id and ring name; the password is not checked.
// A ring it does not hold gives return code 12, which the caller reads as a ring with no entries.
package com.ibm.crypto.hdwrCCA.provider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class RACF
{
    private static final int RING_NOT_FOUND = 12;

    private static final Map<String, Hashtable<String, RACFObject>> rings = new HashMap<>();

    private Hashtable<String, RACFObject> records = new Hashtable<>();

    public RACF()
    {
    }

    public void setDebug(boolean on)
    {
    }

    public int getRecords(String userid, String ringName, String password)
    {
        Hashtable<String, RACFObject> ring = rings.get(userid + '/' + ringName);
        if(ring == null)
        {
            records = new Hashtable<>();
            return RING_NOT_FOUND;
        }
        records = new Hashtable<>(ring);
        return 0;
    }

    public Hashtable<String, RACFObject> getRACFHashtable()
    {
        return records;
    }
}
