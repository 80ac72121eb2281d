// Stand-in for the ksoap2 library: only the members this app calls.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public SoapEnvelope(int version) {
    }
}
