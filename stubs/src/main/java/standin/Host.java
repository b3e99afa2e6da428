// Stand-in for the desktop signing host that loads the bundle: it does the host's part and no
// more. It adds the KALKAN provider and registers it as an OSGi service, registers the two
// key-info functions (the saved keys are kept in the file that the setting standin.keyinfo.file
// names), starts the OCSP/TSA stand-ins, starts an embedded Apache Felix that exports the host's
// packages, installs and starts the bundle named on the command line, then answers one JSON
// request a line from standard input with the module's answer on one line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public final class Host {
    public static final String KEY_INFO_FILE_SETTING = "standin.keyinfo.file";

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework();
        BundleContext context = framework.getBundleContext();
        registerKeyInfo(context);
        context.installBundle(new File(args[0]).toURI().toString()).start();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(System.err); // standard output carries the answers alone
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                out.println(process(context, line));
            }
        }
        framework.stop();
        framework.waitForStop(0);
        System.exit(0);
    }

    /** Adds the provider, starts the OCSP/TSA stand-ins and Felix, and registers the provider in it. */
    public static Framework startFramework() throws Exception {
        Security.addProvider(new KalkanProvider());
        PkiServers.start();
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, hostPackages());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        framework.getBundleContext().registerService(Provider.class,
                Security.getProvider(KalkanProvider.PROVIDER_NAME), null);
        return framework;
    }

    /** The packages of the host's libraries (this jar's kz.gov.pki.*), org.json and the OSGi log API. */
    private static String hostPackages() throws Exception {
        Set<String> packages = new TreeSet<>();
        packages.add("org.json;version=20231013");
        packages.add("org.osgi.service.log;version=1.5");
        try (JarFile jar = new JarFile(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            jar.stream().map(JarEntry::getName).filter(name -> name.startsWith("kz/gov/pki/") && name.endsWith(".class"))
                    .forEach(name -> packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.')));
        }
        return String.join(",", packages);
    }

    /** Registers getKeyInfo and setKeyInfo, which read and write the saved keys' file. */
    public static void registerKeyInfo(BundleContext context) {
        Path file = Paths.get(System.getProperty(KEY_INFO_FILE_SETTING,
                System.getProperty("user.home") + "/.simbase-standin/keyinfo.json"));
        Function<String, String> getKeyInfo = ignored -> {
            try {
                return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "{\"keyInfos\":[]}";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        Function<String, String> setKeyInfo = json -> {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, json.getBytes(StandardCharsets.UTF_8));
                return json;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        context.registerService(Function.class, getKeyInfo, module("kz.gov.pki.ncalayerservices.getKeyInfo"));
        context.registerService(Function.class, setKeyInfo, module("kz.gov.pki.ncalayerservices.setKeyInfo"));
    }

    private static Hashtable<String, Object> module(String name) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("module", name);
        return properties;
    }

    /** The answer of the module that the request names; for an exception, its message. */
    public static String process(BundleContext context, String line) {
        try {
            Collection<ServiceReference<ModuleService>> references = context.getServiceReferences(
                    ModuleService.class, "(module=" + new JSONObject(line).getString("module") + ")");
            if (references.isEmpty()) {
                return "No module for " + line;
            }
            ServiceReference<ModuleService> reference = references.iterator().next();
            try {
                return context.getService(reference).process(line, "{\"origin\":\"standard input\"}");
            } finally {
                context.ungetService(reference);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
