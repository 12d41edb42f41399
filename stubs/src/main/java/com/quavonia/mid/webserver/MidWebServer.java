// Stand-in for the MID Server's embedded web server (com.quavonia.mid.webserver.MidWebServer): a JDK HttpServer
// on 127.0.0.1 that serves the JAX-RS (@Path) classes of a package through Jersey 1.x under /api/mid + path.
// Jersey's own package scanner cannot read Java 17 class files, so the package is scanned here.
package com.quavonia.mid.webserver;

import com.quavonia.mid.webserver.rest.service.RestServiceManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.Path;

public class MidWebServer {

    public static final String API_ROOT = "/api/mid";

    private static final String JSON_FEATURE = "com.sun.jersey.api.json.POJOMappingFeature";

    private static final MidWebServer fInstance = new MidWebServer();

    private HttpServer fServer;
    private ExecutorService fExecutor;
    private final Map<String, String> fPackageToContext = new HashMap<>();
    private final Set<RestServiceManager> fServiceManagers = new CopyOnWriteArraySet<>();

    private MidWebServer() {
    }

    public static MidWebServer getInstance() {
        return fInstance;
    }

    public synchronized void start(int port) throws IOException {
        if (fServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        fExecutor = Executors.newCachedThreadPool();
        server.setExecutor(fExecutor);
        server.start();
        fServer = server;
    }

    public void stop() {
        synchronized (this) {
            if (fServer == null) {
                return;
            }
            fServer.stop(0);
            fExecutor.shutdown();
            fServer = null;
            fExecutor = null;
            fPackageToContext.clear();
        }
        for (RestServiceManager manager : fServiceManagers) {
            manager.shutdown();
        }
    }

    public synchronized boolean isRunning() {
        return fServer != null;
    }

    public synchronized boolean addRestApi(String packageName, String path) throws Exception {
        if (fServer == null) {
            throw new IllegalStateException("The web server is not running");
        }
        Set<Class<?>> classes = findResourceClasses(packageName);
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getFeatures().put(JSON_FEATURE, Boolean.TRUE);
        // a body that is not JSON, or not of the entity's shape, answers 400
        config.getClasses().add(JsonParseExceptionMapper.class);
        config.getClasses().add(JsonMappingExceptionMapper.class);
        HttpHandler handler = ContainerFactory.createContainer(HttpHandler.class, config);

        removeRestApi(packageName);
        String contextPath = API_ROOT + path;
        fServer.createContext(contextPath, handler);
        fPackageToContext.put(packageName, contextPath);
        return true;
    }

    public synchronized boolean removeRestApi(String packageName) {
        String contextPath = fPackageToContext.remove(packageName);
        if (contextPath == null || fServer == null) {
            return false;
        }
        fServer.removeContext(contextPath);
        return true;
    }

    public void addServiceManager(RestServiceManager manager) {
        fServiceManagers.add(manager);
    }

    public void removeServiceManager(RestServiceManager manager) {
        fServiceManagers.remove(manager);
    }

    // the non-interface classes annotated with @Path directly in the package (directories and jars)
    private static Set<Class<?>> findResourceClasses(String packageName) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MidWebServer.class.getClassLoader();
        }
        String packagePath = packageName.replace('.', '/');
        Set<String> classNames = new LinkedHashSet<>();
        Enumeration<URL> urls = loader.getResources(packagePath);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    String name = file.getName();
                    if (file.isFile() && name.endsWith(".class")) {
                        classNames.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(packagePath + "/") && name.endsWith(".class")
                                && name.indexOf('/', packagePath.length() + 1) < 0) {
                            classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            }
        }

        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String className : classNames) {
            Class<?> type = Class.forName(className, false, loader);
            if (!type.isInterface() && type.isAnnotationPresent(Path.class)) {
                classes.add(type);
            }
        }
        return classes;
    }
}
