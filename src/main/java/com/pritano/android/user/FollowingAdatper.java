/*
 * Backs a list of users, each row showing a nickname, an avatar and a follow button. Rows are
 * empty until onDataChanged hands in a UserBox and asks the list to redraw. getView reuses row
 * views through a ViewHolder stored as the view's tag, and rebinds the follow button's listener so
 * that status changes are written back into the box. assignData then fills the nickname, loads the
 * avatar photo found by key in the box's data store, and passes the user to the button.
 */
package com.pritano.android.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.UserBox;

public class FollowingAdatper extends BaseAdapter implements View.OnClickListener {
    private CupApplication application;
    private Context context;
    /**
     * Stays null until onDataChanged runs; getCount reports zero rows while it is null, so the
     * list never asks for an item.
     */
    private UserBox userBox;
    private ListView listView;

    public FollowingAdatper(CupApplication application, Context context,
            ListView listView) {
        this.application = application;
        this.context = context;
        this.listView = listView;
    }

    public void onDataChanged(UserBox userBox) {
        this.userBox = userBox;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userBox == null ? 0 : userBox.size();
    }

    @Override
    public Proto.User getItem(int pos) {
        return userBox.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the user's uid rather than the row position.
        return getItem(position).getUid();
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        ViewHolder holder = null;
        // The holder is built once per inflated view and kept as its tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.following_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced on every bind so that the captured position matches the row the
        // recycled view now shows. A status change writes the updated user back into the box at
        // that position, so the next bind of that row shows the new state.
        holder.followBtn.setListener(new FollowButton.Listener() {
            @Override
            public void onStatusChange(TextView button, Proto.User user) {
                userBox.update(position, user);
            }

            @Override
            public void onFollowSuccess(TextView button, Proto.User user) {
            }

            @Override
            public void onUnfollowSuccess(TextView button, Proto.User user) {
            }

            @Override
            public void onFinish() {
            }
        });
        assignData(holder, position);
        return convertView;
    }

    private void assignData(ViewHolder holder, final int position) {
        Proto.User user = getItem(position);
        holder.nickTxt.setText(user.getNickname());

        // The avatar photo is found through the box's data store by the user's photo key, then
        // loaded into the view along with a drawable resource.
        Proto.Photo avatar = userBox.getDataStore().getPhotoByKey(user.getPhotoKey());
        application.displayImage(avatar, Proto.Photo.ImageType.AVATAR, holder.avatarView,
                R.drawable.tab_profile_unselected);

        // The button receives the current user for this row, replacing whatever user the recycled
        // view showed before.
        holder.followBtn.onDataChanged(user);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Non-static so the constructor can pass the adapter's application to the FollowButton it
     * creates for each inflated row.
     */
    private class ViewHolder {
        ImageView avatarView;
        TextView nickTxt;
        FollowButton followBtn;

        ViewHolder(View root) {
            avatarView = (ImageView) root.findViewById(R.id.following_avatar);
            nickTxt = (TextView) root.findViewById(R.id.following_nickname);
            followBtn = new FollowButton(application,
                    (TextView) root.findViewById(R.id.following_to_follow));
        }
    }
}
