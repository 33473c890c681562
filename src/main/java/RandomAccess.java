import java.io.IOException;

/**
 * This interface was made to abstract out the functionality needed
 * to facilitate swapping out the Random Access File I/O with
 * In Memory Random Acess.
 */
interface RandomAccess {

    /**
     * Signatures match RandomAccessFile, so the file-backed class inherits every method.
     */
    public void seek(long off) throws IOException;

    public int read() throws IOException;

    public int readInt() throws IOException;

    public String readUTF() throws IOException;

    public int readUnsignedByte() throws IOException;

    public int readUnsignedShort() throws IOException;

    public long getFilePointer() throws IOException;

    public void writeUTF(String str) throws IOException;

    public void writeInt(int v) throws IOException;

    public void write(byte[] b) throws IOException;

    public void writeBytes(String s) throws IOException;

    public void close() throws IOException;

}
