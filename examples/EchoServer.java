/*
 * Runs a TLS echo server on the port given as the first argument, serving clients one after
 * another and copying each line back until the client closes. It prints the name of the provider
 * that the default context actually resolved to.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Security;

import javax.net.ssl.SSLContext;

// The host's part: puts the provider first, then echoes each line a client sends, one connection at a time.
public class EchoServer {
    public static void main(String[] args) throws Exception {
        // The insert must run before the first SSLContext.getDefault(), because the default
        // context is created once and then reused.
        Security.insertProviderAt(new com.ibm.jsse2.TlsProvider(), 1);
        var factory = SSLContext.getDefault().getServerSocketFactory();
        try (var server = factory.createServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on " + args[0] + " with " + SSLContext.getDefault().getProvider().getName());
            while (true) {
                try (var socket = server.accept();
                     var in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     var out = new PrintWriter(socket.getOutputStream(), true)) {
                    for (String line; (line = in.readLine()) != null; )
                        out.println(line);
                } catch (IOException e) {
                    // An I/O failure on one connection is only printed, and the loop goes on to
                    // accept the next client; a failure to create the server socket ends main.
                    System.err.println(e);
                }
            }
        }
    }
}
