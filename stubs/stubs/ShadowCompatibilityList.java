// STAND-IN for TensorFlow Lite's native engine under Robolectric; see the class comment and README.md.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.lite.gpu.CompatibilityList;

/** STAND-IN for TensorFlow Lite's native GPU compatibility list (a Robolectric shadow): no GPU delegate here. */
@Implements(CompatibilityList.class)
public class ShadowCompatibilityList {

    @Implementation
    protected static long createCompatibilityList() {
        return 1L;
    }

    @Implementation
    protected static boolean nativeIsDelegateSupportedOnThisDevice(long handle) {
        return false;
    }

    /**
     * This frees nothing, unlike the real call, which releases the native list.
     */
    @Implementation
    protected static void deleteCompatibilityList(long handle) {
    }
}
