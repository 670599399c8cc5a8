package info.selmevia.taskmanager.util;

/**
 * In-app billing constants: the store's response codes and the helper's own error codes, with a
 * text for each.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_ERROR_BASE = -1000;

    private static final String[] RESPONSE_DESCS = {
            "0:OK",
            "1:User Canceled",
            "2:Unknown",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned" };

    private static final String[] HELPER_DESCS = {
            "0:OK",
            "-1001:Remote exception during initialization",
            "-1002:Bad response received",
            "-1003:Purchase signature verification failed",
            "-1004:Send intent failed",
            "-1005:User cancelled",
            "-1006:Unknown purchase response",
            "-1007:Missing token",
            "-1008:Unknown error",
            "-1009:Subscriptions not available",
            "-1010:Invalid consumption attempt" };

    /** The text of a response code; unknown codes read "Unknown IAB Helper Error" or "Unknown". */
    public static String getResponseDesc(int code) {
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < HELPER_DESCS.length) return HELPER_DESCS[index];
            return code + ":Unknown IAB Helper Error";
        }
        if (code < 0 || code >= RESPONSE_DESCS.length) return code + ":Unknown";
        return RESPONSE_DESCS[code];
    }
}
