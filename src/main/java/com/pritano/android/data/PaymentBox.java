/*
 * Box of payments that is decoded from, and encoded back to, a DataHolder, with each payment
 * identified by its id. The store keeps no payments, so getReferenceMap returns null and added
 * payments exist only in this list.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Payment;
import com.pritano.android.data.DataStore.ReferenceMap;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class PaymentBox extends AbstractBox<Payment> {

  public PaymentBox(List<Payment> payments, DataStore dataStore) {
    super(payments, dataStore);
  }
  
  public static PaymentBox createFrom(byte[] encodedData) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedData, Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new PaymentBox(dataHolder.getPaymentList(), dataStore);
  }
  
  @Override
  public byte[] encode() {
    DataHolder.Builder builder = DataHolder.newBuilder();
    dataStore.copyTo(builder);
    // The store wrote no payments, and clearing makes the field hold exactly the list, in list
    // order.
    builder.clearPayment();
    builder.addAllPayment(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Payment payment) {
    return payment.getId();
  }

  @Override
  protected ReferenceMap<?, Payment> getReferenceMap() {
    return null;
  }

}
