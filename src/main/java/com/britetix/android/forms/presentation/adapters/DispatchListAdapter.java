/*
 * Shows DispatchModel rows in a RecyclerView, keeping them sorted by DispatchListComparator. add
 * and update re-sort after each change and report the resulting positions to RecyclerView.
 * onBindViewHolder picks the status icon from the form state, hides empty descriptions, and opens
 * form completion for the row's sqlKey when tapped. The adapter works on the caller's list
 * directly.
 */
package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.util.DispatchListComparator;
import com.britetix.android.forms.presentation.viewmodels.DispatchModel;
import com.britetix.android.forms.presentation.viewmodels.FormDownloadState;
import com.britetix.android.forms.util.Utils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DispatchListAdapter extends RecyclerView.Adapter<DispatchListAdapter.DispatchViewHolder> {

	/**
	 * Both fields hold the same Activity passed to the constructor.
	 */
	public Context context;
	public Activity activity;
	public List<DispatchModel> models;

	public DispatchListAdapter(Activity context,
							   List<DispatchModel> models) {
		this.context = context;
		this.activity = context;
		this.models = models;
	}
	
	@Override
	public int getItemCount() {
		return this.models.size();
	}

	/**
	 * A linear scan that returns the first model with the given identifier, or null if none
	 * matches or the list is empty.
	 */
	public DispatchModel getModelById(long identifier) {
		if (this.models.isEmpty()) {
			return null;
		}
		for (DispatchModel model : this.models) {
			if (model.getIdentifier() == identifier) {
				return model;
			}
		}

		return null;
	}

	/**
	 * The model must be in the list: indexOf gives -1 otherwise, and set then throws. The sort can
	 * move the row, so the move is reported with the change at the model's position after sorting.
	 */
	public void update(DispatchModel model, DispatchModel updatedModel) {
		int index = this.models.indexOf(model);
		this.models.set(index, updatedModel);
		Collections.sort(this.models, new DispatchListComparator());
		int newLocation = this.models.indexOf(updatedModel);
		this.notifyItemMoved(index, newLocation);
		this.notifyItemChanged(newLocation);
	}
	
	/**
	 * The new model is inserted where the sort puts it. indexOf then finds that position to report
	 * the insertion.
	 */
	public void add(DispatchModel model) {
		this.models.add(model);
		Collections.sort(models, new DispatchListComparator());
		int index = this.models.indexOf(model);
		this.notifyItemInserted(index);
	}

	/**
	 * The model must be in the list. Otherwise indexOf returns -1 and remove(-1) throws.
	 */
	public void remove(DispatchModel model) {
		int index = this.models.indexOf(model);
		this.models.remove(index);
		this.notifyItemRemoved(index);
	}
	
	public void removeAll() {
		if (!models.isEmpty()) {
			// Each model is at position 0 when reached, so every removal is reported at index 0.
			// For three rows, notifyItemRemoved(0) is called three times.
			for (Iterator<DispatchModel> iterator = this.models.iterator(); iterator.hasNext();) {
				DispatchModel model = iterator.next();
				int index = this.models.indexOf(model);
				iterator.remove();
				this.notifyItemRemoved(index);
			}
		}
	}

	@Override
	public void onBindViewHolder(DispatchViewHolder viewHolder, int position) {
		DispatchModel model = models.get(position);

		// A READY state has no icon in FormDownloadState, so ready rows show a clock icon instead.
		if (model.getFormState().equals(Form.State.READY)) {
			viewHolder.statusImg.setVisibility(View.VISIBLE);
			Drawable iconDrawable = new IconicsDrawable(context, CommunityMaterial.Icon.cmd_clock)
					.colorRes(android.R.color.white)
					.sizeDp(25);
			viewHolder.statusImg.setImageDrawable(iconDrawable);
		}
		else {
			// The model's last error is used as the description when its state falls into the
			// error case.
			FormDownloadState state = AdapterCommons.getFormDownloadState(model.getFormState(), activity, model.getLastError());
			viewHolder.statusImg.setVisibility(View.VISIBLE);
			Drawable iconDrawable = new IconicsDrawable(context, state.getIconDrawableId())
					.colorRes(android.R.color.white)
					.sizeDp(25);
			viewHolder.statusImg.setImageDrawable(iconDrawable);
		}

		viewHolder.title.setText(model.getTitle());
        Theme.configureTextView(context, viewHolder.title);

		// A null or empty description is hidden with GONE, so a recycled row does not keep an
		// earlier row's text.
		if (!TextUtils.isEmpty(model.getDescription())) {
			viewHolder.description.setVisibility(View.VISIBLE);
			viewHolder.description.setText(model.getDescription());
		}
		else {
			viewHolder.description.setVisibility(View.GONE);
		}

		// The listener captures this row's model, so a tap opens form completion for that model's
		// sqlKey.
		viewHolder.formItemLayout.setOnClickListener(view -> {
			activity.startActivity(
					Utils.getFormCompletionIntent(activity, model.getSqlKey()));
		});

		// Called on every bind, so recycled rows start or stop spinning to match their current
		// state.
		AdapterCommons.rotateFormStateIcon(viewHolder.statusImg, model.getFormState());
	}
	
	@Override
	public DispatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row view itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dispatch_row, parent, false);
		DispatchViewHolder formViewHolder = new DispatchViewHolder(view);
		return formViewHolder;
	}

	public static class DispatchViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.title)
		public TextView title;
		
		@BindView(R.id.description)
		public TextView description;

		@BindView(R.id.form_item_layout)
		public LinearLayout formItemLayout;

		@BindView(R.id.progress_bar_container)
		public LinearLayout progressBarContainer;

		@BindView(R.id.status_img)
		public ImageView statusImg;

		public DispatchViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}
	}
}
