/*
 * Accepts a PAC buffer's bytes and stores none of them.
 */
package dk.melnovex.spnego.asn1;

class PacClientInfo {
    
    PacClientInfo(byte[] data) {
    }
}
