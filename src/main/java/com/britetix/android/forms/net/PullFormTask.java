package com.britetix.android.forms.net;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.questions.ProtoQuestion;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.questions.QuestionItem;
import com.britetix.android.forms.data.questions.RepeatQuestion;
import com.britetix.android.forms.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import okio.Okio;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads one form's definition, parses the document (model instance, bind elements, then body
 * questions) with a pull parser and hands the result to FormStore. All helpers share the parser
 * field and the per-run state in the fields.
 */
public class PullFormTask extends ServerTask {

	public static final String CATEGORY_PULL_FORM = "com.britetix.android.forms.CATEGORY_PULL_FORM";
	/**
	 * Carries the form's SQL key so that restoreFromIntent can rebuild the task.
	 */
	public static final String EXTRA_FORM_SQL_KEY = "com.britetix.android.forms.EXTRA_FORM_SQL_KEY";

	public String[] dependentResources;
	public HashMap<String, ProtoQuestion> protoByPath;
	public InitialAnswers initialAnswers;

	public String modelNamespace;
	public String modelName;
	public Vector<Question> questions;

	public XmlPullParser parser;

	public Form form;


	/**
	 * Leaves form null until restoreFromIntent fills it in; run does nothing before then.
	 */
	public PullFormTask() {
	}


	public PullFormTask(Form form) {
		this.form = form;
	}


	@Override
	public String getCategory() {
		return CATEGORY_PULL_FORM;
	}


	@Override
	public void run(ServerConnector mainActivity) {
		// A task with no form returns without reporting start, success or failure.
		if (form == null) {
			return;
		}
		String errorDescription = null;
		try {
			started(mainActivity);
			// Reset per run; modelName is set again when the model element is reached.
			modelNamespace = null;
			modelName = null;
			initialAnswers = null;
			// Create parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness lets getNamespace on the instance element return its URI; the
			// definition is rejected without one.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			// Fetch form definition
	        Uri.Builder uriBuilder = ServerConnection.deviceUri();
	        uriBuilder.appendPath("forms");
	        uriBuilder.appendPath(Long.toString(form.getIdentifier()));
	        ServerConnection.httpGet(uriBuilder.build().toString(),
		            "application/xml; charset=utf-8", (response, is) -> {
				// try-with-resources closes the stream whether or not parsing succeeds.
				try (InputStream bis = Okio.buffer(Okio.source(is)).inputStream()) {
					// A null encoding lets the parser detect it from the document.
					parser.setInput(bis, null);
					updateFormDefinition();
				}
		    }, true, mainActivity);

			// Success returns here, so formDefinitionUpdateFailed is only reached after one of the
			// catch blocks.
			succeeded(mainActivity);
			return;
		} catch (ServerResponseException e) {
			failed(mainActivity, e);
			errorDescription = mainActivity.getText(R.string.form_io_error_description).toString();
		} catch (IOException e) {
			failed(mainActivity);
			errorDescription = mainActivity.getText(R.string.form_io_error_description).toString();
		} catch (ParseException e) {
			failed(mainActivity, e);
			errorDescription = mainActivity.getText(R.string.form_parse_error_description).toString();
		} catch (FormException e) {
			failed(mainActivity, e);
			errorDescription = mainActivity.getText(R.string.form_parse_error_description).toString();
		} catch (Exception e) {
			failed(mainActivity, e);
			errorDescription = null;
		}
		// A failure to record the failure is only logged.
		try {
			FormStore.getInstance().formDefinitionUpdateFailed(form, errorDescription);
		} catch (FormException e) {
			FormsLog.logError(mainActivity, PullFormTask.class.getSimpleName(), "run", e);
		}
	}


	@Override
	public void writeToIntent(@NonNull Intent intent) {
		super.writeToIntent(intent);
		// Requires form and its SQL key to be non-null.
		intent.putExtra(EXTRA_FORM_SQL_KEY, form.getSqlKey().longValue());
	}


	@Override
	public void restoreFromIntent(@NonNull Intent intent) {
		super.restoreFromIntent(intent);
		// A missing extra gives -1; if FormStore cannot return the form, form stays null and run
		// becomes a no-op.
		long formSqlKey = intent.getLongExtra(EXTRA_FORM_SQL_KEY, -1);
		try {
			form = FormStore.getInstance().getForm(formSqlKey);
		} catch (FormException e) {
			form = null;
		}
	}

	
	/**
	 * Advances the xml parser to the next start tag (skipping ignorable
	 * whitespace), which must have the provided lowercase local name.
	 * @throws FormException
	 */
	public final void advanceToStartTag(String tagLocalNameLowercase) throws XmlPullParserException, IOException, FormException {
		// Only one event is skipped as whitespace; next() reports consecutive text as a single
		// TEXT event, so one skip covers the whitespace between tags.
		parser.next();
		if (isIgnorableWhitespace()) {
			parser.next();
		}
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new FormException("PullFormTask.advanceToStartTag expecting start tag '"+tagLocalNameLowercase+"' in form definition");
		}
		String nextName = parser.getName();
		// In the interest of error-proofing the application, we will not
		// enforce case-sensitivity at this location
		if (!tagLocalNameLowercase.equalsIgnoreCase(nextName)) {
			throw new FormException("PullFormTask.advanceToStartTag expecting start tag '"+tagLocalNameLowercase+"' in form definition, found '"+(nextName == null ? "null" : nextName)+"'");
		}
	}

	
	/**
	 * True for a TEXT event that is null, empty or made only of space, tab, CR and LF; any other
	 * character, or any non-TEXT event, gives false.
	 */
	public final boolean isIgnorableWhitespace() throws XmlPullParserException {
		boolean ignore = false;
		if (parser.getEventType() == XmlPullParser.TEXT) {
			String text = parser.getText();
			if (text == null) {
				ignore = true;
			} else {
				ignore = true;
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					switch (c) {
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						// ignore
						break;
					default:
						ignore = false;
						break;
					}
				}
			}
		}
		return ignore;
	}


	/**
	 * Advances the xml parser until the next start tag is encountered and
	 * then, optionally, compares the name of that start tag with a provided
	 * lowercase name.
	 * @throws FormException
	 */
	public final boolean nextIsStartTag(String tagLocalNameLowercase) throws XmlPullParserException, IOException, FormException {
		// Returns false on any event other than a start tag and leaves the parser there; callers
		// rely on that to call validateEndTag without advancing. With a null name any start tag is
		// accepted.
		parser.next();
		if (isIgnorableWhitespace()) {
			parser.next();
		}
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			return false;
		}
		if (tagLocalNameLowercase != null) {
			String nextName = parser.getName();
			// In the interest of error-proofing the application, we will not
			// enforce case-sensitivity at this location
			if (!tagLocalNameLowercase.equalsIgnoreCase(nextName)) {
				throw new FormException("PullFormTask.nextIsStartTag expecting start tag '"+tagLocalNameLowercase+"' in form definition, found '"+(nextName == null ? "null" : nextName)+"'");
			}
		}
		return true;
	}


	/**
	 * Advances the parser and, if it is on a text or CDSECT node, returns
	 * its text and advances once more (to the element's end tag).
	 * @param mustBePresent True if the text body must be present.
	 * @return Text value, or null if no text/CDSECT node follows.
	 * @throws FormException If mustBePresent is true and no text/CDSECT
	 * node follows.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public final String consumeText(boolean mustBePresent) throws XmlPullParserException, FormException, IOException {
		// The text is returned untrimmed. When it is absent the parser stays on the following
		// event, normally the element's end tag, so callers can call validateEndTag either way. An
		// empty element such as <label/> gives null.
		parser.next();
		String text;
		switch (parser.getEventType()) {
		case XmlPullParser.TEXT:
		case XmlPullParser.CDSECT:
			text = parser.getText();
			// Advance to the END_TAG
			parser.next();
			break;
		default:
			if (mustBePresent) {
				throw new FormException("PullFormTask.consumeText element '"+parser.getName()+"' cannot be empty");
			} else {
				text = null;
			}
			break;
		}
		return text;
	}


	/**
	 * Validates that the current parser state is on an end tag with the
	 * provided name.  If not, throws a FormException.  As with other
	 * methods, advances past ignorable whitespace first.
	 * @param tagLocalNameLowercase Lowercase local name of the expected end tag.
	 * @throws FormException
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public final void validateEndTag(String tagLocalNameLowercase) throws FormException, XmlPullParserException, IOException {
		// The parser is not moved past the end tag; the next helper call does that.
		if (isIgnorableWhitespace()) {
			parser.next();
		}
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			throw new FormException("PullFormTask.validateEndTag expecting end tag '"+tagLocalNameLowercase+"' in form definition");
		}
		String endTagName = parser.getName();
		// In the interest of error-proofing the application, we will not
		// enforce case-sensitivity at this location
		if (!tagLocalNameLowercase.equalsIgnoreCase(endTagName)) {
			throw new FormException("PullFormTask.validateEndTag expecting end tag '"+tagLocalNameLowercase+"' in form definition, found '"+(endTagName == null ? "null" : endTagName)+"'");
		}
	}


	/**
	 * Retrieves a named attribute's trimmed value or null if it doesn't exist.
	 */
	public final String getAttributeByName(String nameLowercase) {
		// The first case-insensitive match wins; an attribute whose value is empty or whitespace
		// returns an empty string, not null.
		String value = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// In the interest of error-proofing the application, we will not
			// enforce case-sensitivity at this location
			String attributeName = parser.getAttributeName(i);
			if (nameLowercase.equalsIgnoreCase(attributeName)) {
				value = parser.getAttributeValue(i);
				break;
			}
		}
		return value == null ? null : value.trim();
	}


	/**
	 * Parses a question element of the HTML body, recursing into repeat
	 * questions, and links it to its prototype from the data model.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public final Question parseBodyQuestion(String parentNodesetReference) throws FormException, XmlPullParserException, IOException {
		Question question = null;
		String htmlName = parser.getName().toLowerCase();
		// Determine the nodeset attribute name
		String nodesetAttributeValue = getAttributeByName("repeat".equals(htmlName) ? "nodeset" : "ref");
		if (nodesetAttributeValue == null || nodesetAttributeValue.length() == 0) {
			throw new FormException("PullFormTask.parseBodyQuestion question element '"+parser.getName()+"' has missing or empty 'ref' attribute");
		}
		// Relative references resolve against the enclosing repeat's path, or against the model
		// root at top level.
		ProtoQuestion protoQuestion = findProtoQuestion(nodesetAttributeValue, parentNodesetReference);
		// Prototypes start hidden; those still hidden after the body is parsed are appended as
		// hidden questions.
		protoQuestion.setHidden(false);
		if ("input".equals(htmlName)) {
			// An update to the type may be present in the form definition's
			// webform.
			String attributeType = getAttributeByName("type");
			if (attributeType != null) {
				attributeType = attributeType.trim();
				if (attributeType.length() != 0) {
					// A body type must agree with the bind type, ignoring case, and the body's
					// spelling then replaces it. Bind "date" with body "DATE" passes; bind "date"
					// with body "time" throws.
					if (protoQuestion.hasType()) {
						if (!attributeType.equalsIgnoreCase(protoQuestion.getType())) {
							throw new FormException("PullFormTask.updateQuestionType multiple types for question "+protoQuestion.getPath());
						}
					}
					protoQuestion.setType(attributeType);
				}
			}
			// Add the attributes of the specialized input questions
			Question.Type questionType = Question.typeFromInputTypeName(protoQuestion.getType());
			if (questionType == Question.Type.LOCATION) {
				addBooleanExtraAttribute(protoQuestion, "AutoResolve", "autoResolve");
				addBooleanExtraAttribute(protoQuestion, "UserDraggable", "allowManualOverride");
			} else if (questionType == Question.Type.BARCODE) {
				addStringExtraAttribute(protoQuestion, "BarcodeType", "barcodeType");
				addStringExtraAttribute(protoQuestion, "BarcodeManuallyOverridable", "allowManualOverride");
				addStringExtraAttribute(protoQuestion, "BarcodeExperimentalScanner", "experimentalScanner");
			} else if (questionType == Question.Type.STRING) {
				addStringExtraAttribute(protoQuestion, "MultiLine", "multiline");
			} else if (questionType == Question.Type.EMAIL) {
				addBooleanExtraAttribute(protoQuestion, "ValidateFormat", "validateFormat");
			} else if (questionType == Question.Type.PHONE_NUMBER) {
				addBooleanExtraAttribute(protoQuestion, "DisableFormatting", "disableFormatting");
			} else if (questionType == Question.Type.RESOURCE) {
				addStringExtraAttribute(protoQuestion, "resourceIdentifier", "resourceIdentifier");
			}
			// The loop ends at the first event that is not a start tag, which must be the input's
			// end tag.
			while (nextIsStartTag(null)) {
				if (!parseCommonQuestionChild(protoQuestion)) {
					throw new FormException("PullFormTask.parseInput unrecognized child element: "+parser.getName()+"i in 'input' question");
				}
			}
			validateEndTag("input");
			question = Question.questionFromType(questionType, protoQuestion);
		} else if ("select".equals(htmlName) || "select1".equals(htmlName)) {
			Set<String> labels = new HashSet<String>();
			Set<String> values = new HashSet<String>();
			String htmlSelectName = parser.getName();
			// Add answer options information
			boolean hasOptionsResource = addStringExtraAttribute(protoQuestion, "OptionsResource", "optionsResource");
			boolean hasOptionsTable = addStringExtraAttribute(protoQuestion, "OptionsTable", "optionsTable");
			boolean hasOptionsIdentifierColumn = addStringExtraAttribute(protoQuestion, "OptionsIdentifierColumn", "optionsIdentifierColumn");
			boolean hasOptionsTextColumn = addStringExtraAttribute(protoQuestion, "OptionsTextColumn", "optionsTextColumn");
			boolean hasCompleteOptionsResource = hasOptionsResource && hasOptionsTable && hasOptionsIdentifierColumn && hasOptionsTextColumn; 
			// Grab the list of items
			while (nextIsStartTag(null)) {
				if (!parseCommonQuestionChild(protoQuestion)) {
					// Confirm that this is a select item
					String selectItemName = parser.getName();
					if (!"item".equalsIgnoreCase(selectItemName)) {
						throw new FormException("PullFormTask.parseInput unrecognized child element: "+parser.getName()+"i in '"+htmlSelectName+"' question");
					}
					String label = null;
					String value = null;
					while (nextIsStartTag(null)) {
						String tagName = parser.getName();
						if ("label".equalsIgnoreCase(tagName)) {
							// Label and value may each appear once per item, and both are
							// required.
							if (label != null) {
								throw new FormException("PullFormTask.parseSelectItem multiple labels in select item");
							} else {
								label = consumeText(true);
							}
						} else if ("value".equalsIgnoreCase(tagName)) {
							if (value != null) {
								throw new FormException("PullFormTask.parseSelectItem multiple values in select item");
							} else {
								value = consumeText(true);
							}
						} else {
							throw new FormException("PullFormTask.parseSelectItem unrecognized child element '"+tagName+"' in select item");
						}
						validateEndTag(tagName);
					}
					if (label == null) {
						throw new FormException("PullFormTask.parseSelectItem missing label in select item");
					}
					if (value == null) {
						throw new FormException("PullFormTask.parseSelectItem missing value in select item");
					}
					QuestionItem item = new QuestionItem(label, value);
					// Labels and values must each be unique within one select and are checked
					// separately: items ("A","1") and ("A","2") fail on the label.
					if (labels.contains(item.getLabel())) {
						throw new FormException("PullFormTask.parseSelect select '"+protoQuestion.getPath()+"' contains duplicate label: "+item.getLabel());
					} else if (values.contains(item.getValue())) {
						throw new FormException("PullFormTask.parseSelect select '"+protoQuestion.getPath()+"' contains duplicate value: "+item.getValue());
					} else {
						labels.add(item.getLabel());
						values.add(item.getValue());
						protoQuestion.addItem(item);
					}
					validateEndTag("item");
				}
			}
			// Without items, no options attributes means an empty select, and some but not all of
			// them means an incomplete declaration.
			if (labels.isEmpty() && !hasCompleteOptionsResource) {
				if (!hasOptionsResource && !hasOptionsTable && !hasOptionsIdentifierColumn && !hasOptionsTextColumn) {
					throw new FormException("PullFormTask.parseSelect select question element '"+protoQuestion.getPath()+"' has no items");
				} else {
					throw new FormException("PullFormTask.parseSelect select question element '"+protoQuestion.getPath()+"' has incomplete options resource declaration");
				}
			}
			// "select" allows several answers and "select1" one; the flag is stored as "true" or
			// "false".
			boolean allowsMultiple = "select".equalsIgnoreCase(htmlSelectName);
			protoQuestion.addExtraAttribute("IsMultiselect", Boolean.toString(allowsMultiple));
			validateEndTag(allowsMultiple ? "select" : "select1");
			question = Question.questionFromType(Question.Type.SELECT, protoQuestion);
		} else if ("upload".equals(htmlName)) {
			String attributeMediaType = getAttributeByName("mediatype");
			if (attributeMediaType == null) {
				throw new FormException("PullFormTask.parseUpload upload question missing mediatype");
			}
			attributeMediaType = attributeMediaType.trim();
			if (attributeMediaType.length() == 0) {
				throw new FormException("PullFormTask.parseUpload upload question has empty mediatype");
			}
			addBooleanExtraAttribute(protoQuestion, "CameraOnly", "cameraOnly");
			addBooleanExtraAttribute(protoQuestion, "PreserveOriginalSize", "preserveOriginalSize");
			if (attributeMediaType.equalsIgnoreCase("image/vnd.devicemagic.sketch")) {
				// Only sketch uploads take a background resource.
				addStringExtraAttribute(protoQuestion, "backgroundResource", "backgroundResource");
			}
			while (nextIsStartTag(null)) {
				if (parseCommonQuestionChild(protoQuestion)) {
					continue;
				}
				String tagName = parser.getName();
				// Filename and mediatype children are read and discarded; the media type comes
				// from the attribute only.
				if ("filename".equalsIgnoreCase(tagName) || "mediatype".equalsIgnoreCase(tagName)) {
					consumeText(false);
					validateEndTag(tagName);
				} else {
					throw new FormException("PullFormTask.parseUpload unrecognized child element: "+parser.getName()+"i in '"+tagName+"' upload question");
				}
			}
			validateEndTag("upload");
			// Identify the upload type
			if (attributeMediaType.equalsIgnoreCase("image/vnd.devicemagic.signature")) {
				question = Question.questionFromType(Question.Type.SIGNATURE, protoQuestion);
			} else if (attributeMediaType.equalsIgnoreCase("image/vnd.devicemagic.sketch")) {
				question = Question.questionFromType(Question.Type.SKETCH, protoQuestion);
			} else if (attributeMediaType.equalsIgnoreCase("image/*") || attributeMediaType.equalsIgnoreCase("image/jpeg")) {
				question = Question.questionFromType(Question.Type.IMAGE, protoQuestion);
			} else {
				throw new FormException("PullFormTask.parseUpload unrecognized upload question media type: "+attributeMediaType);
			}
		} else if ("repeat".equals(htmlName)) {
			// Bounds are stored normalised, so "007" becomes "7"; a non-integer value throws
			// NumberFormatException.
			addIntegerExtraAttribute(protoQuestion, "MinOccurs", "minOccurs");
			addIntegerExtraAttribute(protoQuestion, "MaxOccurs", "maxOccurs");
			while (nextIsStartTag(null)) {
				if (parseCommonQuestionChild(protoQuestion)) {
					continue;
				}
				// Children resolve relative refs under this repeat's absolute path.
				protoQuestion.addChild(parseBodyQuestion(protoQuestion.getPath()));
			}
			validateEndTag("repeat");
			// Labels and hints alone do not count; a repeat needs at least one child question.
			if (!protoQuestion.hasChildren()) {
				throw new FormException("PullFormTask.parseRepeat empty repeat question");
			}
			question = Question.questionFromType(Question.Type.REPEAT, protoQuestion);
		} else {
			throw new FormException("PullFormTask.parseBodyQuestion unrecognized body question element name: "+parser.getName());
		}
		return question;
	}


	/**
	 * Parses the question's label, hint, dynamic label and dynamic hint
	 * elements.
	 * @return True if an appropriate child tag was parsed, otherwise false.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public final boolean parseCommonQuestionChild(ProtoQuestion protoQuestion) throws FormException, XmlPullParserException, IOException {
		// Returns false without moving the parser, so callers can try other element names on the
		// same start tag. Each of the four elements may appear once, but an empty one sets null
		// and so does not count toward that limit.
		String tagName = parser.getName().toLowerCase();
		if ("label".equalsIgnoreCase(tagName)) {
			if (protoQuestion.getStaticTitle() != null) {
				throw new FormException("PullFormTask.parseCommonQuestionChild multiple labels in question");
			}
			protoQuestion.setStaticTitle(consumeText(false));
			validateEndTag("label");
			return true;
		} else if ("hint".equalsIgnoreCase(tagName)) {
			if (protoQuestion.getStaticDescription() != null) {
				throw new FormException("PullFormTask.parseCommonQuestionChild multiple hints in question");
			}
			protoQuestion.setStaticDescription(consumeText(false));
			validateEndTag("hint");
			return true;
		} else if ("dynamicLabel".equalsIgnoreCase(tagName)) {
			if (protoQuestion.getDynamicTitle() != null) {
				throw new FormException("PullFormTask.parseCommonQuestionChild multiple dynamic labels in question");
			}
			protoQuestion.setDynamicTitle(consumeText(false));
			validateEndTag("dynamicLabel");
			return true;
		} else if ("dynamicHint".equalsIgnoreCase(tagName)) {
			if (protoQuestion.getDynamicDescription() != null) {
				throw new FormException("PullFormTask.parseCommonQuestionChild multiple dynamic hints in question");
			}
			protoQuestion.setDynamicDescription(consumeText(false));
			validateEndTag("dynamicHint");
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adds a string extra attribute to the prototype if it is present in
	 * the attributes; skipped otherwise.
	 * @param protoQuestion Prototype the populate.
	 * @param attributeName Name to associate the parsed value with on the
	 * prototype.
	 * @param attributeNameLowercase Name of the attribute.
	 */
	public final boolean addStringExtraAttribute(ProtoQuestion protoQuestion, String attributeName, String attributeNameLowercase) {
		// Returns true only when a non-empty value was stored; select parsing uses the results to
		// judge its options declaration.
		String attributeValue = getAttributeByName(attributeNameLowercase);
		if (attributeValue == null || attributeValue.length() == 0) {
			return false;
		}
		protoQuestion.addExtraAttribute(attributeName, attributeValue);
		return true;
	}


	/**
	 * Adds an integer extra attribute to the prototype if it is present in
	 * the attributes; skipped otherwise.
	 * @param protoQuestion Prototype the populate.
	 * @param attributeName Name to associate the parsed value with on the
	 * prototype.
	 * @param attributeNameLowercase Name of the attribute.
	 */
	public final void addIntegerExtraAttribute(ProtoQuestion protoQuestion, String attributeName, String attributeNameLowercase) {
		String attributeValue = getAttributeByName(attributeNameLowercase);
		if (attributeValue != null && attributeValue.trim().length() > 0) {
			// The round trip through int drops leading zeros and a plus sign; values outside int
			// range throw.
			protoQuestion.addExtraAttribute(attributeName, Integer.toString(Integer.parseInt(attributeValue.trim())));
		}
	}


	/**
	 * Adds a boolean extra attribute to the prototype if it is present in
	 * the attributes.  If not present, adds it with a "false" value.
	 * @param protoQuestion Prototype the populate.
	 * @param attributeName Name to associate the parsed value with on the
	 * prototype.
	 * @param attributeNameLowercase Name of the attribute.
	 */
	public final void addBooleanExtraAttribute(ProtoQuestion protoQuestion, String attributeName, String attributeNameLowercase) {
		// Always stores a value: only "true" in any case gives "true", while an absent attribute,
		// "yes" or "1" give "false".
		String attributeValue = getAttributeByName(attributeNameLowercase);
		boolean value = attributeValue != null && attributeValue.trim().equalsIgnoreCase("true");
		protoQuestion.addExtraAttribute(attributeName, Boolean.valueOf(value).toString());
	}


	/**
	 * Gets the ProtoQuestion for the provided nodeset path.
	 * @param nodesetPath Absolute or relative nodeset path of the question.
	 * @param parentNodesetPath Parent path used if nodesetPath is relative.
	 * @return HTML's model ProtoQuestion corresponding to the nodeset.
	 * @throws FormException
	 */
	public final ProtoQuestion findProtoQuestion(@NonNull String nodesetPath, String parentNodesetPath) throws FormException {
		// Relative paths are joined without normalisation, so "." or ".." segments stay literal
		// and must match model paths exactly. With model "m": "q" with no parent gives "/m/q",
		// with parent "/m/r" gives "/m/r/q", and with parent "r" also gives "/m/r/q".
		Utils.assertTrue(nodesetPath.length() > 0);
		if (!nodesetPath.startsWith("/")) {
			if (TextUtils.isEmpty(parentNodesetPath)) {
				nodesetPath = String.format("/%s/%s", modelName, nodesetPath);
			} else if (parentNodesetPath.startsWith("/")) {
				nodesetPath = parentNodesetPath + "/" + nodesetPath;
			} else {
				nodesetPath = String.format("/%s/%s/%s", modelName, parentNodesetPath, nodesetPath);
			}
		}
		// The lookup is exact and case-sensitive, unlike the tag and attribute name checks.
		if (protoByPath.containsKey(nodesetPath)) {
			return protoByPath.get(nodesetPath);
		}
		throw new FormException("PullFormTask.findProtoQuestion unable to resolve model node '"+nodesetPath+"'");
	}
	
	
	/**
	 * Searches iterator for a repeat question matching the ID at the
	 * provided offset of the provided nodeset, descending into its children
	 * until the parent of the last nodeset component is reached.  Returns
	 * null if no such repeat question is found or the matching question is
	 * not a repeat question.
	 * @param iterator Iterator for the next step of the question hierarchy.
	 * @param nodeset Nodeset path split into component parts.
	 * @param offset Index in the nodeset of the identifier to validate.
	 * @return The repeat question containing the question, or null.
	 */
	public final RepeatQuestion findParentQuestion(Iterator<Question> iterator, String[] nodeset, int offset) {
		// Empty nodesets and out-of-range offsets give null.
		if (nodeset == null || nodeset.length == 0 || offset < 0 || offset >= nodeset.length) {
			return null;
		}
		// Search for a question in this iteration, recurse otherwise
		while (iterator.hasNext()) {
			Question question = iterator.next();
			// The first question with a matching identifier decides the result; a match that is
			// not a repeat returns null without checking later siblings.
			if (question.getIdentifier().equals(nodeset[offset])) {
				if (question instanceof RepeatQuestion) {
					RepeatQuestion parent = (RepeatQuestion) question;
					// When offset equals length minus 2, the last component is the child being
					// placed. For example "a/b/c" splits to ["a","b","c"]: a matches at 0, then b
					// is returned at offset 1 as the parent of c.
					if (offset == nodeset.length - 2) {
						// The current question matches the parent at the
						// correct depth in the hierarchy stated by the nodeset
						return parent;
					}
					return findParentQuestion(parent.getChildren(), nodeset, offset + 1); 
				}
				return null;
			}
		}
		return null;
	}


	/**
	 * Parses a model item from a form definition provided by the server,
	 * registering its prototype and any initial answers it contains.
	 * @param ancestry Nodeset reference of the item's parent.
	 * @throws FormException If unrecognized XML is received in the item.
	 */
	public final void parseModelItem(String ancestry) throws XmlPullParserException, IOException, FormException {
		// NOTE: This implementation is based on the assumption of consistent
		// XML formatting
		// Consume the identifier from the parser
		String id = parser.getName();
		// Paths are absolute: ancestry "/m" and element "q" give "/m/q".
		String path = ancestry + '/' + id;
		ProtoQuestion protoQuestion = new ProtoQuestion(id, path);
		// A second element at the same path keeps the first prototype, though its text still
		// becomes an initial answer.
		if (!protoByPath.containsKey(path)) {
			protoByPath.put(path, protoQuestion);
		}
		// Process the rest of the item
		int eventType;
		boolean hasChildren = false;
		do {
			// next() only reports start tags, end tags, text and document end, so the default case
			// is reached when the document ends inside an item.
			parser.next();
			eventType = parser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// An item with child elements opens one answer group before its first child and
				// closes it at its own end tag.
				if (!hasChildren) {
					getInitialAnswers().groupStart(id);
					hasChildren = true;
				}
				// The nested call consumes the child's end tag, so this loop only stops at this
				// item's own end tag.
				parseModelItem(path);
				break;
			case XmlPullParser.END_TAG:
				validateEndTag(id);
				if (hasChildren) {
					getInitialAnswers().groupEnd(id);
					hasChildren = false;
				}
				break;
			case XmlPullParser.TEXT:
			case XmlPullParser.CDSECT:
				String answer = parser.getText();
				// Text is trimmed, so whitespace between children is dropped; values are recorded
				// against the parent path and this item's name.
				if (answer != null) {
					answer = answer.trim();
					if (!TextUtils.isEmpty(answer)) {
						getInitialAnswers().add(ancestry, id, answer);
					}
				}
				break;
			default:
				throw new FormException("PullFormTask.parseModelItem unrecognized XML in model item '"+id+"'");
			}
		} while (eventType != XmlPullParser.END_TAG);
	}


	/**
	 * Parses the form definition XML from the server: the model instance,
	 * its bindings and the body questions, then adds the questions that are
	 * only present in the model as hidden questions and stores the result.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 * @throws ParseException 
	 */
	public final void updateFormDefinition() throws FormException, ParseException, XmlPullParserException, IOException {
		// Sanity test
		if (parser == null || parser.getEventType() != XmlPullParser.START_DOCUMENT) {
			throw new FormException("PullFormTask.updateFormDefinition missing or invalid form XML definition from server");
		}
		// The model is located at /html/head/model of the XML
		advanceToStartTag("html");
		advanceToStartTag("head");
		advanceToStartTag("title");
		// The title text is required but not kept.
		consumeText(true);
		validateEndTag("title");
		advanceToStartTag("model");
		advanceToStartTag("instance");
		modelNamespace = parser.getNamespace();
		if (modelNamespace == null) {
			throw new FormException("PullFormTask.parseModelInstance form definition model instance has no namespace");
		}
		modelNamespace = modelNamespace.trim();
		if (modelNamespace.length() == 0) {
			throw new FormException("PullFormTask.parseModelInstance form definition model instance has empty namespace");
		}
		// Comma-separated list with blank entries dropped, so " a, ,b " gives ["a","b"] and ", "
		// gives an empty array rather than null.
		String dependentResourcesAttribute = getAttributeByName("dependentResources");
		if (TextUtils.isEmpty(dependentResourcesAttribute)) {
			dependentResources = null;
		} else {
			Vector<String> deps = new Vector<String>();
			for (String next : dependentResourcesAttribute.split(",")) {
				next = next.trim();
				if (!TextUtils.isEmpty(next)) {
					deps.add(next);
				}
			}
			dependentResources = deps.toArray(new String[0]);
		}
		// Exactly one element inside instance is the model root; its name becomes modelName and
		// the first segment of every path.
		if (!nextIsStartTag(null)) {
			throw new FormException("PullFormTask.parseModelInstance missing model element in definition INSTANCE");
		}
		modelName = parser.getName();
		// Prototypes from an earlier run are discarded here.
		protoByPath = new HashMap<String, ProtoQuestion>();
		// Parse all children of the model element
		String ancestry = "/" + modelName;
		boolean hasChild = false;
		// The root must have at least one child item.
		while (nextIsStartTag(null)) {
			parseModelItem(ancestry);
			hasChild = true;
		}
		validateEndTag(modelName);
		if (!hasChild) {
			throw new FormException("PullFormTask.parseModel empty form definition model");
		}
		// Test for multiple model elements within instance
		if (nextIsStartTag(null)) {
			throw new FormException("PullFormTask.parseModelInstance multiple model elements in definition INSTANCE");
		}
		// Close the instance block
		validateEndTag("instance");
		// Read in "bind" statements from the model
		while (nextIsStartTag("bind")) {
			// Find the prototype question
			String nodeset = getAttributeByName("nodeset");
			if (nodeset == null || nodeset.length() == 0) {
				throw new FormException("PullFormTask.parseBinding binding requires a nodeset");
			}
			ProtoQuestion protoQuestion = findProtoQuestion(nodeset, null);
			// Parse and store attributes directly on the prototype
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attributeName = parser.getAttributeName(i);
				if ("nodeset".equalsIgnoreCase(attributeName)) {
					continue;
				}
				String attributeValue = parser.getAttributeValue(i);
				if (attributeValue == null) {
					continue;
				} else {
					attributeValue = attributeValue.trim();
					if (attributeValue.length() <= 0) {
						continue;
					}
				}
				// These properties may be set once per node across all bind elements; a second
				// value for the same node throws, even when it comes from another bind element.
				if ("type".equalsIgnoreCase(attributeName)) {                  
                    if (!protoQuestion.hasType()) {
                        protoQuestion.setType(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'type' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("required".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasRequired()) {
                        protoQuestion.setRequired(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'required' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("relevant".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasRelevant()) {
                        protoQuestion.setRelevant(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'relevant' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("readonly".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasReadonly()) {
                        protoQuestion.setReadonly(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'readonly' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("calculate".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasCalculated()) {
                        protoQuestion.setCalculated(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'calculated' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("constraint".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasConstraint()) {
                        protoQuestion.setConstraint(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'constraint' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("constraintError".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasConstraintError()) {
                        protoQuestion.setConstraintError(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'constraintError' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("answerSummary".equalsIgnoreCase(attributeName)) {
					if (!protoQuestion.hasAnswerSummary()) {
						protoQuestion.setAnswerSummary(attributeValue);
					} else {
						throw new FormException("PullFormTask.parseBinding duplicate binding 'answerSummary' for '" + protoQuestion.getPath() + "'");
					}
				} else if ("calculatedInitialAnswer".equalsIgnoreCase(attributeName)) {
					if (!protoQuestion.hasCalculatedInitialAnswer()) {
						protoQuestion.setCalculatedInitialAnswer(attributeValue);
					} else {
						throw new FormException("PullFormTask.parseBinding duplicate binding 'calculatedInitialAnswer' for '" + protoQuestion.getPath() + "'");
					}
				} else if ("optionsFilter".equalsIgnoreCase(attributeName)) {
                    if (!protoQuestion.hasOptionsFilter()) {
                        protoQuestion.setOptionsFilter(attributeValue);                                
                    } else {
                        throw new FormException("PullFormTask.parseBinding duplicate binding 'optionsFilter' for '" + protoQuestion.getPath() + "'");               
                    }
				} else if ("geostamp".equalsIgnoreCase(attributeName)) {
                    // Geostamp, timestamp and data-binding values are overwritten by later
                    // bindings.
                    protoQuestion.setGeostamp(attributeValue);                                
				} else if ("timestamp".equalsIgnoreCase(attributeName)) {
                    protoQuestion.setTimestamp(attributeValue);                                
				} else if ("databindingresource".equalsIgnoreCase(attributeName)) {
                    protoQuestion.setDataBindingResource(attributeValue);                                
				} else if ("databindingtable".equalsIgnoreCase(attributeName)) {
                    protoQuestion.setDataBindingTable(attributeValue);                                
				} else if ("databindingcolumn".equalsIgnoreCase(attributeName)) {
                    protoQuestion.setDataBindingColumn(attributeValue);                                
				} else {
                    // Unrecognised attributes are kept under their original name.
                    protoQuestion.addExtraAttribute(attributeName, attributeValue);
				}
			}
			// Proceed to the end tag
			parser.next();
			validateEndTag("bind");
		}
		validateEndTag("model");
		// Up one level
		parser.next();
		validateEndTag("head");
		// At this point the parser has all of the relationship and predicate
		// data stored so we can parse the form for it's user visible
		// questions.
		advanceToStartTag("body");
		questions = new Vector<Question>();
		while (nextIsStartTag(null)) {
			Question parsedQuestion = parseBodyQuestion(null);
			Utils.assertTrue(parsedQuestion != null);
			questions.add(parsedQuestion);
		}
		// Identify hidden repeats and add hidden questions to the body
		Vector<String> hidden = new Vector<String>();
		// Anything not named in the body is still part of the form as a hidden question.
		for (Map.Entry<String, ProtoQuestion> entry : protoByPath.entrySet()) {
			if (entry.getValue().isHidden()) {
				hidden.add(entry.getKey());
			}
		}
		// Shorter nodesets must come first to guarantee there is a parent
		Collections.sort(hidden, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return (lhs == null ? 0 : lhs.length()) - (rhs == null ? 0 : rhs.length());
			}
		});
		// #1: Determine if hidden question has or needs a parent repeat (any
		// child that starts with its path and a '/');
		// #2: Create a repeat if necessary
		// #3: Create the question
		for (int i = 0; i < hidden.size(); i++) {
			String path = hidden.elementAt(i);
			boolean needsRepeat = false;
			// Only later entries need checking, since descendants have longer paths. Hidden "/m/r"
			// and "/m/r/q" make "/m/r" a repeat.
			for (int j = i+1; j < hidden.size(); j++) {
				if (hidden.elementAt(j).startsWith(path+"/")) {
					needsRepeat = true;
					break;
				}
			}
			Question question;
			ProtoQuestion protoQuestion = protoByPath.get(path);
			if (needsRepeat) {
				// A generated hidden repeat holds exactly one instance.
				protoQuestion.addExtraAttribute("MinOccurs", "1");
				protoQuestion.addExtraAttribute("MaxOccurs", "1");
				question = Question.questionFromType(Question.Type.REPEAT, protoQuestion);
			} else {
				Question.Type type = Question.typeFromInputTypeName(protoQuestion.getType());
				question = Question.questionFromType(type, protoQuestion);
			}
			// Attempt to find a parent if it is nested below the model's
			// top level
			boolean hasParent = false;
			String modelPrefix = "/" + modelName + "/";
			if (path != null && path.startsWith(modelPrefix)) {
				// With model "m", "/m/q" is top level while "/m/r/q" needs parent "r".
				if (path.indexOf('/', modelPrefix.length()) != -1) {
					hasParent = true;
				}
			}
			if (hasParent) {
				RepeatQuestion parent = null;
				String iteratedPrefix = "/" + modelName + "/";
				if (path != null && path.startsWith(iteratedPrefix)) {
					String[] nodeset = path.substring(iteratedPrefix.length()).split("/");
					// Must have at least 2: The repeat and its field
					if (nodeset.length >= 2) {
						// The search starts at the top-level questions, so the parent must be a
						// repeat already in the tree, visible or added by an earlier iteration.
						parent = findParentQuestion(questions.iterator(), nodeset, 0);
					}
				}
				if (parent != null) {
					parent.addChild(question);
				} else {
					FormsLog.logErrorLocally(PullFormTask.class.getName(), "parseHtmlBody", "Failed to find parent of hidden question '"+path+"' in form '"+form.getTitle()+"'");
				}
			} else {
				questions.add(question);
			}
		}
		validateEndTag("body");
		parser.next();
		validateEndTag("html");
		parser.next();
		// Anything after the root element is rejected.
		if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			throw new FormException("PullFormTask.updateFormDefinition invalid form XML (trailing tags) definition from server");
		}
		// initialAnswers is only created when a model item has text or children, so it can be null
		// here.
		FormStore.getInstance().updateFormDefinition(form, modelName, modelNamespace, dependentResources, questions, initialAnswers);
	}
	
	
	/**
	 * Created on first use with the current modelName, so it must not be called before the model
	 * element is read.
	 */
	public final InitialAnswers getInitialAnswers() {
		if (initialAnswers == null) {
			initialAnswers = new InitialAnswers(modelName, form.isOneshot());
		}
		return initialAnswers;
	}

}
