/*
 * Keyed cache of the records carried in a DataHolder message: posts, replies, photos, users,
 * logos, brands and images each live in their own map, keyed by the record's id or key. A store is
 * built from a holder, can absorb another store, and can write all its records back into a holder
 * builder. The lookup methods resolve references between records, such as a post's photos, author
 * and brand. The getEncoded methods pack one record with the records it refers to into a new
 * encoded holder.
 */
package com.pritano.android.data;

import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.Brand;
import com.pritano.android.base.Proto.DataHolder;
import com.pritano.android.base.Proto.Image;
import com.pritano.android.base.Proto.Logo;
import com.pritano.android.base.Proto.Photo;
import com.pritano.android.base.Proto.Post;
import com.pritano.android.base.Proto.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DataStore {

  /**
   * Posts keyed by id. A later post with the same id replaces the earlier one.
   */
  static class PostReference extends ReferenceMap<Long, Proto.Post> {
    private static final long serialVersionUID = 8576351691586656173L;

    private PostReference() {}

    @Override
    protected Long key(Proto.Post item) {
      return item.getId();
    }

    @Override
    protected List<Proto.Post> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getPostList();
    }

    /**
     * Appends the map's values, so their order follows HashMap iteration, not the order in the
     * source holder.
     */
    @Override
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllPost(this.values());
    }
    

  }

  /**
   * Replies keyed by rid.
   */
  static class ReplyReference extends ReferenceMap<Long, Proto.Reply> {
    private static final long serialVersionUID = 183187943657690485L;

    private ReplyReference() {}

    @Override
    protected Long key(Proto.Reply item) {
      return item.getRid();
    }

    @Override
    protected List<Proto.Reply> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getReplyList();
    }

    @Override
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllReply(this.values());
    }
  }

  /**
   * Photos keyed by their string key; the image and logo maps below are keyed the same way.
   */
  private static class PhotoReference extends ReferenceMap<String, Proto.Photo> {
    private static final long serialVersionUID = 6563375211680944081L;

    @Override
    protected String key(Proto.Photo item) {
      return item.getKey();
    }

    @Override
    protected List<Proto.Photo> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getPhotoList();
    }

    @Override
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllPhoto(this.values());
    }
    
  }

  /**
   * Users keyed by uid, which is what posts refer to through getUid.
   */
  static class UserReference extends ReferenceMap<Long, Proto.User> {
    private static final long serialVersionUID = -3693989928150446900L;

    private UserReference() {}

    @Override
    protected Long key(Proto.User item) {
      return item.getUid();
    }

    @Override
    protected List<Proto.User> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getUserList();
    }
    
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllUser(this.values());
    }

  }

  private static class LogoReference extends ReferenceMap<String, Proto.Logo> {
    private static final long serialVersionUID = -4135381183827027302L;

    @Override
    protected String key(Proto.Logo item) {
      return item.getKey();
    }

    @Override
    protected List<Proto.Logo> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getLogoList();
    }
    
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllLogo(this.values());
    }

  }

  /**
   * Brands keyed by id, matched against a post's brand id.
   */
  static class BrandReference extends ReferenceMap<Long, Proto.Brand> {
    private static final long serialVersionUID = 554771471814936761L;

    private BrandReference() {}
    
    @Override
    protected Long key(Proto.Brand item) {
      return item.getId();
    }

    @Override
    protected List<Proto.Brand> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getBrandList();
    }
    
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllBrand(this.values());
    }
    
  }

  private static class ImageReference extends ReferenceMap<String, Proto.Image> {
    
    @Override
    protected String key(Proto.Image item) {
      return item.getKey();
    }

    @Override
    protected List<Proto.Image> itemsOfHolder(DataHolder dataHolder) {
      return dataHolder.getImageList();
    }
    
    public void copyTo(DataHolder.Builder builder) {
      builder.addAllImage(this.values());
    }
    
  }

  /**
   * These initialisers run before refsArray below reads the fields; declaring them after it would
   * fill the array with nulls.
   */
  protected PostReference postMap = new PostReference();
  protected ReplyReference replyMap = new ReplyReference();
  protected PhotoReference photoMap = new PhotoReference();
  protected UserReference userMap = new UserReference();
  protected LogoReference logoMap = new LogoReference();
  protected BrandReference brandMap = new BrandReference();
  protected ImageReference imageMap = new ImageReference();

  /**
   * mergeFrom pairs maps of two stores by index in this array, so the fixed order keeps each map
   * matched with the map of the same type.
   */
  private ReferenceMap<?, ?>[] refsArray = {
    postMap, replyMap, photoMap, userMap, logoMap, brandMap, imageMap
  };

  /**
   * A list view over the same array, used where the index is not needed.
   */
  private List<ReferenceMap<?, ?>> references = Arrays.asList(refsArray);

  /**
   * Each map pulls its own list out of the holder. Holder fields with no map here, such as likes
   * or payments, are not kept in the store.
   */
  public DataStore(DataHolder holder) {
    for (ReferenceMap<?, ?> refer : references) {
      refer.copyFrom(holder);
    }
  }

  /**
   * Entries from store overwrite entries here that have the same key; store itself is not changed.
   */
  public void mergeFrom(DataStore store) {
    for (int i = 0; i < refsArray.length; i++) {
      refsArray[i].mergeFrom(store.refsArray[i]);
    }
  }

  /**
   * Adds to the builder's repeated fields without clearing them; the boxes clear their own list
   * field afterwards and rewrite it.
   */
  public void copyTo(DataHolder.Builder builder) {
    for (ReferenceMap<?, ?> refer : references) {
      refer.copyTo(builder);
    }
  }

  public Post getPostById(long pid) {
    return this.postMap.get(pid);
  }

  public List<Photo> getPostPhotos(Proto.Post post) {
    return this.getPhotoByKeys(post.getPhotoKeyList());
  }

  /**
   * Returns null when the post is not stored. Related records missing from the store are skipped
   * rather than failing the whole packing.
   */
  public byte[] getEncodedPostBoxOfPost(long pid) {
    DataHolder.Builder builder = DataHolder.newBuilder();
    byte[] result;
    Proto.Post post = this.getPostById(pid);
    if (post == null) {
      result = null;
    } else {
      builder.addPost(post);
      builder.addAllPhoto(this.getPostPhotos(post));
      User user = this.getUserById(post.getUid());
      // The author's photo is looked up only when the author is stored.
      Photo userPhoto = user == null ? null : this.getPhotoByKey(user.getPhotoKey());
      if (userPhoto != null) {
        builder.addPhoto(userPhoto);
      }
      Brand brand = this.getBrandById(post.getBrandId());
      if (brand != null) {
        builder.addBrand(brand);
        Logo logo = this.getBrandLogoThumb(brand);
        if (logo != null) {
          builder.addLogo(logo);
        }
      }
      if (user != null) {
        builder.addUser(user);
      }
      result = builder.build().toByteArray();
    }
    return result;
  }

  /**
   * A null key is rejected; an unknown key returns null.
   */
  public Photo getPhotoByKey(String photoKey) {
    if (photoKey == null) {
      throw new IllegalArgumentException("Null pointer photoKey");
    }
    return this.photoMap.get(photoKey);
  }
  
  public Image getImageByKey(String imageKey) {
    if (imageKey == null) {
      throw new IllegalArgumentException("Null pointer imageKey");
    }
    return this.imageMap.get(imageKey);
  }

  /**
   * Missing photos are dropped, and the order follows the keys. Example: keys [a, b, c] with only
   * b absent give [photo a, photo c].
   */
  public List<Photo> getPhotoByKeys(List<String> photoKeys) {
    List<Photo> photos = new ArrayList<Proto.Photo>();
    for (String key : photoKeys) {
      Photo photo = this.getPhotoByKey(key);
      if (photo != null) {
        photos.add(photo);
      }
    }
    return photos;
  }

  public User getUserById(long uid) {
    return this.userMap.get(uid);
  }

  /**
   * Packs the user with its photo, or returns null when the user is not stored.
   */
  public byte[] getEncodedUserBoxOfUser(long uid) {
    DataHolder.Builder builder = DataHolder.newBuilder();
    byte[] result;
    Proto.User user = this.getUserById(uid);
    if (user == null) {
      result = null;
    } else {
      builder.addUser(user);
      Photo photo = this.getPhotoByKey(user.getPhotoKey());
      if (photo != null) {
        builder.addPhoto(photo);
      }
      result = builder.build().toByteArray();
    }
    return result;
  }

  public Logo getLogoByKey(String logoKey) {
    if (logoKey == null) {
      throw new IllegalArgumentException("Null pointer logoKey");
    }
    return this.logoMap.get(logoKey);
  }
  
  public List<Logo> getLogoByKeys(List<String> logoKeys) {
    List<Proto.Logo> logos = new ArrayList<Proto.Logo>();
    for (String key : logoKeys) {
      Logo logo = this.getLogoByKey(key);
      if (logo != null) {
        logos.add(logo);
      }
    }
    return logos;
  }

  public Brand getBrandById(long brandId) {
    return this.brandMap.get(brandId);
  }

  public Logo getBrandLogo(Proto.Brand brand) {
    return this.getLogoByKey(brand.getLogo());
  }

  public Logo getBrandLogoThumb(Proto.Brand brand) {
    return this.getLogoByKey(brand.getLogoThumb());
  }

  /**
   * Packs the brand with both its full logo and its thumbnail logo, each added only if stored;
   * returns null when the brand is not stored.
   */
  public byte[] getEncodedBrandBoxOfBrand(long brandId) {
    DataHolder.Builder builder = DataHolder.newBuilder();
    byte[] result;
    Proto.Brand brand = this.getBrandById(brandId);
    if (brand == null) {
      result = null;
    } else {
      builder.addBrand(brand);
      Logo logo = this.getBrandLogo(brand);
      if (logo != null) {
        builder.addLogo(logo);
      }
      Logo logoThumb = this.getBrandLogoThumb(brand);
      if (logoThumb != null) {
        builder.addLogo(logoThumb);
      }
      result = builder.build().toByteArray();
    }
    return result;
  }

  /**
   * Base for the typed maps. Subclasses say how to key a record, which holder field supplies the
   * records and which builder field receives them; records are stored under that key, so re-adding
   * one replaces it.
   */
  abstract static class ReferenceMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 4662847094748384225L;

    protected abstract K key(V item);

    protected abstract List<V> itemsOfHolder(DataHolder dataHolder);

    public abstract void copyTo(DataHolder.Builder builder);

    public V putItem(V item) {
      return this.put(this.key(item), item);
    }

    /**
     * Takes a collection of records rather than a map, keying each one through putItem.
     */
    public void putAll(Collection<V> items) {
      for (V item : items) {
        this.putItem(item);
      }
    }

    public void copyFrom(DataHolder dataHolder) {
      this.putAll(this.itemsOfHolder(dataHolder));
    }
    
    /**
     * The values of others must be of type V; DataStore.mergeFrom meets this by pairing maps of
     * the same class by position.
     */
    public void mergeFrom(ReferenceMap<?, ?> others) {
      this.putAll((Collection<V>) others.values());
    }
    
  }


}
