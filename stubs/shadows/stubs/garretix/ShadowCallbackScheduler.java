/*
 * Stand-in for the AR engine's native callback scheduler: a new object for each scheduler made.
 */
package stubs.garretix;

import cn.garretix.CallbackScheduler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CallbackScheduler.class)
public class ShadowCallbackScheduler {
    @Implementation
    protected static long _ctor() {
        return NativeObjects.newPointer();
    }
}
