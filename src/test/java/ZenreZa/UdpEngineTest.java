package ZenreZa;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MxQuery against dnsmasq and TftpClient against tftpd-hpa, both started here on loopback. */
public class UdpEngineTest {
  static Process dns, tftp;
  static int dnsPort, tftpPort;
  static File root;
  final List<String> events = new ArrayList<>();

  @BeforeClass
  public static void startServers() throws Exception {
    root = Files.createTempDirectory("tftp").toFile();
    dnsPort = freePort();
    dns = start(dnsPort, "/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
        "--no-resolv", "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1",
        "--port=" + dnsPort, "--pid-file=", "--local=/test/", "--host-record=nomx.test,127.0.0.2",
        "--mx-host=multi.test,mx2.multi.test,20", "--mx-host=multi.test,mx1.multi.test,10");
    tftpPort = freePort();
    tftp = start(tftpPort, "/usr/sbin/in.tftpd", "--foreground", "--listen", "--create", "--secure",
        "--user", System.getProperty("user.name"), "--address", "127.0.0.1:" + tftpPort, root.getPath());
  }

  @AfterClass
  public static void stopServers() {
    dns.destroy();
    tftp.destroy();
  }

  static int freePort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** Starts a server and waits until it holds its UDP port on 127.0.0.1. */
  static Process start(int port, String... command) throws Exception {
    Process p = new ProcessBuilder(command).inheritIO().start();
    String local = String.format("0100007F:%04X ", port);
    for (int i = 0; i < 100; i++) {
      if (new String(Files.readAllBytes(Paths.get("/proc/net/udp"))).contains(local)) return p;
      Thread.sleep(50);
    }
    throw new AssertionError(command[0] + " did not start");
  }

  MxQuery mxQuery() {
    MxQuery q = new MxQuery(new MxQueryListener() {
      public void fireResponse(int id, String domain, String mxHost, int preference, int ttl, int code,
          String message, boolean local) {
        events.add(mxHost + " " + preference + " " + code);
      }

      public void fireError(int code, String description) {
        events.add("error " + code);
      }
    }, new Object());
    q.setServerName("localhost");
    q.setRemotePort(dnsPort);
    q.setTimeout(5);
    return q;
  }

  @Test
  public void findsTheLowestPreferenceOfSeveralMailExchangers() {
    MxQuery q = mxQuery();
    q.sendQuery("multi.test");
    assertEquals("mx1.multi.test", q.getMxHost());
    assertEquals(2, events.size());
    assertTrue(events.contains("mx2.multi.test 20 0"));
  }

  @Test
  public void aDomainWithoutMailExchangersAndAnUnknownOneAnswerWithCodes() {
    MxQuery q = mxQuery();
    q.sendQuery("nomx.test");
    assertEquals("", q.getMxHost());
    assertEquals("No mail servers were found.", q.getErrorText());
    q.sendQuery("unknown.test");
    assertEquals("Name error", q.getErrorText());
    assertEquals(List.of(" 0 100", " 0 3"), events);
  }

  @Test
  public void aTrailingDotNamesTheSameDomain() {
    MxQuery q = mxQuery();
    q.sendQuery("postmaster@multi.test.");
    assertEquals("mx1.multi.test", q.getMxHost());
  }

  @Test
  public void aSilentServerTimesOutAndTheNextQueryIsAccepted() throws Exception {
    MxQuery q = mxQuery();
    q.setRemotePort(freePort());
    q.setTimeoutMs(300);
    long start = System.currentTimeMillis();
    ProtocolException e = assertThrows(ProtocolException.class, () -> q.sendQuery("multi.test"));
    assertEquals(201, e.getCode());
    assertTrue(System.currentTimeMillis() - start < 4000);
    q.setRemotePort(dnsPort);
    q.setTimeout(5);
    q.sendQuery("multi.test");
    assertEquals("mx1.multi.test", q.getMxHost());
  }

  TftpClient tftp(int mode) {
    TftpClient t = new TftpClient(new TftpListener() {
      public void fireStartTransfer(int direction) {
        events.add("start " + direction);
      }

      public void fireTransfer(int direction, int bytes, int percent, byte[] text) {
        events.add(bytes + " " + percent);
      }

      public void fireEndTransfer(int direction) {
        events.add("end " + direction);
      }

      public void fireError(int code, String description) {
        events.add("error " + code);
      }
    }, new Object());
    t.setHost("localhost");
    t.setPort(tftpPort);
    t.setTransferMode(mode);
    return t;
  }

  @Test
  public void downloadsAFileInOctetMode() throws Exception {
    byte[] data = new byte[1100];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    Files.write(new File(root, "get.bin").toPath(), data);
    File local = new File(root, "local.bin");
    TftpClient t = tftp(0);
    t.setRemoteFile("get.bin");
    t.setLocalFile(local.getPath());
    t.download();
    assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    assertEquals(List.of("start 1", "512 100", "1024 100", "1100 100", "end 1"), events);
    assertTrue(t.isIdle());
  }

  @Test
  public void uploadsAFileOfWholeBlocksInOctetMode() throws Exception {
    byte[] data = new byte[1024];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    File local = new File(root, "send.bin");
    Files.write(local.toPath(), data);
    TftpClient t = tftp(0);
    t.setRemoteFile("put.bin");
    t.setLocalFile(local.getPath());
    t.upload();
    assertArrayEquals(data, Files.readAllBytes(new File(root, "put.bin").toPath()));
    assertEquals(List.of("start 0", "512 50", "1024 100", "1024 100", "end 0"), events);
  }

  @Test
  public void netasciiModeCarriesLinesAsCrLf() throws Exception {
    Files.write(new File(root, "get.txt").toPath(), "a\nb".getBytes());
    TftpClient t = tftp(1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    t.setRemoteFile("get.txt");
    t.setOutputStream(out);
    t.download();
    assertEquals("a\r\nb", out.toString());
    t.setRemoteFile("put.txt");
    t.setInputStream(new ByteArrayInputStream("c\r\nd".getBytes()));
    t.upload();
    assertEquals("c\nd", new String(Files.readAllBytes(new File(root, "put.txt").toPath())));
  }

  @Test
  public void aMissingRemoteFileGivesTheServersError() {
    TftpClient t = tftp(0);
    t.setRemoteFile("missing.bin");
    t.setOutputStream(new ByteArrayOutputStream());
    ProtocolException e = assertThrows(ProtocolException.class, t::download);
    assertEquals(124, e.getCode());
    assertEquals("Server error. [1] File not found.", e.getMessage());
    assertTrue(t.isIdle());
  }

  @Test
  public void anOutputThatFailsToCloseIsReportedAndLeavesTheClientIdle() throws Exception {
    Files.write(new File(root, "small.bin").toPath(), new byte[10]);
    TftpClient t = tftp(0);
    t.setRemoteFile("small.bin");
    t.setOutputStream(new BufferedOutputStream(new FileOutputStream("/dev/full")));
    assertEquals(128, assertThrows(ProtocolException.class, t::download).getCode());
    assertTrue(t.isIdle());
  }

  @Test
  public void anErrorAfterAnAckCarriesTheServersTextWithoutItsTerminator() throws Exception {
    try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Thread answer = new Thread(() -> {
        try {
          DatagramPacket p = new DatagramPacket(new byte[516], 516);
          server.receive(p);
          byte[] block = new byte[516];
          block[1] = 3;
          block[3] = 1;
          server.send(new DatagramPacket(block, 516, p.getSocketAddress()));
          server.receive(p);
          byte[] error = {0, 5, 0, 3, 'D', 'i', 's', 'k', 0};
          server.send(new DatagramPacket(error, error.length, p.getSocketAddress()));
        } catch (Exception ignored) {
        }
      });
      answer.start();
      TftpClient t = tftp(0);
      t.setPort(server.getLocalPort());
      t.setRemoteFile("any");
      t.setOutputStream(new ByteArrayOutputStream());
      ProtocolException e = assertThrows(ProtocolException.class, t::download);
      assertEquals("Server error. [3] Disk.", e.getMessage());
      answer.join();
    }
  }
}
