/*
 * Tests the submission XML the server receives for each kind of answer. Each test gets an
 * assigned, synced server from SubmitFixture and fills a submission with path–value pairs. sent
 * queues it through FormStore, waits for delivery, then parses the XML the server stored under
 * submissions/<id>.xml. The tests check the root's attributes and namespace, and the texts under
 * the model element. texts and childTexts flatten children into "|"-joined strings so whole rows
 * can be compared at once.
 */
package com.britetix.android.forms;

import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.server.StandInServer;

import static com.britetix.android.forms.SubmitFixture.*;
import static org.junit.Assert.*;

/** The submission XML the server receives, for each kind of answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmissionXmlTest {

    /**
     * Set by each test; the null check covers a test that failed before a server was started.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The order matters: queue, wait until it is delivered, then read the file named by the
     * submission's server id.
     */
    private Element sent(Submission submission) throws Exception {
        FormStore.getInstance().queueForUpload(submission);
        delivered(submission);
        byte[] xml = received(server, "submissions/" + submission.getIdToServer() + ".xml").getBytes(StandardCharsets.UTF_8);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getNamespaceURI to return the root's namespace; without it the call returns
        // null.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }

    /** The texts of the root's children with this name, in order. */
    private static String texts(Element parent, String name) {
        // Only direct children whose node name equals name are used, joined with "|": two "x"
        // children with "a" and "b" give "a|b", and none gives "".
        StringBuilder texts = new StringBuilder();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (name.equals(child.getNodeName())) {
                texts.append(texts.length() > 0 ? "|" : "").append(child.getTextContent());
            }
        }
        return texts.toString();
    }

    @Test
    public void everyAnswerTypeIsWrittenUnderTheModelRoot() throws Exception {
        server = assignedAndSynced();
        // Values the form computes are not filled here; they are checked in the expected table
        // below.
        Submission inspection = filled(101, "/inspection/inspector", "Kim <Lee> & \"Co\"",
                "/inspection/email", "kim@example.org", "/inspection/phone", "+44 20 7946 0000",
                "/inspection/access_code", "s3cret", "/inspection/visit_date", "2024-05-06",
                "/inspection/arrival_time", "10:30", "/inspection/next_visit", "2031-02-03T04:05:06+0000",
                "/inspection/age_of_site", "60", "/inspection/has_damage", "true", "/inspection/area_m2", "12.5",
                "/inspection/damage_notes", "Cracked wall", "/inspection/weather", "storm",
                "/inspection/hazards", "wind,ice", "/inspection/site[0]/site_name", "Depot",
                "/inspection/site[0]/gps", "lat=51.5, long=-0.12", "/inspection/items[0]/name", "Gasket",
                "/inspection/items[0]/qty", "2", "/inspection/items[0]/unit_price", "1.25",
                "/inspection/items[1]/name", "Bolt", "/inspection/items[1]/unit_price", "0.5");
        Element root = sent(inspection);
        assertEquals("instance", root.getNodeName());
        assertEquals("urn:standin:forms:site-inspection", root.getNamespaceURI());
        assertEquals(inspection.getIdToServer(), root.getAttribute("submissionIdentifier"));
        assertEquals(FormsApplication.deviceId(), root.getAttribute("submittingDevice"));
        assertEquals(SubmitFixture.findForm(101).getVersion(), root.getAttribute("formVersion"));
        // The parse is the assertion: writeTime in any other format throws ParseException.
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(root.getAttribute("writeTime"));
        Element model = (Element) root.getElementsByTagName("inspection").item(0);
        // form_ref, age_band, total and device come from the form itself; hazards comes back
        // ordered as "ice,wind"; and total 3.0 is the line totals 2 × 1.25 = 2.5 plus 1 × 0.5 =
        // 0.5.
        String[][] expected = {{"form_ref", "INS-2024"}, {"inspector", "Kim <Lee> & \"Co\""},
                {"email", "kim@example.org"}, {"phone", "+44 20 7946 0000"}, {"access_code", "s3cret"},
                {"visit_date", "2024-05-06"}, {"age_of_site", "60"}, {"age_band", "old"}, {"has_damage", "true"},
                {"area_m2", "12.5"}, {"damage_notes", "Cracked wall"}, {"weather", "storm"}, {"hazards", "ice,wind"},
                {"total", "3.0"}, {"device", FormsApplication.deviceId()}};
        for (String[] answer : expected) {
            // The element name is the failure message, so a mismatch says which answer differs.
            assertEquals(answer[0], answer[1], texts(model, answer[0]));
        }
        assertEquals(0, model.getElementsByTagName("manual").getLength());
        // The time answered as "10:30" is written with seconds.
        assertTrue(texts(model, "arrival_time").startsWith("10:30:00"));
        // The two Dates are compared, not the strings, so the same instant written with a
        // different offset still passes.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse("2031-02-03T04:05:06+0000"),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(texts(model, "next_visit")));
        // Stamped when answered (its bind asks for a timestamp).
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(
                ((Element) model.getElementsByTagName("arrival_time").item(0)).getAttribute("timestamp"));
        // A repeat is one element a row holding its answered children.
        NodeList items = model.getElementsByTagName("items");
        // Two item rows, one element each, even though the second row's quantity was never filled.
        assertEquals(2, items.getLength());
        assertEquals("Gasket|2|1.25|2.5", childTexts((Element) items.item(0)));
        assertEquals("Bolt|1|0.5|0.5", childTexts((Element) items.item(1)));
        // Only the site row's answered children appear: the name, then the location text.
        assertEquals("Depot|lat=51.5, long=-0.12", childTexts((Element) model.getElementsByTagName("site").item(0)));

        // An image goes by its identifier (the file itself is uploaded on its own); a barcode and a
        // location as text; the unanswered signature and sketch are left out.
        Submission report = filled(102, "/report/subject", "Meter", "/report/asset_tag", "A-42",
                "/report/location", "lat=1.5, long=2.25");
        photo(report, "/report/photo");
        // The photo's identifier is the single key in the submission's answer-file map.
        String image = report.getAnswerFilePathsByIdentifier().keySet().iterator().next();
        Element model2 = (Element) sent(report).getElementsByTagName("report").item(0);
        // The empty entry is the photo element, whose content is empty because the image is named
        // by its attribute; the unanswered signature and sketch add no children.
        assertEquals("Meter|A-42||lat=1.5, long=2.25", childTexts(model2));
        assertEquals(image, ((Element) model2.getElementsByTagName("photo").item(0)).getAttribute("imageIdentifier"));
    }

    /**
     * Walks every child node, not only elements, joining their text contents with "|".
     */
    private static String childTexts(Element parent) {
        StringBuilder texts = new StringBuilder();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            texts.append(texts.length() > 0 ? "|" : "").append(child.getTextContent());
        }
        return texts.toString();
    }
}
