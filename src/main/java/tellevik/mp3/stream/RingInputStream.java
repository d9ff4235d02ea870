/*
 * Implements an InputStream over a fixed-size circular byte array. write() appends at index out
 * and read(), skip() and read(byte[]...) consume from index in, each wrapping to the start of the
 * array at its end. available() is the distance from in to out around the ring. mark() and reset()
 * save and restore only the read index, and drop() empties the ring by zeroing all three indices.
 */
package tellevik.mp3.stream;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
* Ringbuffer: InputStream over a fixed-size circular byte buffer that is filled by write()
* and supports mark() and reset().
*/

public class RingInputStream extends InputStream {
    private byte[] buf = null;
    /**
     * in is the next index to read and out the next to write; when they are equal the ring holds
     * no unread bytes.
     */
    private int in, out, mark;
    
    public RingInputStream(int buf_size) {
	buf = new byte[buf_size];
	drop();
    }
    
    public void drop() {
	in = 0;
	out = 0;
	mark = 0;
    }

    public void write(byte[] b, int off, int len) {
    	int old_out = out;

    	out += len;
    	// With buf length 10, out 8 and len 5, out becomes 13 and then 3, so 2 bytes go to indices
    	// 8..9 and the remaining 3 to 0..2.
    	if (out < buf.length) {
    		ByteBuffer.wrap(buf, old_out, len).put(ByteBuffer.wrap(b, off, len));
    	} else {
    		out -= buf.length;
    		ByteBuffer.wrap(buf, old_out, len - out).put(ByteBuffer.wrap(b, off, len - out));
    		ByteBuffer.wrap(buf, 0, out).put(ByteBuffer.wrap(b, off + len - out, out));
    	}
    }

    public int read() {
	if (available() == 0)
	    return -1;
	if (in == buf.length)
	    in = 0;
	return buf[in++] & 0xFF;
	
    }
    
    public int available() {
	int av = out - in;
	// The write index may have wrapped behind the read index, e.g. out 2, in 8, length 10 gives -6
	// + 10 = 4 unread bytes.
	if (av < 0) av += buf.length;
	return av;
    }
    
    public synchronized void mark(int readlimit) {
	mark = in;
    }
    public synchronized void reset() {
	in = mark;
    }
    public boolean markSupported() {
	return true;
    }
    
    public long skip(long n) {
	if (n > available()) n = available();
	in += n;
	if (in >= buf.length) in -= buf.length;
	return n;
    }
    
    public int read(byte[] b) {
	return read(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len) {
    	if (len > available()) len = available();
    	// Returns -1 whenever nothing is unread, even when the caller asked for 0 bytes.
    	if (len == 0) return -1;
    
    	int old_in = in;

    	in += len;
    	if (in < buf.length) {
    		ByteBuffer.wrap(b, off, len).put(ByteBuffer.wrap(buf, old_in, len));
    	} else {
    		in -= buf.length;
    		ByteBuffer.wrap(b, off, len - in).put(ByteBuffer.wrap(buf, old_in, len - in));
    		ByteBuffer.wrap(b, off + len - in, in).put(ByteBuffer.wrap(buf, 0, in));
    	}

    	return len;
    }

}
