// Stand-in for the okstream serial library (not served by any registry): what can be written to a port.
package com.bugull.okstream.iocore;

public interface ISendable {
    byte[] toBytes();
}
