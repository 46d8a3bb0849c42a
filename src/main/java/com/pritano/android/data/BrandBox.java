/*
 * Box of brands that is decoded from, and encoded back to, a DataHolder.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.util.ProtoUtil;

import java.util.List;

public class BrandBox extends AbstractBox<Proto.Brand> {

  public BrandBox(List<Proto.Brand> brands, DataStore dataStore) {
    super(brands, dataStore);
  }

  /**
   * One decoded holder is used twice: all of its records fill the store, and its brand list
   * becomes the box's ordered items.
   */
  public static BrandBox createFrom(byte[] encodedData) {
    Proto.DataHolder dataHolder = ProtoUtil.decode(encodedData, Proto.DataHolder.getDefaultInstance());
    DataStore dataStore = new DataStore(dataHolder);
    return new BrandBox(dataHolder.getBrandList(), dataStore);
  }

  @Override
  public byte[] encode() {
    Proto.DataHolder.Builder builder = Proto.DataHolder.newBuilder();
    // The store is written first. The brand field is then cleared and rewritten from the list, so
    // the encoded brands are exactly the list in list order rather than the brand map's contents.
    dataStore.copyTo(builder);
    builder.clearBrand();
    builder.addAllBrand(protoList);
    return builder.build().toByteArray();
  }

  @Override
  protected long getItemId(Proto.Brand brand) {
    return brand.getId();
  }

  @Override
  protected DataStore.ReferenceMap<?, Proto.Brand> getReferenceMap() {
    // Brands added to the box are also registered in the store's brand map, so getBrandById finds
    // them.
    return dataStore.brandMap;
  }

}
