/*
 * Checks single pieces of app logic directly, without going through screens. The tests cover
 * GarbageCollector's deletion of reference-data database files, a Resource's round trip through a
 * Parcel, an expression evaluated by ExpressionParser, LocationAnswer's parsing of negative
 * coordinates, and a DrawingCaptureView background set before layout. Node is a small in-memory
 * tree that implements DataModelNode and NumericValue and serves as the data model for the
 * expression test.
 */
package com.britetix.android.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;

import com.britetix.android.forms.data.GarbageCollector;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.answers.LocationAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.ExpressionParser;
import com.britetix.android.forms.data.expressions.Number;
import com.britetix.android.forms.data.expressions.NumericValue;
import com.britetix.android.forms.data.sql.ReferenceDataSqlHelper;
import com.britetix.android.forms.presentation.views.DrawingCaptureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Slips in the app's own logic, each through the code that had it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test
    public void garbageCollectionKeepsTheJournalOfALiveReferenceDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Putting the resource into ResourceStore's map is what makes its database live for the
        // collector.
        Resource resource = new Resource(42, "parts", 3, "0", "text/csv", null, null, null);
        ResourceStore.getInstance().resourcesByIdentifier.put("parts", resource);
        // The live name comes from ReferenceDataSqlHelper, so the journal beside it is named to
        // match.
        String live = ReferenceDataSqlHelper.databaseName(resource);
        File journal = context.getDatabasePath(live + "-journal");
        // A file with the same prefix that is not the live name; the collector is expected to
        // delete it.
        File old = context.getDatabasePath("ResourceReferenceData-parts-v2");
        // createNewFile fails if the databases directory does not exist yet.
        journal.getParentFile().mkdirs();
        // Because the && short-circuits, the first file that cannot be created fails the
        // assertion.
        assertTrue(context.getDatabasePath(live).createNewFile() && journal.createNewFile() && old.createNewFile());

        GarbageCollector collector = new GarbageCollector(context);
        // Starting at PREPARING runs the whole cycle; the loop calls runTaskForState with the
        // current time until it returns true, and would hang if it never did.
        collector.state = GarbageCollector.State.PREPARING;
        while (!collector.runTaskForState(System.currentTimeMillis())) {
        }

        assertTrue(journal.exists());
        // The stale file goes while the live database's journal stays.
        assertFalse(old.exists());
    }

    @Test
    public void aResourceWithoutKeyHasNoneAfterAParcel() {
        Parcel parcel = Parcel.obtain();
        new Resource(42, "parts", 3, "0", "text/csv", null, null, null).writeToParcel(parcel, 0);
        // Rewinds the parcel so the constructor reads from the start of what was written.
        parcel.setDataPosition(0);
        assertFalse(new Resource(parcel).hasSqlKey());
    }

    @Test
    public void aSubtractionOfNumbersInsideSumIsNumeric() {
        // Tree: root has a = 5 and b = 2; the expression is evaluated from child t, so ../a and
        // ../b resolve to root's a and b, giving 5 − 2 = 3.
        Node root = new Node("root", null, null);
        new Node("a", "5", root);
        new Node("b", "2", root);
        assertEquals(3.0, ExpressionParser.parse(new Node("t", null, root), "sum(../a - ../b)")
                .asNumeric().getNumericValue().doubleValue(), 0);
    }

    @Test
    public void aLocationAtMinusOneIsReadBack() throws Exception {
        // -1.0 is read back as a latitude, and as a longitude when an accuracy field follows.
        assertEquals(-1.0, LocationAnswer.stringToLocation("lat=-1.0, long=36.8").getLatitude(), 0);
        assertEquals(-1.0, LocationAnswer.stringToLocation("lat=51.5, long=-1.0, accuracy=3.0").getLongitude(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSketchBackgroundSetBeforeLayoutShowsAtTheFirstDraw() {
        // Native graphics mode on this test makes the draw produce real pixels.
        DrawingCaptureView view = new DrawingCaptureView(RuntimeEnvironment.getApplication());
        Bitmap plan = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        plan.eraseColor(Color.BLUE);
        // The background is set before layout, so the view has no size yet when it gets the
        // bitmap.
        view.setBackground(plan, 0);
        view.layout(0, 0, 10, 10);
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // The centre pixel is the plan's blue after the first draw.
        assertEquals(Color.BLUE, view.getBitmap().getPixel(5, 5));
    }

    /** A numeric data model node with children. */
    static final class Node implements DataModelNode, NumericValue {
        /**
         * A Node with a null value is not numeric: hasValue is false and getNumericValue returns
         * null.
         */
        final String name, value;
        final Node parent;
        final Vector<DataModelNode> children = new Vector<>();

        /**
         * The constructor adds the node to its parent, so child order is the order of
         * construction.
         */
        Node(String name, String value, Node parent) {
            this.name = name;
            this.value = value;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        public int childCount() { return children.size(); }
        public DataModelNode getChild(int index) { return children.get(index); }
        /**
         * Returns the first child with that name, or null if there is none.
         */
        public DataModelNode getChild(String name) { return getChildren(name).isEmpty() ? null : getChildren(name).get(0); }
        public Vector<DataModelNode> getChildren(String name) {
            Vector<DataModelNode> named = new Vector<>();
            for (DataModelNode child : children) {
                if (child.getNodeName().equals(name)) {
                    named.add(child);
                }
            }
            return named;
        }
        public DataModelNode getParent() { return parent; }
        /**
         * Walks up through the parents to the node with no parent.
         */
        public DataModelNode getRoot() { return parent == null ? this : parent.getRoot(); }
        public String getNodeName() { return name; }
        /**
         * Builds the path from the root down, for example /root/a.
         */
        public String getPath() { return parent == null ? "/" + name : parent.getPath() + "/" + name; }
        /**
         * Number.tryParse does the parsing, so this returns whatever tryParse gives for text that
         * is not a number.
         */
        public Number getNumericValue() { return value == null ? null : Number.tryParse(value); }
        public String getValue() { return value; }
        public boolean hasValue() { return value != null; }
    }
}
