/*
 * Shared base for image questions. The constructor parses two boolean attributes,
 * getExtraAttributes always writes both back, and qualityForSize derives a compression quality
 * from them and the image's pixel count.
 */
package com.britetix.android.forms.data.questions;

import java.util.HashMap;

public abstract class ImageQuestionBase extends Question {

    public static final String PRESERVE_ORIGINAL_ATTRIBUTE_NAME = "PreserveOriginalSize";
    public static final String CAMERA_ONLY_ATTRIBUTE_NAME = "CameraOnly";

    public boolean preserveOriginalSize;
    public boolean cameraOnly;

    public ImageQuestionBase(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        preserveOriginalSize = Boolean.parseBoolean(protoQuestion.getExtraAttribute(PRESERVE_ORIGINAL_ATTRIBUTE_NAME));
        cameraOnly = Boolean.parseBoolean(protoQuestion.getExtraAttribute(CAMERA_ONLY_ATTRIBUTE_NAME));
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        // Both keys are written even when false, so the saved attributes always state each
        // setting.
        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
        extraAttributes.put(PRESERVE_ORIGINAL_ATTRIBUTE_NAME, Boolean.toString(
            preserveOriginalSize));
        extraAttributes.put(CAMERA_ONLY_ATTRIBUTE_NAME, Boolean.toString(cameraOnly));
        return extraAttributes;
    }

    /**
     * Returns 100 when the original size is preserved. Otherwise it returns 90 up to 786432
     * pixels, so 800 by 600, at 480000 pixels, gives 90. Anything above that gives 70, as 2000 by
     * 1500 does.
     */
    public int qualityForSize(int origWidth, int origHeight) {
        if (preserveOriginalSize) {
            return 100;
        }
        else if (origWidth * origHeight <= 786432) {
            return 90;
        }
        else {
            return 70;
        }
    }

}
