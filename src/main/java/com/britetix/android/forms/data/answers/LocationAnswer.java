package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.controllers.LocationQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.LocationValue;
import com.britetix.android.forms.data.questions.LocationQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Stores the user's response to a particular location question.
 * 
 */
public class LocationAnswer extends Answer implements LocationValue {
    public LocationQuestion question;
    public Location answer;

    /**
     * Initializes the LocationAnswer from the provided LocationQuestion.
     * 
     * @param question
     *            the LocationQuestion associated with this answer
     */
    public LocationAnswer(LocationQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    @Override
    public void clone(Answer answer, Context context) {
        LocationAnswer la = (LocationAnswer) answer;
        setAnswer(la.answer);
        super.clone(answer, context);
    }

    /**
     * Returns the location associated with this answer.
     * 
     * @return the location associated with this answer
     */
    public Location getAnswer() {
        // A copy is returned so callers cannot change the stored location without going through
        // setAnswer, which is what notifies listeners.
        return (this.answer == null ? null : new Location(this.answer));
    }

    public String getDisplayableAnswer() {
        return getSavableAnswer();
    }

    @Override
    public Location getLocationValue() {
        return getAnswer();
    }

    @Override
    public LocationQuestion getQuestion() {
        return this.question;
    }

    @Override
    public String getPreviewableAnswer() {
        return getSavableAnswer();
    }

    @Override
    public String getSavableAnswer() {
        // Returns null when there is no location. Otherwise the text can be read back by
        // stringToLocation.
        return locationToString(this.answer);
    }

    @Override
    public boolean hasAnswer() {
        return this.answer != null;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        try {
            setAnswer(stringToLocation(answer));
        } catch (Exception e) {
            FormsLog.logErrorLocally("LocationAnswer", "parseAnswer", e);
            // Any failure, including an unrecognised part or a bad number, is logged and reported
            // as a ParseException at offset 0.
            throw new ParseException(
                    "LocationAnswer.parseAnswer: '" + answer + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
        }
    }

    /**
     * Sets the location value associated with this answer.
     * 
     * @param answer
     *            the location value associated with this answer
     */
    public void setAnswer(Location answer) {
        boolean different;
        if (this.answer == null) {
            different = (answer != null);
        } else {
            // Only latitude, longitude, altitude and accuracy and their has-flags are compared, so
            // a change in provider, time, speed or bearing alone does not notify listeners.
            different = answer == null ||
                    ((answer.getLatitude() != this.answer.getLatitude()) ||
                            (answer.getLongitude() != this.answer.getLongitude()) ||
                            (answer.hasAltitude() != this.answer.hasAltitude()) ||
                            (answer.getAltitude() != this.answer.getAltitude()) ||
                            (answer.hasAccuracy() != this.answer.hasAccuracy()) ||
                            (answer.getAccuracy() != this.answer.getAccuracy()));
        }
        // Listeners hear only real changes. Setting the same value twice fires answerChanged once.
        if (!different) {
            return;
        }
        this.answer = answer;
        answerChanged();
    }

    /**
     * Converts a location to a string of the form "lat=..., long=...", followed by
     * ", alt=..." and ", accuracy=..." when those values are available.
     */
    public static String locationToString(Location location) {
        // Example: lat 1.5, long 2.0, with no altitude and accuracy 3.0, gives "lat=1.5, long=2.0,
        // accuracy=3.0".
        if (location == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append("lat=");
        result.append(location.getLatitude());
        result.append(", long=");
        result.append(location.getLongitude());
        if (location.hasAltitude()) {
            result.append(", alt=");
            result.append(location.getAltitude());
        }
        if (location.hasAccuracy()) {
            result.append(", accuracy=");
            result.append(location.getAccuracy());
        }
        return result.toString();
    }

    /**
     * Utility method to convert a string (s) to a location. Expected string as generated by locationToString.
     * Altitude and accuracy are optional; latitude and longitude are required.
     */
    public static Location stringToLocation(String s) throws ParseException {
        // A null or blank string yields null, which clears the answer when passed to setAnswer.
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        Location result = new Location(LocationManager.GPS_PROVIDER);
        // The flags mark whether each coordinate has been read. The final check needs both set;
        // any parsed value, including -1, counts as present.
        boolean haveLat = false, haveLong = false;
        result.setLatitude(-1);
        result.setLongitude(-1);
        String[] parts = s.split(",");
        // With fewer than two comma-separated parts nothing is parsed, and the final check throws.
        // For example, "lat=1" fails.
        if (parts == null || parts.length < 2) { // Must at least have two parts!
            // Empty
        } else {
            for (String part : parts) {
                String[] pieces = part.split("=");
                // A part without exactly one '=' ends parsing. Parts already read are kept and
                // later ones are ignored, so "lat=1, long=2, x" still gives a location.
                if (pieces == null || pieces.length != 2) {
                    break; // Exit the loop
                }
                String nameToCheck = pieces[0] == null ? "" : pieces[0].trim();
                String valueToCheck = pieces[1] == null ? "" : pieces[1].trim();
                try {
                    // Names are matched without regard to case and after trimming, so " LAT = 1"
                    // is accepted.
                    if ("lat".equalsIgnoreCase(nameToCheck)) { // Latitude
                        result.setLatitude(Double.parseDouble(valueToCheck));
                        haveLat = true;
                    } else if ("long".equalsIgnoreCase(nameToCheck)) { // Longitude
                        result.setLongitude(Double.parseDouble(valueToCheck));
                        haveLong = true;
                    } else if ("alt".equalsIgnoreCase(nameToCheck)) { // Altitude
                        result.setAltitude(Double.parseDouble(valueToCheck));
                    } else if ("accuracy".equalsIgnoreCase(nameToCheck)) { // Accuracy
                        result.setAccuracy(Float.parseFloat(valueToCheck));
                    } else if ("haccuracy".equalsIgnoreCase(nameToCheck) ||
                            "vaccuracy".equalsIgnoreCase(nameToCheck)) {
                        // Accepted but ignored
                    } else {
                        // Any other name fails the whole parse rather than being skipped.
                        throw new ParseException("LocationAnswer.updatePart unrecognized location part '" + nameToCheck + "' parsing answer", 0);
                    }
                } catch (NumberFormatException nfe) {
                    throw new ParseException("LocationAnswer.updatePart failed to parse numerical value for location part '" +
                            nameToCheck + "' (value '" + valueToCheck + "')", 0);
                }
            }
        }
        if (!haveLat || !haveLong) {
            throw new ParseException("LocationAnswer.stringToLocation: '" + s + "' cannot be parsed.", 0);
        }
        return result;
    }

    @Override
    public LocationQuestionController createController() {
        return new LocationQuestionController(this);
    }
}
