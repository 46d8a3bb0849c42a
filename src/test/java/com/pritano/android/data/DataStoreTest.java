/*
 * Builds a DataStore from one holder with a post, its author and its brand, then decodes the post,
 * user and brand boxes it encodes. Each box carries its record and no photo or logo entry, because
 * the holder given to the store had none even though the brand sets logo fields.
 */
package com.pritano.android.data;

import static org.junit.Assert.assertEquals;

import com.pritano.android.base.Proto;

import org.junit.Test;

/** The boxes a post, a user or a brand is handed on in, packed from what the store holds. */
public class DataStoreTest {

	@Test
	public void boxesArePackedWithoutThePhotosAndLogosTheStoreLacks() throws Exception {
		DataStore store = new DataStore(Proto.DataHolder.newBuilder()
				.addPost(Proto.Post.newBuilder().setId(1).setUid(7).setBrandId(3).setDesc("新到的靴子"))
				.addUser(Proto.User.newBuilder().setUid(7).setNickname("dora")) // no photo of her
				.addBrand(Proto.Brand.newBuilder().setId(3).setName("Aster").setLogo("l3").setLogoThumb("t3"))
				.build());

		// The post box for post 1 also carries user 7, the post's uid, as its first user, so the
		// nickname is checked here too.
		Proto.DataHolder post = Proto.DataHolder.parseFrom(store.getEncodedPostBoxOfPost(1));
		assertEquals("新到的靴子", post.getPost(0).getDesc());
		assertEquals("dora", post.getUser(0).getNickname());
		assertEquals(0, post.getPhotoCount());

		Proto.DataHolder user = Proto.DataHolder.parseFrom(store.getEncodedUserBoxOfUser(7));
		assertEquals("dora", user.getUser(0).getNickname());
		assertEquals(0, user.getPhotoCount());

		Proto.DataHolder brand = Proto.DataHolder.parseFrom(store.getEncodedBrandBoxOfBrand(3));
		assertEquals("Aster", brand.getBrand(0).getName());
		assertEquals(0, brand.getLogoCount());
	}
}
