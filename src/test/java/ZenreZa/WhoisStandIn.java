package ZenreZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Runs stubs/WhoisServer.java on a free loopback port for the length of a test class. */
public class WhoisStandIn {
  public final Process process;
  public final int port;

  public WhoisStandIn() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    process = new ProcessBuilder(java, "stubs/WhoisServer.java", "0", "stubs/whois-records.txt")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    if (line == null || !line.startsWith("listening on "))
      throw new IllegalStateException("WHOIS stand-in did not start: " + line);
    port = Integer.parseInt(line.substring("listening on ".length()));
  }

  public void stop() {
    process.destroy();
  }
}
