/*
 * Stand-in for the AR engine's native CAD target: it keeps the target's state in Java, reads the
 * vertices of an OBJ model and tracks nothing.
 */
package stubs.garretix;

import cn.garretix.CADTarget;
import cn.garretix.Matrix44F;
import cn.garretix.Vec3F;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CADTarget.class)
public class ShadowCADTarget {
    private static int runtimeIDs;

    private final int runtimeID = ++runtimeIDs;
    private final String uid = UUID.randomUUID().toString();
    private String name = "";
    private String meta = "";
    private float scale = 1;
    private List<float[]> vertices = new ArrayList<>();
    private float[] trackConfig;
    private Matrix44F imageToModel;
    private float distance;

    @Implementation
    protected static long _ctor() {
        return NativeObjects.newPointer();
    }

    @Implementation
    protected static CADTarget createFromObjectFile(String imageFile, int storage, String objFileOrZipFile, String targetName, String targetMeta, float scale) {
        List<float[]> vertices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(objFileOrZipFile))) {
                String[] fields = line.trim().split("\\s+");
                if (fields[0].equals("v"))
                    vertices.add(new float[]{Float.parseFloat(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3])});
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        CADTarget target = named(targetName, targetMeta);
        ShadowCADTarget shadow = Shadow.extract(target);
        shadow.scale = scale;
        shadow.vertices = vertices;
        return target;
    }

    @Implementation
    protected static ArrayList<CADTarget> setupAll(String cloudJson, int storage) throws JSONException {
        ArrayList<CADTarget> targets = new ArrayList<>();
        JSONArray entries = new JSONArray(cloudJson);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            targets.add(named(entry.optString("name"), entry.optString("meta")));
        }
        return targets;
    }

    private static CADTarget named(String name, String meta) {
        CADTarget target = new CADTarget();
        target.setName(name);
        target.setMeta(meta);
        return target;
    }

    @Implementation
    protected ArrayList<Vec3F> boundingBox() {
        ArrayList<Vec3F> corners = new ArrayList<>();
        if (vertices.isEmpty())
            return corners;
        float[] min = vertices.get(0).clone();
        float[] max = vertices.get(0).clone();
        for (float[] vertex : vertices) {
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], vertex[axis]);
                max[axis] = Math.max(max[axis], vertex[axis]);
            }
        }
        for (int corner = 0; corner < 8; corner++) {
            corners.add(new Vec3F(((corner & 1) == 0 ? min[0] : max[0]) * scale,
                    ((corner & 2) == 0 ? min[1] : max[1]) * scale,
                    ((corner & 4) == 0 ? min[2] : max[2]) * scale));
        }
        return corners;
    }

    @Implementation
    protected ArrayList<Vec3F> boundingBoxGL() {
        return boundingBox();
    }

    @Implementation
    protected void updateTrackConfig(float kFeature, float kMonochromeEdge, float kTwoColoredEdge) {
        trackConfig = new float[]{kFeature, kMonochromeEdge, kTwoColoredEdge};
    }

    @Implementation
    protected void updateTransform(Matrix44F imageToModel, float distance) {
        this.imageToModel = imageToModel;
        this.distance = distance;
    }

    @Implementation
    protected boolean setScale(float scale) {
        this.scale = scale;
        return true;
    }

    @Implementation
    protected float scale() {
        return scale;
    }

    @Implementation
    protected int runtimeID() {
        return runtimeID;
    }

    @Implementation
    protected String uid() {
        return uid;
    }

    @Implementation
    protected String name() {
        return name;
    }

    @Implementation
    protected String meta() {
        return meta;
    }

    @Implementation
    protected void setName(String name) {
        this.name = name;
    }

    @Implementation
    protected void setMeta(String meta) {
        this.meta = meta;
    }
}
