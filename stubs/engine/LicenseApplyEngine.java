/*
 * Stand-in for the native libraries "license_apply" and "bjlicense" (BJLicenseMoudle's licence
 * server), not the real engine. Under Robolectric it answers BJLicenseMoudle's static natives.
 * It always refuses: every call returns ERROR_REFUSED, no secret key is written and no licence
 * info is filled in. Nothing here lets a licence request pass.
 */
package engine;

import com.ixtavik.licenseapply.BJLicenseMoudle;
import com.ixtavik.licenseapply.LicenseInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BJLicenseMoudle.class, isInAndroidSdk = false)
public class LicenseApplyEngine {
    /** The one answer of this licence server. */
    public static final int ERROR_REFUSED = -1;

    private static String lastUserCode;
    private static String lastMacAddr;

    @Implementation
    protected static int initApplyLiences(String userCode, String macAddr, StringBuffer secrectKey) {
        synchronized (LicenseApplyEngine.class) {
            lastUserCode = userCode;
            lastMacAddr = macAddr;
        }
        return ERROR_REFUSED;
    }

    @Implementation
    protected static int getLiencesInfo(String userCode, LicenseInfo info) {
        synchronized (LicenseApplyEngine.class) {
            lastUserCode = userCode;
        }
        return ERROR_REFUSED;
    }

    /** The user code of the last request that reached the server, or null. */
    public static synchronized String getLastUserCode() {
        return lastUserCode;
    }

    /** The MAC address of the last licence application, or null. */
    public static synchronized String getLastMacAddr() {
        return lastMacAddr;
    }

    @Resetter
    public static synchronized void reset() {
        lastUserCode = null;
        lastMacAddr = null;
    }
}
