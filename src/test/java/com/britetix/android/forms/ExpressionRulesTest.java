/*
 * Tests the expression language and answer validation on a Submission of form 101 built directly,
 * without any activity or view. @Before starts and syncs the server through FillFormTest's static
 * helpers, waits until the form is ready, creates the submission and fills answers and two repeat
 * rows that every expected value relies on. One test evaluates a table of expressions with
 * ExpressionParser and collects every mismatch into a single assertion. The other applies answers
 * step by step and checks each resulting validation message, then checks relevance, read-only
 * values and whole-submission validation.
 */
package com.britetix.android.forms;

import android.content.Context;

import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerGroup;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.expressions.ExpressionParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The expression language's rules, evaluated against a real submission of form 101 "Site inspection"
 * (with the stand-in server's "parts" reference data), and the validation built on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ExpressionRulesTest {

    private StandInServer server;
    private Submission submission;

    @Before
    public void answerForm101() throws Exception {
        server = FillFormTest.startAssignedAndSynced();
        Form form = FillFormTest.readyForm(101);
        // A fresh Submission per test, so answers changed in one test never reach another.
        submission = new Submission(form, RuntimeEnvironment.getApplication(), true, null);
        set("inspector", "Ann Lee");
        set("age_of_site", "60");
        set("has_damage", "true");
        set("visit_date", "2024-03-15");
        set("arrival_time", "09:30:00+0000");
        set("next_visit", "2024-03-20T14:00:00+0000");
        set("weather", "rain");
        set("hazards", "ice,wind");
        set("part", "P-200");
        // Two rows: row 0 has qty 2 and unit_price 2.5, and row 1 has qty 3 and no unit_price. For
        // example, count of qty is 2, and sum(floor(0), qty) is 0 + 2 + 3 = 5.
        RepeatAnswer items = (RepeatAnswer) submission.getAnswer("/inspection/items");
        items.addAnswer();
        items.addAnswer();
        row(items, 0, "qty", "2");
        row(items, 0, "unit_price", "2.5");
        row(items, 1, "qty", "3");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void expressionsEvaluateByTheirRules() throws Exception {
        // Each case is an expression and its expected value as text; null means the value itself
        // is null, as when area_m2 is unanswered and added to a number.
        String[][] cases = {
                // arithmetic: precedence, grouping to the left, div and mod, unary minus, answers
                {"1 + 2 * 3", "7"}, {"(1 + 2) * 3", "9"}, {"10 - 4 - 3", "3"}, {"7 div 2", "3.5"},
                {"7 mod 3", "1"}, {"2 * -3", "-6"}, {"/inspection/age_of_site + 12.5", "72.5"},
                {"/inspection/age_of_site * 0.5", "30.0"}, {"/inspection/age_of_site + /inspection/area_m2", null},
                // numeric functions
                {"floor(2.7)", "2"}, {"ceil(2.1)", "3"}, {"power(2, 10)", "1024.0"}, {"round(3.14159, 2)", "3.14"},
                {"max(3, 9, 4)", "9"}, {"min(3, 9, 4)", "3"}, {"ave(2, 4)", "3"}, {"number('42') + 1", "43.0"},
                {"strlen(/inspection/inspector)", "7"},
                // comparisons and logic
                {"2 < 3", "true"}, {"3 <= 3", "true"}, {"2 > 3", "false"}, {"3 >= 4", "false"}, {"1 = 1.0", "true"},
                {"2 ne 3", "true"}, {"'a' != 'b'", "true"}, {"/inspection/weather = 'rain'", "true"},
                {"/inspection/email = ''", "true"}, {"1 < 2 and 3 < 2 or true()", "true"},
                {"true() xor true()", "false"}, {"not(/inspection/has_damage)", "false"},
                // conditions
                {"if /inspection/age_of_site >= 50 then 'old' else 'recent'", "old"},
                {"if hasvalue(/inspection/area_m2) then 'measured' else 'not measured'", "not measured"},
                {"if 1 < 2 then if 3 < 2 then 'a' else 'b' else 'c'", "b"},
                // strings
                {"concat(/inspection/inspector, ' x ', 2)", "Ann Lee x 2"}, {"uppercase('abc')", "ABC"},
                {"lowercase('ABC')", "abc"}, {"substring('inspection', 3, 4)", "spec"},
                {"contains('inspection', 'spec')", "true"}, {"contains(/inspection/hazards, 'wind')", "true"},
                {"hasvalue(/inspection/inspector)", "true"}, {"hasvalue(/inspection/email)", "false"},
                // dates and times
                {"year(/inspection/visit_date)", "2024"}, {"month(/inspection/visit_date)", "3"},
                {"day(/inspection/visit_date)", "15"}, {"hour(/inspection/arrival_time)", "9"},
                {"minute(/inspection/arrival_time)", "30"}, {"date(2024, 2, 29)", "2024-02-29"},
                {"adddays(date(2024, 2, 28), 2)", "2024-03-01"}, {"addmonths(date(2024, 1, 31), 1)", "2024-02-29"},
                {"addyears(/inspection/visit_date, 1)", "2025-03-15"},
                {"addhours(datetime(2024, 1, 1, 23, 0, 0), 2)", "2024-01-02T01:00:00+0000"},
                {"addminutes(/inspection/arrival_time, 45)", "10:15:00+0000"}, {"time(9, 30, 0)", "09:30:00+0000"},
                {"date(2024, 3, 2) - date(2024, 3, 1)", "86400.0"},
                {"date(2024, 3, 15) = datetime(2024, 3, 15, 0, 0, 0)", "true"},
                {"/inspection/visit_date < /inspection/next_visit", "true"},
                {"/inspection/visit_date = date(2024, 3, 15)", "true"},
                {"/inspection/arrival_time > time(9, 0, 0)", "true"},
                {"datestr(/inspection/next_visit)", "2024-03-20"},
                // repeats: lists, indexes, sums, counts and calculated rows
                {"count(/inspection/items/qty)", "2"}, {"sum(/inspection/items/qty[1])", "3"},
                {"/inspection/items/unit_price", "2.5"}, {"sum(/inspection/items/unit_price[1])", "12.5"},
                {"sum(/inspection/items/line_total)", "42.5"}, {"/inspection/total", "42.5"},
                {"sum(floor(0), /inspection/items/qty)", "5"}, {"sum(/inspection/items/qty - /inspection/inspector)", "0"},
                // reference data and the device
                {"lookup('parts', 'parts', 'code', 'description', /inspection/part)", "Bracket"},
                {"number(lookup('parts', 'parts', 'code', 'price', 'P-300')) * 2", "14.5"},
                {"dm_device_identifier()", FormsApplication.deviceId()},
        };
        // Mismatches are gathered rather than asserted one at a time, so one failure lists every
        // wrong case.
        StringBuilder wrong = new StringBuilder();
        for (String[] c : cases) {
            String value;
            try {
                // Every expression is parsed with the total answer as its context, then evaluated
                // with getValue.
                value = ExpressionParser.parse(answer("total"), c[0]).getValue();
            } catch (Exception e) {
                // An exception becomes its text, so it shows in the report as the value and the
                // loop carries on.
                value = e.toString();
            }
            // String.valueOf on both sides lets a null expectation match a null value, since both
            // become "null".
            if (!String.valueOf(c[1]).equals(String.valueOf(value))) {
                wrong.append(c[0]).append(" gave ").append(value).append(", not ").append(c[1]).append('\n');
            }
        }
        assertEquals("", wrong.toString());

        // A whole number beyond a long's range still compares as a number.
        set("area_m2", "100000000000000000000");
        // The value 10^20 is above Long.MAX_VALUE (about 9.2 × 10^18), so the comparison must not
        // rely on parsing it as a long.
        assertEquals("true", ExpressionParser.parse(answer("total"), "/inspection/area_m2 > 1").getValue());
    }

    @Test
    public void validationFollowsRequiredRelevantReadonlyAndConstraintRules() throws Exception {
        // identifier, answer to give (null clears it), the error it then shows (null: valid)
        String[][] steps = {
                {"inspector", null, "An answer is required"},
                {"inspector", "A name that is far longer than forty characters", "At most 40 characters"},
                {"inspector", "Ann Lee", null},
                {"age_of_site", "250", "This answer is not valid"}, {"age_of_site", "-1", "This answer is not valid"},
                {"age_of_site", "200", null},
                {"next_visit", "2020-01-01T09:00:00+0000", "Must be in the future"},
                {"next_visit", "2099-01-01T09:00:00+0000", null},
                {"email", "not-an-email", "Enter a valid email address"}, {"email", "ann@example.com", null},
                // has_damage makes damage_notes relevant (and required) and area_m2 required
                {"damage_notes", null, "An answer is required"}, {"area_m2", null, "An answer is required"},
                {"has_damage", "false", null}, {"damage_notes", null, null}, {"area_m2", null, null},
        };
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder wrong = new StringBuilder();
        // Steps run in order on one submission, so state carries forward; has_damage is still true
        // from @Before until the step that sets it to false.
        for (String[] step : steps) {
            Answer answer = answer(step[0]);
            if (step[1] == null) {
                answer.clearAnswer();
            } else {
                answer.parseAnswer(step[1]);
            }
            String error = answer.getValidationError(context);
            // A step fails if the message differs or if validate() disagrees with it; validate()
            // must be true exactly when no error is expected.
            if (!String.valueOf(step[2]).equals(String.valueOf(error)) || answer.validate() != (step[2] == null)) {
                wrong.append(step[0]).append('=').append(step[1]).append(" gave ").append(error).append('\n');
            }
        }
        assertEquals("", wrong.toString());

        // An irrelevant answer is cleared; a read-only one keeps its initial value.
        set("has_damage", "true");
        set("damage_notes", "Cracked wall");
        set("has_damage", "false");
        // damage_notes became irrelevant once has_damage was false, so the answer just typed is
        // dropped.
        assertNull(answer("damage_notes").getSavableAnswer());
        set("weather", "sunny");
        assertFalse(answer("hazards").isRelevant());
        assertNull(answer("hazards").getSavableAnswer());
        assertTrue(answer("form_ref").isReadonly());
        assertEquals("INS-2024", answer("form_ref").getSavableAnswer());

        // A repeat row breaking its constraint makes the submission invalid.
        set("visit_date", "2024-03-15");
        // With these answers the whole submission validates, so the failure below comes from the
        // repeat row alone.
        assertTrue(submission.validate());
        row((RepeatAnswer) answer("items"), 1, "qty", "0");
        assertFalse(submission.validate());
    }

    /**
     * Wraps the checked exception from getAnswer in an AssertionError, so callers need no throws
     * clause.
     */
    private Answer answer(String identifier) {
        try {
            return submission.getAnswer("/inspection/" + identifier);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void set(String identifier, String value) throws Exception {
        answer(identifier).parseAnswer(value);
    }

    /**
     * Reaches a row's answer through the repeat's AnswerGroup child at the given index, then
     * parses the value into it.
     */
    private static void row(RepeatAnswer repeat, int index, String identifier, String value) throws Exception {
        AnswerGroup group = repeat.getChild(index);
        ((Answer) group.getChild(identifier)).parseAnswer(value);
    }
}
