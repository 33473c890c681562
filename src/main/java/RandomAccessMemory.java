import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * This Class should never be used as a convential
 * RandomAccessFile Implementation. It is only good
 * the usage intended. This class was designed to
 * suit the needs and implementation of this particular
 * application. This class will only do writing to the
 * pos index of init with writeBytes(byte[] b)
 * and the rest all reading. Any other implementation
 * of this class will cause unexpected results.
 */
public class RandomAccessMemory implements RandomAccess {

    private byte[] buf;
    private int size;
    private int pos;
    final boolean LOG = false;

    /**
     * Loads the whole index file into memory, leaving one fifth of
     * its size as extra room for writes. Writes past that room
     * enlarge the buffer.
     */
    public RandomAccessMemory(String indexFile)
            throws IOException {
        RandomAccessFile jdx = new RandomAccessFile(indexFile, "r");
        try {
            int fileSize = (int) jdx.length();
            // One fifth extra is kept for writes: a 1000-byte file gets a 1200-byte buffer. The
            // file must be shorter than 2^31 bytes for the int cast.
            size = fileSize+fileSize/5;
            pos = 0;

            //initialize a new byte array of the size of the file
            buf = new byte[size];
            int readResult = jdx.read(buf,0,fileSize); //read the file into the byte array
            // A short read is only reported; the unread tail stays zero and the object is still
            // built.
            if (fileSize != readResult) {
                System.out.print("There was an error importing the dictionary ");
                System.out.print("into memory. The dictionary may be too large for ");
                System.out.print("the in-memory (-memory) option. ");
                System.out.println(readResult+" of "+fileSize+" bytes were read into memory.");
            }
        } catch (OutOfMemoryError e) {
            System.out.print("The JSpell Server has been executed using the in-memory ");
            System.out.print("dictionary option. There is not enough system memory to ");
            System.out.print("support this option. Please run the Spell Server without");
            System.out.println("the -memory flag.");
            throw new IOException("not enough memory for the in-memory dictionary");
        } finally {
            jdx.close();
        }
    }

    public void seek(long off)
            throws IOException {
        // The offset is cut to int and not checked until the next read or write.
        pos = (int)off;
    }

    public int read()
            throws IOException {
        // The bound is the buffer size, not the loaded file size, so the spare room reads as zero
        // bytes.
        if ((size-pos)<1) throw new EOFException();
        int ret = buf[pos];
        // Adding 256 maps a negative byte into 0..255; -1 becomes 255.
        if (buf[pos++]<0) ret=ret+256;
        return ret;
    }

    public int readInt() throws IOException {
        // Big-endian: bytes 00 00 01 02 give 258.
        return (read()<<24) +
               (read()<<16) +
               (read()<<8)  +
               read();
    }

    public void writeUTF(String str)
            throws IOException {
        int strlen = str.length();
        int utflen = 0;

        int c;

        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            // Modified UTF-8 as in DataOutput: char 0 falls outside the one-byte range and takes
            // two bytes, C0 80; "é" (U+00E9) becomes C3 A9.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        // The length prefix has two bytes, so at most 65535 encoded bytes.
        if (utflen > 65535)
            throw new UTFDataFormatException();
        // Room for the prefix plus body is reserved before the first byte is written.
        makeRoom(utflen+2);
        buf[pos++] = (byte)((utflen >>> 8) & 0xFF);
        buf[pos++] = (byte)((utflen >>> 0) & 0xFF);
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                buf[pos++] = (byte) c;
            } else if (c > 0x07FF) {
                buf[pos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                buf[pos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                buf[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            } else {
                buf[pos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                buf[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            }
        }
    }

    public void writeInt(int v)
            throws IOException {

        makeRoom(4);

        buf[pos++] = (byte)((v >>> 24) & 0xFF);
        buf[pos++] = (byte)((v >>> 16) & 0xFF);
        buf[pos++] = (byte)((v >>>  8) & 0xFF);
        buf[pos++] = (byte)((v >>>  0) & 0xFF);

    }

    public int readUnsignedByte() throws IOException {
        if ((size-pos)<1)throw new EOFException();

        int ret = buf[pos];
        if (buf[pos++]<0) ret=ret+256;
        return ret;


    }

    public int readUnsignedShort() throws IOException {
        if ((size-pos)<2) throw new EOFException();
        return ((buf[pos++] & 0xFF)<<8)+(buf[pos++] & 0xFF);
    }

    public String readUTF() throws IOException {
        int utflen = readUnsignedShort();
        char str[] = new char[utflen];
        int c, char2, char3;
        int count = 0;
        int strlen = 0;

        while (count < utflen) {
            c = readUnsignedByte();
            // The top four bits of the lead byte select the one-, two- or three-byte form; lead
            // bytes 10xx xxxx and 1111 xxxx are rejected.
            switch (c >> 4) {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str[strlen++] = (char)c;
                    break;
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    // A multi-byte form must fit within the declared length.
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = readUnsignedByte();
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    str[strlen++] = (char)(((c & 0x1F) << 6) |
                                           (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = readUnsignedByte();
                    char3 = readUnsignedByte();
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    str[strlen++] = (char)(((c     & 0x0F) << 12) |
                                           ((char2 & 0x3F) << 6)  |
                                           ((char3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(str, 0, strlen);
    }

    public void writeBytes(byte b[], int off, int len)
            throws IOException{
        makeRoom(len);
        for (int i=0;i<len;i++) {
            buf[pos++]=b[i+off];
        }
    }

    public void write(byte b[])
            throws IOException {
        writeBytes(b,0,b.length);
    }

    public void writeBytes(String s) throws IOException {
        int len = s.length();
        byte[] b = new byte[len];
        // This getBytes keeps only the low eight bits of each char, one byte per char.
        s.getBytes(0, len, b, 0);
        writeBytes(b,0,len);
    }

    /**
     * Enlarges the buffer by a fifth, or more when needed, so that len
     * bytes can be written at pos.
     */
    private void makeRoom(int len) {
        if ((size-pos)<len) {
            // Grows by a fifth or to exactly what is needed, whichever is larger: size 1200, pos
            // 1198, len 4 gives 1440.
            size = Math.max(size+size/5, pos+len);
            buf = Arrays.copyOf(buf, size);
        }
    }

    public long getFilePointer() {
        return pos;
    }

    public void close() {
        //the file was already closed once loaded into memory
    }

}
