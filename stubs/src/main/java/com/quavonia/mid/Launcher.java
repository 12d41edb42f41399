// Stand-in for the MID Server's part in running the extension: reads a settings file, starts the instance
// stand-in and the web server, loads PipelineManager as the host does (init, start, identify), then takes
// commands on standard input, one a line: a probe ("ProbeClass key=value ..."), "update key=value ...",
// "metrics SOURCE JSON" (a host connector's call of the metric collector API) and "stop".
package com.quavonia.mid;

import com.quavonia.instance.InstanceServer;
import com.quavonia.metric.PipelineManager;
import com.quavonia.metric.connector.MetricCollectorProvider;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.webserver.MidWebServer;
import com.snc.automation_common.mid.extension.api.IMessageSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Launcher {
    private static final String EXTENSION_PREFIX = "extension.";
    private static final String PROBE_PACKAGE = "com.quavonia.metric.probe.";

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "stubs/launcher.properties")) {
            settings.load(reader);
        }
        String instanceUrl = settings.getProperty("instance.url");
        System.setProperty("mid.instance.url", instanceUrl);
        System.setProperty("mid.work.dir", settings.getProperty("work.dir", "work"));
        // the log file of stubs/logging.properties lies in the work folder, which must exist before the first log line
        new File(System.getProperty("mid.work.dir")).mkdirs();

        InstanceServer instance = new InstanceServer(new File(settings.getProperty("instance.data")), System.out);
        instance.start(URI.create(instanceUrl).getPort());
        MidWebServer.getInstance().start(Integer.parseInt(settings.getProperty("webserver.port")));

        Map<String, String> parameters = new HashMap<>();
        settings.stringPropertyNames().stream().filter(name -> name.startsWith(EXTENSION_PREFIX))
                .forEach(name -> parameters.put(name.substring(EXTENSION_PREFIX.length()), settings.getProperty(name)));

        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        PipelineManager extension = new PipelineManager();
        extension.init(() -> settings.getProperty("extension.sys_id", "mid-extension"), pool::execute, null, new IMessageSender() {
            @Override
            public void sendErrorMessage(String message) {
                System.out.println("MESSAGE error: " + message);
            }

            @Override
            public void sendMessage(Map<String, String> message) {
                System.out.println("MESSAGE " + message);
            }
        });
        try {
            extension.start(parameters);
        } catch (Exception e) {
            System.out.println("START FAILED " + e.getMessage());
        }
        System.out.println("STATE " + PipelineManager.getState());
        System.out.println("IDENTITY " + extension.identify());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            line = line.trim();
            try {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (line.startsWith("update ")) {
                    parameters.putAll(parse(line.substring("update ".length())));
                    extension.updateParameters(parameters);
                    System.out.println("UPDATED " + parameters);
                } else if (line.startsWith("metrics ")) {
                    String[] parts = line.split("\\s+", 3);
                    MetricCollectorProvider.getMetricCollector().processMetricData(parts[1], parts[2]);
                    System.out.println("METRICS handed to the collector");
                } else {
                    runProbe(line);
                }
            } catch (Exception e) {
                System.out.println("FAILED " + e);
            }
        }
        extension.stop();
        System.out.println("STATE " + PipelineManager.getState());
        MidWebServer.getInstance().stop();
        instance.stop();
        System.exit(0);
    }

    private static void runProbe(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String className = parts[0].contains(".") ? parts[0] : PROBE_PACKAGE + parts[0];
        Map<String, String> parameters = parse(parts.length > 1 ? parts[1] : "");
        AProbe probe = (AProbe) Class.forName(className).getConstructor(Map.class).newInstance(parameters);
        probe.probe();
        System.out.println("PROBE " + parts[0] + " result=" + probe.getResultAttributes() + " error=" + probe.getError());
    }

    // "a=1 b={"x": 2}" -> {a=1, b={"x": 2}}: a value runs up to the next " name="
    private static Map<String, String> parse(String text) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : text.trim().split("\\s+(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return parameters;
    }
}
