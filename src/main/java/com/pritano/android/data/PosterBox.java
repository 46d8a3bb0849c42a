/*
 * Box of posters built from a list and an existing store, with no decoding factory. Posters have
 * no map in the store, so they are kept only in this list.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Poster;
import com.pritano.android.data.DataStore.ReferenceMap;

import java.util.List;

public class PosterBox extends AbstractBox<Poster> {

  public PosterBox(List<Poster> posters, DataStore dataStore) {
    super(posters, dataStore);
  }
  
  @Override
  public byte[] encode() {
    DataHolder.Builder builder = DataHolder.newBuilder();
    dataStore.copyTo(builder);
    // Clearing makes the encoded poster field exactly this list.
    builder.clearPoster();
    builder.addAllPoster(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Poster poster) {
    return poster.getId();
  }

  @Override
  protected ReferenceMap<?, Poster> getReferenceMap() {
    return null;
  }

}
