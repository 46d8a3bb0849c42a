/*
 * Box of posts that is decoded from, and encoded back to, a DataHolder. Added posts are also
 * registered in the store's post map, so getPostById and the encoded single-post holders see them.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Post;
import com.pritano.android.data.DataStore.ReferenceMap;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class PostBox extends AbstractBox<Proto.Post> {

  public PostBox(List<Proto.Post> posts, DataStore dataStore) {
    super(posts, dataStore);
  }
  
  public static PostBox createFrom(byte[] encodedData) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedData, Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new PostBox(dataHolder.getPostList(), dataStore);
  }

  @Override
  public byte[] encode() {
    DataHolder.Builder builder = DataHolder.newBuilder();
    dataStore.copyTo(builder);
    // The store already wrote its post map; clearing the field replaces it with the list so the
    // encoded posts keep the box's order.
    builder.clearPost();
    builder.addAllPost(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Post post) {
    return post.getId();
  }

  @Override
  protected ReferenceMap<?, Proto.Post> getReferenceMap() {
    return dataStore.postMap;
  }
  
}
