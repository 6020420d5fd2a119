/*
 * Shows a non-editable text field that opens a date, time or combined date-time picker when
 * tapped, and stores the picked value through the abstract getAnswerValue and setAnswerValue hooks
 * that subclasses back with their answer object. onCreateQuestionView inflates and binds the
 * layout and wires the click handlers through enableAction. It then formats the current value into
 * answerText with each update method whose mode flag is true. onClick opens the picker matching
 * the flags, starting from the stored value or from now. The picker callbacks merge the picked
 * fields into the stored value and write it back. updateEditText copies answerText into editText
 * only when the text differs, which keeps the TextWatcher from looping.
 */
package com.britetix.android.forms.controllers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.views.IconEditText;
import com.britetix.android.forms.util.Utils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeDialogFragment;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Calendar;
import java.util.Date;

public abstract class DateTimeControllerBase extends QuestionController
		implements
		    View.OnClickListener,
		            DatePickerDialog.OnDateSetListener,
		            TimePickerDialog.OnTimeSetListener,
		            TextWatcher {

	/**
	 * Null means unanswered, and the clear button passes null to setAnswerValue.
	 */
	@Nullable
	public abstract Date getAnswerValue();
	public abstract void setAnswerValue(@Nullable Date date);

	/**
	 * onClick tests showDateTime first, then showDate, then showTime, so the first true flag picks
	 * the dialog. onCreateQuestionView runs every formatter whose flag is true, and the last one
	 * to run sets the text.
	 */
	public abstract boolean showDate();
	public abstract boolean showTime();
	public abstract boolean showDateTime();

	/**
	 * String resource id, passed to setHint on editText by updateSuperTextView.
	 */
	public abstract int getDateHint();

	/**
	 * It is registered with recursive set to true, so it also sees fragments created in child
	 * fragment managers.
	 */
	public static class DateTimeControllerFragmentLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks
	{
		@Override
		public void onFragmentCreated(
				@NonNull FragmentManager fm,
				@NonNull Fragment f,
				@Nullable Bundle savedInstanceState) {
			// Keep SlideDateTimePicker dialog fragments from being retained across recreation
			if (f instanceof SlideDateTimeDialogFragment) {
				f.setRetainInstance(false);
			}
		}
	}

	/**
	 * Displayed text; updateEditText copies it into editText and shows null as an empty field.
	 */
	@Nullable
	public String answerText;
	public TextView editText;

	@BindView(R.id.super_edit_text)
	public IconEditText superEditText;

	/**
	 * The last slide picker opened, kept so onDestroy can detach its listener.
	 */
	public SlideDateTimePicker picker;

	/**
	 * A single static instance is shared by every controller, so the unregister call at view
	 * creation finds and removes an earlier registration of the same object.
	 */
	private static final DateTimeControllerFragmentLifecycleCallbacks FRAGMENT_CALLBACKS =
			new DateTimeControllerFragmentLifecycleCallbacks();

	public void setAnswerText(String answerText){
		this.answerText = answerText;
		updateEditText();
	}

	@Nullable
	public String getAnswerText() {
		return answerText;
	}

	@NonNull
	@Override
	public View onCreateQuestionView(@NonNull FormTrackingActivity activity, @NonNull ViewGroup parent) {

		// register fragment callback to handle DateTimePicker, once per fragment manager
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Unregistering first keeps repeated view creation on the same activity from stacking
		// duplicate registrations.
		fragmentManager.unregisterFragmentLifecycleCallbacks(FRAGMENT_CALLBACKS);
		fragmentManager.registerFragmentLifecycleCallbacks(
				FRAGMENT_CALLBACKS,
				true
		);

		View view = View.inflate(activity, R.layout.material_date_answer_view, null);

		// Binding fills superEditText, which every following step reads.
		onViewsBound(ButterKnife.bind(this, view));

		superEditText.getIcon().setImageDrawable(new IconicsDrawable(requireActivity())
		.icon(CommunityMaterial.Icon.cmd_calendar).color(Color.WHITE).sizeDp(25));

		editText = superEditText.getEditText();
		editText.setClickable(true);
		// The field cannot take focus, so a tap reaches the click listener instead of starting
		// text entry.
		editText.setFocusable(false);

		// editText must already be assigned here, because enableAction sets listeners on it.
		enableAction(true);
		superEditText.getClearButton().setOnClickListener(v -> setAnswerValue(null));

		Utils.assertTrue(editText != null);
		// The field is filled before the watcher is added, so this first text never reaches
		// afterTextChanged.
		updateEditText();
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.addTextChangedListener(this);

		editText.setHintTextColor(ContextCompat.getColor(activity, android.R.color.black));

		titleTextView = superEditText.getTitleTextView();
		descriptionTextView = superEditText.getDescriptionTextVIew();
		validationTextView = superEditText.getValidationTextView();
		clear = superEditText.getClearButton();

		updateSuperTextView();

		if (showDate()) {
			updateDate();
		}

		if (showDateTime()) {
			updateDateTime();
		}

		if (showTime()) {
			updateTime();
		}

		super.configureQuestionView(view);

		return view;
	}

	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		Date answerDate = getAnswerValue();
		// With no stored answer, the dialogs open on the current date and time.
		calendar.setTime(answerDate == null ? new Date() : answerDate);

		// v may be null, because the superEditText listener and focusOnAnswerInput call this
		// method that way.
		if (showDateTime()) {
			Calendar temp = Calendar.getInstance();
			temp.setTime(new Date());
			temp.add(Calendar.YEAR, 0);
			picker = new SlideDateTimePicker.Builder(requireActivity().getSupportFragmentManager())
					.setListener(new SlideDateTimeListener() {
						@Override
						public void onDateTimeSet(Date date) {
							setAnswerValue(date);
						}
					})
					.setInitialDate(answerDate == null ? temp.getTime() : answerDate)
					.build();
			picker.show();
		} else if (showDate()) {
			// Calendar months are zero-based, like the month argument of DatePickerDialog, so the
			// value is passed unchanged.
			DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		} else if (showTime()) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(requireActivity(), this,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					DateFormat.is24HourFormat(requireActivity()));
			timePickerDialog.show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// The picked day is merged into the stored value, which keeps its time of day. For
		// example, a stored value at 14:30 becomes 14:30 on the picked day. With no value yet, a
		// controller that also shows time starts from now, so the clock part is current; otherwise
		// it starts from Date(0).
		Calendar calendar = Calendar.getInstance();

		Date answerDate = getAnswerValue();
		if (answerDate == null) {
			if (showTime()) {
				answerDate = new Date();
			} else {
				answerDate = new Date(0);
			}
		}
		calendar.setTime(answerDate);

		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		setAnswerValue(calendar.getTime());
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Only hour and minute are replaced, so the base value's date, seconds and milliseconds
		// carry over. With no value, a date-showing controller starts from today and any other
		// starts from Date(0).
		Calendar calendar = Calendar.getInstance();
		Date answerDate = getAnswerValue();
		if (answerDate == null) {
			if (showDate()) {
				answerDate = new Date();
			} else {
				answerDate = new Date(0);
			}
		}
		calendar.setTime(answerDate);

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		setAnswerValue(calendar.getTime());
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		final String editableString = editText.getText().toString();

		// The method returns early when both s and the field's text are empty, or when they hold
		// the same characters. Only otherwise is the new text copied into answerText.
		if ((s == null || s.length()== 0)
				&& (editableString == null || editableString.length() == 0)) {
			// Both empty: do nothing.
			return;
		}

		if (s != null && editableString != null && editableString.contentEquals(s)) {
			// Same sequence: do nothing.
			return;
		}

		setAnswerText(s == null ? null : s.toString());
	}

	/**
	 * Marked final so subclasses cannot change which views open the picker.
	 */
	public final void enableAction(boolean enable) {

		if (enable) {
			editText.setOnClickListener(this);
			superEditText.getClickableLayout().setOnClickListener(this);
			// The IconEditText's own listener also routes to onClick, passing a null view.
			superEditText.setListener(() -> onClick(null));
		} else {
			editText.setOnClickListener(null);
			superEditText.getClickableLayout().setOnClickListener(null);
			superEditText.setListener(null);
			editText.setOnTouchListener(null);
		}
	}

	@Override
	public void updateReadonly(boolean readOnly) {
		super.updateReadonly(readOnly);

		if (readOnly) {
			editText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_primary));
		} else {
			editText.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.black));
		}

		// Read-only mode removes every picker trigger, so tapping the field does nothing.
		enableAction(!readOnly);

		setReadOnlyIconTextUI(editText, superEditText.getBarcodeIconLayout(), readOnly);
		superEditText.setReadonly(readOnly);
	}

	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {

		if(picker != null){
			// Detaching the listener stops the picker from calling setAnswerValue on this
			// controller once it is destroyed.
			picker.setListener(null);
		}

		super.onDestroy(owner);
	}

	/**
	 * Formats the value in the default locale's medium date style. With no value, the text becomes
	 * empty.
	 */
	public void updateDate() {
		Utils.assertTrue(showDate());
		Date answerDate = getAnswerValue();
		if (answerDate != null) {
			java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
			String dateText = format.format(answerDate);
			setAnswerText(dateText);
			updateEditText();
		} else {
			setAnswerText("");
		}
	}

	/**
	 * Formats only the time, in the default locale's short style.
	 */
	public void updateTime() {
		Utils.assertTrue(showTime());
		Date answerDate = getAnswerValue();
		if (answerDate != null) {
			java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
			String dateText = format.format(answerDate);
			setAnswerText(dateText);
			updateEditText();
		} else {
			setAnswerText("");
			updateEditText();
		}
	}

	public void updateDateTime() {
		Utils.assertTrue(showDateTime());
		Date answerDate = getAnswerValue();
		if (answerDate != null) {
			java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
			java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
			// The date and time parts are joined with the fixed English word "at", whatever the
			// locale.
			String dateTimeText = dateFormat.format(answerDate) + " at " + timeFormat.format(answerDate);
			setAnswerText(dateTimeText);
			updateEditText();
		} else {
			setAnswerText("");
		}
	}

	/**
	 * setText is skipped when the content already matches, so writing the same text does not fire
	 * the watcher again.
	 */
	public void updateEditText() {
		String text = getAnswerText();
		if (!TextUtils.equals(text, editText.getText())) {
			editText.setText(text == null ? "" : text);
		}
	}

	public void updateSuperTextView() {

		// A subclass must return a non-null answer here, because its title and description are
		// read unconditionally.
		Answer answer = getAnswer();

		editText.setHint(getDateHint());

		superEditText.setHint(answer.getTitle());

		String description = answer.getDescription();
		if (description == null || description.length() == 0){
			descriptionTextView.setText("");
			descriptionTextView.setVisibility(View.GONE);
		} else {
			descriptionTextView.setText(description);
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setContentDescription(description);
		}

		// Applied even when the description is hidden and empty.
		Utils.enableWebLinks(descriptionTextView);
	}

	/**
	 * Returns null here; subclasses override it with their own answer.
	 */
	@Override
	public Answer getAnswer() {
		return null;
	}

	@Override
	public void focusOnAnswerInput() {
		// Opening the picker stands in for focusing, because editText cannot take focus.
		if (!readOnly) {
			onClick(null);
		}
	}

	@Override
	public void onClearClicked(){

	}

	@Override
	public void showRequiredIndicator(){
		superEditText.setRequired(true);
	}

	@Override
	public void hideRequiredIndicator(){
		superEditText.setRequired(false);
	}


}
