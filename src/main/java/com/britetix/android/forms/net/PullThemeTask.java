/*
 * Downloads a named theme from the server and applies it, or resets to the default theme. run
 * skips the network when themeIdentifier is empty; otherwise it fetches themes/<identifier>.
 * parseTheme then collects colors and passes logo and icon elements to parseImage, which decodes
 * base64 image data and saves it as a PNG file. The colors and files go to Theme.configure. The
 * identifier is carried through intents by writeToIntent and restoreFromIntent, so a task rebuilt
 * from an intent fetches the same theme.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.presentation.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Retrieve theme, if any, from the server
public class PullThemeTask extends ServerTask {
	public static final String CATEGORY_PULL_THEME = "com.britetix.android.forms.CATEGORY_PULL_THEME";

    public static final String EXTRA_THEME_IDENTIFIER = "com.britetix.android.forms.EXTRA_THEME_IDENTIFIER";

    @Nullable
    public String themeIdentifier;


	public PullThemeTask() { }

	public PullThemeTask(String themeIdentifier) {
	    // The identifier is trimmed because it becomes both a URL path segment and part of the
	    // saved image file names.
	    this.themeIdentifier = themeIdentifier.trim();
    }


	@Override
	public void writeToIntent(@NonNull Intent intent) {
		super.writeToIntent(intent);
		intent.putExtra(EXTRA_THEME_IDENTIFIER, themeIdentifier);
	}

	@Override
	public void restoreFromIntent(@NonNull Intent intent) {
		super.restoreFromIntent(intent);
		// Reads back the extra written by writeToIntent; if the extra is absent the identifier
		// becomes null and run resets the theme.
		themeIdentifier = intent.getStringExtra(EXTRA_THEME_IDENTIFIER);
	}


	@Override
	public String getCategory() {
		return CATEGORY_PULL_THEME;
	}


	// Parse document into theme
	public final void parseTheme(Context context, Document doc) throws FormException {
		Element root = doc.getDocumentElement();
		if ((root == null) || !"theme".equalsIgnoreCase(root.getNodeName())) {
			throw new FormException("PullThemeTask.parseTheme missing or invalid root element");
		}
		
		// Loop over root's children: hex RGB colors, a logo and an icon
		Vector<Integer> colors = new Vector<Integer>();
		File logoFile = null;
		File iconFile = null;
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ("color".equalsIgnoreCase(node.getNodeName())) {
					String colorString = node.getTextContent();
					if (colorString != null) {
					    colorString = colorString.trim();
                    }
					if (TextUtils.isEmpty(colorString)) {
						throw new FormException("PullThemeTask.parseColor empty theme color");
					}
					
					// Parse hex color string into a long value
					long rgbLong;
					try	{
						// Colors are hex strings without a prefix, for example "FF336699" parses
						// to 0xFF336699.
						rgbLong = Long.parseLong(colorString, 16); 
					}
					catch (Exception e)	{
						throw new FormException("PullThemeTask.parseColor failed to parse theme color " + node.getTextContent(), e);
					}
					// The range check rejects negative input such as "-1" and anything wider than
					// 32 bits, so the int cast below keeps every bit.
					if ((rgbLong < 0) || (rgbLong > 0xffffffffl)) {
						throw new FormException("PullThemeTask.parseColor color value " + colorString + " is out of range");
					}
					int rgb = (int) rgbLong;
					// Rebuilding from red, green and blue forces full opacity: "80336699" becomes
					// 0xFF336699, so any alpha in the string is dropped.
					Integer color = Color.rgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
					colors.add(color);
				}
				else if ("logo".equalsIgnoreCase(node.getNodeName())) {
					// If several logo elements appear, the last one wins, since each writes the
					// same file name, theme-<identifier>-logo.png.
					logoFile = parseImage(context, node, "theme-" + themeIdentifier + "-logo");
				}
                else if ("icon".equalsIgnoreCase(node.getNodeName())) {
                    iconFile = parseImage(context, node, "theme-" + themeIdentifier + "-icon");
                }
				else {
					// Unknown elements are only logged, so the theme still applies with whatever
					// was recognized.
					FormsLog.logWarning(PullThemeTask.class.getName(), "parseTheme", "unrecognized theme element '" + node.getNodeName() + "'");
				}
			}
		}
		
		// Colors keep document order, and logoFile or iconFile is null when its element is missing
		// or empty.
		Theme.configure(context, themeIdentifier, colors, logoFile, iconFile);
	}

	public final File parseImage(Context context, Node node, String imageName) throws FormException {
		String base64Data = node.getTextContent();
		if (base64Data != null) {
		    base64Data = base64Data.trim();
        }
		// An empty image element is not an error; it only means there is no image file, so the
		// caller gets null.
		if (TextUtils.isEmpty(base64Data)) {
			return null;
		}
		
		byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		if (bitmap == null) {
			throw (new FormException("PullThemeTast.parseImage failed to parse image base64 data for " + imageName));
		}
		
		// The file lives in the app's private files directory and is overwritten by a later
		// download of the same theme.
		File imageFile = context.getFileStreamPath(imageName + ".png");
		OutputStream outputStream = null;
		String errorMessage = null;
		boolean error = false;
		try {
			outputStream = new FileOutputStream(imageFile);
			// compress returns false when encoding fails; the quality value is ignored for PNG
			// because that format is lossless.
			error = !bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			if (error) {
				errorMessage = "PullThemeTast.parseImage failed to save image file for " + imageName;
			}
		} catch (Exception e) {
			errorMessage = "PullThemeTast.parseImage failed to save image file for " + imageName;
		} finally {
		    if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // A failed close also counts as a save failure, even after a successful
                    // compress, so the method throws instead of returning the file.
                    errorMessage = "PullThemeTast.parseImage failed to save image file for " + imageName;
                }
            }
		}
		
		// The exception is thrown only after the stream has been closed in finally.
		if (errorMessage != null) {
			throw new FormException(errorMessage);
		}
		else {
			return imageFile;
		}
	}


	@Override
	public void run(final ServerConnector connector) {
		try {
			started(connector);
			
			// If we don't have a theme identifier, then assume we should just
			// reset the theme to the default
            if (TextUtils.isEmpty(themeIdentifier)) {
			    Theme.reset(connector, true);
				succeeded(connector);
				return;
			}
			
			Uri.Builder httpUriBuilder = ServerConnection.deviceUri();
			httpUriBuilder.appendPath("themes").appendPath(themeIdentifier);
			Document doc = ServerConnection.httpGetDocument(httpUriBuilder.build().toString(), connector);
			parseTheme(connector, doc);
			
			succeeded(connector);
		}
		catch (ServerResponseException e) {
			
			// Any 404 response means the server does not have this theme, so reset instead
			if (e.response.statusCode == 404) {
			    Theme.reset(connector, true);
				succeeded(connector);
			}
			else {
				failed(connector, e);
			}
		}
		catch (SAXException | DOMException | FormException e) {
			// A theme that fails to parse or save is replaced by the default theme, but the task
			// still reports failure.
			Theme.reset(connector, true);
			failed(connector, e);
		}
		catch (IOException e) {
			// Network errors leave the current theme in place.
			failed(connector);
		}
		catch (Exception e) {
			failed(connector, e);
		}
	}
}
