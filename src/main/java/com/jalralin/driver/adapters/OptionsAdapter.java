package com.jalralin.driver.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalralin.driver.R;
import com.jalralin.driver.models.ChoiceItem;

import java.util.List;

/**
 * One check box per additional option; checking or unchecking it marks the option itself as
 * selected, so the list handed in holds the choice when the dialog is confirmed.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

    private List<ChoiceItem> options;

    /**
     * The rows are inflated with the list's own context, which carries the theme, so the context
     * given here is not kept.
     */
    public OptionsAdapter(Context context, List<ChoiceItem> options) {
        this.options = options;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChoiceItem option = options.get(position);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(option.getTitle());
        holder.checkBox.setChecked(option.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                option.setSelected(checked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox_option);
        }
    }
}
