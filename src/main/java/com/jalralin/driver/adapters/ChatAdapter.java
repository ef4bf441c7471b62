/*
 * Binds chat messages to a RecyclerView with two row layouts. getItemViewType reduces each
 * message's getUserId to one of two types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the sender and text views that the holder found once.
 */
package com.jalralin.driver.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.models.DriverIdentity;

import java.util.List;

/**
 * The messages of one chat, oldest first. A message's type (getUserId) is 3 for the driver's own
 * and 0 for everyone else's; own messages get their own row. The chat fragments build each message
 * with withName(sender line) and withCity(text).
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    private static final int TYPE_MINE = 3;

    private Activity activity;
    private List<DriverIdentity> messages;

    public ChatAdapter(Activity activity, List<DriverIdentity> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Every value other than 3 maps to 0, so there are only two view types; for example,
        // getUserId 1 or 2 both give type 0.
        return messages.get(position).getUserId() == TYPE_MINE ? TYPE_MINE : 0;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(
                viewType == TYPE_MINE ? R.layout.item_message_mine : R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        DriverIdentity message = messages.get(position);
        holder.userView.setText(message.getName());
        holder.messageView.setText(message.getCity());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * The holder looks up the two text views once per inflated row, so binding a recycled row does
     * not search the view tree again.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView userView;
        private TextView messageView;

        public MessageViewHolder(View view) {
            super(view);
            userView = view.findViewById(R.id.username);
            messageView = view.findViewById(R.id.message);
        }
    }
}
