/*
 * Box of replies that is decoded from, and encoded back to, a DataHolder, with each reply
 * identified by its rid. Added replies are also put into the store's reply map under that same
 * rid.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Reply;
import com.pritano.android.data.DataStore.ReferenceMap;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class ReplyBox extends AbstractBox<Reply> {

  public ReplyBox(List<Reply> replies, DataStore dataStore) {
    super(replies, dataStore);
  }
  
  public static ReplyBox createFrom(byte[] encodedData) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedData, Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new ReplyBox(dataHolder.getReplyList(), dataStore);
  }
  
  @Override
  public byte[] encode() {
    DataHolder.Builder builder = DataHolder.newBuilder();
    dataStore.copyTo(builder);
    // The store already wrote its reply map; clearing the field replaces it with the list so the
    // encoded replies keep the box's order.
    builder.clearReply();
    builder.addAllReply(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Reply reply) {
    return reply.getRid();
  }

  @Override
  protected ReferenceMap<?, Reply> getReferenceMap() {
    return dataStore.replyMap;
  }

}
