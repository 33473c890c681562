/*
 * Tests the spell server's in-memory index, which is held as a RandomAccessMemory. A started
 * server must build its index file and answer a check. An index file too large for one array must
 * be refused. Writes beyond the file's loaded length plus its extra room must still read back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpellServerMemoryTest {

  @Test
  void memoryStartBuildsTheIndexFileAndServes(@TempDir Path dir) throws Exception {
    // Uses SpellServerTest's launcher, which returns only once the port accepts connections.
    Process server = SpellServerTest.start(dir, "-memory");
    try (Socket socket = new Socket("localhost", SpellServer.DEFAULT_PORT)) {
      assertTrue(dir.resolve(SpellIndex.defaultName).toFile().length() > 0);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeByte('|');
      out.writeUTF("wrold");
      out.writeInt(4);
      out.flush();
      // Getting the position 4 back shows "wrold" was judged misspelled; the suggestions that
      // follow are not read.
      assertEquals(4, new DataInputStream(socket.getInputStream()).readInt());
    } finally {
      // Stopping in finally frees the fixed port even when an assertion fails.
      SpellServerTest.stop(server);
    }
  }

  @Test
  void indexFileTooLargeForMemoryIsRefused(@TempDir Path dir) throws Exception {
    String name = dir.resolve(SpellIndex.defaultName).toString();
    // With its fifth of extra room, this length asks for an array past the JVM's limit.
    try (RandomAccessFile index = new RandomAccessFile(name, "rw")) {
      // setLength only extends the file, so the test needs no gigabytes of written data.
      index.setLength(1789569705);
    }
    // The constructor is expected to refuse with an IOException rather than try the allocation.
    assertThrows(IOException.class, () -> new RandomAccessMemory(name));
  }

  @Test
  void writesPastTheExtraRoomAreKept(@TempDir Path dir) throws Exception {
    // The file holds only the version string, so the int and string written at baseOffset lie past
    // what was loaded; reading them back shows the buffer grew to keep them.
    String name = Files.writeString(dir.resolve(SpellIndex.defaultName), SpellIndex.version).toString();
    RandomAccessMemory index = new RandomAccessMemory(name);
    index.seek(SpellIndex.baseOffset);
    index.writeInt(104);
    index.writeUTF("hello");
    index.seek(SpellIndex.baseOffset);
    assertEquals(104, index.readInt());
    assertEquals("hello", index.readUTF());
  }
}
