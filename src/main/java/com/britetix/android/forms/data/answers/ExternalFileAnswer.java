/*
 * Keeps an answer as a private app file named from a fixed prefix, a random UUID and the
 * subclass's extension, and the UUID part serves as the identifier in file maps and in the
 * imageIdentifier XML attribute. Each setAnswer overload first points answer at a fresh file
 * through createAnswerFile. It then fills that file from a bitmap, another file or a content Uri,
 * deletes the previous file and calls answerChanged. On a write failure it sets answer to null and
 * rethrows. hasAnswer also requires the file to exist on disk, so a file deleted elsewhere reads
 * as no answer.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.XmlWriter;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for answers that are stored as files outside the submission.
 *
 * External files are only actually created when the answer is set.
 */
public abstract class ExternalFileAnswer extends Answer {
    /**
     * Files made by createAnswerFile start with this prefix. deleteAllAnswerFiles and
     * extractIdentifierFromAnswerFileName rely on it, and isPermittedInitialAnswerFile accepts
     * data-directory files only when they carry it.
     */
    public static final String ANSWER_FILE_PREFIX = "FileAnswer-";

    /**
     * Current answer file, or null; a non-null file that no longer exists still counts as
     * unanswered.
     */
    public File answer;

    public ExternalFileAnswer(DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
    }

    /**
     * Removes the files of every answer at once by their shared prefix, whichever answer object
     * made them.
     */
    public static void deleteAllAnswerFiles(Context context) {
        Utils.deleteAllAppFilesWithPrefix(context, ANSWER_FILE_PREFIX);
    }

    @Override
    public void addFilePaths(Map<String, String> filesMap) {
        if (hasAnswer()) {
            String identifier = extractIdentifierFromAnswerFileName(); // file name contains the identifier
            // hasAnswer has just confirmed the file exists, and that is the only case in which the
            // extraction returns non-null.
            Utils.assertTrue(identifier != null);

            // Maps the UUID part of the name to the full path, e.g. FileAnswer-1234.jpg gives key
            // 1234.
            filesMap.put(identifier, answer.getAbsolutePath());
        }
    }

    @Override
    public void clearAnswer() {
        if (hasAnswer()) {
            // Deletes the file itself so that clearing leaves nothing behind in app storage; the
            // delete result is not checked.
            answer.delete();
            answer = null;
            answerChanged();
        }
    }

    @Override
    public void clone(Answer clonee, Context context) {
        try {
            // Copies the clonee's file into a new file of this answer rather than sharing it, so
            // deleting one answer's file leaves the other intact; a clonee without a file clears
            // this answer.
            setAnswer(context, ((ExternalFileAnswer)clonee).answer);
            super.clone(clonee, context);
        }
        catch (IOException e) {
            // A failed copy skips super.clone and leaves this answer without a file.
            clearAnswer();
        }
    }

    /**
     * Writes this answer's content into the given file when answered; otherwise an existing target
     * is emptied and a missing one is not created, and a null target does nothing.
     */
    public void copyAnswer(File file) throws IOException {
        if (file == null) return;

        if (!hasAnswer()) {
            // No answer: truncate an existing target file to zero bytes.
            if (file.exists()) {
                new FileOutputStream(file).close();
            }
            return;
        }

        Utils.copyFile(this.answer, file);
    }

    /**
     * Cleans up the file this answer has created externally to the submission.
     */
    @Override
    public void discardFiles() {
        // Unlike clearAnswer, this never calls answerChanged and also drops a reference to a file
        // that no longer exists.
        if (answer == null) {
            return;
        }

        if (answer.exists()) {
            FormsLog.logInfo("ExternalFileAnswer", "discarding answer file " + answer.getAbsolutePath());
            if (!answer.delete()) {
                FormsLog.logErrorLocally("ExternalFileAnswer", "discardFiles", "delete failed");
            }
        }
        answer = null;
    }

    /**
     * Extension without the dot, appended to every newly created answer file name.
     */
    public abstract String getFileExtension();

    @Override
    public String getSavableAnswer() {
        // parseAnswer reads this absolute path back, so saved state refers to the file rather than
        // containing it.
        return hasAnswer() ? answer.getAbsolutePath() : null;
    }

    @Override
    public boolean hasAnswer() {
        return answer != null && answer.exists();
    }

    /**
     * Restores a saved path. Blank input or a missing file clears the answer; an existing file is
     * adopted as is, with no copy and no deletion of any previous file.
     */
    @Override
    public void parseAnswer(String answer) throws ParseException {
        if (answer != null) {
            answer = answer.trim();
        }
        if (answer == null || answer.length() == 0) {
            clearAnswer();
            return;
        }

        File answerFile = new File(answer);
        if (!answerFile.exists()) {
            clearAnswer();
            return;
        }

        this.answer = answerFile;
        answerChanged();
        return;
    }

    /**
     * Unlike parseAnswer, this copies the initial file into a new answer file, so the source is
     * never deleted by this answer. A rejected path raises ParseException with offset 0, and a
     * copy failure is logged and raised with offset 1.
     */
    @Override
    public void parseInitialAnswer(Context context, String initialAnswer) throws ParseException {
        if (initialAnswer != null) {
            initialAnswer = initialAnswer.trim();
        }
        if (initialAnswer == null || initialAnswer.length() == 0) {
            clearAnswer();
            return;
        }

        try {
            File file = new File(initialAnswer);
            if (!isPermittedInitialAnswerFile(context, file)) {
                throw new ParseException("ExternalFileAnswer.parseInitialAnswer initial answer file is not accessible", 0);
            }
            setAnswer(context, file);
        }
        catch (IOException e) {
            FormsLog.logErrorLocally("ExternalFileAnswer", "parseInitialAnswer", e);
            throw new ParseException("ExternalFileAnswer.parseInitialAnswer failed to set initial answer", 1);
        }
    }

    /**
     * Unanswered questions give an empty element. Without base64 the element is empty but carries
     * the answer's attributes plus imageIdentifier; with base64 the whole file is read into memory
     * and written as the element content.
     */
    @Override
    public void saveAnswer(XmlWriter xmlWriter, boolean fileAsBase64) throws IOException {
        String identifier = getQuestion().getIdentifier();

        if (!hasAnswer()) {
            xmlWriter.writeEmptyElement(identifier);
            return;
        }

        if (!fileAsBase64) {
            HashMap<String,String> attributes = getAttributes();
            // getAttributes may return null, so a new map is made before adding imageIdentifier.
            if (attributes == null) {
                attributes = new HashMap<String,String>();
            }

            String fileIdentifier = extractIdentifierFromAnswerFileName();
            attributes.put("imageIdentifier", fileIdentifier);
            xmlWriter.writeEmptyElement(identifier, attributes);
            return;
        }

        // The buffer is sized by casting the file length to int, so the whole file must fit in one
        // array.
        byte[] bytes = new byte[(int)answer.length()];

        FileInputStream fis = new FileInputStream(answer);
        try {
            // A single read must fill the buffer, and any shortfall becomes an IOException rather
            // than a retry.
            int numRead = fis.read(bytes);
            if (numRead != bytes.length) {
                throw new IOException("Failed to read file data for question " + identifier);
            }
        }
        finally {
            fis.close();
        }

        xmlWriter.writeBase64Element(identifier, getAttributes(), bytes);
    }

    /**
     * A null bitmap clears through the File overload. Otherwise the bitmap is compressed into a
     * new file, the orientation tag is written unless it is ORIENTATION_UNDEFINED, and only then
     * is the old file deleted.
     */
    public void setAnswer(Context context, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int compressQuality, int exifOrientation) throws IOException {
        if (bitmap == null) {
            setAnswer(context, (File)null);
            return;
        }

        // Held so that the old file is deleted only after the new one has been written.
        File previous = answer;
        createAnswerFile(context);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(answer);
            bitmap.compress(compressFormat, compressQuality, fos);
        }
        catch (IOException e) {
            FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Bitmap)", e);
            // Dropping the reference makes hasAnswer false; the previous file is neither restored
            // nor deleted.
            answer = null;
            throw e;
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Bitmap)", e);
                answer = null;
                throw e;
            }
        }

        // A failure to write EXIF data is only logged locally, and the compressed image still
        // becomes the answer.
        if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
            try {
                ExifInterface exif = new ExifInterface(answer.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
                exif.saveAttributes();
            }
            catch (Exception e) {
                String errorMsg = "Failed to set EXIF orientation of image file: " + e.getClass().getName() + " - " + e.getMessage();
                FormsLog.logErrorLocally(getClass().getName(), "setAnswerOrientation", errorMsg);
            }
        }
        if (previous != null) {
            previous.delete();
        }

        answerChanged();
    }

    public void setAnswer(Context context, File answerFile) throws IOException {
        // A null or missing source clears any current answer; if there was none, it returns
        // without notifying listeners.
        if (answerFile == null || !answerFile.exists()) {
            if (!hasAnswer()) {
                return;
            }
            answer.delete();
            answer = null;
        }
        else {
            File previous = answer;
            createAnswerFile(context);

            try {
                Utils.copyFile(answerFile, answer);
            }
            catch (IOException e) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(File)", e);
                answer = null;
                throw e;
            }
            // The old file is deleted only when it differs from the one just written.
            if (previous != null && !previous.equals(answer)) {
                previous.delete();
            }
        }

        answerChanged();
    }

    /**
     * Streams the content behind the Uri into a new answer file in 10 KiB chunks; a null Uri
     * clears through the File overload.
     */
    public void setAnswer(Context context, Uri answerUri) throws IOException {
        if (answerUri == null) {
            setAnswer(context, (File)null);
            return;
        }

        File previous = answer;
        createAnswerFile(context);

        AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(answerUri, "r");
        try {
            try {
                FileDescriptor fd = afd.getFileDescriptor();
                FileOutputStream fos = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fd);
                    fos = new FileOutputStream(answer);

                    byte[] buffer = new byte[1024 * 10];
                    int count;
                    while ((count = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                }
                finally {
                    // The nested finally blocks close the output, then the input, then the
                    // descriptor, even when an earlier close throws.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
            }
            finally {
                afd.close();
            }
        }
        catch (IOException e) {
            FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Uri)", e);
            answer = null;
            throw e;
        }
        if (previous != null) {
            previous.delete();
        }

        answerChanged();
    }

    /**
     * Compares canonical paths, so .. segments and links cannot hide the real location. Paths
     * outside the app data directory are accepted. Inside it, only a file directly in the files
     * directory with the answer prefix passes, e.g. files/FileAnswer-x.jpg passes but
     * files/other.txt is rejected.
     */
    private static boolean isPermittedInitialAnswerFile(Context context, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        // Appending the separator keeps a sibling directory whose name merely starts with the data
        // directory's name from counting as inside it.
        if (!canonical.getPath().startsWith(dataDir + File.separator)) {
            return true;
        }
        File filesDir = context.getFilesDir().getCanonicalFile();
        return filesDir.equals(canonical.getParentFile()) && canonical.getName().startsWith(ANSWER_FILE_PREFIX);
    }

    public final void createAnswerFile(Context context) {
        // The name is unique per call, and the file exists only once data is written to it.
        answer = context.getFileStreamPath(ANSWER_FILE_PREFIX + UUID.randomUUID().toString() + "." + getFileExtension());
    }

    /**
     * Returns the text between the prefix and the first dot after it, e.g. FileAnswer-1234.jpg
     * gives 1234, or null when there is no existing file.
     */
    public final String extractIdentifierFromAnswerFileName() {
        String identifier = null;

        if (answer != null && answer.exists()) {
            String fileName = answer.getName();
            identifier = fileName.substring(ANSWER_FILE_PREFIX.length(), fileName.indexOf(".", ANSWER_FILE_PREFIX.length()));
        }

        return identifier;
    }

    /**
     * Subclasses turn raw answer bytes into an answer file, throwing FormException when the bytes
     * cannot be used.
     */
    public abstract void parseAnswer(Context context, byte[] decoded) throws FormException, IOException;
}
