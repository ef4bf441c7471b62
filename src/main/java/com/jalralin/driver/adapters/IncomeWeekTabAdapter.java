/*
 * Shows one week of order income records, with a navigation row for moving between weeks and a
 * placeholder when there are no records. The view type comes from the incomes list: an empty list
 * gives one placeholder row, a null last element becomes the navigation row, and every other entry
 * is an order row. Navigation taps change currentWeek in place and report the new number through
 * OnWeekChangeListener, and the adapter itself reloads nothing. Two nested helpers shape the list:
 * a divider decoration and a layout manager that absorbs index errors during layout.
 */
package com.jalralin.driver.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.OrderRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IncomeWeekTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<OrderRecord> incomes;
    /**
     * 1-based week number. Binding compares it with totalWeeks to choose which arrows show, and
     * the nav buttons change it directly.
     */
    public int currentWeek;
    public int totalWeeks;

    public void setWeekChangeListener(OnWeekChangeListener lis) {this.weekChangeListener = lis;}
    /**
     * Must be set before a nav button is tapped, because the click handlers call it without a null
     * check.
     */
    private OnWeekChangeListener weekChangeListener;

    public interface OnWeekChangeListener {
        void onWeekChanged(int week);
    }

    public IncomeWeekTabAdapter(Context context, List<OrderRecord> incomes, int currentWeek, int totalWeeks) {
        this.context = context;
        this.incomes = incomes;
        this.currentWeek = currentWeek;
        this.totalWeeks = totalWeeks;
    }

    public class IncomeOrderViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView addressView;
        private TextView incomeView;
        private TextView orderView;

        public IncomeOrderViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.tv_date);
            addressView = view.findViewById(R.id.tv_address);
            orderView = view.findViewById(R.id.tv_order);
            incomeView = view.findViewById(R.id.tv_income);
        }
    }

    public class NavViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout backButton;
        private LinearLayout forwardButton;

        public NavViewHolder(View view) {
            super(view);
            backButton = view.findViewById(R.id.ll_back);
            forwardButton = view.findViewById(R.id.ll_forward);
        }
    }

    public class ClearCompletedViewHolder extends RecyclerView.ViewHolder {
        public ClearCompletedViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 1 is an order row and 0 the navigation row. Anything else, which is 2 from
        // getItemViewType, is the empty placeholder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_income_order, parent, false);
            viewHolder = new IncomeOrderViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_income_nav, parent, false);
            viewHolder = new NavViewHolder(view);
        } else  {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clear_completed_orders, parent, false);
            viewHolder = new ClearCompletedViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IncomeOrderViewHolder) {
            // Binding reads the holder's adapter position rather than the position argument. All
            // four fields are cleared first, so a failed bind leaves no text from the recycled
            // row.
            final int adapterPosition = holder.getAdapterPosition();
            OrderRecord i = incomes.get(adapterPosition);
            ((IncomeOrderViewHolder) holder).dateView.setText("");
            ((IncomeOrderViewHolder) holder).addressView.setText("");
            ((IncomeOrderViewHolder) holder).orderView.setText("");
            ((IncomeOrderViewHolder) holder).incomeView.setText("");

            try {
                // Creation time is in seconds, multiplied by 1000 for Date, and shown in UTC
                // rather than the device zone. Earnings use two decimals in the Russian locale, so
                // 1234.5 prints as 1234,50.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm", new Locale("ru"));
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                Date date = new Date(i.getCreateTime() * 1000L);
                ((IncomeOrderViewHolder) holder).dateView.setText(sdf.format(date));
                // A street equal to the localized to_coord text or the literal "border_order"
                // shows the to_coord label instead of "city, street".
                if ((i.getAddress().getStreet().equals(context.getString(R.string.to_coord))) || (i.getAddress().getStreet().equals("border_order"))) {
                    ((IncomeOrderViewHolder) holder).addressView.setText(context.getString(R.string.to_coord));
                } else {
                    ((IncomeOrderViewHolder) holder).addressView.setText(String.format("%s, %s", i.getAddress().getCity(), i.getAddress().getStreet()));
                }
                ((IncomeOrderViewHolder) holder).orderView.setText(RubleSpan.formatPriceWithCurrency(context, null, String.format("%s %s", context.getString(R.string.income_order_cost), String.valueOf(i.getSummaryCost()))));
                ((IncomeOrderViewHolder) holder).incomeView.setText(RubleSpan.formatPriceWithCurrency(context, null, String.format("%s %s", context.getString(R.string.text_reporttab_4), String.format(new Locale("ru"), "%.2f", i.getEarnings()))));
            } catch (NullPointerException e) {
                // A null anywhere in the record or address chain ends binding. Views already set
                // keep their new text and the rest stay empty.
                e.printStackTrace();
            }
        } else if (holder instanceof NavViewHolder) {
            // Показываем кнопки навигации в зависимости от того, на какой неделе мы находимся.
            if (currentWeek == totalWeeks && totalWeeks > 1) {
                ((NavViewHolder) holder).backButton.setVisibility(View.VISIBLE);
                ((NavViewHolder) holder).forwardButton.setVisibility(View.GONE);

            } else if (currentWeek > 1 && currentWeek < totalWeeks) {
                ((NavViewHolder) holder).backButton.setVisibility(View.VISIBLE);
                ((NavViewHolder) holder).forwardButton.setVisibility(View.VISIBLE);
            } else if (currentWeek == 1 && totalWeeks > 1) {
                ((NavViewHolder) holder).backButton.setVisibility(View.GONE);
                ((NavViewHolder) holder).forwardButton.setVisibility(View.VISIBLE);
            }
            ((NavViewHolder) holder).backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The decrement is not checked here, and week 1 relies on the back arrow being
                    // hidden above. When currentWeek and totalWeeks are both 1 no visibility
                    // branch matches, so the arrows keep whatever the layout or a recycled holder
                    // had.
                    currentWeek--;
                    weekChangeListener.onWeekChanged(currentWeek);
                }
            });
            // Прибавляем 1 неделю и сообщаем слушателю новый номер недели.
            ((NavViewHolder) holder).forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentWeek++;
                    weekChangeListener.onWeekChanged(currentWeek);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Проверка на пустоту
        if (incomes.size() == 0) {
            return 2;
        } else {
            // if it is null position and last element in ArrayList
            if((position == incomes.size() -1) && (incomes.get(incomes.size()-1) == null)){
                return 0;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item so that the placeholder row appears.
        if (incomes.size() == 0) {
            return 1;
        } else {
            return incomes.size();
        }
    }


    /**
     * Draws a line under each visible child, inset by space_medium_m on the left and right.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;
        private int spacing;

        public DividerItemDecoration(Context context) {
            // Get divider drawable
            divider = ContextCompat.getDrawable(context, R.drawable.divider);
            spacing = (int) context.getResources().getDimension(R.dimen.space_medium_m);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Paint horizontal divider line
            int dividerLeft = spacing;
            int dividerRight = parent.getWidth() - spacing;

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts at the child's bottom edge plus its bottom margin and is as
                // tall as the drawable's intrinsic height. Because this runs in onDraw, it is
                // painted before the children.
                int dividerTop = child.getBottom() + layoutParams.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Catches IndexOutOfBoundsException from a layout pass and only logs it, so that pass is
     * dropped instead of crashing the app.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Activity activity, int orientation, boolean b) {
            super(activity, orientation, b);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }
    }
}
