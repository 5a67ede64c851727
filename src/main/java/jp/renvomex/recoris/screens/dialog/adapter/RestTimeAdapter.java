/*
 * Shows a list of rest-time minute values as rows, highlights one selected row and passes the
 * chosen value to a listener. A click stores the row index, rebinds every row so that only that
 * row keeps the highlight, and then calls back with that row's value.
 */
package jp.renvomex.recoris.screens.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.renvomex.recoris.R;

public class RestTimeAdapter extends RecyclerView.Adapter<RestTimeAdapter.RestTimeViewModel> {

    public interface RestTimeAdapterListener {
        void onSelected(int restTime);
    }

    private Context mContext;
    private List<Integer> mRestTimeList;

    private RestTimeAdapterListener mListener;

    /**
     * Starts at 0, so the first row is highlighted before any click.
     */
    private int mRowIndex;

    public RestTimeAdapter(Context context, List<Integer> restTimeList, RestTimeAdapterListener listener) {
        this.mContext = context;
        this.mRestTimeList = restTimeList;
        this.mListener = listener;
    }

    @Override
    public RestTimeAdapter.RestTimeViewModel onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_rest_time, parent, false);
        return new RestTimeViewModel(view);
    }

    @Override
    public void onBindViewHolder(RestTimeViewModel holder, int position) {
        // The integer is placed into the minutes string resource, so a value of 15 gives that
        // template with 15 filled in.
        String content = convertToString(mRestTimeList.get(position));
        holder.textView.setText(content);

        ///////////////////
        // Events
        holder.linearLayout.setOnClickListener(v -> {
            // position is captured when the row is bound, and notifyDataSetChanged rebinds every
            // row, so each click listener is refreshed with its current position.
            mRowIndex = position;
            notifyDataSetChanged();

            // Callback
            int restTime = mRestTimeList.get(position);
            mListener.onSelected(restTime);
        });

        ///////////
        // Styles
        if (mRowIndex == position) {
            holder.linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.borderBack));
        } else {
            holder.linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.mainBack));
        }
    }

    @Override
    public int getItemCount() {
        return mRestTimeList.size();
    }

    //////////////////
    // Privates

    private String convertToString(int value) {
        return mContext.getResources().getString(R.string.hint_minutes_text, value);
    }

    /////////////////////
    // Viewholder
    class RestTimeViewModel extends RecyclerView.ViewHolder {

        TextView textView;
        LinearLayout linearLayout;

        /**
         * The two views are looked up once per holder, and each later bind reuses them.
         */
        RestTimeViewModel(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.rest_time_text_view);
            linearLayout = itemView.findViewById(R.id.row_linearlayout);
        }
    }
}
