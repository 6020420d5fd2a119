/*
 * Writes XML to a file as a stream of elements, with a stack of open element names so endElement
 * always closes the innermost one. Text content and attribute values are escaped, while element
 * and attribute names are written as given; element names are only checked for emptiness. Base64
 * content bypasses the character writer: the writer is flushed and the bytes are encoded straight
 * into the underlying byte stream. Callers must pair each startElement with an endElement and
 * finish with close.
 */
package com.britetix.android.forms.data;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Stack;

/** Provides simple block elements in the hierarchical style of XML */
public final class XmlWriter {

    /**
     * Names are pushed by startElement and popped by endElement; popping an empty stack throws
     * EmptyStackException.
     */
    public Stack<String> openElements = new Stack<>();
    public OutputStream outputStream; // kept for writing Base64 content directly
    public Writer writer;

    public XmlWriter(@NonNull File file)
            throws IOException {
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        // Characters are encoded with the platform default charset.
        writer = new OutputStreamWriter(outputStream);
    }

    /**
     * Closing the writer also closes the file stream. Setting both to null makes later writes fail
     * checkWritable with IOException, and a second close does nothing.
     */
    public void close() throws IOException {
        if (writer != null) {
            writer.close();
            outputStream = null;
            writer = null;
        }
    }

    /**
     * Null content still writes an open and a close tag, for example <a></a>.
     */
    public void writeElement(String name, HashMap<String, String> attributesByName, String content)
            throws IOException {
        validateElementContent();
        startElement(name, attributesByName);
        if (content != null) {
            writer.append(escape(content));
        }
        endElement();
    }

    /**
     * Self-closing, so the stack of open elements is unchanged.
     */
    public void writeEmptyElement(String name) throws IOException {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name).append("/>");
    }

    public void writeEmptyElement(String name, HashMap<String, String> attributesByName)
            throws IOException {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name);
        appendAttributes(attributesByName);
        writer.append("/>");
    }

    public void writeBase64Element(String name, HashMap<String, String> attributesByName,
            byte[] rawContent) throws IOException {
        startElement(name, attributesByName);
        if (rawContent != null && rawContent.length > 0) {
            // Flushing first makes the start tag reach the byte stream before the encoded bytes;
            // otherwise the Base64 text could land ahead of it.
            writer.flush();
            Base64OutputStream encoder = new Base64OutputStream(outputStream,
                    Base64.NO_CLOSE | Base64.NO_WRAP);
            try {
                encoder.write(rawContent);
            }
            finally {
                encoder.close();
            }
        }
        endElement();
    }

    public void startElement(String name) throws IOException {
        startElement(name, null /* attributesByName */);
    }

    public void startElement(String name, HashMap<String, String> attributesByName)
            throws IOException {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name);
        appendAttributes(attributesByName);
        writer.append('>');
        // The name is pushed only after the tag is written, so a failed write leaves the stack
        // unchanged.
        openElements.push(name);
    }

    public void endElement() throws IOException {
        checkWritable();
        String closingName = openElements.pop();
        writer.append("</").append(closingName).append('>');
    }

    public final void appendAttributes(HashMap<String, String> attributesByName) throws IOException {
        if (attributesByName != null && attributesByName.size() > 0) {
            // HashMap iteration order is unspecified, so the order of attributes in the output can
            // vary.
            for (String name : attributesByName.keySet()) {
                String value = attributesByName.get(name);
                validateAttribute();
                writer.append(' ').append(name).append("=\"").append(escape(value)).append('"');
            }
        }
    }

    /**
     * Replaces the five XML special characters; null stays null. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    public final String escape(String raw){
        if (raw == null) {
            return null;
        }
        int length = raw.length();
        if (length == 0) {
            return "";
        }
        // Sized to the input length and grows as entities are added; for example, "<" takes one
        // slot in the input but four characters as "&lt;".
        StringBuilder escaped = new StringBuilder(length);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '\"':
                    escaped.append("&quot;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public final void checkWritable() throws IOException {
        if (writer == null) {
            throw new IOException("Cannot write to a close XmlWriter");
        }
    }

    public final void validateElementName(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("XmlWriter cannot write empty element name");
        }
    }

    public final void validateElementContent() {
        // no checks performed
    }

    public final void validateAttribute() {
        // no checks performed
    }
}
