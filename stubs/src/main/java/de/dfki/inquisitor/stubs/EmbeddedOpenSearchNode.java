/*
 * STAND-IN HOST: starts a real OpenSearch node (from Maven Central) embedded in this JVM, on the
 * loopback address, so that OpenSearchIndexInput has a server to talk to in tests and manual
 * tries. It is not part of the library's jars. See the README.
 */
package de.dfki.inquisitor.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.opensearch.common.settings.Settings;
import org.opensearch.join.ParentJoinPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * A single-node OpenSearch cluster with the HTTP and the join plugins, bound to 127.0.0.1.
 */
public class EmbeddedOpenSearchNode implements Closeable
{
    private static class PluginNode extends Node
    {
        PluginNode(Settings settings)
        {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "node"), List.of(Netty4Plugin.class, ParentJoinPlugin.class), true);
        }
    }

    private final int httpPort;
    private final Node node;

    /**
     * Starts the node; its data and logs go below homeDir.
     */
    public EmbeddedOpenSearchNode(Path homeDir, int httpPort, int transportPort) throws Exception
    {
        this.httpPort = httpPort;
        Files.createDirectories(homeDir);
        final Settings settings = Settings.builder()
                .put("path.home", homeDir.toString())
                .put("path.data", homeDir.resolve("data").toString())
                .put("path.logs", homeDir.resolve("logs").toString())
                .put("cluster.name", "inquisitor-test")
                .put("node.name", "node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", transportPort)
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .build();
        node = new PluginNode(settings);
        node.start();
    }

    /**
     * A port that is free on the loopback address now.
     */
    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a node for a manual try and runs until the process is stopped. Arguments: home folder
     * (default: target/opensearch-node), HTTP port (default 9200), transport port (default 9300).
     */
    public static void main(String[] args) throws Exception
    {
        final Path homeDir = Paths.get(args.length > 0 ? args[0] : "target/opensearch-node");
        final int iHttpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
        final int iTransportPort = args.length > 2 ? Integer.parseInt(args[2]) : 9300;
        final EmbeddedOpenSearchNode node = new EmbeddedOpenSearchNode(homeDir, iHttpPort, iTransportPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                node.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }));
        System.out.println("OpenSearch node is running at " + node.getUrl() + ", stop it with Ctrl+C.");
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException
    {
        node.close();
    }

    /**
     * The node's HTTP address, e.g. http://127.0.0.1:9200
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + httpPort;
    }
}
