/*
 * Exercises the Java handles of the tracking engine under Robolectric. A target built from an OBJ
 * file keeps the name, meta and scale it was given and reports an eight-corner bounding box, while
 * a bare target starts empty, and setupAll turns a JSON array into targets. CADTracker loads,
 * lists and unloads a target with a callback recording each status. The tracker and adapter
 * handles are checked to hand back the same object on every call.
 */
package cn.garretix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    /**
     * Writes a wedge of three vertices, one normal and one face to a fresh temp file and returns
     * its path, so a reader that trips on the comment or normal line fails these tests.
     */
    private static String model() throws Exception {
        File obj = File.createTempFile("part", ".obj");
        Files.writeString(obj.toPath(), "# a wedge\nv -1 0 2\nv 3 -2 0\nv 0 4 1\nvn 0 0 1\nf 1 2 3\n");
        return obj.getPath();
    }

    @Test
    public void cadTargetFromAModelKeepsWhatWasSet() throws Exception {
        CADTarget target = CADTarget.createFromObjectFile("", 1, model(), "wedge", "{\"id\":1}", 0.5f);
        assertEquals("wedge", target.name());
        assertEquals("{\"id\":1}", target.meta());
        assertEquals(0.5f, target.scale(), 0);
        List<Vec3F> box = target.boundingBox();
        assertEquals(8, box.size());
        // The vertices span x -1..3, y -2..4 and z 0..2; at scale 0.5 that becomes -0.5..1.5,
        // -1..2 and 0..1, so corner 0 holds the minima and corner 7 the maxima.
        assertArrayEquals(new float[]{-0.5f, -1, 0}, box.get(0).data, 0);
        assertArrayEquals(new float[]{1.5f, 2, 1}, box.get(7).data, 0);
        assertEquals(8, target.boundingBoxGL().size());
        // A path that does not exist yields null rather than an exception.
        assertNull(CADTarget.createFromObjectFile("", 1, model() + ".missing", "wedge", "", 1));

        CADTarget empty = new CADTarget();
        empty.setName("plain");
        empty.setMeta("m");
        assertTrue(empty.setScale(2));
        assertEquals("plain", empty.name());
        assertEquals("m", empty.meta());
        assertEquals(2f, empty.scale(), 0);
        assertTrue(empty.boundingBox().isEmpty());
        // The two targets get different runtime ids and uids, even though one was built without a
        // model.
        assertNotEquals(target.runtimeID(), empty.runtimeID());
        assertNotEquals(target.uid(), empty.uid());
        // These calls are only checked not to throw on a target that has no model.
        empty.updateTrackConfig(1, 0.5f, 0.25f);
        empty.updateTransform(new Matrix44F(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1), 0.3f);
    }

    @Test
    public void setupAllMakesATargetPerEntry() {
        ArrayList<CADTarget> targets = CADTarget.setupAll("[{\"name\":\"a\",\"meta\":\"1\"},{\"name\":\"b\",\"meta\":\"2\"}]", 1);
        assertEquals(2, targets.size());
        assertEquals("a", targets.get(0).name());
        assertEquals("2", targets.get(1).meta());
    }

    @Test
    public void cadTrackerLoadsListsAndUnloadsTargets() throws Exception {
        assertTrue(CADTracker.isAvailable());
        CADTracker tracker = CADTracker.create();
        assertTrue(tracker.start());
        // Asking twice returns the very same Java object, not a fresh wrapper.
        assertSame(tracker.outputFrameSource(), tracker.outputFrameSource());
        assertSame(tracker.feedbackFrameSink(), tracker.feedbackFrameSink());

        CADTarget target = CADTarget.createFromObjectFile("", 1, model(), "wedge", "", 1);
        List<String> calls = new ArrayList<>();
        FunctorOfVoidFromTargetAndBool callback = (t, status) -> calls.add(t.name() + " " + status);
        CallbackScheduler scheduler = new CallbackScheduler();
        tracker.loadTarget(target, scheduler, callback);
        assertEquals(Arrays.asList(target), tracker.targets());
        tracker.unloadTarget(target, scheduler, callback);
        // The second unload of the same target reports false because the target is already gone;
        // loads and unloads report in call order.
        tracker.unloadTarget(target, scheduler, callback);
        assertTrue(tracker.targets().isEmpty());
        assertEquals(Arrays.asList("wedge true", "wedge true", "wedge false"), calls);
        tracker.stop();
        tracker.close();
    }

    @Test
    public void motionTrackerAndAdapterHandOnTheirEnds() {
        assertTrue(MotionTracker.isAvailable());
        MotionTracker tracker = MotionTracker.create();
        assertTrue(tracker.start());
        assertSame(tracker.inputFrameSink(), tracker.inputFrameSink());
        assertSame(tracker.outputFrameSource(), tracker.outputFrameSource());
        tracker.stop();
        tracker.close();

        MotionTrackerOutputFrameToInputFrameAdapter adapter = MotionTrackerOutputFrameToInputFrameAdapter.create();
        assertSame(adapter.input(), adapter.input());
        assertSame(adapter.output(), adapter.output());
    }
}
