// Stand-in for the okserial library (not served by any registry): one serial port, opened by its device
// path as a file; a reader thread hands what it reads to the parser and each frame to the listener.
package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SerialConnectionManager {
    public interface OnReceiveListener {
        void onReceive(SerialConnectionManager manager, SerialData data);
    }

    private final FileChannel in;
    private final FileChannel out;

    public SerialConnectionManager(String path, IParser parser, OnReceiveListener listener) throws IOException {
        in = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        out = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE);
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                // A channel closed from another thread ends a blocked read.
                while (in.read(buffer) >= 0) {
                    for (SerialData data : parser.parse(buffer.array(), buffer.position())) {
                        listener.onReceive(this, data);
                    }
                    buffer.clear();
                }
            } catch (IOException e) {
                if (in.isOpen()) e.printStackTrace();
            }
        }, "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ISendable sendable) {
        try {
            out.write(ByteBuffer.wrap(sendable.toBytes()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
