/*
 * Stand-in WHOIS server (RFC 3912) for the tests and tries of the Whois component: no WHOIS
 * server is served as a package. It listens on a loopback port, reads one query line per
 * connection, answers with the record that the data file holds for that query (or "No match"),
 * and closes the connection.
 *
 * Run: java stubs/WhoisServer.java PORT DATAFILE   (PORT 0 takes a free port)
 * It prints "listening on PORT" once it accepts connections.
 *
 * Data file: each record starts with a line "[query]"; the lines up to the next such line are
 * its answer. Lines starting with "#" outside a record are comments. Queries match without
 * regard to case.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhoisServer {
  public static void main(String[] args) throws IOException {
    Map<String, StringBuilder> records = new HashMap<>();
    StringBuilder record = null;
    for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
      if (line.startsWith("[") && line.endsWith("]")) {
        record = new StringBuilder();
        records.put(line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT), record);
      } else if (record != null) {
        record.append(line).append("\r\n");
      }
    }
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("localhost"))) {
      System.out.println("listening on " + server.getLocalPort());
      System.out.flush();
      while (true) {
        try (Socket client = server.accept()) {
          String query = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
          StringBuilder answer = query == null ? null : records.get(query.trim().toLowerCase(Locale.ROOT));
          String text = answer != null ? answer.toString() : "No match for \"" + query + "\".\r\n";
          OutputStream out = client.getOutputStream();
          out.write(text.getBytes(StandardCharsets.UTF_8));
          out.flush();
        } catch (IOException e) {
          System.err.println("connection failed: " + e.getMessage());
        }
      }
    }
  }
}
