/*
 * Binds each Proto.Payment in the system message list to a row with a message, a date and a detail
 * link. getView first lets the base adapter supply a view for the position, and only when it
 * returns null does it inflate or reuse a row tagged with a ViewHolder. The detail link carries
 * the payment as its tag and uses the parent activity as its click listener, which opens the post
 * or the wallet.
 */
package com.pritano.android.profile.sysmessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.util.Util;

import java.text.DecimalFormat;

public class SysMessageListAdapter extends AbstractBoxAdapter<Proto.Payment> {
    /**
     * Kept as the activity type, not a plain context, because it supplies strings and acts as the
     * link's click listener.
     */
    private SysMessageActivity parentActivity;
    private CupApplication     application;

    public SysMessageListAdapter(SysMessageActivity context, CupApplication application, View emptyView,View noMoreView) {
        super(context,emptyView,noMoreView);
        this.parentActivity = context;
        this.application = application;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null view from the base class is returned unchanged; row binding happens only when
        // it returns null.
        View superView = super.getView(position, convertView, parent);
        if (superView != null) {
            return superView;
        }
        
        ViewHolder viewHolder = null;
        // A recycled view is reused only when Util.isSameClass accepts its tag as a ViewHolder;
        // otherwise a new row is inflated and tagged.
        if (null != convertView && (null == convertView || Util.isSameClass(convertView.getTag(), ViewHolder.class))) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.system_message_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        viewHolder.setViewData(position);
        return convertView;
    }
    
    private class ViewHolder {
        private TextView tv_message;
        private TextView tv_date;
        private TextView tv_look_detail;

        ViewHolder(View convertView) {
            tv_message = (TextView) convertView.findViewById(R.id.tv_message_in_mesitem);
            tv_date = (TextView) convertView.findViewById(R.id.tv_date_in_mesitem);
            tv_look_detail = (TextView) convertView.findViewById(R.id.tv_look_detail_in_mesitem);
        }

        public void setViewData(int position) {
           final Proto.Payment payment=getItem(position);
           // The amount is shown with two decimals; for example, an amount of 5 appears as 5.00.
           final  String amount=new DecimalFormat("0.00").format(payment.getAmount());
           // The texts are set only for the listed pairs. These are deposit cancelled or other,
           // and withdrawal DONE or DENIED. Other pairs show them empty, also in a recycled row.
           tv_message.setText("");
           tv_look_detail.setText("");
           if(Proto.Payment.Action.DEPOSIT==(payment.getAction())){
               if(Proto.Payment.Status.DEPOSIT_CANCELLED==(payment.getStatus())){
                   tv_message.setText(parentActivity.getString(R.string.look_post_you)+amount+parentActivity.getString(R.string.look_post_deposit_cancelled));
                   tv_look_detail.setText(R.string.look_post);
               }else{
                   tv_message.setText(parentActivity.getString(R.string.look_post_head)+amount+parentActivity.getString(R.string.look_post_tail));
                   tv_look_detail.setText(R.string.look_post);
               }
               
           }else if(Proto.Payment.Action.WITHDRAW==(payment.getAction())){
               if(payment.getStatus() == Proto.Payment.Status.DONE){
                   tv_message.setText(amount+parentActivity.getString(R.string.look_wallet_tail_success));
                   tv_look_detail.setText(R.string.look_wallet);
               }else if(Proto.Payment.Status.DENIED==payment.getStatus()){
                   tv_message.setText(amount+parentActivity.getString(R.string.look_wallet_tail_failed));
                   tv_look_detail.setText(R.string.look_wallet);
               }
               
           }
           // The date, and the link's listener and tag, are set on every row, even when the link
           // text was left empty.
           tv_date.setText(Util.formatTime(payment.getTimestamp()));
           tv_look_detail.setOnClickListener(parentActivity);
           tv_look_detail.setTag(payment);
          
        }
    }
    
}
