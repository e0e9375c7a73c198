/*
 * Reads a multipart HTTP stream of JPEG frames on its own thread, cuts it into parts at the
 * boundary taken from the response's Content-Type header, and passes each decoded Bitmap to a
 * MjpegStreamParserListener. setSource and setHandlerListener are called before start, which runs
 * run on a new thread; stop ends the loop, closes the stream and clears the parse state. run first
 * connects and extracts the boundary. It then loops over reads, feeding every byte through a state
 * machine kept in fields: match the boundary, collect the part headers up to a blank line, then
 * collect the body either by Content-Length or by searching for the next boundary. Progress,
 * frames and errors all go through the listener, and each catch ends in stop.
 */
package com.norsano.randomcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class MjpegStreamParser implements Runnable {
    private static final String TAG = "___MjpegStreamParser";
    private String mjpegUrl;
    /**
     * Worker thread executing run; set by start and cleared by stop.
     */
    private Thread thread;
    /**
     * Loop flag for the worker; start sets it before the thread exists, stop clears it, and the
     * read loops test it between reads and between bytes.
     */
    public boolean isRunning = false;
    /**
     * Buffered body of the HTTP response, opened in run and closed by stop.
     */
    DataInputStream dataInputStream;

    /**
     * Blank line that ends a part's header block; headersComparePos counts how much of it has been
     * matched.
     */
    private final byte[] HEADERS_END_MARKER = { /* 0x0D */ 13, /* 0x0A */ 10, /* 0x0D */ 13, /* 0x0A */ 10 };

    MjpegStreamParserListener handlerListener;

    /**
     * Part delimiter that run derives from the response's Content-Type header, e.g.
     * "--myboundary".
     */
    String boundary;

    /**
     * Bytes of boundary matched so far; it equals boundary.length() once the delimiter has been
     * seen and the parser is in the part headers or body.
     */
    int boundaryComparePos = 0;
    /**
     * Bytes of HEADERS_END_MARKER matched in a row; reaching 4 means the part headers are complete
     * and the body follows.
     */
    int headersComparePos = 0;

    /**
     * Raw part-header bytes, parsed with Properties once the blank line arrives.
     */
    ByteArrayOutputStream headerData = new ByteArrayOutputStream();
    /**
     * Body bytes of the current frame, decoded into a Bitmap when the frame is complete.
     */
    ByteArrayOutputStream contentData = new ByteArrayOutputStream();
    String contentType = "";
    /**
     * Content-Length of the current part, or 0 when the part gives none and its body must be ended
     * by searching for the next boundary.
     */
    int contentLength = 0;
    /**
     * Running average of frame sizes, used only for the progress percentage; the per-frame resets
     * keep it and only stop clears it.
     */
    int frameLength = 0;

    /**
     * run reads this address, so it has to be set before start.
     */
    void setSource(String url) {
        this.mjpegUrl = url;
    }

    void setHandlerListener(MjpegStreamParserListener listener) {
        this.handlerListener = listener;
    }

    /**
     * isRunning is set before the thread starts so that run's loop does not exit at once.
     */
    void start() {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called by outside code and by run itself from each of its catch blocks.
     */
    void stop() {
        isRunning = false;

        // The stream is closed before the thread is interrupted and joined; a failure to close is
        // only logged.
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        if (thread != null) {
            // When stop runs inside the worker's own error handling, interrupt sets the current
            // thread's flag, so join throws InterruptedException at once and it is ignored; from
            // another thread join waits up to one second for the worker to end.
            try {
                thread.interrupt();
                thread.join(1000);
            } catch (Exception ignored) {

            } finally {
                thread = null;
            }
        }

        // Clearing the parse state lets a later start begin with a fresh boundary search; boundary
        // itself is recomputed by run.
        boundaryComparePos = 0;
        headersComparePos = 0;
        headerData.reset();
        contentData.reset();
        contentType = "";
        contentLength = 0;
        frameLength = 0;
    }

    @Override
    public void run() {
        try {
            // The listener sees 0 percent before any network work starts.
            if (handlerListener != null)
                handlerListener.onFrameProgress(0);

            URL url = new URL(mjpegUrl);

            HttpURLConnection urlConnection;

            // For https the connection gets MainActivity's hostname verifier after
            // MainActivity.useDefaultTrust() runs; other schemes use the plain connection.
            if (url.getProtocol().toLowerCase().equals("https")) {
                MainActivity.useDefaultTrust();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(MainActivity.HOSTNAME_VERIFIER);
                urlConnection = https;
            } else
                urlConnection = (HttpURLConnection) url.openConnection();

            // The no-cache headers ask caches between client and server not to answer with a
            // stored response.
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Pragma", "no-cache");

            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Reads go through a 4096-byte buffer, while the parser below works in chunks of 2048.
            dataInputStream = new DataInputStream(new BufferedInputStream(urlConnection.getInputStream(), 4096));

            // Scans the response headers for Content-Type. Values of a header listed several times
            // are joined with commas, and the entry with a null key, which HttpURLConnection uses
            // for the status line, is passed over by the null check.
            for (Map.Entry<String, List<String>> entries : urlConnection.getHeaderFields().entrySet()) {
                String values = "";
                for (String value : entries.getValue()) {
                    if (values.length() > 0)
                        values += ",";
                    values += value;
                }

                String key = entries.getKey();

                if (key != null && key.toLowerCase().equals("content-type")) {
                    // Normalising "boundary =" lets a single indexOf find both spellings.
                    if (values != null)
                        values = values.replace("boundary =", "boundary=");

                    int pos = values.indexOf("boundary=");

                    if (pos != -1) {
                        // Example: for multipart/x-mixed-replace;boundary="myboundary" this gives
                        // "\"myboundary\"". Splitting on quotes yields "" and "myboundary", the
                        // first non-empty piece is taken, and boundary becomes "--myboundary".
                        boundary = values.substring(pos + "boundary=".length());

                        String[] split = boundary.split("\"");

                        for (int j = 0; j < split.length; j++) {
                            if (split[j].length() > 0) {
                                boundary = "--" + split[j];
                                break;
                            }
                        }

                        // A value that already starts with -- would give ----myboundary;
                        // collapsing ---- brings it back to --myboundary.
                        if (boundary != null)
                            boundary = boundary.replace("----", "--");
                    }

                    // A Content-Type without a usable boundary is handled like a connection
                    // failure: the generic catch reports an error and stops.
                    if (boundary == null || boundary.length() == 0)
                        throw new Exception();

                    // Only the first Content-Type entry is used.
                    break;
                }

            }

        } catch (InterruptedIOException e) {
            // A timeout or interrupted connection is reported without logging, unlike the generic
            // catch below.
            if (handlerListener != null)
                handlerListener.onFrameError();
            stop();
            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            if (handlerListener != null)
                handlerListener.onFrameError();
            stop();
            return;
        }

        // Each pass reads until the end of the stream or a stop; any error ends it because stop
        // clears isRunning.
        while (isRunning) {
            try {
                // Count of bytes carried over from the previous read that sit at the start of
                // buffer; the next read is placed after them.
                int readDataOverload = 0;
                byte[] buffer = new byte[2048];
                int readData = 0;

                // read returns only the newly read count; the carried bytes are added to readData
                // inside the byte loop below.
                while (-1 != (readData = dataInputStream.read(buffer, readDataOverload, buffer.length - readDataOverload))) {
                    if (!isRunning) break;

                    boolean searchedBoundary = false;

                    if (handlerListener != null) {
                        if (frameLength > 0 && contentData.size() > 0) {
                            // Example: with frameLength 20000 and 5000 bytes collected this
                            // reports ceil(100.0 / 20000 * 5000) = 25; a frame larger than the
                            // average can report more than 100.
                            handlerListener.onFrameProgress((int) Math.ceil((100.0 / frameLength) * contentData.size()));
                        } else {
                            handlerListener.onFrameProgress(0);
                        }
                    }

                    // Each branch below handles the byte at i. Branches that consume several
                    // bytes, or that must look at the byte at i again, use continue to skip the
                    // final i++.
                    int i = 0;
                    while (i < readData && isRunning) {
                        // bytes kept from the previous read sit before the newly read ones
                        if (readDataOverload > 0) {
                            readData += readDataOverload;
                            readDataOverload = 0;
                        }

                        // The match position advances on each byte equal to the next boundary byte
                        // and is not reset by other bytes, which fall through to the header branch
                        // and are stored in headerData.
                        if (boundaryComparePos < boundary.length() && (buffer[i] == boundary.getBytes()[boundaryComparePos])) {
                            boundaryComparePos++;
                        } else if (boundaryComparePos == boundary.length() && headersComparePos < HEADERS_END_MARKER.length && (buffer[i] == HEADERS_END_MARKER[headersComparePos])) {
                            // Once the boundary is matched, CR and LF bytes that continue the
                            // blank-line marker are kept in headerData so that Properties sees the
                            // line ends.
                            headerData.write(buffer, i, 1);
                            headersComparePos++;

                            // With the header block complete, Properties.load splits a line such
                            // as Content-Type: image/jpeg at the colon into key Content-Type and
                            // value image/jpeg; key case is ignored when matching.
                            if (headersComparePos == HEADERS_END_MARKER.length) {
                                ByteArrayInputStream headerIn = new ByteArrayInputStream(headerData.toByteArray());
                                Properties headerProps = new Properties();
                                headerProps.load(headerIn);

                                Set<String> keys = headerProps.stringPropertyNames();

                                Iterator<String> iterator = keys.iterator();

                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = headerProps.getProperty(key);

                                    if (key.toLowerCase().equals("content-type")) {
                                        contentType = value;
                                    } else if (key.toLowerCase().equals("content-length")) {
                                        // A non-numeric length throws NumberFormatException, which
                                        // the generic catch logs before reporting an error and
                                        // stopping.
                                        contentLength = Integer.parseInt(value);

                                        if (contentLength > 0) {
                                            // Example: an average of 20000 and a new length of
                                            // 24000 give (20000 + 24000) / 2 = 22000.
                                            if (frameLength == 0)
                                                frameLength = contentLength;
                                            else
                                                frameLength = (frameLength + contentLength) / 2;
                                        }
                                    }
                                }
                            }
                        } else if (headersComparePos < HEADERS_END_MARKER.length) {
                            // Any other header byte is stored and restarts the marker match, so
                            // the single CR LF at the end of a header line never completes it.
                            headerData.write(buffer, i, 1);
                            headersComparePos = 0;
                        } else if (contentLength > 0) {
                            // Content-Length mode copies whichever is smaller, the bytes left in
                            // the buffer or the bytes the frame still needs. Example: length 10000
                            // with 9000 held, readData 2048 and i 500 give bufferLeft 1548 and
                            // contentLeft 1000, so 1000 bytes are copied and i moves to 1500.
                            int bufferLeft = readData - i;
                            int contentLeft = contentLength - contentData.size();

                            if (contentData.size() < contentLength) {
                                if (bufferLeft <= contentLeft) {
                                    contentData.write(buffer, i, bufferLeft);
                                    i += bufferLeft;
                                } else {
                                    contentData.write(buffer, i, contentLeft);
                                    i += contentLeft;
                                }
                                continue;
                            } else if (contentLeft == 0) {
                                // The frame is decoded only when the byte after it is examined,
                                // which may be the first byte of the next read; that byte is not
                                // consumed and is matched again as the start of the next boundary.
                                Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(contentData.toByteArray()));

                                // A body that BitmapFactory cannot decode gives null and is
                                // dropped without an error callback.
                                if (handlerListener != null && bm != null) {
                                    handlerListener.onNextFrame(bm);
                                }

                                // Reset for the next part; frameLength is kept so that progress
                                // stays averaged across frames.
                                boundaryComparePos = 0;
                                headersComparePos = 0;
                                headerData.reset();
                                contentData.reset();
                                contentType = "";
                                contentLength = 0;
                                continue;
                            }
                        } else {
                            // the tail may hold the start of the next boundary, so keep it for the next read
                            if (readData - i <= boundary.length()) {
                                // Search mode without a Content-Length. Example: with readData
                                // 2048, i 2040 and a boundary of length 12, the last 8 bytes move
                                // to buffer[0..7], readDataOverload becomes 8, and the next read
                                // fills buffer from index 8.
                                readDataOverload = readData - i;
                                for (int z = 0; z < readDataOverload; z++) {
                                    buffer[z] = buffer[i + z];
                                }
                                i = readData;
                                continue;
                            }

                            // Scans the rest of this read once for the whole boundary; after a
                            // mismatch the match starts over at the next byte.
                            if (!searchedBoundary) {
                                searchedBoundary = true;
                                int boundaryPos = 0;

                                for (int j = i; j < readData; j++) {
                                    if (boundaryPos < boundary.length() && buffer[j] == boundary.getBytes()[boundaryPos]) {
                                        boundaryPos++;

                                        if (boundaryPos == boundary.length()) {
                                            // The content is everything from i up to the
                                            // boundary's first byte. Example: with i 0 and a
                                            // 12-byte boundary ending at j 511, the boundary
                                            // starts at 500, so 511 - 0 - 12 + 1 = 500 bytes are
                                            // written.
                                            int readDataContent = j - i - boundary.length() + 1;
                                            contentData.write(buffer, i, readDataContent);

                                            Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(contentData.toByteArray()));

                                            if (handlerListener != null && bm != null) {
                                                handlerListener.onNextFrame(bm);
                                            }

                                            // Without a Content-Length the collected size feeds
                                            // the progress average instead.
                                            if (frameLength == 0)
                                                frameLength = contentData.size();
                                            else
                                                frameLength = (frameLength + contentData.size()) / 2;

                                            boundaryComparePos = 0;
                                            headersComparePos = 0;
                                            headerData.reset();
                                            contentData.reset();
                                            contentType = "";
                                            contentLength = 0;

                                            // i goes back to the boundary's first byte so the
                                            // boundary branch matches it again and the next part's
                                            // headers are parsed.
                                            i = j - boundary.length() + 1;
                                            // a later frame in this read is searched for again
                                            searchedBoundary = false;
                                            break;
                                        }
                                    } else {
                                        boundaryPos = 0;
                                    }
                                }
                                // If the scan found no boundary, the next pass takes the branch
                                // below because searchedBoundary is set.
                                continue;
                            } else {
                                // With no boundary in this read, all but the last
                                // boundary.length() bytes go to the frame. The next pass carries
                                // those last bytes forward, since they may begin a boundary split
                                // across reads. Example: readData 2048, i 0 and length 12 write
                                // 2036 bytes.
                                int readDataContent = readData - i - boundary.length();
                                contentData.write(buffer, i, readDataContent);
                                i += readDataContent;
                                continue;
                            }
                        }
                        // Single-byte branches, for boundary and header bytes, advance here.
                        i++;
                    }
                }
                // the server ended the stream
                if (readData == -1)
                    throw new IOException("end of stream");
            } catch (SocketException e) {
                // Socket failures, other I/O failures and the end of the stream all report an
                // error and stop without logging; because stop clears isRunning, the outer loop
                // ends.
                if (handlerListener != null)
                    handlerListener.onFrameError();
                stop();
            } catch (IOException e) {
                if (handlerListener != null)
                    handlerListener.onFrameError();
                stop();
            } catch (Exception e) {
                // Anything else, such as a malformed Content-Length, is logged before the same
                // error handling.
                Log.e(TAG, "Exception", e);
                if (handlerListener != null)
                    handlerListener.onFrameError();
                stop();
            }
        }
    }
}
