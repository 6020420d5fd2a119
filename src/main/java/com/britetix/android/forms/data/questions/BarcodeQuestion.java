/*
 * Turns a proto question's barcode attributes into typed settings and answers for a barcode field.
 * The constructor reads three extra attributes once. barcodeReader and imageFilterArea then use
 * isOneDOnly to pick a decoder and a centered scan area. getExtraAttributes writes the settings
 * back into the attribute map.
 */
package com.britetix.android.forms.data.questions;

import android.graphics.Rect;
import android.text.TextUtils;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.BarcodeAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.util.HashMap;

public class BarcodeQuestion extends Question {

    public static final String BARCODE_TYPE_ATTRIBUTE_NAME = "BarcodeType";
    public static final String BARCODE_OVERRIDABLE_ATTRIBUTE_NAME = "BarcodeManuallyOverridable";
    public static final String BARCODE_EXPERIMENTAL_SCANNER_ATTRIBUTE_NAME = "BarcodeExperimentalScanner";

    /**
     * Raw BarcodeType attribute as given; null when the attribute is absent.
     */
    public String barcodeType;
    public boolean isOneDOnly;
    public boolean isManuallyOverridable;
    public boolean useExperimentalScanner;

    public BarcodeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        barcodeType = protoQuestion.getExtraAttribute(BARCODE_TYPE_ATTRIBUTE_NAME);
        // Trimmed and compared ignoring case, so " 1d " selects the one-dimensional mode, while
        // null or any other value such as "2D" leaves it false.
        isOneDOnly = barcodeType != null && "1D".equalsIgnoreCase(barcodeType.trim());
        // Boolean.parseBoolean yields true only for "true" in any case; a missing attribute (null)
        // or a value like "yes" gives false.
        isManuallyOverridable = Boolean.parseBoolean(protoQuestion.getExtraAttribute(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME));
        useExperimentalScanner = Boolean.parseBoolean(protoQuestion.getExtraAttribute(BARCODE_EXPERIMENTAL_SCANNER_ATTRIBUTE_NAME));
    }

    public Reader barcodeReader() {
        // A new reader is built on each call; the one-dimensional reader gets no decode hints, and
        // the other path uses the general multi-format reader.
        return isOneDOnly ? new MultiFormatOneDReader(null) : new MultiFormatReader();
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Override
    public HashMap<String, String> getExtraAttributes() {
        // When no barcode setting differs from its default, the superclass result is returned as
        // is; otherwise all three keys are written, including any still at default.
        if (TextUtils.isEmpty(barcodeType) && !isManuallyOverridable && !useExperimentalScanner) {
            return super.getExtraAttributes();
        }
        else {
            HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
            extraAttributes.put(BARCODE_TYPE_ATTRIBUTE_NAME, barcodeType);
            extraAttributes.put(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME, Boolean.toString(isManuallyOverridable));
            extraAttributes.put(BARCODE_EXPERIMENTAL_SCANNER_ATTRIBUTE_NAME, Boolean.toString(useExperimentalScanner));
            return extraAttributes;
        }
    }

    @Override
    public Type getType() {
        return Type.BARCODE;
    }

    /**
     * Returns a centered crop region; for a 1000 by 600 image the 1D branch gives half height 300
     * and width 800, so Rect(100, 150, 900, 450).
     */
    public Rect imageFilterArea(int imageWidth, int imageHeight) {
        Rect area;
        if (isOneDOnly) {
            int halfHeight = imageHeight / 2;
            int eightyPctWidth = imageWidth * 4 / 5;
            int left = (imageWidth - eightyPctWidth) / 2;
            int top = (imageHeight - halfHeight) / 2;
            area = new Rect(left, top, left + eightyPctWidth, top + halfHeight);
        }
        else {
            // Square of 90 percent of the shorter side: for 1000 by 600 that is 540, with left 230
            // and top 30, giving Rect(230, 30, 770, 570); integer division rounds down.
            int dimension = Math.min(imageWidth, imageHeight) * 9 / 10;
            int left = (imageWidth - dimension) / 2;
            int top = (imageHeight - dimension) / 2;
            area = new Rect(left, top, left + dimension, top + dimension);
        }
        return area;
    }

    public boolean isManuallyOverridable() {
        return isManuallyOverridable;
    }

    public boolean isOneDOnly() {
        return isOneDOnly;
    }

    public boolean useExperimentalScanner() {
        return useExperimentalScanner;
    }

    @Override
    public BarcodeAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new BarcodeAnswer(this, node, answerListener);
    }
}
