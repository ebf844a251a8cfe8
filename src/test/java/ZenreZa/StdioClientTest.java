/*
 * Each test gives a fresh rexec client the account, runs one command with runCommand and reads
 * back the collected stdout and stderr bytes and the banner. reset clears the client after every
 * test. The tests need the daemon from the CI environment, reached at a fixed loopback port.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * rexec against Debian's in.rexecd, which .ci/run starts on 127.0.0.1:5120 for the user it makes.
 */
public class StdioClientTest {
  private StdioClient client;

  @Before
  public void setUp() throws Exception {
    client = new StdioClient(new Object());
    client.setRemoteHost("127.0.0.1");
    client.setRemotePort(5120);
    client.setUsername("rexecuser");
    client.setPassword("rexec-pass");
  }

  @After
  public void tearDown() {
    client.reset();
  }

  private static String text(byte[] b) throws Exception {
    // ISO-8859-1 maps every byte to one char, so any output compares as text.
    return new String(b, "ISO-8859-1");
  }

  @Test
  public void runsCommandAndReadsStdoutAndStderr() throws Exception {
    // The command writes twice to stdout and once to stderr; stdout is checked as soon as
    // runCommand returns.
    client.runCommand("echo out; whoami; echo err >&2", true);
    assertEquals("out\nrexecuser\n", text(client.getStdoutBytes()));
    // The stderr connection may hand on its last bytes just after the command's end.
    for (int i = 0; i < 200 && client.getStderrBytes().length == 0; i++)
      Thread.sleep(100);
    assertEquals("err\n", text(client.getStderrBytes()));
    // A successful run leaves the banner empty.
    assertEquals("", client.getBanner());
  }

  @Test
  public void wrongPasswordEndsTheRunWithNoOutput() throws Exception {
    // in.rexecd refuses a wrong password by closing the connection without a word.
    client.setPassword("wrong");
    client.runCommand("echo out", true);
    assertEquals("", text(client.getStdoutBytes()));
    assertEquals("", client.getBanner());
  }

  @Test
  public void maxStdOutSetByConfigCapsTheCollectedOutput() throws Exception {
    // MaxStdOut=5 keeps only the first five bytes: "123\n456\n" is cut to "123\n4".
    client.configure("MaxStdOut=5");
    client.runCommand("echo 123; echo 456", true);
    assertEquals("123\n4", text(client.getStdoutBytes()));
  }

  @Test
  public void stderrPortInUseIsError5001() throws Exception {
    try (ServerSocket taken = new ServerSocket(0)) {
      // The stderr port is already bound by this test, so runCommand must fail with 5001.
      client.setStderrPort(taken.getLocalPort());
      client.runCommand("echo out", true);
      fail("ran without its stderr port");
    } catch (ProtocolException e) {
      assertEquals(5001, e.getCode());
    }
  }
}
