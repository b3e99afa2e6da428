// Stand-in for the host's module API: a bundle registers it to answer the web pages' requests.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
    String process(String json, String addInfo);
}
