/*
 * Runs the spell server as a separate JVM and drives its byte protocol over a socket. A command
 * byte comes first. '|' sends a UTF word and an int position, and only a misspelled word gets a
 * reply: the position, then UTF suggestions ending in ":". '!' teaches a word, '@' is answered
 * with -1 and ':' ends the session. One server per class is started before all tests and stopped
 * after. Each test opens its own connection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts `java SpellServer` in a fresh directory holding only dict.txt, and speaks its protocol
 * on port 5317 as a client does.
 */
class SpellServerTest {

  static Process server;
  static Path dir;

  Socket socket;
  DataInputStream in;
  DataOutputStream out;

  @BeforeAll
  static void startServer(@TempDir Path tempDir) throws Exception {
    dir = tempDir;
    server = start(dir);
  }

  @AfterAll
  static void stopServer() throws Exception {
    stop(server);
  }

  /** Starts the spell server in dir with the given arguments and waits until it accepts clients. */
  static Process start(Path dir, String... args) throws Exception {
    // Copies in the dictionary each new server builds its index from; the memory test also relies
    // on this.
    Files.copy(Paths.get("server", "dict.txt"), dir.resolve("dict.txt"));
    List<String> command = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "SpellServer"));
    command.addAll(List.of(args));
    // stderr goes into stdout and then into server.log, which log() reads to explain a failed
    // start.
    Process process = new ProcessBuilder(command).directory(dir.toFile())
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
    // Probes up to 300 times at 100 ms each, about 30 seconds, before giving up.
    for (int i = 0; i < 300; i++) {
      try (Socket probe = new Socket("localhost", SpellServer.DEFAULT_PORT)) {
        return process;
      } catch (IOException notYet) {
        // If the process has already exited, this fails at once with its log instead of waiting
        // out the probes.
        assertTrue(process.isAlive(), () -> "spell server exited: " + log(dir));
        Thread.sleep(100);
      }
    }
    throw new AssertionError("spell server did not start: " + log(dir));
  }

  static void stop(Process process) throws Exception {
    process.destroy();
    // Waiting for the exit means the next start does not find the old process still on the fixed
    // port.
    process.waitFor();
  }

  static String log(Path dir) {
    try {
      return Files.readString(dir.resolve("server.log"));
    } catch (IOException e) {
      // Returns the exception text instead, so building a failure message never throws.
      return e.toString();
    }
  }

  @BeforeEach
  void connect() throws IOException {
    socket = new Socket("localhost", SpellServer.DEFAULT_PORT);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
  }

  @AfterEach
  void close() throws IOException {
    socket.close();
  }

  /**
   * Does not flush; each caller flushes before it reads a reply.
   */
  void check(String word, int position) throws IOException {
    out.writeByte('|');
    out.writeUTF(word);
    out.writeInt(position);
  }

  /** '@' is answered with -1, so reading -1 next proves the server sent nothing before it. */
  void assertNothingElseSent() throws IOException {
    out.writeByte('@');
    out.flush();
    assertEquals(-1, in.readInt());
  }

  @Test
  void buildsTheIndexFileFromDictTxt() {
    // The index already exists because start returns only after the server accepts clients.
    assertTrue(new File(dir.toFile(), SpellIndex.defaultName).length() > 0);
  }

  @Test
  void indexWithItsOwnNameIsBuiltAndReadFromThatFile(@TempDir Path tempDir) throws IOException {
    String name = tempDir.resolve("own.jdx").toString();
    SpellIndex index = new SpellIndex(name, false);
    index.setVerbose(false);
    index.build(dir.resolve("dict.txt").toString());
    assertTrue(new File(name).length() > 0);
    // A second index opened on the same file reports the name it was given.
    assertEquals(name, new SpellIndex(name, false).indexName);
  }

  @Test
  void indexFileCutShortInItsHeaderIsNotReady(@TempDir Path tempDir) throws IOException {
    // The file holds the version string and nothing after it, so its header is cut short; neither
    // value of the second argument makes it ready.
    String name = Files.writeString(tempDir.resolve("short.jdx"), SpellIndex.version).toString();
    assertFalse(new SpellIndex(name, false).isIndexReady());
    assertFalse(new SpellIndex(name, true).isIndexReady());
  }

  @Test
  void misspelledWordGetsItsPositionAndSuggestions() throws IOException {
    check("helo", 7);
    out.flush();
    assertEquals(7, in.readInt());
    List<String> suggestions = new ArrayList<>();
    // Collects suggestions until the ":" terminator.
    for (String word = in.readUTF(); !word.equals(":"); word = in.readUTF()) suggestions.add(word);
    assertTrue(suggestions.contains("hello"), suggestions::toString);
    assertTrue(suggestions.contains("halo"), suggestions::toString);
  }

  @Test
  void correctWordGetsNoAnswer() throws IOException {
    // The capitalised word counts as correct, so nothing may come back before the '@' reply.
    check("Hello", 3);
    assertNothingElseSent();
  }

  @Test
  void learnedWordIsCorrectLater() throws IOException {
    // '!' gets no reply, so the check can be sent right after it.
    out.writeByte('!');
    out.writeUTF("grok");
    check("grok", 1);
    assertNothingElseSent();
  }

  @Test
  void colonEndsTheSession() throws IOException {
    out.writeByte(':');
    out.flush();
    // -1 from read is end of stream: the server closed the connection after ':'.
    assertEquals(-1, in.read());
  }
}
