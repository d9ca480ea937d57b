/*
 * Part of the stand-in for the AR engine's native library: makes the Java handle of a new engine
 * object, each with a pointer of its own.
 */
package stubs.garretix;

import cn.garretix.RefBase;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

class NativeObjects {
    private static long pointers;

    static long newPointer() {
        return ++pointers;
    }

    static <T extends RefBase> T create(Class<T> type) {
        return ReflectionHelpers.callConstructor(type,
                ClassParameter.from(long.class, newPointer()), ClassParameter.from(RefBase.class, null));
    }
}
