/*
 * An empty package-private interface declaring no constants or methods.
 */
package com.ibm.crypto.hdwrCCA.provider;

interface DESConstants {
}
