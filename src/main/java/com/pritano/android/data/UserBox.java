/*
 * Wraps a list of User protos keyed by uid and backed by the store's user map; createFrom decodes
 * a serialized DataHolder into a store and its users, and encode writes them back.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class UserBox extends AbstractBox<Proto.User> {

  public UserBox(List<Proto.User> users,
                    DataStore dataStore) {
    super(users, dataStore);
  }
  
  public static UserBox createFrom(byte[] encodedDataHolder) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedDataHolder,
        Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new UserBox(dataHolder.getUserList(), dataStore);
  }
    
  @Override
  protected long getItemId(Proto.User item) {
    return item.getUid();
  }

  @Override
  protected DataStore.ReferenceMap<?, Proto.User> getReferenceMap() {
    return dataStore.userMap;
  }

  @Override
  public byte[] encode() {
    Proto.DataHolder.Builder b = Proto.DataHolder.newBuilder();
    // Start from the store's copy, then swap in this box's user list in place of whatever users
    // the store wrote.
    dataStore.copyTo(b);
    
    // Overwrite the user list
    b.clearUser();
    b.addAllUser(protoList);
    return b.build().toByteArray();
  }

}
