package cn.garretix;

/**
 * Three floats, as the engine hands them back.
 */
public class Vec3F {
    public float[] data;

    public Vec3F(float data_0, float data_1, float data_2) {
        // Arguments fill data in order; BindingTest reads bounding-box corners this way.
        this.data = new float[]{data_0, data_1, data_2};
    }
}
