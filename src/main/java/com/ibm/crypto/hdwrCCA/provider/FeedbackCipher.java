package com.ibm.crypto.hdwrCCA.provider;

/**
 * Declares one method, getFeedback, which returns a String.
 */
interface FeedbackCipher {

    String getFeedback();
}
