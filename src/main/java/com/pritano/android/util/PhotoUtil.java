package com.pritano.android.util;

import com.pritano.android.base.Proto;

public class PhotoUtil {

	/**
	 * The photo's URL for one size: its url_base followed by that size's name (AVATAR -> avatar,
	 * DISPLAY -> display, THUMB -> thumb). A null photo, as from a store lookup that missed,
	 * gives null.
	 */
	public static String buildUri(Proto.Photo photo, Proto.Photo.ImageType type) {
		if (photo == null) {
			return null;
		}
		String name;
		if (type == Proto.Photo.ImageType.AVATAR) {
			name = photo.getAvatar();
		} else if (type == Proto.Photo.ImageType.THUMB) {
			name = photo.getThumb();
		} else {
			name = photo.getDisplay();
		}
		return photo.getUrlBase() + name;
	}
}
