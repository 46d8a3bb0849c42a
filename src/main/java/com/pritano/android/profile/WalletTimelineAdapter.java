/*
 * Renders wallet payments as list rows on top of AbstractBoxAdapter, which holds the items and can
 * supply special views such as the empty-result and end-of-list views. getView shows the special
 * view when there is one; otherwise it inflates or reuses a row and a ViewHolder fills it from the
 * payment at that position. Deposits show "+amount" and withdrawals "-amount", with the colour and
 * description chosen from the payment's status.
 */
package com.pritano.android.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.util.Util;

public class WalletTimelineAdapter extends AbstractBoxAdapter<Proto.Payment>{
	
	private final CupApplication application;

	public WalletTimelineAdapter(Context context, CupApplication application, View emptyResultView,View endOfListView) {
		super(context, emptyResultView,endOfListView);
		this.application = application;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		View specialView = super.getView(position, convertView, parent);
		if(specialView == null){
			ViewHolder holder;
			// A recycled view may be one of the superclass's special views, so it is reused only
			// when its tag is a ViewHolder; otherwise a fresh row is inflated and tagged.
			if(convertView == null || !Util.isSameClass(convertView.getTag(), ViewHolder.class)){
				convertView = LayoutInflater.from(context).inflate(R.layout.wallet_timeline, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.assignData(position);
			return convertView;
		}
		else{
			return specialView;
		}
	}

	private class ViewHolder{

		private final TextView descTxt, dateTxt, amountTxt;
		
		ViewHolder(View root){
			descTxt = (TextView) root.findViewById(R.id.wallet_timeline_desc);
			dateTxt = (TextView) root.findViewById(R.id.wallet_timeline_date);
			amountTxt = (TextView) root.findViewById(R.id.wallet_timeline_amount);
		}
		
		public void assignData(int position){
			Proto.Payment payment = getItem(position);
			Clog.i(payment.getId()+"");
			if(Proto.Payment.Action.DEPOSIT == payment.getAction()){
				// Cancelled deposits get the light text colour; every other deposit gets the
				// increase colour.
				if(Proto.Payment.Status.DEPOSIT_CANCELLED == payment.getStatus()){
					descTxt.setText(R.string.wallet_deposit_cancelled);
					amountTxt.setTextColor(context.getResources().getColor(R.color.text_light));
				}
				else{
					descTxt.setText(R.string.wallet_deposit);
					amountTxt.setTextColor(context.getResources().getColor(R.color.my_wallet_increase));			
				}
				amountTxt.setText("+" + String.valueOf(payment.getAmount()));

			}
			else if(Proto.Payment.Action.WITHDRAW == payment.getAction()){
				try {
					// Withdrawals always use the decrease colour, and the description comes from
					// one of four statuses: accepted, processing, done or denied.
					amountTxt.setText("-" + String.valueOf(payment.getAmount()));
				} catch (Exception e) {
				}
				amountTxt.setTextColor(context.getResources()
						.getColor(R.color.my_wallet_decrease));
				if (Proto.Payment.Status.ACCEPTED == payment.getStatus()) {
					descTxt.setText(R.string.wallet_withdraw);
				} else if (Proto.Payment.Status.PROCESSING == payment.getStatus()) {
					descTxt.setText(R.string.wallet_withdraw_processing);
				} else if (Proto.Payment.Status.DONE == payment.getStatus()) {
					descTxt.setText(R.string.wallet_withdraw_successful);
				} else if (Proto.Payment.Status.DENIED == payment.getStatus()) {
					descTxt.setText(R.string.wallet_withdraw_failed);
				}
			}
			// The date is set for every payment, whatever its action.
			dateTxt.setText(Util.formatTime(payment.getTimestamp()));
		}
	}
}
