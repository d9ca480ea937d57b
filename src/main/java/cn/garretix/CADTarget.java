/*
 * Declares a Java handle for a model-based tracking target whose every operation, construction
 * included, is a native method. The class keeps no fields of its own: both constructors only pass
 * a native pointer up to the base class, and the overrides redeclare the base target accessors as
 * native.
 */
package cn.garretix;

import java.util.ArrayList;

public class CADTarget extends Target {
    /**
     * Wraps a native pointer that already exists, handing it and the second argument straight to
     * the base constructor.
     */
    protected CADTarget(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    public static native CADTarget createFromObjectFile(String imageFile, int storage, String objFileOrZipFile, String targetName, String targetMeta, float scale);
    public CADTarget() {
        // Gets a fresh native pointer from _ctor and passes null as the second base constructor
        // argument.
        super(_ctor(), null);
    }
    public native ArrayList<Vec3F> boundingBox();
    public native ArrayList<Vec3F> boundingBoxGL();
    public native void updateTrackConfig(float kFeature, float kMonochromeEdge, float kTwoColoredEdge);
    public native void updateTransform(Matrix44F imageToModel, float distance);
    public native boolean setScale(float scale);
    public native float scale();
    private static native long _ctor();

    public static native ArrayList<CADTarget> setupAll(String cloudJson, int storage);
    public static native CADTarget createFromUnity(Buffer imageBuffer, Buffer modelVerticesBuffer, Matrix44F imageToModel, float distance);

    /**
     * These overrides replace the Target versions with native calls.
     */
    @Override
    public native int runtimeID();

    @Override
    public native String uid();

    @Override
    public native String name();

    @Override
    public native String meta();

    @Override
    public native void setName(String name);

    @Override
    public native void setMeta(String meta);
}
