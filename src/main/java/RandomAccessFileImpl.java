import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File-backed implementation of RandomAccess, the counterpart of the
 * In Memory Dictionary.
 */
class RandomAccessFileImpl extends RandomAccessFile
    implements RandomAccess {

    /**
     * Only the constructor is needed; RandomAccessFile supplies every interface method.
     */
    RandomAccessFileImpl(File name, String mode)
            throws IOException {
        super(name, mode);
    }
}
