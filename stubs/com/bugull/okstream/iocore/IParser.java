// Stand-in for the okstream serial library (not served by any registry): turns the bytes of one read into frames.
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.util.List;

public interface IParser {
    /** Frames complete after these bytes; a partial frame is kept for the next read. */
    List<SerialData> parse(byte[] bytes, int length);
}
