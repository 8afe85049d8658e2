/*
 * Robolectric unit tests for small helpers in the aspect, builder, concat, length, h264.syntax,
 * parcel and runnable packages. Most tests build their input with a real library type, such as an
 * mp4parser box, an H.264 bit reader, a Play services object wrapper or a Carousel. They then
 * assert the helper's return value or its side effect on that object.
 */
package helpers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Carousel;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.motion.widget.MotionScene;
import androidx.fragment.app.Fragment;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.FileTypeBox;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.ByteArrayInputStream;

import np.com.softwel.cosmos_csm.testVideo.CameraVideoFragmentStep;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes these helpers touch, such as Parcel, Fragment and the
 * views.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperCallsTest {
    @Test
    public void adviceParsesTheTargetBoxBeforeTheBuilder() throws Exception {
        // A 16-byte ftyp box whose size field equals the array length. The first assertion
        // confirms that its content is not parsed yet.
        IsoFile iso = new IsoFile(new MemoryDataSourceImpl(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p',
                'i', 's', 'o', 'm', 0, 0, 2, 0}));
        FileTypeBox box = (FileTypeBox) iso.getBoxes().get(0);
        assertFalse(box.isParsed());
        // Builds by hand the join point an execution of FileTypeBox.getMajorBrand would produce,
        // with the box as both this and target.
        Factory f = new Factory("HelperCallsTest.java", FileTypeBox.class);
        JoinPoint jp = Factory.makeJP(f.makeSJP(JoinPoint.METHOD_EXECUTION, f.makeMethodSig("1",
                "getMajorBrand", FileTypeBox.class, "", "", "", "java.lang.String"), 1), box, box);
        // Expects the returned builder to hold the given text, and the target box to be parsed by
        // the time the call returns.
        assertEquals("v", aspect.AspectStringBuilder.createTrackedBuilder(jp, "v").toString());
        assertTrue(box.isParsed());
    }

    @Test
    public void stringHelpers() {
        // Expects 12 and then ';' appended after "ab".
        assertEquals("ab12;", builder.StringAppender.appendIntAndChar(new StringBuilder("ab"), 12, ';'));
        Fragment fragment = new Fragment();
        // Expects the fragment's toString between the two strings, and the word null for a null
        // fragment, as string concatenation gives.
        assertEquals("<" + fragment + ">", concat.FragmentConcat.concatWithFragment("<", fragment, ">"));
        assertEquals("<null>", concat.FragmentConcat.concatWithFragment("<", null, ">"));
        // Expects 6 for a null string plus 2.
        assertEquals(6, length.StringLength.lengthPlus(null, 2));
    }

    @Test
    public void readsFlagThenExpGolomb() throws Exception {
        // The first bit, 1, is the flag. Next comes 00110, an Exp-Golomb code with two leading
        // zeros followed by the bits 10, giving 2^2 - 1 + 2 = 5.
        CAVLCReader reader = new CAVLCReader(new ByteArrayInputStream(new byte[] {(byte) 0b1_00110_00, 0}));
        assertTrue(h264.syntax.FlagReader.readFlag("f", 0, "", reader));
        assertEquals(5, h264.syntax.UnsignedReader.readUnsigned("u", 0, "", reader));
    }

    @Test
    public void readsBackTheWrapperAndRecycles() {
        Object value = new Object();
        IObjectWrapper wrapper = ObjectWrapper.wrap(value);
        Parcel p = Parcel.obtain();
        // Rewinding to position 0 lets the helper read the binder from the start.
        p.writeStrongBinder(wrapper.asBinder());
        p.setDataPosition(0);
        IObjectWrapper read = parcel.ParcelWrapper.readObjectWrapper(p);
        assertSame(value, ObjectWrapper.unwrap(read));
        // Parcel.obtain hands out recycled parcels, so getting p back shows the helper recycled
        // it.
        assertSame(p, Parcel.obtain());
    }

    @Test
    public void delayedTaskRunsStepOrRefreshesCarousel() {
        boolean[] ran = {false};
        // Wrapping a CameraVideoFragmentStep makes run() execute the step's Runnable.
        new runnable.DelayedTask(new CameraVideoFragmentStep(() -> ran[0] = true)).run();
        assertTrue(ran[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The carousel is placed in a MotionLayout that has a scene, and it references the
        // TextView, which is the view its adapter fills.
        MotionLayout motion = new MotionLayout(activity);
        TextView item = new TextView(activity);
        item.setId(View.generateViewId());
        Carousel carousel = new Carousel(activity);
        carousel.setReferencedIds(new int[] {item.getId()});
        motion.setScene(new MotionScene(motion));
        motion.addView(item);
        motion.addView(carousel);
        activity.setContentView(motion);
        carousel.setAdapter(new Carousel.Adapter() {
            public int count() { return 1; }
            public void populate(View view, int index) { ((TextView) view).setText("item " + index); }
            public void onNewItem(int index) { }
        });
        // Wrapping the carousel makes run() refresh it, so populate writes "item 0" into its one
        // referenced view.
        new runnable.DelayedTask(carousel).run();
        assertEquals("item 0", item.getText().toString());
    }
}
