/*
 * Tests the MJPEG parser and AES decoding on their own, with no activity. The parser reads Server
 * streams with and without per-part Content-Length, and also a server that ends the stream right
 * after its headers. AES.decryptString must undo Server.encrypt.
 */
package com.norsano.randomcams;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import standin.Server;

public class PartsTest extends StandInTest {
    @Test
    public void parserGivesFramesWithAndWithoutContentLength() throws Exception {
        // camera 1's stream parts carry Content-Length, camera 2's do not
        for (long id : new long[] {1, 2}) {
            // A CopyOnWriteArrayList lets the list be read here while the listener adds to it.
            List<Bitmap> frames = new CopyOnWriteArrayList<>();
            MjpegStreamParser parser = new MjpegStreamParser();
            parser.setHandlerListener(new MjpegStreamParserListener() {
                public void onNextFrame(Bitmap bmp) {
                    frames.add(bmp);
                }

                public void onFrameProgress(int percent) {
                }

                public void onFrameError() {
                }
            });
            parser.setSource("http://api.webcams.example/stream/" + id);
            parser.start();
            // Three frames show that parsing repeats. Each frame must match the width and height
            // columns of that camera's row.
            waitFor(() -> frames.size() >= 3);
            parser.stop();
            String[] row = serverCamera(id);
            for (Bitmap frame : frames) {
                assertEquals(Integer.parseInt(row[5]), frame.getWidth());
                assertEquals(Integer.parseInt(row[6]), frame.getHeight());
            }
        }
    }

    @Test
    public void parserReportsAnErrorAndStopsWhenTheServerEndsTheStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This handler sends multipart headers with no body and closes, so the parser meets the
        // end of the stream at once.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            ex.sendResponseHeaders(200, 0);
            ex.close();
        });
        server.start();
        AtomicInteger errors = new AtomicInteger();
        MjpegStreamParser parser = new MjpegStreamParser();
        parser.setHandlerListener(new MjpegStreamParserListener() {
            public void onNextFrame(Bitmap bmp) {
            }

            public void onFrameProgress(int percent) {
            }

            public void onFrameError() {
                errors.incrementAndGet();
            }
        });
        parser.setSource("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            parser.start();
            // Exactly one error report and isRunning false: the parser stops itself once the
            // stream ends.
            waitFor(() -> errors.get() == 1 && !parser.isRunning);
        } finally {
            // stop in finally also runs after a timeout, and server.stop(0) releases the port
            // without delay.
            parser.stop();
            server.stop(0);
        }
    }

    @Test
    public void aesDropsTheZeroPadding() throws Exception {
        // Server.encrypt pads with zeros, and decryptString must strip them so the JSON comes back
        // unchanged.
        assertEquals("{\"items\":[]}", AES.decryptString(Server.encrypt("{\"items\":[]}")));
    }
}
