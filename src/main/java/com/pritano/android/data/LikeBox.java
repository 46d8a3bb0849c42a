/*
 * Box of likes that is decoded from, and encoded back to, a DataHolder, with each like identified
 * by its lid. The store has no map for likes, so added likes live only in this list, while the
 * store still carries the other records from the holder.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Like;
import com.pritano.android.data.DataStore.ReferenceMap;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class LikeBox extends AbstractBox<Like> {

  public LikeBox(List<Proto.Like> likes, DataStore dataStore) {
    super(likes, dataStore);
  }
  
  public static LikeBox createFrom(byte[] encodedData) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedData, Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new LikeBox(dataHolder.getLikeList(), dataStore);
  }

  @Override
  public byte[] encode() {
    DataHolder.Builder builder = DataHolder.newBuilder();
    dataStore.copyTo(builder);
    // Cleared first so that the encoded like field is exactly this list, in list order.
    builder.clearLike();
    builder.addAllLike(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Like like) {
    return like.getLid();
  }

  @Override
  protected ReferenceMap<?, Like> getReferenceMap() {
    // No like map exists in DataStore, so onNewData registers nothing for likes.
    return null;
  }
  
}
