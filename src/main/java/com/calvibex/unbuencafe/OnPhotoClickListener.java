package com.calvibex.unbuencafe;

/**
 * Told of a tap on a gallery thumbnail.
 */
public interface OnPhotoClickListener {

	void onItemClick(int photoIndex);
}
