/*
 * Dispatches one JSON request by its "method" field and returns a JSON or signing result string.
 * The "salemAit" method builds a greeting from an "args" object. The two signing methods read five
 * positional values from an "args" array and hand them to the shared SimbaseSignService. Any other
 * method name gets a failure object with errorCode "method_not_defined". Exceptions from the
 * signing branches are logged and then rethrown to the host.
 */
package kz.jalteren.simbase.nca.module;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.jalteren.simbase.nca.module.services.SimbaseSignService;
import kz.jalteren.simbase.nca.module.utils.BundleLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ModuleServiceImpl  implements ModuleService {

    /**
     * The one sign service passed in by the activator; both signing branches call into it.
     */
    private final SimbaseSignService simbaseSignService;

    /**
     * Compared with equals, so the match is exact and case-sensitive.
     */
    private static final String SIGN_AND_ADD_TSP_METHOD_NAME = "createCMSSignatureWithTspFromBase64";
    private static final String SIGN_FOR_ESEDO = "createCMSForEsedo";

    /**
     * Package-private, so only classes in this package, such as the activator, can construct it.
     */
    ModuleServiceImpl(SimbaseSignService simbaseSignService) {
        this.simbaseSignService = simbaseSignService;
    }

    @Override
    public String process(String jsonString, String jsonAddInfo) {
        JSONStringer stringer = new JSONStringer();
        // A request that is not JSON object text throws a JSONException before any branch runs.
        JSONObject jsonObj = new JSONObject(jsonString);
        if(jsonAddInfo != null) {
            JSONObject jsonInfoObj = new JSONObject(jsonAddInfo);
            jsonInfoObj.optString("origin");
        }
        // optString gives "" when "method" is missing, so such a request falls to the else branch
        // with the message "Error method  is not defined".
        String jsonMethod = jsonObj.optString("method");
        String ret;
        if(jsonMethod.equals("salemAit")){
            // getJSONObject throws if "args" is absent or not an object; a missing "username"
            // falls back to the fixed default name.
            JSONObject jsonArgs = jsonObj.getJSONObject("args");
            String username = jsonArgs.optString("username", "Silent Bob");

            ret = new JSONStringer()
                .object()
                    .key("success").value(true)
                    .key("body")
                    .object()
                        .key("result").value("Salem, " + username)
                    .endObject()
                .endObject()
                .toString();
        } else if(jsonMethod.equals(SIGN_AND_ADD_TSP_METHOD_NAME)) {
            try {
                // Positional layout: 0 storage name, 1 key type, 2 base64 data, 3 attached flag, 4
                // file names. An array shorter than five throws, and that exception is logged and
                // rethrown.
                JSONArray jsonArgs = jsonObj.getJSONArray("args");
                String storageName = jsonArgs.get(0).toString();
                String keyTypeValue = jsonArgs.get(1).toString();
                String base64DataToSign = jsonArgs.get(2).toString();
                String attached = jsonArgs.get(3).toString();
                String fileNames = jsonArgs.get(4).toString();
                BundleLog.LOG.info("Try to sign with data: ");
                BundleLog.LOG.info("storageName: " + storageName);
                BundleLog.LOG.info("keyTypeValue: " + keyTypeValue);
                BundleLog.LOG.info("base64DataToSign: " + base64DataToSign);
                BundleLog.LOG.info("attached: " + attached);
                // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes"
                // passes false.
                ret = simbaseSignService.signAndAddTsp(storageName, keyTypeValue, base64DataToSign, fileNames, Boolean.valueOf(attached));
                BundleLog.LOG.info("ret is: " + ret);
            } catch (Exception e) {
                BundleLog.LOG.error("SB module error: " + e.getMessage(), e);
                // Java's precise rethrow lets the method rethrow without a throws clause, which
                // means the try block throws only unchecked exceptions; the host gets the
                // exception instead of an error JSON.
                throw e;
            }
        } else if(jsonMethod.equals(SIGN_FOR_ESEDO)) {
            try {
                JSONArray jsonArgs = jsonObj.getJSONArray("args");
                String storageName = jsonArgs.get(0).toString();
                String keyTypeValue = jsonArgs.get(1).toString();
                String base64DataToSign = jsonArgs.get(2).toString();
                // Index 3 is skipped here, but index 4 is still read, so the array needs five
                // elements.
                String fileNames = jsonArgs.get(4).toString();
                BundleLog.LOG.info("Try to sign with data: ");
                BundleLog.LOG.info("storageName: " + storageName);
                BundleLog.LOG.info("keyTypeValue: " + keyTypeValue);
                BundleLog.LOG.info("base64DataToSign: " + base64DataToSign);
                ret = simbaseSignService.signForEsedo(storageName, keyTypeValue, base64DataToSign, fileNames);
                BundleLog.LOG.info("ret is: " + ret);
            } catch (Exception e) {
                BundleLog.LOG.error("SB module error: " + e.getMessage(), e);
                throw e;
            }
        } else {
            // Only this branch uses the stringer created at the start of the method.
            ret = stringer
            .object()
                .key("success").value(false)
                .key("errorCode").value("method_not_defined")
                .key("message").value("Error method " + jsonMethod + " is not defined")
            .endObject()
            .toString();
        }
        return ret;
    }

}
